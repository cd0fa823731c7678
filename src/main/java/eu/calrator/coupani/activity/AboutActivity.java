/*
 * Shows the about screen: the version line, the developer, link and support-mail texts with
 * tappable links, and an optional description and web link taken from the application config.
 * onCreate builds the layout and makes the links tappable. BaseActivity.onStart later calls
 * applyApplicationConfig, which styles the views and fills in or hides the config-driven parts.
 */
package eu.calrator.coupani.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.coupani.tool.StyleManager;
import eu.calrator.vozejkmap.R;

public class AboutActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true, false, false, false);
		setContentView(R.layout.about_activity);
		setTitle(R.string.about_activity_title);
		
		TextView versionTextView = (TextView) findViewById(R.id.version);
		
		// Filling the version view is handed to a static helper in StartActivity.
		StartActivity.writeVersionAndReleaseDate(this, versionTextView);
		
		setLinksClickable();
		
		pageView("/about");
	}
	
	public void setLinksClickable() {
		// Make text working as links
		TextView developer = (TextView)findViewById(R.id.developer);
		// LinkMovementMethod makes link spans already in these texts respond to taps; without it
		// they look like links but do nothing when tapped.
		developer.setMovementMethod(LinkMovementMethod.getInstance());
		TextView links = (TextView)findViewById(R.id.links);
		links.setMovementMethod(LinkMovementMethod.getInstance());
		TextView supportMail = (TextView)findViewById(R.id.support_mail);
		supportMail.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	protected void applyApplicationConfig(ApplicationConfig conf) {
		StyleManager.background(findViewById(R.id.scrollview));
		StyleManager.text((TextView) findViewById(R.id.links));
		StyleManager.text((TextView) findViewById(R.id.support_mail));
		StyleManager.text((TextView) findViewById(R.id.version));
		StyleManager.text((TextView) findViewById(R.id.developer));
		TextView text =  (TextView) findViewById(R.id.text);
        StyleManager.text(text);
        
        ApplicationConfig.MultilangualString textStr = conf.about.text;

        // The description view is set to GONE when the config has no text or only an empty one, so
        // it takes up no space in the layout.
        if (textStr != null && !TextUtils.isEmpty(textStr.getString())) {
        	text.setText(textStr.getString());
        	text.setVisibility(View.VISIBLE);
        } else {
        	text.setVisibility(View.GONE);
        }

        final String urlStr = conf.about.client.web;
        TextView url = (TextView) findViewById(R.id.web_link);
        if (!TextUtils.isEmpty(urlStr)) {
	        StyleManager.text(url);
	        url.setText(Html.fromHtml("<a href=\"http://" + urlStr.toLowerCase() + "\">" + urlStr + "</a>"));
	        url.setVisibility(View.VISIBLE);
	        url.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
        	url.setVisibility(View.GONE);
        }
	}
}
