/*
 * Lists users for a drop-down or list view and narrows them by typed text. It keeps three lists.
 * original is the full set that every search starts from. items is the current filtered result
 * that getView reads by position. The adapter's own list is cleared and refilled by the filter so
 * its count matches items. addItem and removeItem change all three together. Each row carries its
 * User as the view's plain tag and is handed to one shared click listener.
 */
package com.mirarix.zbaboIM.gui.select;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoCompleteUsersAdapter extends ArrayAdapter<User> {
    private static final String LOG_CAT_TAG = "Zbabo";
    /**
     * Full set of users: both branches of performFiltering copy it, and only addItem and
     * removeItem change it.
     */
    private ArrayList<User> original = null;
    /**
     * Users in the order rows are shown; each filter result replaces it.
     */
    private ArrayList<User> items = null;
    private int layoutResourceId;
    private Context context;
    private Locale locale;
    private boolean is_context_menu;
    private View.OnClickListener listener;

    public AutoCompleteUsersAdapter(Context context, int layoutResourceId, List<User> data, Locale locale, boolean isContextMenu, View.OnClickListener listener) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // ArrayAdapter keeps data itself as its own list, while original and items are separate
        // copies. With null data both copies stay null, which the null checks in addItem,
        // removeItem and publishResults allow for.
        if (data != null) {
            this.original = new ArrayList<User>(data);
            this.items = new ArrayList<User>(data);
        }

        this.locale = locale;
        is_context_menu = isContextMenu;
        this.listener = listener;
    }

    public void addItem(User user) {
        if (user != null) {
            if (original != null) {
                original.add(user);
            }
            if (items != null) {
                items.add(user);
            }
            // ArrayAdapter.add also notifies the attached view, so the new row appears.
            add(user);
        }
    }

    public void removeItem(User user) {
        if (user != null) {
            // Each list is removed from in its own try block. If one throws, as the adapter's list
            // can when it is the caller's fixed-size list, the others are still updated.
            try {
                if (original != null) {
                    original.remove(user);
                }
            } catch (UnsupportedOperationException e) {
                Log.e(LOG_CAT_TAG, "AutoCompleteUsersAdapter-removeItem-" + e.toString());
            }
            try {
                if (items != null) {
                    items.remove(user);
                }
            } catch (UnsupportedOperationException e) {
                Log.e(LOG_CAT_TAG, "AutoCompleteUsersAdapter-removeItem2-" + e.toString());
            }
            try {
                remove(user);
            } catch (UnsupportedOperationException e) {
                Log.e(LOG_CAT_TAG, "AutoCompleteUsersAdapter-removeItem3-" + e.toString());
            }
        }
    }

    /**
     * Returns the live full list, not a copy, so changes made through it reach later searches.
     */
    public ArrayList<User> getItems() {
        return original;
    }

    public int getSize() {
        return original.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
            // Long-clickable so a long press on the row can open a context menu.
            if(is_context_menu) {
                row.setLongClickable(true);
            }

            holder = new UserHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.drawable.empty_pic);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.lastRow = (TextView)row.findViewById(R.id.lastRow);
            holder.time_or_date = (TextView)row.findViewById(R.id.time_or_date);
            // The row's plain tag carries its User for the click listener, so the holder is kept
            // under a key.
            row.setTag(R.id.txtTitle, holder);
        }
        else {
            holder = (UserHolder)row.getTag(R.id.txtTitle);
        }

        // Positions index items, which publishResults keeps equal to the adapter's own list.
        User user = items.get(position);
        if (user != null) {

                // The time field is cleared on every bind so a recycled row shows no old value.
                holder.time_or_date.setText(null);
                String name = user.getName();
                if (name == null) {
                    name = "UnNamed User";
                }
                holder.txtTitle.setText(name);
                holder.lastRow.setText(user.getPhone());
                // The plain tag now holds the bound User, so the shared listener receives a view
                // whose tag is this row's user.
                row.setTag(user);
                row.setFocusable(true);
                row.setClickable(true);
                row.setOnClickListener(listener);
                if (is_context_menu) {
                    row.setOnCreateContextMenuListener(null);
                }

        }

        return row;
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // each search scans its own copy of original.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result list becomes items. The adapter's list is then cleared and refilled
                // with the same users, so getCount and getView agree.
                items = (ArrayList<User>)results.values;
                clear();
                if (items != null) {
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        User user = items.get(i);
                        add(user);
                    }
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The query is lowercased with the adapter's locale, e.g. "Ann" becomes "ann", and
                // passed to User.contains with that same locale.
                String search_str = constraint.toString().toLowerCase(locale);
                // An empty query restores every user from original.
                if (search_str == null || search_str.length() == 0) {
                    ArrayList<User> list = new ArrayList<User>(original);
                    results.values = list;
                    results.count = list.size();
                }
                else {
                    ArrayList<User> list = new ArrayList<User>(original);
                    ArrayList<User> nlist = new ArrayList<User>();
                    int count = list.size();
                    for (int i = 0; i < count; i++) {
                        User user = list.get(i);
                        if (user.contains(search_str, locale)) {
                            nlist.add(user);
                        }
                    }
                    results.values = nlist;
                    results.count = nlist.size();
                }
                return results;
            }
        };
    }

    static class UserHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView lastRow;
        TextView time_or_date;
    }
}
