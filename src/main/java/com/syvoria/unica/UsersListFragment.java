/*
 * Lists the panel users in a ListFragment. updatePage copies
 * ConnectTaskFragment.imageMessage.users into users, sorts them by listPos and notifies
 * UserAdapter. The adapter was built over that same list in onCreate, so the rows change in place.
 * updatePage runs on every resume. A tap opens the PANEL_USER_DETAIL screen through the host
 * activity, passing the tapped user's index under the key curr_user.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UsersListFragment extends ListFragment {
	/**
	 * Host activity, set in onAttach; a context that is not an Activity leaves it unassigned.
	 */
	private UsersListListener listener;
	/**
	 * Shared with adapter as its backing list, so it must only be changed together with a
	 * notifyDataSetChanged call.
	 */
	public ArrayList<User> users;
	public UserAdapter adapter;
	
	public interface UsersListListener {
		void openScreen(PageType pageType, Bundle data);
	}
	
	/**
	 * Renders one user per row, reusing row views through a UserViewHolder stored as the view tag.
	 */
	public static class UserAdapter extends ArrayAdapter<User> {

        Context context;
        int itemLayout;
        ArrayList<User> items;
        /**
         * Holds the holder of the row bound last; it is reassigned on each getView call.
         */
        UserViewHolder holder;

        public UserAdapter(Context context, int layoutResourceId, ArrayList<User> items) {
            super(context, layoutResourceId, items);
            this.itemLayout = layoutResourceId;
            this.context    = context;
            this.items      = items;
        }
               
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // context must be an Activity, since the inflater is taken from it.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(itemLayout, parent, false);
                holder = new UserViewHolder();
                holder.nameText    = (TextView) v.findViewById(R.id.user_name_tv);
                holder.subtitleText = (TextView) v.findViewById(R.id.user_name_subtv);
                holder.enabledIcon  = (ImageView) v.findViewById(R.id.userEnable);
                v.setTag(holder);
            } else {
                holder = (UserViewHolder) v.getTag();
            }

            // A null enabled flag hides the icon but keeps its space; 1 shows the enabled icon and
            // any other value the disabled one.
            if (items.get(position).enabled != null) {
            	holder.enabledIcon.setVisibility(View.VISIBLE);
            	// icona utente abilitato / disabilitato
            	if(items.get(position).enabled.intValue() == 1)
            		holder.enabledIcon.setImageResource(R.drawable.ic_user_enabled);
            	else
            		holder.enabledIcon.setImageResource(R.drawable.ic_user_disabled);
            } else {
            	holder.enabledIcon.setVisibility(View.INVISIBLE);
            }

            // In protocol version 10, the first row is always labelled as the current user, in
            // the plain (white) colour.
            if (ConnectTaskFragment.connection.protocolVersion == 10 && position == 0) {
            	holder.nameText.setText(R.string.currentUser);
            	holder.nameText.setTextColor(Color.WHITE);
            	holder.subtitleText.setText("");
            } else {
	            // Without a user name, the description becomes the title and the subtitle is
	            // cleared.
	            if (items.get(position).user == null || items.get(position).user.length() == 0) {
	            	holder.nameText.setText(items.get(position).desc);
	                holder.subtitleText.setText("");
	            } else {
	                holder.nameText.setText(items.get(position).user);
	                holder.subtitleText.setText(items.get(position).desc);
	            }
	            // Every branch sets the color, because recycled rows would otherwise keep the
	            // color of the user they showed before.
	            if (items.get(position).logged != null && items.get(position).logged == 1) // user logged
	            	holder.nameText.setTextColor(getContext().getResources().getColor(R.color.config_subtitle_editable));
	            else
	            	holder.nameText.setTextColor(Color.WHITE);
            }
            return v;
        }

        class UserViewHolder {
            TextView nameText;
            TextView subtitleText;
            ImageView enabledIcon;  
        }
    }

	public void updatePage() {
		users.clear();
		users.addAll(ConnectTaskFragment.imageMessage.users);
		// Sorts by ascending listPos: for listPos 3 and 1 the comparator returns 2, so the user
		// with listPos 1 comes first.
		Collections.sort(users, new Comparator<User>() {
				    public int compare(User u1, User u2) {
				        return u1.listPos - u2.listPos;
				    }
				});
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.users_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes users directly, since the adapter shows that list in the same
				// order.
				User user = users.get(position);
				Bundle b = new Bundle();				

				// Passes the user's own index, not the row position.
				b.putInt("curr_user", user.index);
				listener.openScreen(PageType.PANEL_USER_DETAIL, b);
			}
		});
    }
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
		if (context instanceof Activity){    		
			Activity a    = (Activity) context;
			try { 	    	
				this.listener = (UsersListListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnUsersListEventListener");
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		users    = new ArrayList<User>();
		adapter   = new UserAdapter(getActivity(), R.layout.users_list_item, users);
		setListAdapter(adapter);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		ConnectTaskFragment.appState = PageType.PANEL_USERS;
		updatePage();
	}
}
