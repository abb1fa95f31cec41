/*
 * Builds the chat settings list, reading current values from SettingManager into each row's title
 * or description. The rows are: enter-is-send with its stored on/off state, font size with the
 * current value in its title, email conversation, backup with the last backup time or "never",
 * delete all, and clear all. All rows are shown through SettingsMainAdapter under a custom title
 * whose back button finishes the activity.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.settings.SettingManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ChatSettingsActivity extends Activity
{
	private static final String LOG_CAT_TAG = "Zbabo";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_chat_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_back); 
        TextView name_text = (TextView)findViewById(R.id.title_back);
        name_text.setText(getString(R.string.title_chat_settings));
        
        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
    	back_btn.setOnClickListener(new OnClickListener()
    	{
			public void onClick(View v) 
			{
				finish();
			}
    	});
    	
    	
    	List<SettingItem> settings = new ArrayList<SettingItem>();
    	
    	// This SettingManager is built with a null second argument and is only read from here.
    	SettingManager SM = new SettingManager(this, null);
    	
    	String titleEnterIsSend = getString(R.string.enter_send);
    	String descriptionEnterIsSend = getString(R.string.enter_send_description);
    	boolean isSend = SM.getEnterIsSend();
    	// The only row built with the fifth argument true, and its sixth argument is the stored
    	// enter-is-send value.
    	Setting enterSend = new Setting(R.string.enter_send, -1, titleEnterIsSend,  descriptionEnterIsSend, true, isSend);
    	
    	// The current size is appended after a space; for example, if getFontSize returns 14, the
    	// title ends in " 14".
    	String titleFontSize = getString(R.string.font_size) + " " +  SM.getFontSize();
    	String descriptionFontSize =  getString(R.string.font_size_description);
    	Setting fontSize = new Setting(R.string.font_size, -1, titleFontSize,  descriptionFontSize, false, false);
    	
    	String titleEmailConversation = getString(R.string.email_conversation);
    	String descriptionEmailConversation = "";
    	Setting emailConversation = new Setting(R.string.email_conversation, -1, titleEmailConversation, descriptionEmailConversation, false, false);
    	
    	String titleBackupConversation = getString(R.string.backup_conversation);
    	Timestamp last_backup = SM.getLastConversationBackup();
    	String last_backup_str = null;
    	// No stored backup time gives "never". Otherwise Timestamp.toString yields a yyyy-mm-dd
    	// hh:mm:ss.fffffffff form.
    	if(last_backup == null) 
    		last_backup_str = "never";
    	else
    	{
    		try
    		{
    			last_backup_str = last_backup.toString();
    		}
    		catch(Exception e)
    		{
    			// If that conversion throws, last_backup_str stays null, and the description below
    			// then ends with the text "null".
    			Log.e(LOG_CAT_TAG, "timestamp found could not be converted to string-" + e.toString());
    		}
    	}
    	String descriptionBackupConversation = getString(R.string.backup_last) + " " + last_backup_str;
    	Setting backupConversation = new Setting(R.string.backup_conversation, -1, titleBackupConversation, descriptionBackupConversation, false, false);
    	
    	String titleDeleteAllConversations = getString(R.string.delete_all_conversations);
    	String descriptionDeleteAllConversations = "";
    	Setting deleteAllConversations = new Setting(R.string.delete_all_conversations, -1, titleDeleteAllConversations, descriptionDeleteAllConversations, false, false);
    	
    	String titleClearAllConversations = getString(R.string.clear_all_conversations);
    	String descriptionClearAllConversations = "";
    	Setting clearAllConversations = new Setting(R.string.clear_all_conversations, -1, titleClearAllConversations, descriptionClearAllConversations, false, false);
    	
    	// The order of these adds sets the order of the rows on screen.
    	settings.add(enterSend);
    	settings.add(fontSize);
    	settings.add(emailConversation);
    	settings.add(backupConversation);
    	settings.add(deleteAllConversations);
    	settings.add(clearAllConversations);
    	
    	SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
    	ListView settingsChatListview = (ListView) this.findViewById(R.id.settings_chat_listview);
    	settingsChatListview.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
