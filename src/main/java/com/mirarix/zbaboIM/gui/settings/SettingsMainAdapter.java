/*
 * Builds the rows of the main settings list and carries out what each row does when used. getView
 * turns each SettingItem into either a plain section header or a setting row, and sets each
 * setting row up either as a checkbox bound to a boolean preference or as a clickable row. Clicks
 * go to small inner listeners that switch on the setting's string resource id: RowClicker opens
 * screens, dialogs, the tone picker, a database backup or an email of all chats. DialogClicker and
 * OkClicked then write the choice through the shared SettingManager, UserManager or ChatManager.
 * DialogClicker also patches both the row's view and its list item so the new text stays after the
 * list redraws.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.attach.Attachments;
import com.mirarix.zbaboIM.chats.ChatManager;
import com.mirarix.zbaboIM.gui.dialogs.MyAlertDialog;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * The list holds both SettingSection headers and Setting rows, told apart by isSection(), so every
 * cast in getView depends on that flag matching the item's real class.
 */
public class SettingsMainAdapter extends ArrayAdapter<SettingItem> 
{
	Activity activity;
	/**
	 * Two layout resources: section_res_id for header rows and setting_res_id for setting rows;
	 * each layout must contain the view ids that getView looks up.
	 */
	int section_res_id, setting_res_id;
	List<SettingItem> data = null;
	
	/**
	 * Built once in the constructor and shared by getView and every inner listener, so all reads
	 * and writes go through these same instances.
	 */
	UserManager UM = null;
	ChatManager CHM = null;
	SettingManager SM = null;
	
	/**
	 * Three of these are placed between chat summaries when all conversations are put into one
	 * email body.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String LOG_CAT_TAG = "Zbabo";
	/**
	 * The user id passed to UserManager and ChatManager wherever the owner's data is meant, in
	 * account deletion and in gathering chats to email.
	 */
	private static final int OWNER_ID = 1;
	
	public SettingsMainAdapter(Activity activity, int section_res_id, int setting_res_id, List<SettingItem> data) 
	{
		super(activity, setting_res_id, data);
		this.section_res_id = section_res_id;
		this.setting_res_id = setting_res_id;
		this.activity = activity;
		this.data = data;
		// UserManager has to exist first, because ChatManager is built with the owner's requester
		// info that it returns.
		UM = new UserManager(activity);
		String json_requester_info = UM.getOwnerRequesterInfo();
		CHM = new ChatManager(activity, json_requester_info);
		SM = new SettingManager(activity, null);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{	
		View row = convertView;
        
        SettingItem setting_item = data.get(position);
        // Only when no recycled view is given is a row inflated here, choosing the layout by the
        // item's kind.
        if (row == null)
        {
            LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            if(!setting_item.isSection())
            	row = inflater.inflate(setting_res_id, parent, false);
            else
            	row = inflater.inflate(section_res_id, parent, false);
        }
        	
        try
        {
            // Both branches below inflate a fresh row for the item, so the returned view always
            // uses the layout that matches a header or a setting, whatever convertView was.
            if(setting_item.isSection())
            {
            	SettingSection section = (SettingSection) setting_item;
            	
            	LayoutInflater inflater = activity.getLayoutInflater();
            	row = inflater.inflate(section_res_id,  parent, false);
            	
            	TextView section_name = (TextView)row.findViewById(R.id.section_name);
            	section_name.setText(section.getSectionName());
            	
            	// Headers are made neither focusable nor clickable, so tapping one does nothing.
            	row.setFocusable(false);
            	row.setClickable(false);
            	section_name.setClickable(false);
            }
            else
            {
            	LayoutInflater inflater = activity.getLayoutInflater();
            	row = inflater.inflate(setting_res_id, parent, false);
            	
	           	Setting setting = (Setting)setting_item;
	            /// get views
	            ImageView image = (ImageView)row.findViewById(R.id.setting_img);
	            TextView title = (TextView)row.findViewById(R.id.setting_title);
	            TextView description = (TextView)row.findViewById(R.id.setting_description);
	            CheckBox check_box = (CheckBox)row.findViewById(R.id.check_box);
	            LinearLayout layout = (LinearLayout)row.findViewById(R.id.setting_layout);
	            
	            int setting_id = setting.getId();
	            int setting_img = setting.getImg();
	            String setting_title = setting.getTitle();
	            String setting_description = setting.getDescription();
	            title.setText(setting_title);
	            description.setText(setting_description);
	           
	            // An empty or missing description hides its TextView, so the title sits alone in
	            // the row.
	            if((setting_description == null) || (setting_description.equals("")))
	            	description.setVisibility(View.GONE);
	
	            // An image value of -1 means the setting has no icon, and the ImageView is removed
	            // from the layout rather than left blank.
	            if(setting_img == -1)
	            	image.setVisibility(View.GONE);
	            else
	            	image.setImageResource(setting_img);
				
				// Checkbox settings leave the row unclickable; only the checkbox reacts, and its
				// first state is read from SettingManager.
				if(setting.isCheckbox())
				{
					check_box.setVisibility(View.VISIBLE);
					row.setClickable(false);
					
					// setting_id is a string resource id, so the cases compare against R.string
					// constants; an id with no case here leaves the checkbox in its layout default
					// state.
					switch(setting_id)
					{
					case R.string.enter_send:
							check_box.setChecked(SM.getEnterIsSend());
							break;
							
					case R.string.noti_conversation_tones:
						check_box.setChecked(SM.getConversationTones());
						break;
						
					case R.string.noti_contact_ringtone:
						check_box.setChecked(SM.getContactRingtone());
						break;
						
					default:
						break;
					}
					
					// The listener gets the same id and checkbox, so a tap saves the new state to
					// the matching preference.
					check_box.setOnClickListener(new CheckBoxClicker(setting_id, check_box));				
				}
				else
				{
					// INVISIBLE rather than GONE keeps the checkbox's space, so text in these rows
					// lines up with the text in checkbox rows.
					check_box.setVisibility(View.INVISIBLE);
					row.setFocusable(true);
					row.setClickable(true);
					// The row and position travel with the listener, so later dialog choices can
					// rewrite this row's text and its list item.
					row.setOnClickListener(new RowClicker(activity, row, position, setting_id));
	            }
            }
        }
    	catch(Exception e)
    	{
    		// Any failure while filling the row is only logged, and the row is still returned,
    		// possibly with some views left unset.
    		Log.d("error", e.toString());
    	}
            
        return row;
    }
	
	/**
	 * Opens the tone picker with the current tone preselected; a null current tone passes a null
	 * Uri, so nothing is preselected.
	 */
	private void selectNotificationTone(String current_notification, int request_code)
	{
		Attachments notification_attach = new Attachments();
		
		Uri uri = null;
		if(current_notification != null){
			Log.e("yyy", "yyy-"+current_notification+"***"+android.provider.Settings.System.DEFAULT_RINGTONE_URI);
				uri = Uri.parse(current_notification);
			// When the stored tone is the system ringtone address, the Uri is taken instead from
			// the "r_uri" preference, which falls back to the system default ringtone Uri; if that
			// lookup gives the default, it is written back under "r_uri".
			if(current_notification.equals("content://media/system/ringtone")){
				uri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(activity).getString("r_uri", android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString()));
				if(uri.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI))
				{
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("r_uri", android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString()).commit();
				}
			}
		}
		
		// request_code is passed on unchanged; the callers use it to tell the personal, group and
		// broadcast tone choices apart.
		notification_attach.getTone(activity, "Select Notification Tone", request_code, uri);
	}
	
	/**
	 * Gives the index of the first item that contains the given text, used to preselect a radio
	 * button in a single-choice dialog.
	 */
	private int findIndex(String[] items, String item)
    {
        int i = 0;
        
        for(String current_item : items)
        {
        	// This is a substring test, not equality: for items {"Small","Medium","Large"} and
        	// item "Medium" the result is 1, but a value that is a substring of an earlier label
        	// matches that earlier label.
        	if(current_item.contains(item))
                return i;
        	i++;
        }
                
        // With no match the first item is returned, so the dialog always has a preselected choice.
        return 0;
    }
	
	private int convertDpToPx(int dx_padding)
	{
		int padding_in_dp = 6;  // 6 dps
		final float scale = activity.getResources().getDisplayMetrics().density;
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		
		return padding_in_px;
	}
	
	/**
	 * Shows a single-choice dialog with the item that matches the stored value checked; picking an
	 * item is handled by DialogClicker, which gets the row and position so it can update them.
	 */
	private void showDialogOptions(int dialog_id, String dialog_title, String[] items, String selected_item_value, View row, int position)
	{
		MyAlertDialog dialog = new MyAlertDialog(activity);
		AlertDialog.Builder ab = dialog.createBasicAlertDialog(dialog_title);
		
		int checked_item_index = findIndex(items, selected_item_value);
		ab.setSingleChoiceItems(items, checked_item_index, new DialogClicker(dialog_id, items, row, position));
				
		ab.show();
	}
	
	/**
	 * Shows a confirm dialog with only an "Ok" button; the destructive action runs in OkClicked
	 * only after it is pressed, and dismissing the dialog does nothing.
	 */
	private void showDialogOptionsOk(int dialog_id, String dialog_title)
	{
		MyAlertDialog dialog = new MyAlertDialog(activity);
		AlertDialog.Builder ab = dialog.createBasicAlertDialog(dialog_title);
		
		ab.setPositiveButton("Ok", new OkClicked(dialog_id));
		ab.show();
	}
	
	/**
	 * Handles taps on non-checkbox rows by opening a screen, a dialog, the tone picker or running
	 * an action, chosen by the row's string resource id.
	 */
	private class RowClicker implements View.OnClickListener 
	{
		Context context = null;
		View row = null;
		int position;
		int setting_id;
		
		public RowClicker(Context context, View row, int position, int setting_id)
		{
			this.context = context;
			this.row = row;
			this.position = position;
			this.setting_id = setting_id;
		}

		@Override
		public void onClick(View view) 
		{		
			// Each case matches the resource id given to the Setting, so adding a row means adding
			// a case here; an id with no case falls to the default log.
			switch(setting_id){
			/// Profile
			case R.string.profile:
				Intent profile_activity = new Intent(context, ProfileSettingsActivity.class);
		 		context.startActivity(profile_activity);
				break;
			case R.string.account:
				Intent account_activity = new Intent(context, AccountSettingsActivity.class);
		 		context.startActivity(account_activity);
				break;
			case R.string.contacts:
				Intent contacts_activity = new Intent(context, ContactsSettingsActivity.class);
		 		context.startActivity(contacts_activity);
				break;
			case R.string.delete_account:
				showDialogOptionsOk(setting_id, context.getString(R.string.notify_delete_account));			
				break;
			/// Conversations
			case R.string.backup_conversation:
				// Copies the app's database file to a newly created file in a Zbabo/DB folder on
				// external storage, then records the backup time and shows it in this row.
				try
				{
				    String db_name = "ZbaboDB";
					File directory = new File(Environment.getExternalStorageDirectory() + "/Zbabo/DB" );
					directory.mkdirs();
				    // createTempFile adds generated characters between prefix and suffix, giving
				    // names like ZbaboDB_Backup<digits>.db, so earlier backups are not
				    // overwritten.
				    final File file = File.createTempFile(db_name + "_Backup", ".db", directory);
				    
				    if(directory.canWrite())
				    {
				        File currentDB = context.getDatabasePath(db_name);	
				        
				        // A missing database or an unwritable folder is raised as an exception so
				        // that the catch below reports the failure with a toast.
				        if (currentDB.exists()) 
				        {
				            FileInputStream input_stream = new FileInputStream(currentDB);
				            FileOutputStream output_stream = null;
				            try
				            {
				            	output_stream = new FileOutputStream(file);
				            	FileChannel src = input_stream.getChannel();
				            	FileChannel dst = output_stream.getChannel();
				            	// transferFrom copies src.size() bytes starting at position 0 of
				            	// the destination, which holds the whole database file.
				            	dst.transferFrom(src, 0, src.size());
				            	src.close();
				            	dst.close();
				            }
				            finally
				            {
				            	input_stream.close();
				            	if(output_stream != null)
				            		output_stream.close();
				            }
				        }
				        else
				        	throw new FileNotFoundException(currentDB.getPath());
				    }
				    else
				    	throw new IOException(directory.getPath() + " is not writable");
				    
				    // This point is reached only after a successful copy, so the success toast and
				    // the timestamp describe a backup that happened.
				    MyToast.show(activity, R.drawable.main_logo, context.getString(R.string.notify_db_backup), Toast.LENGTH_SHORT);

				    Date date = new Date();
					Timestamp timestamp = new Timestamp(date.getTime());
					
					if(timestamp != null)
					{
						// The new time is saved and also shown at once in this row's description,
						// without a full list refresh.
						SM.setLastConversationBackup(timestamp);
						TextView description = (TextView)row.findViewById(R.id.setting_description);		
						
						String timestamp_str = null;
						try
						{
							timestamp_str = timestamp.toString();
						}
						catch(Exception e)
						{
							Log.e(LOG_CAT_TAG, "Cannot convert timestamp to string" + e.toString());
						}
						
						// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, which
						// follows the backup_last text and a space.
						description.setText(activity.getString(R.string.backup_last) + " " +timestamp_str);
						SM.setLastConversationBackup(timestamp);
					}
				} 
				catch (Exception e)
				{
				    // Any error in creating the folder or file, or in copying, ends here: it is
				    // logged and an error toast is shown, and the backup time is not saved.
				    Log.e(LOG_CAT_TAG, "SettingsMainAdapter-backup_conversation-" + e.toString());
				    MyToast.show(activity, R.drawable.main_logo, context.getString(R.string.err_db_backup), Toast.LENGTH_SHORT);
				}
				
				break;
			case R.string.email_conversation:
				// The body is every chat summary joined by blank lines; it is null when
				// ChatManager returns no list of chat ids.
				emailThis(context.getString(R.string.notify_zbabo_mail_subject), getAllConversations());
				
				break;
			case R.string.delete_all_conversations:
				showDialogOptionsOk(setting_id, context.getString(R.string.notify_delete_all));
				
				break;
			case R.string.clear_all_conversations:
				showDialogOptionsOk(setting_id, context.getString(R.string.notify_clear_all));
				
				break;
			case R.string.wallpaper:
				String[] wallpaper_items = {context.getString(R.string.wallpaper1), context.getString(R.string.wallpaper2), context.getString(R.string.wallpaper3)};
				// The wallpaper is stored as an index, and it picks the label to preselect, so
				// getWallpaper must return 0, 1 or 2 for this three-item array.
				showDialogOptions(setting_id, context.getString(R.string.wallpaper_title), wallpaper_items, wallpaper_items[SM.getWallpaper()], view, position);
				
				break;
			case R.string.font_size:
				String[] font_size_items = {context.getString(R.string.font_small), context.getString(R.string.font_medium), context.getString(R.string.font_large)};			
				// The font size is stored as its label text, so findIndex compares that stored
				// text with these labels.
				showDialogOptions(setting_id, context.getString(R.string.font_size_title), font_size_items, SM.getFontSize(), view, position);
				
				break;
			case R.string.chat_settings:
				Intent chats_activity = new Intent(context, ChatSettingsActivity.class);
		 		context.startActivity(chats_activity);
		 		
				break;
			/// Notification
			case R.string.notifications:
				Intent notifications_activity = new Intent(context, NotificationSettingsActivity.class);
		 		context.startActivity(notifications_activity);
		 		
				break;
			case R.string.noti_notification_tone:
				// Each tone row passes its own stored tone and request code; group and broadcast
				// do the same below with their own values.
				selectNotificationTone(SM.getNotificationTone(), Attachments.NOTIFICATION_REQUEST_CODE);
				
				break;
			case R.string.noti_vibrate:
				// The vibrate, popup and light options are stored as label text, so the order of
				// each array only sets how the dialog lists them and which index DialogClicker
				// receives.
				String[] vibrate_items = new String[4];
				vibrate_items[0] = context.getString(R.string.vibrate_off);
				vibrate_items[1] = context.getString(R.string.vibrate_default);
				vibrate_items[2] = context.getString(R.string.vibrate_short);
				vibrate_items[3] = context.getString(R.string.vibrate_long);	
				showDialogOptions(setting_id, context.getString(R.string.vibrate_title), vibrate_items, SM.getVibrate(), view, position);
				
				break;
			case R.string.noti_popup:
				String[] popup_items = new String[4];
				popup_items[0] = context.getString(R.string.popup_no);
				popup_items[1] = context.getString(R.string.popup_screen_on);
				popup_items[2] = context.getString(R.string.popup_screen_off);
				popup_items[3] = context.getString(R.string.popup_always);	
				showDialogOptions(setting_id, context.getString(R.string.popup_title), popup_items, SM.getPopup(), view, position);
				
				break;
			case R.string.noti_light:
				// Eight light options run from none through seven colours, and the group and
				// broadcast light dialogs below use the same list.
				String[] light_items = new String[8];
				light_items[0] = context.getString(R.string.light_none);
				light_items[1] = context.getString(R.string.light_white);
				light_items[2] = context.getString(R.string.light_red);
				light_items[3] = context.getString(R.string.light_yellow);
				light_items[4] = context.getString(R.string.light_green);
				light_items[5] = context.getString(R.string.light_cyan);
				light_items[6] = context.getString(R.string.light_blue);
				light_items[7] = context.getString(R.string.light_purple);	
				showDialogOptions(setting_id, context.getString(R.string.light_title), light_items, SM.getLight(), view, position);
				
				break;
			/// Group notification
			case R.string.noti_group_notification_tone:
				selectNotificationTone(SM.getGroupNotificationTone(), Attachments.GROUP_NOTIFICATION_REQUEST_CODE);
				
				break;
			case R.string.noti_group_vibrate:
				String[] group_vibrate_items = new String[4];
				group_vibrate_items[0] = context.getString(R.string.vibrate_off);
				group_vibrate_items[1] = context.getString(R.string.vibrate_default);
				group_vibrate_items[2] = context.getString(R.string.vibrate_short);
				group_vibrate_items[3] = context.getString(R.string.vibrate_long);	
				showDialogOptions(setting_id, context.getString(R.string.vibrate_title), group_vibrate_items, SM.getGroupVibrate(), view, position);
				
				break;
			case R.string.noti_group_popup:
				String[] group_popup_items = new String[4];
				group_popup_items[0] = context.getString(R.string.popup_no);
				group_popup_items[1] = context.getString(R.string.popup_screen_on);
				group_popup_items[2] = context.getString(R.string.popup_screen_off);
				group_popup_items[3] = context.getString(R.string.popup_always);	
				showDialogOptions(setting_id, context.getString(R.string.popup_title), group_popup_items, SM.getGroupPopup(), view, position);
				
				break;
			case R.string.noti_group_light:
				String[] group_light_items = new String[8];
				group_light_items[0] = context.getString(R.string.light_none);
				group_light_items[1] = context.getString(R.string.light_white);
				group_light_items[2] = context.getString(R.string.light_red);
				group_light_items[3] = context.getString(R.string.light_yellow);
				group_light_items[4] = context.getString(R.string.light_green);
				group_light_items[5] = context.getString(R.string.light_cyan);
				group_light_items[6] = context.getString(R.string.light_blue);
				group_light_items[7] = context.getString(R.string.light_purple);	
				showDialogOptions(setting_id, context.getString(R.string.light_title), group_light_items, SM.getGroupLight(), view, position);
				
				break;
			/// Broadcast notification
			case R.string.noti_broadcast_notification_tone:
				selectNotificationTone(SM.getBroadcastNotificationTone(), Attachments.BROADCAST_NOTIFICATION_REQUEST_CODE);
				
				break;
			case R.string.noti_broadcast_vibrate:
				String[] broad_vibrate_items = new String[4];
				broad_vibrate_items[0] = context.getString(R.string.vibrate_off);
				broad_vibrate_items[1] = context.getString(R.string.vibrate_default);
				broad_vibrate_items[2] = context.getString(R.string.vibrate_short);
				broad_vibrate_items[3] = context.getString(R.string.vibrate_long);	
				showDialogOptions(setting_id, context.getString(R.string.vibrate_title), broad_vibrate_items, SM.getBroadcastVibrate(), view, position);
				
				break;
			case R.string.noti_broadcast_popup:
				String[] broad_popup_items = new String[4];
				broad_popup_items[0] = context.getString(R.string.popup_no);
				broad_popup_items[1] = context.getString(R.string.popup_screen_on);
				broad_popup_items[2] = context.getString(R.string.popup_screen_off);
				broad_popup_items[3] = context.getString(R.string.popup_always);	
				showDialogOptions(setting_id, context.getString(R.string.popup_title), broad_popup_items, SM.getBroadcastPopup(), view, position);
				
				break; 
			case R.string.noti_broadcast_light:
				String[] broad_light_items = new String[8];
				broad_light_items[0] = context.getString(R.string.light_none);
				broad_light_items[1] = context.getString(R.string.light_white);
				broad_light_items[2] = context.getString(R.string.light_red);
				broad_light_items[3] = context.getString(R.string.light_yellow);
				broad_light_items[4] = context.getString(R.string.light_green);
				broad_light_items[5] = context.getString(R.string.light_cyan);
				broad_light_items[6] = context.getString(R.string.light_blue);
				broad_light_items[7] = context.getString(R.string.light_purple);	
				showDialogOptions(setting_id, context.getString(R.string.light_title), broad_light_items, SM.getBroadcastLight(), view, position);
				
				break;
			/// About
			case R.string.help:
				Intent help_activity = new Intent(context, HelpSettingsActivity.class);
		 		context.startActivity(help_activity);
		 		
				break;
			// Tapping the faq row does nothing.
			case R.string.faq:
				break;
			case R.string.contact_us:
				Intent contact_activity = new Intent(context, ContactUsActivity.class);
		 		context.startActivity(contact_activity);
				
				break;
			case R.string.tell_friend:
				Attachments attach = new Attachments();
				attach.inviteFriends(context, context.getString(R.string.title_share_with), context.getString(R.string.notify_tell_friend_subject), context.getString(R.string.notify_tell_friend_text));	
				break;
			case R.string.about:
		 		Intent about_activity = new Intent(context, AboutSettingsActivity.class);
		 		context.startActivity(about_activity);	
		 		
		 		break;
			// Tapping the system status row does nothing.
			case R.string.system_status:
		 		break;
			default:
				// Reached for any row id not handled above, for example a header's id if one ever
				// got this listener.
				Log.d("Error", "Error-RowClicker-OnClick");
				break;
			}
		} 
		
		/**
		 * Sends an ACTION_SENDTO intent with an empty mailto address, so the user picks the mail
		 * app and the recipient; the chooser title comes from title_send_mail.
		 */
		private void emailThis(String subject, String text)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto","", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.title_send_mail)));
		}
		
		/**
		 * Joins the summaries of all the owner's chats in the order ChatManager returns their ids;
		 * an empty list gives an empty string, and a null list gives null.
		 */
		private String getAllConversations()
		{					
			String conversations = "";
			
			List<Integer> chat_ids = CHM.getChatIds(OWNER_ID);
			
			if(chat_ids != null)
			{
				for(int chat_id : chat_ids)
				{
					conversations += CHM.getChatSummary(chat_id);
					conversations += LINE_SEPARATOR + LINE_SEPARATOR + LINE_SEPARATOR;
				}
				
				return conversations;
			}
			
			return null;
		}
	}
	
	/**
	 * Saves a checkbox setting as soon as it is tapped; the id picks which boolean preference to
	 * write, and unknown ids are ignored.
	 */
	private class CheckBoxClicker implements View.OnClickListener 
	{
		int setting_id;
		CheckBox check_box;
	
		public CheckBoxClicker(int setting_id, CheckBox check_box)
		{
			this.setting_id = setting_id;
			this.check_box = check_box;
		}
		

		@Override
		public void onClick(View arg0) 
		{				
			switch(setting_id){
			case R.string.enter_send:
				// By the time the click listener runs, the CheckBox has already toggled, so
				// isChecked() gives the new value to store.
				SM.setEnterIsSend(check_box.isChecked());
				break;
				
			case R.string.noti_conversation_tones:
				SM.setConversationTones(check_box.isChecked());
				break;
				
			case R.string.noti_contact_ringtone:
				SM.setContactRingtone(check_box.isChecked());
				break;
				
			default:
				break;
			}
		}
	}
	
	///// helper class for listener
	private class DialogClicker implements DialogInterface.OnClickListener
	{
		/**
		 * The setting's string resource id, used both to choose which preference to write and, in
		 * setTitle, as the label text before the chosen value.
		 */
		int dialog_id;
		String[] items = null;
		View view;
		int position;
		
		public DialogClicker(int dialog_id, String[] items, View view, int position) 
		{
			this.dialog_id = dialog_id;
			this.items = items;
			this.view = view;
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface d, int which) 
		{
			// which is the index of the tapped radio button and is used both as the wallpaper
			// value and to look up the chosen label.
			String choice_selected = items[which];
			
			switch(dialog_id)
			{
			/// Conversation
			case R.string.wallpaper:
				// Only the wallpaper stores the index; every other case stores the label text,
				// which findIndex later matches back to a radio button.
				SM.setWallpaper(which);
				break;
			case R.string.font_size:
				SM.setFontSize(choice_selected);
				// The chosen value is added to the row title, while popup choices replace the
				// description instead.
				setTitle(choice_selected);
				
				break;
			/// Notification
			case R.string.noti_notification_tone:
				SM.setNotificationTone(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_vibrate:
				SM.setVibrate(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_popup:
				SM.setPopup(choice_selected);
				setDescription(choice_selected);
				
				break;
			case R.string.noti_light:
				SM.setLight(choice_selected);
				setTitle(choice_selected);
				
				break;
			/// Group notification
			case R.string.noti_group_notification_tone:
				SM.setGroupNotificationTone(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_group_vibrate:
				SM.setGroupVibrate(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_group_popup:
				SM.setGroupPopup(choice_selected);
				setDescription(choice_selected);
				
				break;
			case R.string.noti_group_light:
				SM.setGroupLight(choice_selected);
				setTitle(choice_selected);
				
				break;
			/// Broadcast notification
			case R.string.noti_broadcast_notification_tone:
				SM.setBroadcastNotificationTone(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_broadcast_vibrate:
				SM.setBroadcastVibrate(choice_selected);
				setTitle(choice_selected);
				
				break;
			case R.string.noti_broadcast_popup:
				SM.setBroadcastPopup(choice_selected);
				setDescription(choice_selected);
				
				break;
			case R.string.noti_broadcast_light:
				SM.setBroadcastLight(choice_selected);
				setTitle(choice_selected);
				
				break;
			default:
				break;
			}
		}
		
		/**
		 * Builds the title as the setting's resource text, a space and the choice, for example
		 * "Vibrate" with "Short" gives "Vibrate Short", and writes it to both the list item and
		 * the visible row.
		 */
		private void setTitle(String title)
		{
			TextView setting_title = (TextView)view.findViewById(R.id.setting_title);
			
			// The new text is stored in the Setting at this position too, so the change stays when
			// getView rebuilds the row from the list data.
			String new_title = activity.getString(dialog_id) + " " + title;
			((Setting) data.get(position)).setTitle(new_title);
			setting_title.setText(new_title);
		}
		
		/**
		 * Replaces the description shown under the row and stores it in the Setting at this
		 * position, so a redraw keeps the new text.
		 */
		private void setDescription(String description)
		{
			TextView setting_description = (TextView)view.findViewById(R.id.setting_description);
			
			((Setting) data.get(position)).setDescription(description);
			setting_description.setText(description);
		}
	}
	
	/**
	 * Runs the confirmed action for a dialog from showDialogOptionsOk, matched by the setting id;
	 * unknown ids do nothing.
	 */
	private class OkClicked implements DialogInterface.OnClickListener
	{
		int dialog_id;
		
		public OkClicked(int dialog_id){
			this.dialog_id = dialog_id;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			
			switch(dialog_id){
			case R.string.delete_account:
				// Deleting the account, as done here, only marks the owner as not verified in
				// UserManager and then shows a toast.
				UM.setIsUserVerified(OWNER_ID, false);
				MyToast.show(activity, R.drawable.main_logo, activity.getString(R.string.notify_account_deleted), Toast.LENGTH_SHORT);
				
				break;
			case R.string.delete_all_conversations:
				// Deleting removes the chats through clearAllChats, while clearing below calls
				// clearAllChatLines, which works on chat lines rather than on whole chats.
				CHM.clearAllChats();
				MyToast.show(activity, R.drawable.main_logo, activity.getString(R.string.notify_deleted_all), Toast.LENGTH_SHORT);
				
				break;
			case R.string.clear_all_conversations:
				CHM.clearAllChatLines();
				MyToast.show(activity, R.drawable.main_logo, activity.getString(R.string.notify_cleared_all), Toast.LENGTH_SHORT);
				
				break;
					
			default:
				break;
			}
		}
	}
	
	static class SettingHolder
	{
		ImageView imgIcon;
		TextView txtTitle;
	}
}
