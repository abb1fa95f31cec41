/*
 * Shows the help screen: a custom title bar with a back button that finishes the activity, and a
 * list with one contact-us row, with its description, displayed through SettingsMainAdapter.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

import java.util.ArrayList;
import java.util.List;

public class HelpSettingsActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature has to come before setContentView, and the custom title layout is
        // applied after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_help_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_back); 
        TextView name_text = (TextView)findViewById(R.id.title_back);
        name_text.setText(getString(R.string.title_help));
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	
    	List<SettingItem> settings = new ArrayList<SettingItem>();
    	
    	String titleContactUs = getString(R.string.contact_us);
    	String descriptionContactUs = getString(R.string.contact_us_description);
    	// Unlike the other single-row settings screens, this row has a real description text,
    	// taken from contact_us_description.
    	Setting contactUs = new Setting(R.string.contact_us, -1, titleContactUs, descriptionContactUs, false, false);
    	
    	settings.add(contactUs);
    	
    	//ListView
    	SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
    	ListView helpSettingsListview = (ListView) this.findViewById(R.id.help_settings_listview);
    	helpSettingsListview.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}
}
