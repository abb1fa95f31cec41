/*
 * Supplies the three fixed pages of the main pager (the chats list, the users list and the user's
 * own profile) together with their tab titles. It also keeps a position-to-fragment map so the
 * hosting activity can reach a page's fragment. getItem adds entries, destroyItem removes them and
 * getFragment reads them back.
 */
package com.mirarix.zbaboIM.gui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.View;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.chats.ChatsActivity;
import com.mirarix.zbaboIM.gui.users.UserProfile;
import com.mirarix.zbaboIM.gui.users.UsersActivity;

public class FragmentAdapter extends FragmentPagerAdapter {

    /**
     * Holds only fragments created by getItem on this adapter instance; a position that was never
     * created here reads back as null.
     */
    private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();

    Context context;

    public FragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public float getPageWidth(int position) {
        // Page width as a fraction of the pager width: the first two pages take 90% so the edge of
        // the next page shows, and the profile page fills the whole width.
        return position == 0 || position == 1 ? 0.9f : 1f;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                frag = new ChatsActivity();
                break;
            case 1:
                frag = new UsersActivity();
                break;
            case 2:
                frag = new UserProfile();
                break;
        }
        // Records the new instance under its position; the pager only asks for positions 0 to 2
        // because getCount returns 3.
        mPageReferenceMap.put(position, frag);
        return frag;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        super.destroyItem(collection, position, view);
        // After the base class handles the removal, the reference is dropped, so getFragment
        // returns null for that position until getItem runs again.
        mPageReferenceMap.remove(position);
    }

    public Object getFragment(int key) {
        return mPageReferenceMap.get(key);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Positions outside 0 to 2 fall through to an empty title.
        String title = "";
        switch (position) {
            case 0:
                title = context.getString(R.string.title_tab_messages);
                break;
            case 1:
                title = context.getString(R.string.title_tab_contacts);
                break;
            case 2:
                title = context.getString(R.string.title_tab_profile);
                break;
        }

        return title;
    }
}
