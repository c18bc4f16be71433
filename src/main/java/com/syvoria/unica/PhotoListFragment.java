/*
 * Lists the RF devices from ConnectTaskFragment.imageMessage that have a camera, and lets the user
 * request a photo from one of them. onCreate filters the devices into photos, which the adapter
 * shares as its backing list; onCreateView shows the empty-list text only when nothing passed the
 * filter. Tapping an enabled device, when the host allows capture, prepares an image transfer,
 * switches the host to the photo page and sends the capture request over the shared connection.
 * The host activity must implement OnPhotoListListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.RfDevice;

import java.util.ArrayList;

public class PhotoListFragment extends ListFragment {
    
    /**
     * Host callbacks: canCapture gates each capture request, and onPhotoSelected moves the host to
     * the photo page.
     */
    public interface OnPhotoListListener
    {
		public void onPhotoSelected(PageType state, Bundle info);
		public boolean canCapture();
    }
    
    private OnPhotoListListener listener;
    private PhotoListAdapter photoAdapter;

    /**
     * Shared with photoAdapter, so refilling this list changes what the list view shows.
     */
    ArrayList<RfDevice> photos;

    public PhotoListFragment() {
        photos = new ArrayList<RfDevice>();
    }
    
    @Override
	public void onAttach (Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
			try
			{
				listener = (OnPhotoListListener) activity;
			}
			catch (ClassCastException e)
			{
		        throw new ClassCastException(activity.toString()
		        + " must implement OnPhotoListListener");
			}
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared before refilling so the list holds only the camera devices of the current image
        // message.
        photos.clear();
        // Solo los que tienen camara
        for( RfDevice r : ConnectTaskFragment.imageMessage.rfDev )
        {
            // camera is a boxed value: null counts as no camera, and only the value 1 admits a
            // device.
            if( r.camera != null && r.camera == 1 )
                photos.add(r);
        }
        // Built here rather than in onCreateView, because onCreateView reads
        // photoAdapter.getCount() and needs the adapter to exist already.
        photoAdapter = new PhotoListAdapter(getActivity(), R.layout.photo_list_item, photos);
        setListAdapter(photoAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.photo_list_fragment, container, false);

        TextView emptyText = view.findViewById(R.id.lvEmptyPhoto);
        if( photoAdapter.getCount() > 0 )
            emptyText.setVisibility(View.GONE);
        else
            emptyText.setVisibility(View.VISIBLE);

        return view;
    }
    
    @Override
    public void onResume ()
    {
        super.onResume();
        ConnectTaskFragment.appState = PageType.PHOTO_LIST;
    }
    
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id)
    {
        // A tap on a disabled device, or while canCapture returns false, is ignored without
        // feedback.
        if( photos.get(position).enabled != null && photos.get(position).enabled == 1 && listener.canCapture() )
        {
			// The name comes from the tapped row's text, which getView filled from the device's
			// desc.
			TextView deviceText = v.findViewById(R.id.zonePhotoName);
			String deviceName = deviceText.getText().toString();
            ConnectTaskFragment.prepareImageTransfer(-1, photos.get(position).index, 1, deviceName);

			listener.onPhotoSelected(PageType.PHOTO, null);

            // Runs after the transfer is prepared and the host has switched to the photo page;
            // then the capture message for this device's index goes out.
            ConnectTaskFragment.connection.photoRequests = 1;
            ConnectTaskFragment.connection.sendMessage(110, Integer.toString(photos.get(position).index), "", photos.get(position).index, "capture");
        }
    }
    
    
    /**
     * Adapter over the same list as photos; each row shows the device description and an active
     * circle when enabled is 1, an inactive circle otherwise.
     */
    private class PhotoListAdapter extends ArrayAdapter<RfDevice>
    {
        int layoutResourceId;
        Context context;
        ArrayList<RfDevice> items;

        class ViewHolder
        {
            TextView nameView;
            ImageView enableIcon;
        }

        PhotoListAdapter(Context context, int layoutResourceId, ArrayList<RfDevice> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // A new row is inflated once and its views are cached in a ViewHolder stored as the
            // tag; recycled rows reuse that tag instead of calling findViewById again.
            if (view == null) {
                // context must be an Activity for this cast; the fragment passes getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.zonePhotoName);
                holder.enableIcon = view.findViewById(R.id.zoneEnable);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(items.get(position).desc);

            if( items.get(position).enabled != null && items.get(position).enabled == 1 )
                holder.enableIcon.setImageResource(R.drawable.circle_active);
            else
                holder.enableIcon.setImageResource(R.drawable.circle_inactive);

            return view;
        }
    }
}
