/*
 * A Robolectric shadow that stands in for a hidden platform class's static check. It applies in
 * tests whose Robolectric config lists it among the shadows.
 */
package eu.calrator.coupani;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on SDK 35: LocalActivityManager (SupportMapFragment) asks this hidden
 * class about every intent, and without a system context it fails. No intent of the app is an SDK
 * sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context gContext, Intent gIntent) {
		// Every intent is reported as an ordinary activity, so LocalActivityManager starts the map
		// activity normally.
		return false;
	}
}
