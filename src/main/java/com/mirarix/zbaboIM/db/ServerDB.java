/*
 * Sends this app's requests to one backend endpoint as HTTP POSTs and hands the replies back to
 * callers. Most public request methods pass a fixed request_type and request_name, a JSON payload
 * and an optional filename to httpRequest. httpRequest starts a MyAsyncTask, whose postData builds
 * a multipart body through getMultipartEntity and sends it. postData then streams the reply into a
 * file for download requests or reads it as text, and onPostExecute gives the text and the request
 * id to the MyEventListener. State shared across calls is the server_response field, written by
 * postData, and the static request_id counter. authenticateUser instead posts on the calling
 * thread through HTTPUtilities, and sendFileToServer sends the same multipart body over an
 * HttpURLConnection.
 */
package com.mirarix.zbaboIM.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import network.HTTPUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerDB {
	
	 /**
	  * Sent as the requester_info part of every multipart body while it is non-null.
	  * getMultipartEntity reads it when the body is built, so setJsonRequesterInfo only affects
	  * requests built after the call.
	  */
	 private String json_requester_info;  
	 /**
	  * httpRequest sets this to null before each request starts, and postData writes it from the
	  * background thread once a reply has been read, including the literal "Error" for a non-200
	  * status. It is left unchanged when postData catches an exception.
	  */
	 private String server_response;
         /**
          * Read only by createCustomUserAgent to look up the package version code; a null context
          * gives version 0 in the User-Agent.
          */
         Context context;
         
         /**
          * Static, so every ServerDB instance draws ids from the same counter. getNewRequestId
          * keeps it in the range 1 to 10000 once it has issued an id.
          */
         static int request_id = 0;
	
	// -------- main requests ---------
	private static final String HANDLE_CHATS = "HANDLE_CHATS";
    private static final String HANDLE_CONTACTS = "HANDLE_CONTACTS";
    private static final String HANDLE_FACEBOOK = "HANDLE_FACEBOOK";
    private static final String HANDLE_FILES = "HANDLE_FILES";
    private static final String HANDLE_GROUPS = "HANDLE_GROUPS";        
    private static final String HANDLE_PHONES = "HANDLE_PHONES";
    private static final String HANDLE_TEST = "HANDLE_TEST";           
    private static final String HANDLE_USERS = "HANDLE_USERS";
    
    // -------- chat requests ----------
    private static final String RECEIVE_CHAT_LINE = "RECEIVE_CHAT_LINE";
    private static final String RECEIVE_CHAT_LINES = "RECEIVE_CHAT_LINES";
    private static final String SEND_CHAT_LINE = "SEND_CHAT_LINE";
    private static final String SEND_MESSAGE_ACK = "SEND_MESSAGE_ACK";
    
    // -------- contacts requests -------
    private static final String FIND_EXISTING_CONTACTS = "FIND_EXISTING_CONTACTS";
    private static final String FIND_EXISTING_CONTACTS_EX = "FIND_EXISTING_CONTACTS_EX";
    private static final String UPDATE_LOADED_CONTACTS = "UPDATE_LOADED_CONTACTS";
    
    // -------- file requests --------
    private static final String GET_FILE = "GET_FILE";
    private static final String SEND_FILE = "SEND_FILE";
    private static final String GET_USER_PICTURE = "GET_USER_PICTURE";
    private static final String SET_USER_PICTURE = "SET_USER_PICTURE";

    // -------- group requests --------
    private static final String ADD_PARTICIPANT = "ADD_PARTICIPANT";
    private static final String CLOSE_GROUP = "CLOSE_GROUP";
    private static final String FORCE_LEAVE_GROUP = "FORCE_LEAVE_GROUP";    
    private static final String GET_CREATOR_PHONE = "GET_CREATOR_PHONE";
    private static final String GET_GROUP_NAME = "GET_GROUP_NAME";
    private static final String GET_GROUP_INFO = "GET_GROUP_INFO";
    private static final String GET_PARTICIPANTS = "GET_PARTICIPANTS";
    private static final String GET_TIMESTAMP = "GET_TIMESTAMP";
    private static final String IS_CREATOR = "IS_CREATOR";
    private static final String LEAVE_GROUP = "LEAVE_GROUP";
    private static final String NEW_GROUP = "NEW_GROUP";
    private static final String SET_CREATOR_PHONE = "SET_CREATOR_PHONE";    
    private static final String SET_GROUP_NAME = "SET_GROUP_NAME";
    private static final String SET_TIMESTAMP = "SET_TIMESTAMP";
    
    // -------- phone requests --------
    private static final String GET_COUNTRY_CODE = "GET_COUNTRY_CODE";
    
    // -------- chat requests --------
    private static final String GET_LIVE_TYPING = "GET_LIVE_TYPING";    
    private static final String GET_UPDATES = "GET_UPDATES";
    private static final String SET_LIVE_TYPING = "SET_LIVE_TYPING";
    private static final String SET_OFF_LIVE_TYPING = "SET_OFF_LIVE_TYPING";    
    
    // -------- user requests --------
    private static final String ADD_USER = "ADD_USER";
    private static final String AUTO_VERIFY = "AUTO_VERIFY";
    private static final String GET_DAILY_UPDATE = "GET_DAILY_UPDATE";
    private static final String GET_IS_USER_ONLINE = "GET_IS_USER_ONLINE";    
    private static final String GET_REG_ID = "GET_REG_ID";    
    private static final String GET_USER_LAST_LOGIN = "GET_USER_LAST_LOGIN";
    private static final String GET_USER_NAME = "GET_USER_NAME";
    private static final String GET_USER_PROFILE = "GET_USER_PROFILE";
    private static final String GET_USER_STATUS = "GET_USER_STATUS";
    private static final String NEW_USER = "NEW_USER";
    private static final String REMOVE_USER = "REMOVE_USER";
    private static final String SET_REG_ID = "SET_REG_ID";
    private static final String SET_USER_NAME = "SET_USER_NAME";
    private static final String SET_USER_OFFLINE = "SET_USER_OFFLINE";
    private static final String SET_USER_ONLINE = "SET_USER_ONLINE";
    private static final String SET_USER_PROFILE = "SET_USER_PROFILE";
    private static final String SET_USER_STATUS = "SET_USER_STATUS";
    private static final String AUTHENTICATE_USER = "AUTHENTICATE_USER";
    
    private static final String USER_ACCESS = "USER_ACCESS";        
    private static final String USER_COMPLAINT = "USER_COMPLAINT";
    private static final String UNANSWERED_CALL = "UNANSWERED_CALL";    
    private static final String UNRECOGNIZED_CALL = "UNRECOGNIZED_CALL";
    private static final String USER_LOG = "USER_LOG";    
    private static final String VERIFY_USER = "VERIFY_USER";
    private static final String UPDATE_FREQ = "UPDATE_FREQ";
    
        
        
        private static final String LOG_CAT_TAG = "Zbabo";
        
    // ----------- handle all requests -------------
    // A setting, so that runs and tests can point the app at the server replacement in stubs/.
    private static final String BASE_URL = System.getProperty("zbabo.server", "https://im-server.example/a/index.pl");
        
        /**
         * Fire-and-forget post of URL-encoded form pairs: no listener is called, and the outcome
         * only shows up in the log.
         */
        public void simplePostData(String url, List<NameValuePair> name_values) {
            // A new task is built per call, because an AsyncTask instance can be executed only
            // once.
            SimplePostAsyncTask simplepostatask = new SimplePostAsyncTask(url, name_values);
            simplepostatask.execute();
            
        }
        
        public class SimplePostAsyncTask extends AsyncTask<Object, Void, Void> {
        private String url;
        private List<NameValuePair> name_values;
        
        /**
         * params[0] must be the URL string and params[1] the List of pairs; other types fail with
         * ClassCastException here, before the task runs.
         */
        public SimplePostAsyncTask(Object... params) {
            this.url = (String) params[0];
            this.name_values = (List<NameValuePair>) params[1];
        }    
            
        @Override
            protected Void doInBackground(Object... arg0) {
            	// Resolves to the inner simplePostData below, which shadows the outer one, so the
            	// post runs on the background thread.
            	simplePostData(url, name_values);
                return null;
            }
            
            /**
             * Encodes the pairs as a UTF-8 form body and sends them with the same User-Agent as
             * postData. The returned string is the HttpResponse object's toString, not the
             * response body, and it is null when either exception is caught.
             */
            public String simplePostData(String url, List<NameValuePair> name_values) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                
                String ua = createCustomUserAgent();
                httppost.setHeader("User-Agent", ua);
            	
                String response = null;
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(name_values,"utf-8"));
                    HttpResponse http_response = httpclient.execute(httppost);
                    response = http_response.toString();
                } catch (ClientProtocolException e) {
                    Log.e(LOG_CAT_TAG, "ServerDB-simpepsterror1" + e.toString());
                } catch (IOException e) {
                    Log.e(LOG_CAT_TAG, "ServerDB-simpepsterror2" + e.toString());
                }     
                return response;
            }	
            
            @Override
            protected void onPostExecute(Void result) {
                 super.onPostExecute(result);
            }
        }
    
    /**
     * json_requester_info may be null, which leaves the requester_info part out of every body;
     * context may be null, which only sets the version code in the User-Agent to 0.
     */
    public ServerDB(String json_requester_info, Context context) {
        this.json_requester_info = json_requester_info;  
        this.context = context;
    }
    
    // ------------ getting and setting functions ----------
    
    public String getJsonRequesterInfo () {
        return json_requester_info;
    }
    
    public void setJsonRequesterInfo( String json ) {
        json_requester_info = json;
    }    
  
    // will take some time so should probably make a string shared between threads to handle this
    public String getServerResponse () {
    	return server_response;
    }
    
    public void setServerResponse( String response ) {
    	server_response = response;
    }
    
    // --------------- calling database functions -----
    /*
     * each http request must have POST content for us to be able to support large JSON strings
     * must have a name-value pairs of:
     *    request_type : ...
     *    request_name : ...
     *    request : .....
     *    requester_info : ....    
     */
    
    
    public int httpRequest(int req_id, MyEventListener listener, String url, String request_type, String request_name, String json_request, String filename ) {
        // Cleared first, so that getServerResponse shows null until this request's postData has
        // stored a reply.
        server_response = null;
        
        Log.e("yyy","yyy-AsyncTask - req_id="+req_id+", url="+url + ", request_type="+request_type+", request_name="+request_name+", json_request="+json_request+", filename="+filename);
        // The varargs order url, request_type, request_name, json_request, filename must match the
        // indexes MyAsyncTask's constructor reads.
        MyAsyncTask task = new MyAsyncTask(listener, req_id, url, request_type, request_name, json_request, filename);
        task.execute();
        
        // Returns as soon as the task is queued, with req_id unchanged, so the caller can match it
        // with the id passed to onEventCompleted.
        return req_id;
    }
    
    
    // ----------------- contact requests ------
    public int findExistingContacts(int req_id, MyEventListener listener, String phones_json ) {
        // phones_json goes as the request part; like every method below that builds on
        // httpRequest, it returns at once and the reply arrives through the listener.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CONTACTS,FIND_EXISTING_CONTACTS,phones_json, null);
    }              
    
    public int findExistingContactsEx(int req_id, MyEventListener listener, String phones_json ) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CONTACTS,FIND_EXISTING_CONTACTS_EX,phones_json, null);
    }              
    
    /**
     * Same group and payload as findExistingContacts, sent under UPDATE_LOADED_CONTACTS.
     */
    public int updateLoadedContacts(int req_id, MyEventListener listener, String phones_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CONTACTS,UPDATE_LOADED_CONTACTS,phones_json, null);
    }                  
    
    public String getContactNameByPhone() {
        return null;
    }
    
    // ----------------- group requests --------
    public int createNewGroup(int req_id, MyEventListener listener, String group_json) {
        // The group requests from here on all use HANDLE_GROUPS and differ only in request_name;
        // group_json goes through as the request part unchanged.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,NEW_GROUP,group_json, null);
    }        
    
    public int closeGroup(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,CLOSE_GROUP,group_json, null);
    }           
    
    public int leaveGroup(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,LEAVE_GROUP,group_json, null);
    }       
        
    public int forceLeaveGroup(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,FORCE_LEAVE_GROUP,group_json, null);
    }              
    
    public int getCreatorPhone(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,GET_CREATOR_PHONE,group_json, null);
    } 
    
    public int setCreatorPhone(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,SET_CREATOR_PHONE,group_json, null);
    }        
    
    public int getGroupName(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,GET_GROUP_NAME,group_json, null);
    }             
    
    public int setGroupName(int req_id, MyEventListener listener, String group_json)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,SET_GROUP_NAME,group_json, null);
    }          
    
    public int getGroupTimestamp(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,GET_TIMESTAMP,group_json, null);
    }           

    public int setGroupTimestamp(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,SET_TIMESTAMP,group_json, null);
    }          
    
    public int getGroupParticipants(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,GET_PARTICIPANTS,group_json, null);
    }               
    
    public int addGroupParticipant(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,ADD_PARTICIPANT,group_json, null);
    }       
    
    public int getGroupInfo(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,GET_GROUP_INFO,group_json, null);
    }    
    
    public int getIsCreator(int req_id, MyEventListener listener, String group_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_GROUPS,IS_CREATOR,group_json, null);
    }    
    
    // ---------- chat requests ---------

    public int sendChatLine(int req_id, MyEventListener listener, String chat_line_json, String filename) {
        // A non-null filename makes getMultipartEntity attach that file as the file part next to
        // the chat line JSON.
        Log.d("chat_line","chat_line:"+chat_line_json);
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,SEND_CHAT_LINE,chat_line_json, filename);
    }   
    
    public int getUpdates(int req_id, MyEventListener listener) {
        // Passes an empty string, not null, so the request part is still sent, with empty content.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,GET_UPDATES,"", null);
    }    
    
    public int getIsLiveTyping(int req_id, MyEventListener listener, String chat_id_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,GET_LIVE_TYPING,chat_id_json, null);
    }    
    
    public int setLiveTyping(int req_id, MyEventListener listener, String chat_id_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,SET_LIVE_TYPING,chat_id_json, null);
    }        
    
    public int unsetLiveTyping(int req_id, MyEventListener listener, String chat_id_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,SET_OFF_LIVE_TYPING,chat_id_json, null);
    }          
    
    public int sendMessageACK(int req_id, MyEventListener listener, String message_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_CHATS,SEND_MESSAGE_ACK,message_json, null);
    }                
    
    // ---------- facebook requests ----------
    public int sendUserId(int req_id, MyEventListener listener, String data_json) {
        // Uses a literal request_name under HANDLE_USERS, not the HANDLE_FACEBOOK type.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,"ADD_FACEBOOK",data_json, null);
    }
    
    // ----------- user requests ----------
    public int addUser(int req_id, MyEventListener listener, String phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,ADD_USER,phone_json, null);
    }           
    
    /**
     * Runs on the calling thread and returns the reply text directly, with no request id or
     * listener callback involved.
     */
    public String authenticateUser(int req_id, MyEventListener listener, String phone_json) { 

		// Holds only the three parts listed here; requester_info is not included, unlike the
		// multipart bodies built by getMultipartEntity.
		Map<String, String> name_values = new ConcurrentHashMap<String, String>();
		name_values.put("request_type", HANDLE_USERS);
		name_values.put("request_name", AUTHENTICATE_USER);
		name_values.put("request", phone_json);    	
		
		// Blocks the calling thread until HTTPUtilities returns.
		String post_result = HTTPUtilities.HttpPostResponse(BASE_URL, name_values);
            if (post_result.length()>0) {
                // Removes every carriage return and line feed, so a reply of "1\r\n" becomes "1".
                post_result = post_result.replaceAll("\\r|\\n", "");
            }
            Log.d(LOG_CAT_TAG,post_result);
            return post_result;
    }                    
    
    public int verifyUser(int req_id, MyEventListener listener, String phone_key_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,VERIFY_USER,phone_key_json, null);
    }                        
    
    public int userAccess(int req_id, MyEventListener listener)  {
        // A null payload makes getMultipartEntity leave the request part out; requester_info still
        // identifies the user.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,USER_ACCESS,null, null);
    }          
    
    public int setUserProfile(int req_id, MyEventListener listener, String owner_info_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_USER_PROFILE,owner_info_json, null);
    }                
    
    public int getUserName(int req_id, MyEventListener listener, String phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_USER_NAME,phone_json, null);
    }    
    
    public int setUserName(int req_id, MyEventListener listener, String phone_json)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_USER_NAME,phone_json, null);
    }        
    
    public int setUserStatus(int req_id, MyEventListener listener, String status_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_USER_STATUS,status_json, null);
    }        
    
    public int getUserStatus(int req_id, MyEventListener listener, String phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_USER_STATUS,phone_json, null);
    }      
    
    public int getUserProfile(int req_id, MyEventListener listener, String user_phone_json)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_USER_PROFILE,user_phone_json, null);
    }                
    
    public int getUserLastLogin(int req_id, MyEventListener listener, String user_phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_USER_LAST_LOGIN,user_phone_json, null);
    }       
    
    public int setUserOnline(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_USER_ONLINE,null, null);
    }               
    
    public int setUserOffline(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_USER_OFFLINE,null, null);
    }        
    
    public int getIsUserOnline(int req_id, MyEventListener listener, String user_phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_IS_USER_ONLINE,user_phone_json, null);
    }         
    
    public int sendComplaint(int req_id, MyEventListener listener, String complaint_json)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,USER_COMPLAINT,complaint_json, null);
    }         
    
    // ---------- file requests ---------- 
    public int getUserPicture(int req_id, MyEventListener listener, String phone_json, String filename) {
        // filename is where the picture is saved: isDownload matches this name, so no file is
        // uploaded, and on a 200 reply the listener receives that filename.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_FILES,GET_USER_PICTURE,phone_json, filename);
    }                
    
    /**
     * Takes filename before picture_json, the reverse of getUserPicture; the file is uploaded as
     * the file part because this name is not a download.
     */
    public int setUserPicture(int req_id, MyEventListener listener, String filename, String picture_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_FILES,SET_USER_PICTURE,picture_json, filename);
    }                             
    
    public int getRegId(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_REG_ID,null, null);
    }    
    
    public int setRegId(int req_id, MyEventListener listener, String reg_id_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,SET_REG_ID,reg_id_json, null);
    }    
    
    public int newUser(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,NEW_USER,null, null);
    }                
    
    public int userLog(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,USER_LOG,null, null);
    }                            
    
    public int unansweredCall(int req_id, MyEventListener listener, String phone_json)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,UNANSWERED_CALL,phone_json, null);
    }                            
    
    public int unrecognizedCall(int req_id, MyEventListener listener, String phone_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,UNRECOGNIZED_CALL,phone_json, null);
    }                        

    public int removeUser(int req_id, MyEventListener listener)  {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,REMOVE_USER,null, null);
    }   
    
    public int setUpdateFreq(int req_id, MyEventListener listener, String update_freq_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,UPDATE_FREQ,update_freq_json, null);
    }
    
    public int sendFile(int req_id, MyEventListener listener, String filename, String chat_line_json) {
       // Uploads filename as the file part with chat_line_json as the request.
       return httpRequest(req_id, listener, BASE_URL,HANDLE_FILES,SEND_FILE,chat_line_json, filename);
    }       
    
    public int getFile(int req_id, MyEventListener listener, String filename_json, String new_filename) {
        // new_filename is the local path the reply is written to; filename_json tells the server
        // which file to send.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_FILES,GET_FILE,filename_json, new_filename);
    }               
    
    public int getDailyUpdate(int req_id, MyEventListener listener) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,GET_DAILY_UPDATE,null, null);
    }       
    
    public int autoVerify(int req_id, MyEventListener listener, String phone_key_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_USERS,AUTO_VERIFY,phone_key_json, null);
    }
    
    // phone commands 
    public int getCountryCode(int req_id, MyEventListener listener, String mcc_json) {
        return httpRequest(req_id, listener, BASE_URL,HANDLE_PHONES,GET_COUNTRY_CODE,mcc_json, null);
    }                
    
    // --------- test requests -------------
    public int isConnected(int req_id, MyEventListener listener) {
        // request_name and request are both null, so the body holds only request_type and, when
        // set, requester_info.
        return httpRequest(req_id, listener, BASE_URL,HANDLE_TEST,null,null, null);
    }        
    
    // ------------- useful functions ----
    public int getStatus(String response) {
        // Turns a reply into an int: "1" gives 1, while "Error" or any non-numeric text throws
        // NumberFormatException and gives -1. The "-1" that postData returns for an empty reply
        // also gives -1.
        Log.d(LOG_CAT_TAG,"ServerDB-getStatus-Response="+response);
        int status;
        try {
            status = Integer.parseInt(response);
            Log.d(LOG_CAT_TAG,"ServerDB-getStatus-"+status);
            
        } catch ( NumberFormatException e) {
            Log.e(LOG_CAT_TAG, "ServerDB-getStatus-"+e.toString());
            status = -1;
        }
        
        return status;
    }

    // request ids wrap around after 10000

    public synchronized static int getCurrentRequestId() {
        // Returns the last id issued by getNewRequestId, or 0 before any has been issued.
        return request_id;
    }

    
public synchronized int getNewRequestId() {
	        // Resets before incrementing, so ids run 1 to 10000: after 9999 comes 10000, and the
	        // next call resets to 0 and returns 1.
	        if (request_id>=10000) {
        	request_id = 0;
        }
        request_id++;   
        
        return  request_id ;   
    }      
    
    // async task for http requests
    public class MyAsyncTask extends AsyncTask<String, Void, Void> {
        private MyEventListener callback;
        private String url,request_type,request_name,json_request,filename;
        
        private String final_response; 
        private int request_id;
        
        /**
         * params must hold exactly url, request_type, request_name, json_request and filename, in
         * that order; fewer than five throws ArrayIndexOutOfBoundsException.
         */
        public MyAsyncTask(MyEventListener callback, int request_id, String... params) {
            this.callback = callback;
            this.request_id = request_id;
            
            this.url = params[0];this.request_type = params[1];
            this.request_name = params[2];
            this.json_request = params[3];
            this.filename = params[4];
        }
        
        @Override
        protected Void doInBackground(String... arg0) {
            // The execute() arguments are not read; every input was stored by the constructor.
            final_response = postData(url, request_name, filename, request_type, json_request);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
             // onPostExecute runs on the UI thread, so the listener can update views directly.
             super.onPostExecute(result);
             // update interface with callback
             if (callback!= null) {
                 // final_response is never null here, because postData turns an empty reply into
                 // "-1".
                 callback.onEventCompleted(request_id, final_response);
             }
        }
    }
    

    // same request as MyAsyncTask, run on the caller's thread; the callback is invoked from that thread
    public class MyRunnableTask implements Runnable {
        private MyEventListener callback;
        private String url,request_type,request_name,json_request,filename;
        
        private String final_response; 
        private int request_id;
        
        /**
         * Same argument layout as MyAsyncTask's constructor.
         */
        public MyRunnableTask(MyEventListener callback, int request_id, String... params) {
            this.callback = callback;
            this.request_id = request_id;
            
            this.url = params[0];this.request_type = params[1];
            this.request_name = params[2];
            this.json_request = params[3];
            this.filename = params[4];
        }
        
        @Override
        public void run() {
            // The network call and the callback both run on whichever thread calls run().
            final_response = postData(url, request_name, filename, request_type, json_request);
              // update interface with callback
             if (callback!= null) {
                 callback.onEventCompleted(request_id, final_response);
             }
        }
    }
    
    /**
     * Returns the reply text, the filename for a saved download, "Error" for a non-200 status, or
     * "-1" when nothing was read. Each call builds its own DefaultHttpClient.
     */
    public String postData(String url, String request_name, String filename, String request_type, String json_request) {        
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httppost = new HttpPost(url);
        
        String ua = createCustomUserAgent();
        httppost.setHeader("User-Agent", ua);
            	
        StringBuilder response = new StringBuilder();
        try {
                        
            // Builds the multipart body, adding requester_info from the instance field.
            MultipartEntityBuilder entity = getMultipartEntity(request_type, request_name, json_request,filename);
            httppost.setEntity(entity.build());     
            
            HttpResponse http_response = httpclient.execute(httppost);
            // Only status 200 has its body read; any other code is reported as the text "Error".
            if (http_response.getStatusLine().getStatusCode()==200) {
                HttpEntity r_entity = http_response.getEntity();
                InputStream is = r_entity.getContent();  
                // For download names the body is raw bytes, so it is copied to filename, which
                // must be a writable path, and the filename is returned instead of the content.
                if (isDownload(request_name)) {
                    Log.i(LOG_CAT_TAG,"ServerDB-postData-Get_files");
                    FileOutputStream fileOutput = new FileOutputStream(new File(filename));
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the len bytes actually read.
                    while((len=is.read(buffer,0,1024))> 0) {
                        fileOutput.write(buffer,0,len);
                    }
                    fileOutput.close();
                    response.append(filename);                                                      
                } else { // read in the response as characters
                    // readLine drops line terminators and the lines are joined with nothing
                    // between them, so a body of "a\nb" becomes "ab". The reader decodes with the
                    // platform default charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String response_line;
                    try {
                        while ( (response_line=br.readLine())!=null ) {
                            response.append(response_line);
                            Log.i(LOG_CAT_TAG,"ServerDB-justAppenedThisLineToResponse-"+response_line+"for request "+request_name);
                        }
                    } catch (IOException e) {
                        Log.e(LOG_CAT_TAG, "ServerDB-IOException-" + e.toString());
                        Log.e(LOG_CAT_TAG, "ServerDB-IOException2-" + response.toString());
                    }
                    br.close();
                }
                
                is.close();
            } else {
                response.append("Error");
                Log.i("ServerHttpRequest","ServerDB-Error With Request for request type:"+request_type+",request name:"+request_name);
                Log.i("ServerHttpRequest","ServerDB-code error:"+http_response.getStatusLine().getStatusCode());
            }
            // Reached only when no exception was thrown, so server_response keeps its previous
            // value after a network failure.
            server_response = response.toString();
        } catch (ClientProtocolException e) {
                Log.e(LOG_CAT_TAG, "ServerDB-Client Protocol Exception-" + e.toString());
        } catch (IOException e) {
                Log.e(LOG_CAT_TAG, "ServerDB-IOException-" + e.toString());
        }     
        
        String response_str = response.toString();
        // The StringBuilder never yields null; an empty result, for example after an IOException
        // before any line was read, becomes "-1".
        if (response_str==null || response_str.equals("")) {
            response_str = Integer.toString(-1);
        }
        return response_str;
    }    
    
    /** Whether the request's reply is a file that postData streams to filename. */
    private static boolean isDownload(String request_name) {
        // Matches by substring, so any request_name containing GET_FILE or GET_USER_PICTURE counts
        // as a download; a null name never does.
        return request_name != null && (request_name.contains(GET_FILE) || request_name.contains(GET_USER_PICTURE));
    }

    /**
     * Each part is added only when its value is non-null. For GET_FILE and GET_USER_PICTURE the
     * filename is where postData stores the reply, so no file part is added. requester_info always
     * comes from the instance field, not from the arguments. Any exception while building makes
     * this return null.
     */
    private MultipartEntityBuilder getMultipartEntity(String request_type, String request_name, String json_request,String filename) { 
    	   MultipartEntityBuilder entityBuilder;
            try {
                // BROWSER_COMPATIBLE mode and the UTF-8 charset shape the multipart headers,
                // including how names like the file part's filename are encoded.
                entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                Charset chars = Charset.forName("UTF-8");
                entityBuilder.setCharset(chars);
                if (request_type != null) {
                    entityBuilder.addTextBody("request_type", request_type, ContentType.TEXT_PLAIN);
                }
                    
                if (request_name!= null) {
                    entityBuilder.addTextBody("request_name", request_name, ContentType.TEXT_PLAIN);
                }
                if (json_requester_info != null ) {
                    entityBuilder.addTextBody("requester_info", json_requester_info, ContentType.APPLICATION_JSON);
                }

                if (json_request != null) {
                    entityBuilder.addTextBody("request", json_request,ContentType.APPLICATION_JSON);
                }
                // could have at the most 1 file..
                if (filename != null && !isDownload(request_name)) {
                    Log.e("yyy","yyy-"+filename + ", request_name="+request_name+ ", request_type="+request_type);
                    // The file part is added whether or not the path exists; a missing file only
                    // adds the log line.
                    File file = new File(filename);
                    if (file.exists()) {
                    } else {
                         Log.e(LOG_CAT_TAG, "attempt to send non existant file:" + filename);
                    }
                    entityBuilder.addPart("file", new FileBody(file)); 
                }            
            } catch (Exception e){
                Log.e(LOG_CAT_TAG, "ServerDB-getMultipartEntity-" + e.toString());
                entityBuilder = null;
            }    
    
        return entityBuilder;
            
        }                 
        
    /**
     * Sends the same multipart body as postData, but over an HttpURLConnection with chunked
     * streaming. Returns the reply text on HTTP 200 and null for any other code or any exception.
     */
    public String sendFileToServer(String filename, String url, String request_type, String request_name, String json_request) {
        // filename is used both as the file part and as the path opened below, so it must name a
        // readable file.
        MultipartEntityBuilder entityBuilder =  getMultipartEntity(request_type, request_name, json_request, filename);
        HttpEntity http_entity = entityBuilder.build();
        FileInputStream fileInputStream;
        try {                        
            // Opening the file first makes a missing file throw FileNotFoundException, which the
            // catch below turns into a null return before any connection is opened.
            fileInputStream = new FileInputStream( new File(filename) );
            HttpURLConnection conn = setConntectionValues(url);            
            
            DataOutputStream out = null;
            
            // The body is the multipart entity alone (its text parts and the file part), sent
            // under the entity's own Content-Type and boundary.
            conn.setRequestProperty(http_entity.getContentType().getName(), http_entity.getContentType().getValue());
        
            // getOutputStream opens the connection; the request method and headers must already be
            // set by this point.
            out = new DataOutputStream( conn.getOutputStream() );
            // Writes the whole entity, text parts and file, into the chunked stream.
            http_entity.writeTo(out);
            fileInputStream.close();
            out.flush();
            out.close();
            // Reading the response message makes the connection wait for the server's reply; the
            // response code read next comes from the same reply.
            String serverResponseMessage = conn.getResponseMessage();
            Log.d("response","response-"+serverResponseMessage);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            }            
             
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns a POST connection with a 15 second connect timeout and a 10 second read timeout, or
     * null if the URL is malformed or the connection cannot be created.
     */
    private HttpURLConnection setConntectionValues(String url_str) {
        HttpURLConnection connection;
        try {
            URL url = new URL(url_str);
            connection = (HttpURLConnection)url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");


            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Chunked streaming sends the body in 1024-byte chunks, so it is not buffered in
            // memory to work out a Content-Length first.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestProperty("Connection", "Keep-Alive");
        } catch (Exception e) {
            Log.e(LOG_CAT_TAG, "ServerDB-setConntectionValues-"+e.toString());
            connection = null;
        }
        return connection;
    }
    
    /**
     * Joins the stream's lines without their line terminators; an IOException part way through
     * returns whatever was read before it.
     */
    private String readStream(InputStream in) {
	BufferedReader reader = null;
	StringBuilder builder = new StringBuilder();
	try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            try {
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
	} finally {
            // The reader is null only if constructing it failed, so close is skipped in that case.
            if (reader!= null) {
                try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
	}
	return builder.toString();
    }
    
    /**
     * Builds a User-Agent string from the app's version code and the device's manufacturer, model
     * and Android release. Called once for each request sent.
     */
    private String createCustomUserAgent() {
    	
 	   String ret = null;
 	  int versionCode = 0;
 	   try {
 	     // A missing package or a null context is swallowed, leaving versionCode at 0, so the
 	     // header starts with "Zbabo 0; " in that case.
 	     versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
 	   } catch (PackageManager.NameNotFoundException e) {
 	   } catch (NullPointerException ne) {
 	   } 
 	   ret = "Zbabo "+versionCode + "; " + Build.MANUFACTURER +" "+Build.MODEL+"; Android "+Build.VERSION.RELEASE;
 	   Log.e(LOG_CAT_TAG,"ServerDB-useragent="+ret);
 	   return ret;
 	}    
}
