/*
 * Handles incoming SMS broadcasts and captures a key from messages whose body contains "Your
 * Key:". When the owner is not yet verified and the settings show a message is awaited, it stores
 * the remaining text as the local name of user OWNER_ID. It then clears the waiting flag.
 */
package com.mirarix.zbaboIM.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;

public class SMSReceiver extends BroadcastReceiver {
	private static final int OWNER_ID=1;
	private SettingManager SM;	
	@Override
	public void onReceive(Context context, Intent intent) {
		SM =new SettingManager(context,null);
		Log.d("Your Key:","Received some message");
	    Bundle bundle = intent.getExtras();        
	    SmsMessage[] msgs = null;
	    if (bundle != null){
	       
	        // Each PDU becomes its own SmsMessage, and each body is checked for the marker
	        // separately.
	        Object[] pdus = (Object[]) bundle.get("pdus");
	        msgs = new SmsMessage[pdus.length];            
	        for (int i=0; i<msgs.length; i++){
	            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
	            String str = msgs[i].getMessageBody().toString();
	            if(str.contains("Your Key:")){
		            // Every marker occurrence and newline is removed, so "Your Key:\nabc123"
		            // becomes "abc123".
		            str=str.replace("Your Key:", "");
		            str=str.replace("\n", "");
		            Log.d("Your Key:","Your Key: received");
		            Log.d("Your key", "key from:"+msgs[i].getOriginatingAddress() );
		        	UserManager UM =new UserManager(context);
		        	if(UM.isOwnerVerified()==false){
		        	// Clearing the waiting flag after storing means later matching messages are
		        	// ignored until it is set again.
		        	if(SM!=null&&SM.getWaitingForMsg()){
		        		UM.setUserLocalName(OWNER_ID, str);
		        		Log.d("Your key", "added key"); 
		        		SM.setWaitingForMsg(false);
		        		Log.i("Your Key", "here");
		        	}else if(SM==null)
		        		Log.d("Your Key", "SM null");
		        	else
		        		Log.d("Your Key", "SM getwating messge:"+SM.getWaitingForMsg());
		        	}
		        	
	            } 
	        } 
	        
	        
	    }
	
	        }	       
	    
	    }
