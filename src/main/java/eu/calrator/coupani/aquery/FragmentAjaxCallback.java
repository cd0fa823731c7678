/*
 * An AjaxCallback that passes its result to a fragment only while that fragment is resumed. If a
 * response arrives while the fragment is paused, the callback queues itself on its MyAQuery, and
 * startCallbackOnResume replays it later. The fragment, query and dialog are held through weak
 * references, so a pending request doesn't keep them in memory. If the fragment has been
 * collected, the result is dropped.
 */
package eu.calrator.coupani.aquery;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.lang.ref.WeakReference;

public abstract class FragmentAjaxCallback<T> extends AjaxCallback<T> {

	private static final String TAG = "FragmentAjaxCallback";

	private WeakReference<Fragment> fragment;

	private WeakReference<DialogFragment> progressDialogFragment;

	private WeakReference<MyAQuery> myAQuery;

	public FragmentAjaxCallback(Fragment gFragment, MyAQuery gMyAQuery, DialogFragment gProgressDialog) {
		fragment = new WeakReference<Fragment>(gFragment);
		myAQuery = new WeakReference<MyAQuery>(gMyAQuery);
		// gProgressDialog may be null; the reference then yields null and no dialog is dismissed.
		progressDialogFragment = new WeakReference<DialogFragment>(gProgressDialog);
	}

	/**
	 * This method is final, so subclasses put their handling in fragmentCallback.
	 */
	@Override
	public final void callback(String url, T object, AjaxStatus status) {
		Fragment f = fragment.get();
		if (f != null) {
			if (f.isResumed()) {
				dismissProgressDialog();
				fragmentCallback(url, object, status);
			} else {
				MyAQuery aQuery = myAQuery.get();
				if (aQuery != null) {
					aQuery.addCallbackToStartOnResume(this);
				}
			}
		}
	}

	protected Fragment getFragment() {
		return fragment.get();
	}

	private void dismissProgressDialog() {
		if (progressDialogFragment != null) {
			DialogFragment df = progressDialogFragment.get();
			if (df != null) {
				df.dismiss();
				Log.d(TAG, "Dialog dismissed");
			}
		}
	}

	protected abstract void fragmentCallback(String url, T object, AjaxStatus status);

	public void startCallbackOnResume() {
		// Replays the url, result and status that AjaxCallback stored on the first delivery, which
		// sends them through the resume check again.
		callback(getUrl(), result, status);
	}
}
