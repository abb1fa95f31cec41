/*
 * Hosts the main screen, where a TabHost strip and a ViewPager over FragmentAdapter's three pages
 * are kept in step through their change listeners. Each page switch reconfigures the custom title
 * bar's buttons and the state field. On creation it starts the background service if it is not
 * already running and binds to it. Once connected, it registers a Messenger whose handler
 * refreshes the chat or user page when the service reports updates. Menu items, title buttons and
 * search toggles act on the current page, whose fragment is found through the pager adapter's
 * fragment tags.
 */
package com.mirarix.zbaboIM.gui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.chats.ChatsActivity;
import com.mirarix.zbaboIM.gui.groups.NewGroupBasic;
import com.mirarix.zbaboIM.gui.settings.ProfileSettingsActivity;
import com.mirarix.zbaboIM.gui.settings.SettingsMain;
import com.mirarix.zbaboIM.gui.users.StatusActivity;
import com.mirarix.zbaboIM.gui.users.UserProfile;
import com.mirarix.zbaboIM.gui.users.UsersActivity;
import com.mirarix.zbaboIM.service.ZbaboService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends FragmentActivity implements View.OnClickListener, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, ServiceConnection {

    protected static final String LOG_CAT_TAG = "Zbabo";
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private FragmentAdapter mPagerAdapter;
    /**
     * mPagerAdapter and mAdapter are assigned the same instance in initViewPager. onResume reads
     * the adapter's own map through mAdapter, while the other lookups go through the fragment
     * manager tag.
     */
    private FragmentAdapter mAdapter;
    private Context ctx;
    PopupMenu popupMenu;
    ImageButton back_btn;
    ImageButton search_btn;
    ImageButton new_message;
    ImageButton add_contact;
    ImageButton edit;
    /**
     * Mirrors which page the title bar is configured for; only the three page setters write it.
     */
    public enum State {
        MESSAGES, CONTACT, MY_PROFILE
    }
    public State state;
    TextView title;
    ImageButton setting_dots;
    /**
     * Per-page search-box flags: each is flipped only by its own toggle method and keeps its value
     * across page switches.
     */
    boolean is_user_searching = false;
    boolean is_chat_searching = false;
    /**
     * Set when the profile editor is launched, so that the next onResume refreshes the profile
     * page once.
     */
    boolean update_profile;
    /**
     * True from the bindService call until doUnbindService; it is not cleared when the service
     * disconnects.
     */
    boolean mIsBound;
    /**
     * Messenger to the service. It is null until onServiceConnected and again after
     * onServiceDisconnected, and the send paths check for that.
     */
    private Messenger mServiceMessenger = null;
    private boolean is_service_on = false;
    /**
     * Reply channel handed to the service as replyTo. The handler is built during activity
     * construction on the main thread, so its callbacks run there and may touch views.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler(this));
    /**
     * The activity implements ServiceConnection itself, so bind and unbind both use this same
     * object.
     */
    private ServiceConnection mConnection = this;

    /**
     * Codes compared against arg1 of incoming MSG_SET_INT_VALUE messages; only the group, lines
     * and user codes are acted on by the handler.
     */
    private static final int GROUP_UPDATE = 323, LINES_UPDATE = 324, FILE_UPDATE = 325, ACK_UPDATE = 326, USER_UPDATE = 327, LIVE_TYPE_UPDATE = 328,
                             STOP_LIVE_TYPE_UPDATE = 329, SERVICE_ON = 657;

    static class IncomingMessageHandler extends Handler {

        MainActivity activity;

        public IncomingMessageHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ZbaboService.MSG_SET_INT_VALUE:
                    Log.d("Got Int Message", "From Service");
                    // arg1 selects what to refresh: group and line updates both reload the chat
                    // list, user updates reload the user list, and any other code is ignored.
                    int what_update = msg.arg1;

                    String obj = (String) msg.obj;
                    switch (what_update) {
                        case GROUP_UPDATE:
                            activity.refreshChats();
                            break;
                        case LINES_UPDATE:
                            activity.refreshChats();
                            break;
                        case USER_UPDATE:
                            activity.refreshUsers();
                    }
                    break;
                case ZbaboService.MSG_SET_STRING_VALUE:
                    Log.d("Got String Message", "From Service");
                    break;
                default:
                    // Other message kinds go to Handler's default handling.
                    super.handleMessage(msg);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView; the custom title layout can only be applied after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_viewpager_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titles);
        ctx = this;
        // Starts the service so it runs on its own, then binds to it for two-way messaging; the
        // connection arrives later in onServiceConnected.
        openService();
        doBindService();
        initTabHost(savedInstanceState);
        // Restores the tab by the tag saved in onSaveInstanceState, one of Tab1 to Tab3 as
        // assigned in initTabHost.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        initViewPager();
        initGUI();
        // initGUI must run first because the page setters write to the title and buttons it looks
        // up; the screen opens on the messages layout.
        setMessagesPage();
    }

    private void openService() {
        // A start command is sent only when no running instance is found.
        if (!isMyServiceRunning()) {
            Log.e(LOG_CAT_TAG, "MainActivity-service is now started properly");
            startService(new Intent(this, ZbaboService.class));
        } else {
            Log.e(LOG_CAT_TAG, "MainActivity-service was not started properly");
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service (Integer.MAX_VALUE lifts the count limit) and matches the
        // class name built from the application package name. The check therefore succeeds only
        // when that package name equals the service's Java package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((getPackageName() + ".service.ZbaboService").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void initGUI() {
        title = (TextView)findViewById(R.id.title);
        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(Color.TRANSPARENT);
        back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        search_btn = (ImageButton)findViewById(R.id.search_btn);
        search_btn.setOnClickListener(this);
        new_message = (ImageButton)findViewById(R.id.new_message);
        new_message.setOnClickListener(this);
        add_contact = (ImageButton)findViewById(R.id.add_contact);
        add_contact.setOnClickListener(this);
        edit = (ImageButton)findViewById(R.id.edit);
        edit.setOnClickListener(this);
        setting_dots = (ImageButton)findViewById(R.id.setting_dots);
        setting_dots.setVisibility(View.GONE);
        // On API 14 and later, devices without a hardware menu key get a visible overflow button
        // bound to the context menu, so the same menu items stay reachable. Elsewhere the button
        // stays hidden and the options menu is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewConfiguration vc = ViewConfiguration.get(this);
            if (!vc.hasPermanentMenuKey()) {
                setting_dots.setVisibility(View.VISIBLE);
                setting_dots.setOnClickListener(this);
                registerForContextMenu(setting_dots);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Consumes the flag set by editProfileClick so the profile page reloads once after
        // returning from the editor. The fragment is null if the adapter has not created page 2.
        if (update_profile) {
            update_profile =false;
            if (mAdapter != null) {
                UserProfile user_profile = (UserProfile) mAdapter.getFragment(2);
                if (user_profile != null)
                    user_profile.updateProfile();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy lets the unregister message go out while the service
        // messenger is still held.
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Each page setter sets state and the title and shows only that page's buttons. Messages shows
     * new-message and search, contacts shows only search, and profile shows only edit; back is
     * hidden on all three.
     */
    private void setMessagesPage() {
        state = State.MESSAGES;
        title.setText(getString(R.string.title_tab_messages));
        new_message.setVisibility(View.VISIBLE);
        add_contact.setVisibility(View.GONE);
        search_btn.setVisibility(View.VISIBLE);
        edit.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
    }

    public void setContactProfile() {
        state = State.CONTACT;
        title.setText(getString(R.string.title_tab_contacts));
        new_message.setVisibility(View.GONE);
        add_contact.setVisibility(View.GONE);
        search_btn.setVisibility(View.VISIBLE);
        edit.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
    }

    public void setMyProfilePage() {
        state = State.MY_PROFILE;
        title.setText(getString(R.string.title_tab_profile));
        new_message.setVisibility(View.GONE);
        add_contact.setVisibility(View.GONE);
        search_btn.setVisibility(View.GONE);
        edit.setVisibility(View.VISIBLE);
        back_btn.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chats, menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu resource backs both the options menu and the overflow button's context
        // menu, and both selection handlers dispatch the same five ids.
        getMenuInflater().inflate(R.menu.menu_chats, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.new_chat:
                newChatClick();
                break;
            case R.id.new_group:
                newGroupClick();
                break;
            case R.id.contacts:
                contactsClick();
                break;
            case R.id.settings:
                settingsClick();
                break;
            case R.id.status:
                statusClick();
                break;
            default:
                // Unhandled ids go to the superclass, whose result is returned.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onMessageMenuItemSelected(item);
        // Reports every item as handled, including ids that onMessageMenuItemSelected ignores.
        return true;
    }

    public void onMessageMenuItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.new_chat:
                newChatClick();
                break;
            case R.id.new_group:
                newGroupClick();
                break;
            case R.id.contacts:
                contactsClick();
                break;
            case R.id.settings:
                settingsClick();
                break;
            case R.id.status:
                statusClick();
                break;
            default:
                break;
        }
    }

    private void newChatClick() {
        // Starting a new chat switches the pager to page 1, the users page; the new-message title
        // button does the same.
        mViewPager.setCurrentItem(1);
    }

    private void newGroupClick() {
        Intent new_group_intent = new Intent(this, NewGroupBasic.class);
        startActivity(new_group_intent);
    }

    private void contactsClick() {
        Intent contacts_intent = new Intent(Intent.ACTION_PICK);
        // Opens the system contact picker for the Contacts provider's content type.
        contacts_intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivity(contacts_intent);
    }

    private void settingsClick() {
        Intent settings_main_intent = new Intent(this, SettingsMain.class);
        startActivity(settings_main_intent);
    }

    private void statusClick() {
        Intent profile_activity = new Intent(this, StatusActivity.class);
        startActivity(profile_activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_dots:
                openContextMenu(findViewById(R.id.setting_dots));
                break;
            case R.id.search_btn:
                searchBtnClick();
                break;
            case R.id.new_message:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.edit:
                editProfileClick();
                break;
            default:
                break;
        }
    }

    private void searchBtnClick() {
        // Search acts on the visible page: page 0 toggles the chat search box and page 1 the user
        // search box. Page 2, where the button is hidden, does nothing.
        int current_page = mViewPager.getCurrentItem();
        switch (current_page) {
            case 0:
                toggleChatSearching();
                break;
            case 1:
                toggleUserSearching();
                break;
            default:
                break;
        }
    }

    private void toggleChatSearching() {
        if (is_chat_searching) {
            // The cast relies on page 0 holding the ChatsActivity fragment that FragmentAdapter
            // creates for it.
            Fragment frag = getCurrentFragment(mViewPager, mPagerAdapter);
            ((ChatsActivity)frag).hideSearchBox();
            is_chat_searching = false;
        } else {
            Fragment frag = getCurrentFragment(mViewPager, mPagerAdapter);
            ((ChatsActivity)frag).showSearchBox();
            is_chat_searching = true;
        }
    }

    private void toggleUserSearching() {
        if (is_user_searching) {
            // The cast relies on page 1 holding the UsersActivity fragment that FragmentAdapter
            // creates for it.
            Fragment frag = getCurrentFragment(mViewPager, mPagerAdapter);
            ((UsersActivity)frag).hideSearchBox();
            is_user_searching = false;
        } else {
            Fragment frag = getCurrentFragment(mViewPager, mPagerAdapter);
            ((UsersActivity)frag).showSearchBox();
            is_user_searching = true;
        }
    }

    private void editProfileClick() {
        // This flag is read in onResume when the settings activity returns.
        update_profile = true;
        Intent intent = new Intent(this, ProfileSettingsActivity.class);
        startActivity(intent);
    }


    // Looks up the fragment the pager adapter created for the given page via its internal tag
    public static Fragment getFragment(ViewPager pager, FragmentPagerAdapter adapter, int index) {
        Fragment fragment = null;
        try {
            // Reads FragmentPagerAdapter's private tag builder and fragment manager by reflection.
            // Because of getSuperclass, the adapter's direct superclass must be
            // FragmentPagerAdapter, which holds for FragmentAdapter.
            Method method = adapter.getClass().getSuperclass().getDeclaredMethod("makeFragmentName", int.class, long.class);
            Field field   = adapter.getClass().getSuperclass().getDeclaredField("mFragmentManager");

            field.setAccessible(true);
            FragmentManager fm = (FragmentManager) field.get(adapter);

            method.setAccessible(true);
            // makeFragmentName is static, hence the null receiver. The page index is passed as the
            // item id, which matches the base getItemId (FragmentAdapter does not override it), so
            // the tag equals the one used when the fragment was added.
            String tag = (String) method.invoke(null, pager.getId(), (long) index);

            // Null when the fragment for that page has not been added yet.
            fragment = fm.findFragmentByTag(tag);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Any reflection failure is printed and leaves the result null.
        return fragment;
    }

    public static Fragment getCurrentFragment(ViewPager pager, FragmentPagerAdapter adapter) {
        return getFragment(pager, adapter, pager.getCurrentItem());
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current tab's tag for onCreate to restore.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    private void initViewPager() {
        // The support fragment manager is what FragmentPagerAdapter uses to add and find the page
        // fragments.
        mPagerAdapter = mAdapter = new FragmentAdapter(this.ctx, super.getSupportFragmentManager());
        mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(this.mPagerAdapter);
        // The activity listens for page changes so it can keep the tab strip and the title bar in
        // step.
        mViewPager.setOnPageChangeListener(this);
    }

    private void initTabHost(Bundle args) {
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        LinearLayout main = (LinearLayout) findViewById(R.layout.tabs_viewpager_layout);
        View messages_tab = createNewTab(getString(R.string.title_tab_messages), main);
        View contacts_tab = createNewTab(getString(R.string.title_tab_contacts), main);
        // Three tab indicators in page order; their tags, Tab1 to Tab3, line up with pager
        // positions 0 to 2 through the tab index.
        View profile_tab = createNewTab(getString(R.string.title_tab_profile), main);

        addTab(messages_tab, "Tab1");
        addTab(contacts_tab, "Tab2");
        addTab(profile_tab, "Tab3");

        mTabHost.getTabWidget().setStripEnabled(true);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so the touch is only logged and still reaches the tabs.
                Log.e("Zbabo", "init TabHost OnTouch");
                return false;
            }
        });
    }

    private View createNewTab(String title, ViewGroup root) {
        // Inflates against root only to get layout parameters, without attaching. The 0.33 weight
        // gives each of the three tabs about a third of the strip.
        View view = getLayoutInflater().inflate(R.layout.headlines, root, false);
        TextView title_textview = (TextView) view.findViewById(R.id.title);
        title_textview.setTypeface(null, Typeface.BOLD);
        title_textview.setText(title);
        view.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.33f));
        return view;
    }

    private void addTab(View tab, String tag) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tab);
        tabSpec.setContent(new TabFactory(this));
        mTabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        // Tab and pager drive each other. Setting the index already shown does not notify again,
        // so the exchange stops after one round. The null checks cover tab events raised while
        // initTabHost runs, before the pager exists.
        if (mTabHost != null && mViewPager != null) {
            int pos = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(pos);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Copies the page to the tab, then reconfigures the title bar for that page.
        mTabHost.setCurrentTab(position);
        if (position == 0) {
            setMessagesPage();
        } else if (position == 1) {
            setContactProfile();
        } else if (position == 2) {
            setMyProfilePage();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    private void refreshChats() {
        // Finds the chat fragment through the adapter's tag for page 0; the service handler calls
        // this for group and line updates.
        Fragment chats_frag = getFragment(mViewPager, mPagerAdapter, 0);
        ChatsActivity chats = (ChatsActivity)chats_frag;
        chats.refreshChats();
    }

    private void refreshUsers() {
        // Finds the users fragment through the adapter's tag for page 1; the service handler calls
        // this for user updates.
        Fragment users_frag = getFragment(mViewPager, mPagerAdapter, 1);
        UsersActivity users = (UsersActivity)users_frag;
        users.refreshUsers();
    }

    private void sendMessageToService(int intvaluetosend) {
        // Sends only while bound and connected; on a RemoteException the value is logged and
        // dropped.
        if (mIsBound && mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, ZbaboService.MSG_SET_INT_VALUE, intvaluetosend, 0);
                // replyTo lets the service answer through the same incoming handler.
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(LOG_CAT_TAG, "ChatsActivity-sendMessageToService-" + e.toString());
            }
        }
    }

    private void doBindService() {
        Log.d(LOG_CAT_TAG, "ChatsActivity-doBindService");
        try {
            Intent bind_intent = new Intent(this, ZbaboService.class);
            bindService(bind_intent, mConnection, Context.BIND_AUTO_CREATE);
            // Marked bound once bindService returns without throwing; the service messenger itself
            // is set asynchronously in onServiceConnected.
            mIsBound = true;
        } catch (Exception e) {
            Log.e(LOG_CAT_TAG, "ChatsActivity-doBindService-" + e.toString());
        }
    }

    private void doUnbindService() {
        Log.d(LOG_CAT_TAG, "ChatsActivity-doUnbindService");
        if (mIsBound) {
            if (mServiceMessenger != null) {
                try {
                    // Tells the service to drop this client's reply messenger before the binding
                    // is released.
                    Message msg = Message.obtain(null, ZbaboService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(LOG_CAT_TAG, "ChatsActivity-doUnbindService-"+e.toString());
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LOG_CAT_TAG, "ChatsActivity-onServiceConnected");
        mServiceMessenger = new Messenger(service);
        try {
            // Registers mMessenger as a client, so the service can push update messages to
            // IncomingMessageHandler.
            Message msg = Message.obtain(null, ZbaboService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(LOG_CAT_TAG, "ChatsActivity-onServiceConnected-" + e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(LOG_CAT_TAG, "ChatsActivity-onServiceDisconnected");
        // Clearing the messenger makes the send paths skip until the service reconnects; mIsBound
        // stays true, so onDestroy still unbinds.
        mServiceMessenger = null;
    }

}
