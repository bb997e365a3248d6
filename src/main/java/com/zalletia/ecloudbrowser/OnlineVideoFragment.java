/*
 * Shows a two-level list of online media and starts playback on a remote device. The first level
 * holds categories from MediaLibrary; tapping one with a source loads its stations into the same
 * adapter and the mode field switches to the item level. Tapping a station with a URL checks the
 * connection, sends the URL to CastClient when needed and opens RemotePlayer. handleBack returns
 * from stations to categories, and lastUrl and disconnectCount carry state between taps.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.RemotePlayer;
import com.belnenex.benq.remote.R;

import app.data.MediaLibrary;
import app.device.MediaItem;
import cast.CastClient;
import media.ItemAdapter;

import java.util.ArrayList;

public class OnlineVideoFragment extends android.support.v4.app.Fragment 
        implements AdapterView.OnItemClickListener {
    // the list shows the top-level entries
    private static final int MODE_PAGE = 1;
    // the list shows the items of one entry
    private static final int MODE_ITEM = 2;

    /**
     * Shared empty starting list for the adapter; setItems swaps in the real items before the list
     * is shown.
     */
    private static final ArrayList<MediaItem> emptyList = new ArrayList<MediaItem>();
    
    private ListView listView;
    private OnlineVideoAdapter adapter;
    
    private int mode = MODE_PAGE;
    private ArrayList<MediaItem> videos;
    private ContextApp app;
    /**
     * Counts consecutive DISCONNECTED results from checkConnection and is reset by any other
     * result.
     */
    private int disconnectCount;
    private CastClient client;
    /**
     * URL last handed to the player, used to skip a repeat play call for the same item.
     */
    private String lastUrl;
    
    // after repeated disconnects go back to the device search
    private int handleConnectionResult(){
    	int res = client.checkConnection();
    	if(res == CastClient.DISCONNECTED){
    		// The post-increment compares the old count: results one to four only count up, and
    		// the fifth consecutive one (4 > 3) opens FindDeviceActivity and finishes this
    		// activity.
    		if(disconnectCount++ > 3){
    			Intent intent = new Intent(getActivity(), FindDeviceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Toast.makeText(getActivity(), R.string.disconnect_server, Toast.LENGTH_LONG).show();
				getActivity().finish();
    		}
    	}else
    		disconnectCount = 0;
    	return res;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online, container, false);
        listView = (ListView)view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new OnlineVideoAdapter(getActivity());
        
        // The category list is kept on the fragment, so a recreated view reuses it instead of
        // loading it again.
        if (videos == null) {
        	videos = MediaLibrary.loadCategories(getActivity());
        }
        
        mode = MODE_PAGE;
        adapter.setItems(videos);
        listView.setAdapter(adapter);
        
        app = (ContextApp) getActivity().getApplication();
        // A new CastClient is made with each view.
        client = new CastClient(app);

        return view;
    }

    /**
     * Returns false when it handled back by going from the item level to the categories, and true
     * when the caller should handle back itself.
     */
    public boolean handleBack() {
        if (mode == MODE_ITEM) {
        	adapter.setItems(videos);
        	listView.setAdapter(adapter);
        	mode = MODE_PAGE;
        	return false;
        } else {
        	return true;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	MediaItem item = adapter.getItem(position);
        if (mode == MODE_PAGE) {
            // Entries without a source keep the list at the category level and do nothing.
            if(item.source != null){
            	mode = MODE_ITEM;
            	adapter.setItems(MediaLibrary.loadStations(getActivity(), item.source));
            	listView.setAdapter(adapter);
            }
        } else if(mode == MODE_ITEM) {
        	app.getControlSocket();
            if(item.url == null)
            	return;
        	// handleConnectionResult runs first on every tap and updates the disconnect count; a
        	// new play call is made only for a negative result or a URL different from lastUrl, so
        	// tapping the playing item again just reopens the player.
        	if(handleConnectionResult()< 0 || !item.url.equals(lastUrl)) {
        		try {
					// DISCONNECTED from play, or an exception, aborts without opening the player.
					if (CastClient.DISCONNECTED == client.play(item.url, "radio/*", item.title))
						return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
        	}
        	
        	Intent intent = new Intent(getActivity(), RemotePlayer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("needFinishPlay", false);
			intent.putExtra("isvideo", true);
			intent.putExtra("Title", item.title);
			// Set only once play succeeded or was skipped, just before the player opens.
			lastUrl = item.url;
			startActivityForResult(intent, 20);
        	
        }
    }
    
    private class OnlineVideoAdapter extends ItemAdapter<MediaItem> {

        public OnlineVideoAdapter(Context ctx) {
            super(ctx, emptyList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = getItem(position);

            if (convertView == null) {
                convertView = OnlineVideoFragment.this.getActivity().getLayoutInflater()
                        .inflate(R.layout.fragment_online_item, null);
            }

            ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
            // Clearing the image when there is no icon keeps a recycled row from showing the
            // previous item's picture.
            if (item.iconRes > 0) {
                thumbnail.setImageResource(item.iconRes);
            } else {
                thumbnail.setImageDrawable(null);
            }
            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(item.title);

            return convertView;
        }

    }

}
