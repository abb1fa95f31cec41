/*
 * Shows the contacts settings screen: a custom title bar with a back button that finishes the
 * activity, and a list with a single tell-a-friend row displayed through SettingsMainAdapter.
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

public class ContactsSettingsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature must come before setContentView, and the title layout is then
        // applied to the window.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_contacts_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_back); 
        TextView name_text = (TextView)findViewById(R.id.title_back);
        name_text.setText(getString(R.string.title_contact_settings));
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	
    	
    	List<SettingItem> settings = new ArrayList<SettingItem>();
    	
    	String titleTellFriend = getString(R.string.tell_friend);
    	String descriptionTellFriend = ""; 
    	// The row uses the tell_friend string id and its text, with an empty description and both
    	// flags false.
    	Setting tellFriend = new Setting(R.string.tell_friend, -1, titleTellFriend, descriptionTellFriend, false, false);
    	
    	settings.add(tellFriend);
    	
    	SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
    	ListView settingsContactsListview = (ListView) this.findViewById(R.id.settings_contacts_listview);
    	settingsContactsListview.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}
}
