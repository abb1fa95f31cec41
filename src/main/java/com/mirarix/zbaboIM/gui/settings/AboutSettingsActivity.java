/*
 * Builds a custom title bar whose back button only finishes the activity, then fills one text view
 * with the app's label and versionName. Both values are read from the PackageManager once, in
 * onCreate.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

/**
 * About screen: the app's name and version as the package manager reports them.
 */
public class AboutSettingsActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // The custom title must be requested before setContentView and set with setFeatureInt only
        // after it; in any other order the title layout is not installed.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_back); 
        TextView name_text = (TextView)findViewById(R.id.title_back);
        name_text.setText(getString(R.string.title_about));
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	
    	PackageManager pm = getPackageManager();
    	String app_name = getApplicationInfo().loadLabel(pm).toString();
    	// Starts empty so that, if the package lookup throws, the about text is still formatted,
    	// just with an empty version.
    	String version = "";
    	try {
    		version = pm.getPackageInfo(getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
    	TextView about_text = (TextView)findViewById(R.id.about_text_view);
    	about_text.setText(getString(R.string.about_text, app_name, version));
	}
}
