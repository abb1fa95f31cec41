/*
 * Shows the account settings screen: a custom title bar with a back button that closes the
 * activity, and a list holding one delete-account row shown through SettingsMainAdapter.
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

public class AccountSettingsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature has to come before setContentView, and the custom title layout is
        // applied after the content view is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_back); 
        TextView name_text = (TextView)findViewById(R.id.title_back);
        name_text.setText(getString(R.string.title_account_settings));
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	
    	
    	List<SettingItem> settings = new ArrayList<SettingItem>();
    	
    	String titleDeleteAccount = getString(R.string.delete_account);
    	String descriptionDeleteAccount = "";
    	// The row is built from the delete_account string resource id and its text, with an empty
    	// description and both flags false.
    	Setting deleteAccount = new Setting(R.string.delete_account, -1, titleDeleteAccount, descriptionDeleteAccount, false, false);
    	
    	settings.add(deleteAccount);
    	// The adapter receives a section row layout and a setting row layout along with the list
    	// of items.
    	SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
    	ListView settingsAccountListview = (ListView) this.findViewById(R.id.settings_account_listview);
    	settingsAccountListview.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}
}
