/*
 * Shows a shared content view, taken from the content manager, full screen inside a container,
 * with toolbar and status bar colors read from settings. onCreate styles the window, fetches that
 * view and attaches it through showContent. The container holds either the content view or a
 * history list built from the view's history, and showContent and showHistory swap between them.
 * The options menu drives back, forward, history and opening the page elsewhere, and feeds the
 * share provider. finish detaches the shared view, starts the launch intent when this is the task
 * root, and shows a toast for the last content.
 */
package com.briveto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.swirl.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class ContentActivity extends AppCompatActivity {
	
	protected Content content = null;
	protected ContentView contentView = null;
	protected ListView contentHistory = null;
	protected ShareActionProvider shareProvider = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    	
		// setStatusBarColor only takes effect when the window draws system bar backgrounds and
		// translucent status is off, so both flags are set before the colors below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    	
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.content_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.content_actionbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
        }

		// Bar color
		String color = Settings.getString("content_actionbar_color", null);
		// Color.parseColor throws IllegalArgumentException for an unparseable string, so stored
		// color settings must be in a form it accepts, such as "#RRGGBB".
		if (color != null) {
			toolbar.setBackgroundColor(Color.parseColor(color));
        }
		
        // Foreground color
        color = Settings.getString("content_actionbar_text_color", null);
        if (color != null) {
        	Util.setToolbarForegroundColor(toolbar, Color.parseColor(color));
        }
        else {
        	Util.setToolbarForegroundColor(toolbar, R.attr.titleTextColor);
        }
        
	    color = Settings.getString("content_statusbar_color", null);
        if (color != null) {
        	getWindow().setStatusBarColor(Color.parseColor(color));
        }
        else {
        	// Use actionbar color
        	ColorDrawable background = (ColorDrawable) toolbar.getBackground();
        	if (background != null) {
        		getWindow().setStatusBarColor(background.getColor());
        	}
        }
			
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    color = Settings.getString("content_statusbar_theme", null);
		    if (color != null) {
		    	int flags = getWindow().getDecorView().getSystemUiVisibility();
		    	// "light" or "LIGHT" adds the flag, giving dark status bar icons. Any other value
		    	// clears it, and other flags are kept through the OR or AND-NOT.
		    	getWindow().getDecorView().setSystemUiVisibility(color.equalsIgnoreCase("light") ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		    }
		}
        
    	contentView = ContentManager.getInstance().getContentView();
    	// On this first call shareProvider is still null because the menu has not been created
    	// yet, so the intent is only logged.
    	onNewIntent(getIntent());
    	showContent();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	Log.d(this, "intent=%s", intent.toString());
    	if (shareProvider != null) {
			if (intent.hasExtra("com.briveto.EXTRA_CONTENT")) {
				// The Content is built only to get a share intent. Neither the content field nor
				// the shown view changes.
				Content content = new Content(this, intent, false);
				shareProvider.setShareIntent(content.getShareIntent());
			}
			else {
				shareProvider.setShareIntent(null);
			}
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	protected void removeContent() {
    	if (contentView != null && contentView.getParent() != null) {
    		FrameLayout container = (FrameLayout) contentView.getParent();
			container.removeView(contentView);
    	}
	}
	
	protected void showContent() {
    	if (contentView != null) {
			// A view can have only one parent, and addView throws if it already has one, so both
			// views are detached first.
			removeContent();
    		removeHistory();
    		FrameLayout container = (FrameLayout) findViewById(R.id.content_container);
    		container.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	// content follows the view's last loaded item and is what sharing, the share log event
        	// and the finish toast use.
        	content = contentView.getLastContent();
    	}
	}
	
	protected void removeHistory() {
    	if (contentHistory != null) {
    		if (contentHistory.getParent() != null) {
        		FrameLayout container = (FrameLayout) contentHistory.getParent();
    			container.removeView(contentHistory);
    		}
    		// Clearing the field ends history mode: back navigation and menu enabling test it for
    		// null.
    		contentHistory = null;
    	}
	}
		
	protected void showHistory() {
		if (contentHistory != null) {
			// Only the content view is detached. contentHistory stays set, which marks history
			// mode.
			removeContent();
    		FrameLayout container = (FrameLayout) findViewById(R.id.content_container);
    		container.addView(contentHistory, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
    
    @Override
	public void finish() {
		if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		// When no other activity is in the task, the launch intent is started before this one
		// closes.
		if (isTaskRoot()) {
			startActivity(Util.getLaunchIntent(this));
		}
		// content is null if showContent never found a content view.
		ContentManager.getInstance().showToastForContent(this.content);
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves the history list, then steps back in the view's own history, and only
		// then closes.
		if (contentHistory != null) {
			showContent();
		}
		else if (contentView.canGoBack()) {
			contentView.goBack();
		}
		else {
			// Finish
			finish();
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.content_activity_menu, menu);
        
        // Foreground color
        String color = Settings.getString("content_actionbar_text_color", null);
        if (color != null) {
        	Util.setMenuIconColors(menu, Color.parseColor(color));
        }
        else {
        	Util.setMenuIconColors(menu, R.attr.titleTextColor);
        }
        
        // Set up the nav items
        MenuItem shareItem = menu.findItem(R.id.action_share);
        // The provider is stored here, and onPrepareOptionsMenu and onNewIntent use it afterwards.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				// content is read when a target is picked, so the identifier belongs to the item
				// shown at that moment.
				API.getInstance().logEvent("impression_shared", content.getIdentifier());
				return false;
			}
		});
	    return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The share intent is refreshed whenever the menu is prepared, and is cleared when nothing
		// has loaded.
		shareProvider.setShareIntent((content != null) ? content.getShareIntent() : null);

		// Items in no group are disabled while the history list shows. The lines below then set
		// four items from the view's state.
		menu.setGroupEnabled(Menu.NONE, (contentHistory == null));
        menu.findItem(R.id.action_history).setEnabled(contentView.getLastContent() != null);
        menu.findItem(R.id.action_history1).setEnabled(contentView.getLastContent() != null);
        menu.findItem(R.id.action_forward).setEnabled(contentView.canGoForward());
        menu.findItem(R.id.action_back).setEnabled(contentView.canGoBack());
    	return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == android.R.id.home) {
            finish();
		} else if (id == R.id.action_back) {
            contentView.goBack();
        } else if (id == R.id.action_forward) {
        	contentView.goForward();
		} else if (id == R.id.action_history || id == R.id.action_history1) {
			// Each selection builds a new list from the view's current history.
			contentHistory = new ListView(this);
			contentHistory.setAdapter(new ContentHistoryAdapter(this, contentView.getContentHistory()));
			contentHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped entry loads into the shared view, and showContent drops the list
					// and shows the view again.
					contentView.loadContent((Content) parent.getAdapter().getItem(position), null);
					showContent();
				}
			});
			showHistory();
        } else if (id == R.id.action_open_chrome) {
			// Opens the page now showing. Nothing starts if no intent is returned.
			Intent intent = Util.intentForURL(this, Util.tryUri(contentView.getUrl()));
            if (intent != null) {
                startActivity(intent);
            }
        }
        
        // Every item, handled or not, also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Adapts the history list it is given to rows of title, text and time. The activity passes the
     * view's history list straight in.
     */
    static class ContentHistoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Content> history;
		
		public ContentHistoryAdapter(Activity activity, List<Content> history) {
			this.inflater = activity.getLayoutInflater();
			this.history = history;
		}

		@Override
		public int getCount() {
			return history.size();
		}

		@Override
		public Object getItem(int position) {
			return history.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused and only its texts are reset.
			if (convertView == null) {
				view = inflater.inflate(R.layout.history_item, null);
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			TextView text = (TextView) view.findViewById(R.id.text);
			TextView datetime = (TextView) view.findViewById(R.id.datetime);

			Content content = history.get(position);
			if (content != null) {
				title.setText(content.getNotificationTitle());
				text.setText(content.getNotificationText());
				// formatSameDayTime shows only the short time for an entry from today, and the
				// short date for an entry from an earlier day.
				datetime.setText(DateUtils.formatSameDayTime(content.getTimestamp(), System.currentTimeMillis(), SimpleDateFormat.SHORT, SimpleDateFormat.SHORT));
			}
			return view;
		}
	}
}
