/*
 * Shows the blocked contacts screen with only its custom title set. No list or other content is
 * filled in.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

public class BlockedContacts extends Activity
{
	/**
	 * Also requests the title feature and sets the content view, so it must run once in onCreate
	 * before any view lookup. It overloads Activity.setTitle rather than replacing it.
	 */
	private void setTitle(String titleName, int titleResLayout)
	{
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_blocked_contacts);
        Window window = getWindow();
    	window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  titleResLayout); 
        
    	TextView name_text = (TextView)findViewById(R.id.title_search_add_name);
    	name_text.setText(titleName);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        this.setTitle("Blocked Contacts", R.layout.title_search_add);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
