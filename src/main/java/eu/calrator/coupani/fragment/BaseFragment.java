/*
 * Base for fragments whose host is a BaseActivity. While attached, it keeps the host, forwards
 * progress-bar and page-view calls to it, and in onStart passes the application config from
 * MyApplication to the subclass's applyApplicationConfig.
 */
package eu.calrator.coupani.fragment;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.activity.BaseActivity;
import eu.calrator.coupani.structure.ApplicationConfig;

public abstract class BaseFragment extends SherlockFragment {

	/**
	 * Null before attach, after detach, or when the host is not a BaseActivity; the progress-bar
	 * methods then do nothing.
	 */
	private BaseActivity baseActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( activity instanceof BaseActivity )
			baseActivity = (BaseActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		baseActivity = null;
	}
	
	private boolean applicationConfigApplied = false;
	
	@Override
	public void onStart() {
		super.onStart();

		if ( ! applicationConfigApplied ) {
			applyApplicationConfig(MyApplication.getInstance().getAppConfig());
		}
	}

	public void hideProgressBar() {
		if ( baseActivity != null ) {
			baseActivity.hideProgressBar();
		}
	}
	
	public void showProgressBar() {
		if ( baseActivity != null ) {
			baseActivity.showProgressBar();
		}
	}
	
	public void pageView(String page) {
		baseActivity.pageView(page);
	}
	
	public abstract void applyApplicationConfig(ApplicationConfig conf);
	
}
