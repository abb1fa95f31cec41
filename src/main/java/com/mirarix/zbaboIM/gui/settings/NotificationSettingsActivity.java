/*
 * Builds the notification settings screen. onCreate reads current values from a SettingManager and
 * wraps each option in a Setting with its title and description. It groups the options under three
 * SettingSection headers and hands the mixed list to SettingsMainAdapter for a ListView. Picked
 * tones come back through onActivityResult, which maps each request code to the matching
 * SettingManager setter, storing the ringtone URI as a string. Both paths share the SM field, so
 * onCreate must run before a result is handled, which the activity lifecycle ensures.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.settings.SettingManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsActivity extends Activity {
	/**
	 * Created in onCreate and reused by onActivityResult to save picked tones; it stays null until
	 * onCreate has run.
	 */
	SettingManager SM = null; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView and setFeatureInt after it, or the
        // custom title bar is not installed; title_back supplies the title text view and the back
        // button looked up below.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_notification_settings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_back);
		TextView nameText = (TextView)findViewById(R.id.title_back);
		nameText.setText(getString(R.string.title_notifications));
		ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		SM = new SettingManager(this,null);
		// Only the two on/off options read a boolean from SettingManager; they pass true and that
		// current value as the last two Setting arguments, while every other entry passes false,
		// false.
		boolean isConversationTones = SM.getConversationTones();
		String titleConversationTones = getString(R.string.noti_conversation_tones);
		String descriptionConversationTones = getString(R.string.noti_conversation_tones_description);
		// The first argument is the same string resource used for the title, and -1 stands where
		// SettingsMain passes a drawable.
		Setting conversationTones = new Setting(R.string.noti_conversation_tones,-1,titleConversationTones,descriptionConversationTones,true,isConversationTones);
		
		String titleNotificationTone = getString(R.string.noti_notification_tone);
		String descriptionNotificationTone = getString(R.string.noti_notification_tone_description);
		Setting notificationTone = new Setting(R.string.noti_notification_tone,-1,titleNotificationTone,descriptionNotificationTone,false,false);
		
		boolean isContactRingtone = SM.getContactRingtone();
		String titleContactRingtone = getString(R.string.noti_contact_ringtone);
		String descriptionContactRingtone = getString(R.string.noti_contact_ringtone_description);
		Setting contactRingtone = new Setting(R.string.noti_contact_ringtone,-1,titleContactRingtone,descriptionContactRingtone,true,isContactRingtone);
		
		// The current value is appended after a space, as for light, group vibrate and group light
		// below. If getVibrate() returned "Short", the row would read the vibrate label, a space,
		// then "Short". The text is fixed when the list is built.
		String titleVibrate = getString(R.string.noti_vibrate)+" "+SM.getVibrate();
		String descriptionVibrate = getString(R.string.noti_vibrate_description);
		Setting vibrate = new Setting(R.string.noti_vibrate,-1,titleVibrate,descriptionVibrate,false,false);
		
		String titlePopup = getString(R.string.noti_popup);
		String descriptionPopup = getString(R.string.noti_popup_description);
		Setting popup = new Setting(R.string.noti_popup,-1,titlePopup,descriptionPopup,false,false);
		
		String titleLight = getString(R.string.noti_light)+" "+SM.getLight();
		String descriptionLight = getString(R.string.noti_light_description);
		Setting light = new Setting(R.string.noti_light,-1,titleLight,descriptionLight,false,false);
		
		String titleGroupNotificationTone = getString(R.string.noti_group_notification_tone);
		String descriptionGroupNotificationTone = getString(R.string.noti_group_notification_tone_description);
		Setting groupNotificationTone = new Setting(R.string.noti_group_notification_tone,-1,titleGroupNotificationTone,descriptionGroupNotificationTone,false,false);
		
		String titleGroupVibrate = getString(R.string.noti_group_vibrate)+" "+SM.getGroupVibrate();
		String descriptionGroupVibrate = getString(R.string.noti_group_vibrate_description);
		Setting groupVibrate = new Setting(R.string.noti_group_vibrate,-1,titleGroupVibrate,descriptionGroupVibrate,false,false);
		
		String titleGroupPopup = getString(R.string.noti_group_popup);
		String descriptionGroupPopup = getString(R.string.noti_group_popup_description);
		Setting groupPopup = new Setting(R.string.noti_group_popup,-1,titleGroupPopup,descriptionGroupPopup,false,false);
		
		String titleGroupLight = getString(R.string.noti_group_light)+" "+SM.getGroupLight();
		String descriptionGroupLight = getString(R.string.noti_group_light_description);
		Setting groupLight = new Setting(R.string.noti_group_light,-1,titleGroupLight,descriptionGroupLight,false,false);
		
		SettingSection general_section = new SettingSection("General Notifications");
		SettingSection message_section = new SettingSection("Message Notifications");
		SettingSection group_section = new SettingSection("Group Notifications");
		
		// Entries are added header first, then the options under it, for the general, message and
		// group groups in turn.
		List<SettingItem> settings  = new ArrayList<SettingItem>();
		settings.clear();
		settings.add(general_section);
		settings.add(conversationTones);
		settings.add(contactRingtone);
		settings.add(message_section);
		settings.add(notificationTone);
		settings.add(vibrate);
		settings.add(popup);
		settings.add(light);
		settings.add(group_section);
		settings.add(groupNotificationTone);
		settings.add(groupVibrate);
		settings.add(groupPopup);
		settings.add(groupLight);
		
		// Both row layouts are passed because the list mixes SettingSection headers with Setting
		// rows; SettingItem.isSection is the flag that distinguishes them.
		SettingsMainAdapter adapter = new SettingsMainAdapter(this, R.layout.row_section, R.layout.row_setting, settings);
		
		ListView settingsNotificationListview = (ListView) findViewById(R.id.settings_notification_listview);
	    settingsNotificationListview.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {     
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed picks are ignored, so the stored tone stays as it was.
        if (resultCode == RESULT_OK) {
        	String notificationValue;
        	// request codes of the message, group and broadcast tone pickers
            switch ( requestCode ) {
	            case Attachments.NOTIFICATION_REQUEST_CODE:
	                notificationValue = getNotificationValue(intent);
	                SM.setNotificationTone(notificationValue);
	                break;
	            case Attachments.GROUP_NOTIFICATION_REQUEST_CODE:
	            	notificationValue = getNotificationValue(intent);
	                SM.setGroupNotificationTone(notificationValue);
	            	break;
	            case Attachments.BROADCAST_NOTIFICATION_REQUEST_CODE:
	            	notificationValue = getNotificationValue(intent);
	                SM.setBroadcastNotificationTone(notificationValue);
	            	break;
            // Any other request code saves nothing.
            default:
                break;
          }

        }
   }
   
    
    /**
     * Reads the URI the ringtone picker put under EXTRA_RINGTONE_PICKED_URI and returns its string
     * form. When the extra is missing or null, null is returned and handed to the setter as the
     * new tone.
     */
    private String getNotificationValue(Intent intent){
    	String notificationValue = null;
    	Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    	if(uri!=null)
    		notificationValue = uri.toString();
    	return notificationValue;
    }
    
}
