package eu.calrator.coupani.aquery;

import android.app.Activity;
import android.view.View;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds callbacks that arrived while their fragment wasn't resumed.
 */
public class MyAQuery extends AQuery {

	private List<FragmentAjaxCallback<?>> callbackToStartOnResume;
	
	public MyAQuery(Activity gActivity) {
		super(gActivity);
		callbackToStartOnResume = new ArrayList<FragmentAjaxCallback<?>>();
	}

	public MyAQuery(View view) {
		super(view);
		callbackToStartOnResume = new ArrayList<FragmentAjaxCallback<?>>();
	}

	public void addCallbackToStartOnResume(FragmentAjaxCallback<?> gCallback){
		callbackToStartOnResume.add(gCallback);
	}
	
	/**
	 * Replays queued callbacks in the order they were added and empties the queue. Each one checks
	 * its fragment's state again and queues itself anew if it still isn't resumed.
	 */
	public void onFragmentResume(){
		List<FragmentAjaxCallback<?>> callbacks = new ArrayList<FragmentAjaxCallback<?>>(callbackToStartOnResume);
		callbackToStartOnResume.clear();
		for (FragmentAjaxCallback<?> callback : callbacks){
			callback.startCallbackOnResume();
		}
	}
	
}
