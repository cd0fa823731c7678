/*
 * Plain stand-in for the crash reporting library, which is an outside service. init does
 * nothing: no crash is reported anywhere. It has just the member the app calls.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void init(Context gContext, String gAppId) {
	}
}
