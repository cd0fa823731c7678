/*
 * Common base for the app's activities. It sets up the window and action bar, adds the add, filter
 * and about action-bar items, styles each screen from the application config and starts and stops
 * analytics sessions. Subclasses call the five-argument onCreate to choose which buttons appear,
 * and implement applyApplicationConfig, which onStart invokes. FilterActionProvider draws the
 * filter item and highlights it according to the filter state in Config; a result with request
 * code ACTION_BAR_FILTER_REQUEST refreshes that highlight. Flags let subclasses turn the back
 * button into a confirm-to-leave dialog and mute the progress spinner.
 */
package eu.calrator.coupani.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

public abstract class BaseActivity extends SherlockFragmentActivity {

    /**
     * Menu items are sorted by these order values, so add (1001) appears before filter (2001) and
     * about (3001) even though filter is added to the menu first.
     */
    public static final int ADD_PLACE_MENU_ITEM_ORDER = 1001;
    public static final int FILTER_MENU_ITEM_ORDER = 2001;
    public static final int ABOUT_MENU_ITEM_ORDER = 3001;
	
	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	public static final int ACTION_BAR_ADD = 4001;
	public static final int ACTION_BAR_FILTER = 4002;
	public static final int ACTION_BAR_ABOUT = 4003;
	
	/**
	 * Request code passed by openFilterActivity and checked in onActivityResultHelper.
	 */
	public static final int ACTION_BAR_FILTER_REQUEST = 4002;
	
	/**
	 * Dialog id for the leave confirmation. Subclasses pass dialog ids they do not handle to this
	 * onCreateDialog, so their own ids must differ from this one.
	 */
	private static final int LEAVE_THIS_ACTIVITY_DIALOG = 746193800;
	
	private boolean progressBarEnabled = true;
	private boolean leaveWarningDialogEnabled = false;
	private FilterActionProvider filterActionProvider;
	
	/**
	 * Only assigned false in this class, so onStart re-applies the config styling on every start,
	 * not just the first.
	 */
	private boolean applicationConfigApplied = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Default setup: an action bar with all three buttons.
		this.onCreate(savedInstanceState, true, true, true, true);
    }
    
    /**
     * Sets up the window features and which action bar buttons are shown.
     * @param savedInstanceState 
     */
    protected void onCreate(Bundle savedInstanceState,
    		boolean gShowActionBar,
    		boolean gShowAddButton,
    		boolean gShowFilterButton,
    		boolean gShowAboutButton) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so subclasses call this
        // super.onCreate first and set their layout afterwards.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        // Crittercism is initialised only when Config.DEBUG is false.
        if(!Config.DEBUG) {
        	Crittercism.init(getApplicationContext(), Config.CRITTERCISM_KEY);
        }
        if(!gShowActionBar) {
        	requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        }
        
        // Stored for onCreateOptionsMenu, which the framework calls later.
        showAddButton = gShowAddButton;
        showFilterButton = gShowFilterButton;
        showAboutButton = gShowAboutButton;
        
        final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
	        StyleManager.actionBar(actionBar);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
        	// Starts with the progress spinner hidden; showProgressBar and hideProgressBar toggle
        	// it afterwards.
        	getSherlock().setProgressBarIndeterminateVisibility(false);
		}
    }
    
    private boolean showAddButton;
    private boolean showFilterButton;
    private boolean showAboutButton;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showFilterButton) {
        	// The provider is created here and kept in filterActionProvider. setFilterEnabled and
        	// a filter result in onActivityResult therefore need this method to have run with the
        	// filter button shown.
        	final boolean filterEnabled = MyApplication.getInstance().getConfig().isFilterEnabled();
        	filterActionProvider = new FilterActionProvider(this);
        	filterActionProvider.setFilterEnabled(filterEnabled);
        	
        	final MenuItem item = menu.add(0, ACTION_BAR_FILTER, FILTER_MENU_ITEM_ORDER, R.string.global_filter_menu_item);
        	item.setActionProvider(filterActionProvider);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        
        if (showAddButton) {
            menu.add(0, ACTION_BAR_ADD, ADD_PLACE_MENU_ITEM_ORDER, R.string.global_add_place_menu_item)
            .setIcon(R.drawable.ab_new_place)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (showAboutButton) {
        	menu.add(0, ACTION_BAR_ABOUT, ABOUT_MENU_ITEM_ORDER, R.string.global_about_menu_item)
        	  .setIcon(R.drawable.ab_about)
        	  .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case ACTION_BAR_ABOUT:
			openAboutActivity(this);
			break;
	
		case ACTION_BAR_FILTER:
			openFilterActivity(this);
			break;
			
		case ACTION_BAR_ADD:
			openAddActivity(this);
			break;
	
		default:
			break;
		}
		// Items handled above still go to super, and its return value becomes the result.
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	if(!applicationConfigApplied) {
    		applyApplicationConfig(MyApplication.getInstance().getAppConfig());
    	}
    }
    
    protected abstract void applyApplicationConfig(ApplicationConfig conf);
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case LEAVE_THIS_ACTIVITY_DIALOG:
			result = new AlertDialog.Builder(this)
			.setMessage(R.string.global_leave_dialog)
			.setPositiveButton(R.string.global_leave, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.global_cancel, null)
			.create();
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		if(leaveWarningDialogEnabled) {
			showDialog(LEAVE_THIS_ACTIVITY_DIALOG);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The filter highlight is refreshed before the normal result handling, since the filter
		// screen may have changed the stored filter state.
		onActivityResultHelper(requestCode, filterActionProvider);
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public static void onActivityResultHelper(int requestCode, FilterActionProvider gFilterActionProvider) {
		switch(requestCode) {
		case BaseActivity.ACTION_BAR_FILTER_REQUEST:
	        // The state is re-read from Config rather than from the result intent, so the result
	        // code and data play no part here.
	        boolean filterEnabled = MyApplication.getInstance().getConfig().isFilterEnabled();
	        gFilterActionProvider.setFilterEnabled(filterEnabled);
	        break;
		}
	}

	private static void openAboutActivity(Context gContext) {
		final Intent intent = new Intent(gContext, AboutActivity.class);
  		gContext.startActivity(intent);
	}
	
	public static void openAddActivity(Context gContext) {
		final Intent intent = new Intent(gContext, PlaceAddActivity.class);
  		gContext.startActivity(intent);
	}

	public static void openFilterActivity(Activity gContext) {
		final Intent intent = new Intent(gContext, PlaceFilterActivity.class);
  		// Started for a result so that onActivityResult can refresh the filter highlight on
  		// return.
  		gContext.startActivityForResult(intent, ACTION_BAR_FILTER_REQUEST);
	}

	/**
	 * Hides the spinner and turns later showProgressBar and hideProgressBar calls into no-ops
	 * until enableProgressBar runs; enabling does not show the spinner again by itself.
	 */
	public void disableProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
		progressBarEnabled = false;
	}
	
	public void enableProgressBar() {
		progressBarEnabled = true;
	}
	
	public void showProgressBar() {
		if(progressBarEnabled) {
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void hideProgressBar() {
		if(progressBarEnabled) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        ((MyApplication) getApplication()).startSession();
	}

	@Override
	protected void onPause() {
		super.onPause();
        ((MyApplication) getApplication()).stopSession();
	}
	
	public void pageView(String pageView) {
        ((MyApplication) getApplication()).pageView(pageView);
	}
	
	public void setLeaveWarningDialogEnabled(boolean gEnabled) {
		leaveWarningDialogEnabled = gEnabled;
	}
	
	public void setFilterEnabled(boolean gFilterEnabled) {
		// Requires onCreateOptionsMenu to have created the provider; until then
		// filterActionProvider is null.
		filterActionProvider.setFilterEnabled(gFilterEnabled);
	}
	
	/**
	 * Action-bar view for the filter item: a filter icon whose background is red while filtering
	 * is on and transparent otherwise. Tapping it or triggering the item opens the filter screen
	 * for a result.
	 */
	public static class FilterActionProvider extends ActionProvider {
		
		final Activity mContext;

        private View view;
        /**
         * Kept so that a state set before onCreateActionView inflates the view is still shown once
         * the view exists.
         */
        private boolean filterEnabled = false;
        
        public FilterActionProvider(Activity context) {
            super(context);
            mContext = context;
        }
        
        public void setFilterEnabled(boolean gFilterEnabled) {
        	filterEnabled = gFilterEnabled;
        	modifyFilterEnabledUI();
        }
        
        private void modifyFilterEnabledUI() {
        	// view is null until onCreateActionView runs, so earlier calls only record the state.
        	if(view != null) {
        		if (filterEnabled) {
                	view.setBackgroundColor(Color.RED);
                } else {
                	view.setBackgroundColor(Color.TRANSPARENT);
                }
        	}
        }

        @Override
        public View onCreateActionView() {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.action_bar_image_item, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            imageView.setImageResource(R.drawable.ab_filter);
            view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFilterActivity(mContext);
				}
			});
            
            modifyFilterEnabledUI();
            
            return view;
        }

        @Override
        public boolean onPerformDefaultAction() {
        	// Used when the item is chosen without its action view, for example from the overflow
        	// menu; returning true marks the action as handled.
        	openFilterActivity(mContext);
        	return true;
        }
        
	}

}
