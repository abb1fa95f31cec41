/*
 * Builds the top-level settings menu from seven Setting entries and shows them through
 * SettingsMainAdapter in a ListView, without section headers. Each entry uses one string resource
 * both as its first argument and for its title, plus a drawable icon and an empty description. The
 * back button in the custom title finishes the activity.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsMain extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView and setFeatureInt must follow it, or
        // the custom title_back bar is not applied.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_settings_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_back);
		TextView nameText = (TextView)findViewById(R.id.title_back);
		nameText.setText(getString(R.string.title_settings));
		List<SettingItem> settings  = new ArrayList<SettingItem>();
		
		String titleHelp = getString(R.string.help);
		// Top-level entries carry no description text, so an empty string is passed.
		String descriptionHelp = "";
		Setting help = new Setting(R.string.help,R.drawable.help,titleHelp,descriptionHelp,false,false);
		
		String titleAbout = getString(R.string.about);
		String descriptionAbout = "";
		Setting about = new Setting(R.string.about,R.drawable.about,titleAbout,descriptionAbout,false,false);
		
		String titleContacts = getString(R.string.contacts);
		String descriptionContacts = "";
		Setting contacts = new Setting(R.string.contacts,R.drawable.contacts,titleContacts,descriptionContacts,false,false);
		
		String titleProfile = getString(R.string.profile);
		String descriptionProfile = "";
		Setting profile = new Setting(R.string.profile,R.drawable.profile,titleProfile,descriptionProfile,false,false);
		
		String titleAccount = getString(R.string.account);
		String descriptionAccount = "";
		Setting account = new Setting(R.string.account,R.drawable.account,titleAccount,descriptionAccount,false,false);
		
		String titleChatSettings = getString(R.string.chat_settings);
		String descriptionChatSettings = "";
		Setting chatSettings = new Setting(R.string.chat_settings,R.drawable.chat_settings,titleChatSettings,descriptionChatSettings,false,false);
		
		String titleNotifications = getString(R.string.notifications);
		String descriptionNotifications = "";
		Setting notifications = new Setting(R.string.notifications,R.drawable.notifications,titleNotifications,descriptionNotifications,false,false);
		
		settings.add(help);
		settings.add(about);
		settings.add(contacts);
		settings.add(profile);
		settings.add(account);
		settings.add(chatSettings);
		settings.add(notifications);
		
		// Uses the same adapter and row layouts as the notification screen, although this list
		// holds no SettingSection headers.
		SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
		
		ListView settingsMainListview = (ListView) findViewById(R.id.settings_main_listview);
	    settingsMainListview.setAdapter(adapter);
	    
        // back_btn belongs to the title_back layout installed by setFeatureInt above, so this
        // lookup relies on that call having run.
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns true without adding items, so no menu entries appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;

    }

}
