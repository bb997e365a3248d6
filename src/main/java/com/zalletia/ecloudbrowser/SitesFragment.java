/*
 * Shows a grid of video sites made of built-in recommendations followed by sites the user added,
 * with a last cell for adding one. Recommendations come from online_video.xml, from the files
 * directory when present and from the assets otherwise, and get icons by name from a built-in
 * table; outside a Chinese locale only one hard-coded entry is used. onCreateView builds that
 * table, sets up the grid and loads the recommendations, and each onResume appends the rows of the
 * site table into allSites. A long press enters edit mode, which shows delete buttons on user
 * sites; a tap on an icon or on empty grid space leaves it.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import app.util.Logger;

import media.VideoItem;

import bookmarks.Bookmark;
import bookmarks.BookmarkDatabase;
import bookmarks.BookmarkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SitesFragment extends android.support.v4.app.Fragment {
	private Button headerButton = null;
	private Button footerButton = null;
	/**
	 * Built-in name, URL and drawable table; loadSites uses it only to give parsed items the icon
	 * of a site with the same name.
	 */
	private List<SiteEntry> sites = new ArrayList<SiteEntry>();
	private extendGridview gridView = null;
	/**
	 * Sites parsed from the XML, or the single built-in entry outside a Chinese locale.
	 */
	private List<VideoItem> recommendedSites = new ArrayList<VideoItem>();
	/**
	 * User-added sites from the site table, rebuilt on each refresh.
	 */
	private List<VideoItem> bookmarkSites = new ArrayList<VideoItem>();
	/**
	 * Recommended sites first, then user sites, so an index below recommendedSites.size() is a
	 * built-in one; this is the list the grid shows.
	 */
	private List<VideoItem> allSites = new ArrayList<VideoItem>();
	private SitesAdapter siteAdapter = new SitesAdapter();
	/**
	 * While true, user sites show a delete button and a tap on an icon leaves this mode instead of
	 * opening the site.
	 */
	private boolean editMode;
	private String pendingUrl = null;
	private View view;
	
	/**
	 * Looks only at the language code, so any country variant of zh counts.
	 */
	private boolean isChineseLocale() {
		Configuration config = getResources().getConfiguration();
		if (config.locale.getLanguage().endsWith("zh")) {
			return true;
		}
		return false;
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.choose, container, false);
		sites.add(new SiteEntry(getResources().getString(R.string.text_iqiyi), "http://www.iqiyi.com", R.drawable.qiyi));
		sites.add(new SiteEntry(getResources().getString(R.string.text_youku), "http://www.youku.com", R.drawable.youku));
		sites.add(new SiteEntry(getResources().getString(R.string.text_tudou), "http://www.tudou.com", R.drawable.tudou));
		sites.add(new SiteEntry(getResources().getString(R.string.text_fengxing), "http://www.funshion.com", R.drawable.fengxing));
		sites.add(new SiteEntry(getResources().getString(R.string.text_pptv), "http://v.pptv.com", R.drawable.pptv));
		sites.add(new SiteEntry(getResources().getString(R.string.text_tencent), "http://v.qq.com", R.drawable.tengxun));
		sites.add(new SiteEntry(getResources().getString(R.string.text_sohu), "http://tv.sohu.com", R.drawable.sohu));
		sites.add(new SiteEntry(getResources().getString(R.string.text_baidu), "http://video.baidu.com", R.drawable.baidu));
		sites.add(new SiteEntry(getResources().getString(R.string.text_sina), "http://video.sina.com.cn", R.drawable.sina));
		sites.add(new SiteEntry(getResources().getString(R.string.text_m1905), "http://www.m1905.com", R.drawable.dianyingwang));
		sites.add(new SiteEntry(getResources().getString(R.string.text_56), "http://www.56.com", R.drawable.v56));
		sites.add(new SiteEntry(getResources().getString(R.string.text_letv), "http://www.letv.com", R.drawable.leshi));
		sites.add(new SiteEntry(getResources().getString(R.string.text_kumi), "http://ipad.kumi.cn", R.drawable.kumi));
		sites.add(new SiteEntry(getResources().getString(R.string.text_bilibili), "http://bilibili.smgbb.cn", R.drawable.bilibili));
		sites.add(new SiteEntry(getResources().getString(R.string.text_yinyuetai), "http://www.yinyuetai.com", R.drawable.yinyuetai));
		sites.add(new SiteEntry(getResources().getString(R.string.text_ifeng), "http://v.ifeng.com", R.drawable.ifeng));
		sites.add(new SiteEntry(getResources().getString(R.string.text_ku6), "http://www.ku6.com", R.drawable.ku6));
		sites.add(new SiteEntry(getResources().getString(R.string.text_163), "http://open.163.com", R.drawable.open163));
		sites.add(new SiteEntry(getResources().getString(R.string.text_soku), "http://www.soku.com/channel/index______1.html", R.drawable.soku));
		sites.add(new SiteEntry(getResources().getString(R.string.text_youtube), "http://www.youtube.com", R.drawable.youtube));
		// setupGridView must run before loadSites, which sets the adapter on the grid it finds;
		// both rely on the view field set above.
		setupGridView();
		loadSites();
		
		return view;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		refreshSites();
	}



	// reads the site list from the files dir if present, else from the assets
	public void loadSites() {
		VideoInfoParser parser = new VideoInfoParser();
		try {
			InputStream stream;
			// A copy in the app's files directory takes precedence over the bundled asset of the
			// same name.
			File xmlPath = new File(getActivity().getFilesDir(), "online_video.xml");
			if (xmlPath.exists()) {
				Logger.log("if xml path is " + xmlPath.getAbsolutePath());
				stream = new FileInputStream(xmlPath);
			} else {
				Logger.log("else xml path is " + xmlPath.getAbsolutePath());
				stream = getResources().getAssets().open("online_video.xml");
			}
			
			ArrayList<VideoItem> itemList;
			try {
				itemList = parser.parse(stream);
			} finally {
				// The stream is closed whether parsing succeeds or throws.
				stream.close();
			}
			
			if (itemList != null) {
				for (VideoItem item : itemList) {
					for (SiteEntry site : sites) {
						// Names are matched without regard to case against the localized site
						// names; an item with no match keeps its own icon value.
						if (item.getName().equalsIgnoreCase(site.name)) {
							item.setIcon(site.iconRes);
						}
					}
				}
			}
			
			
			recommendedSites.clear();
			// In a Chinese locale all parsed items are recommended; elsewhere the list holds one
			// hard-coded entry and the parsed items are not shown.
			if (isChineseLocale()) {
				recommendedSites.addAll(itemList);
			} else {
				VideoItem item = new VideoItem(getString(R.string.text_youtube), "http://www.youtube.com", R.drawable.youtube);
				recommendedSites.add(item);
			}
			// The adapter is attached only when every step above succeeded; any exception skips
			// this line and is ignored.
			gridView.setAdapter(siteAdapter);
			Logger.log("init data");
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Name, URL and drawable id of one built-in site.
	 */
	class SiteEntry{
		int iconRes;
		String name;
		String url;
		public SiteEntry(String pName, String pUrl, int pIcon) {
			iconRes = pIcon;
			name = pName;
			url = pUrl;
		}
	}
	
	public void setupGridView() {
		gridView = (extendGridview)view.findViewById(R.id.sites_gridview);
		// A touch on empty grid space leaves edit mode; the listener returns true, so the grid's
		// own handling of that touch is skipped.
		gridView.setOnTouchBlankPositionListener(new extendGridview.BlankTouchListener() {
			@Override
			public boolean onBlankTouch() {
				Logger.log("this is blank positon");
				if (editMode) {
					editMode = false;
					siteAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
	}
	
	/**
	 * Rebuilds allSites from recommendedSites plus every row of the site table, giving each user
	 * site the default icon, then redraws the grid; runs on each resume and after a delete.
	 */
	public void refreshSites() {
		allSites.clear();
		bookmarkSites.clear();
		for (Bookmark site: BookmarkDatabase.getInstance(getActivity()).getAll(BookmarkTable.TABLE_SITE)) {
			bookmarkSites.add(new VideoItem(site.getTitle(), site.getUrl(), R.drawable.webvideo_default));
		}
		allSites.addAll(recommendedSites);
		allSites.addAll(bookmarkSites);
		siteAdapter.notifyDataSetChanged();
	}
	
	
	public class SitesAdapter extends BaseAdapter {
		
		public SitesAdapter() {
			
		}
		// one extra cell at the end for adding a site
		@Override
		public int getCount() {	
			// Example: three recommended and two user sites give six cells, and position 5 is the
			// add cell.
			return allSites.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item, so its position returns null.
			if(position < allSites.size()) {
				return allSites.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SiteViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The holder goes into the tag so recycled cells skip the view lookups.
				convertView = inflater.inflate(R.layout.flyplay_gridview, null);
				holder = new SiteViewHolder();
				convertView.setTag(holder);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.webs_gridview_item_image);
				holder.titleView = (TextView) convertView.findViewById(R.id.webs_gridview_item_text);
				holder.deleteButton = (ImageButton)convertView.findViewById(R.id.delete);
			} else {
				holder = (SiteViewHolder)convertView.getTag();
			}
			
			// The add cell opens addBookMarkDialog on the site table; because cells are recycled,
			// each bind sets the icon, text, button visibility and listeners again.
			if(position == allSites.size()) {
				holder.icon.setImageResource(R.drawable.addpic);
				holder.deleteButton.setVisibility(View.GONE);
				holder.titleView.setText("");
				holder.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(), addBookMarkDialog.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("table_name", BookmarkTable.TABLE_SITE);
						startActivity(intent);
						
					}
				});
			} else {
				final VideoItem item = allSites.get(position);
				holder.icon.setImageResource(item.getIcon());
				holder.titleView.setText(item.getName());
				if(editMode) {
					// only sites added by the user can be deleted
					if(position >= recommendedSites.size()){
						holder.deleteButton.setVisibility(View.VISIBLE);
					}
				} else {
					holder.deleteButton.setVisibility(View.GONE);
				}
				// The item rides on the button's tag, so the click handler deletes the item this
				// cell was last bound to.
				holder.deleteButton.setTag(item);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						VideoItem item = (VideoItem)arg0.getTag();
						// Deletes from the site table by URL, then refreshSites rebuilds the grid
						// without it.
						BookmarkDatabase.getInstance(getActivity()).delete(item.getUrl(), BookmarkTable.TABLE_SITE);
						refreshSites();
					}
				});
				
				holder.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// While editing, a tap on any icon only leaves edit mode.
						if(editMode) {
							editMode = false;
							siteAdapter.notifyDataSetChanged();
						} else {
							// Reads the item through the grid's adapter at the bound position;
							// null would mean the add cell, which has its own listener.
							VideoItem item = (VideoItem)gridView.getAdapter().getItem(position);
							if(item != null) {
								Intent intent = new Intent(getActivity(), EcloudBrowserActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("URL", item.getUrl());
								startActivity(intent);
							}
						}
						
					}
				});
				holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						Logger.log("the grid view is long click");
						// A long press only switches edit mode on, and returning true keeps a
						// click from following it.
						if(!editMode) {
							editMode = true;
							siteAdapter.notifyDataSetChanged();
						}
						return true;
					}
				});
			}
			return convertView;
		}
		
		public class SiteViewHolder {
			ImageView icon;
			TextView titleView;
			ImageButton deleteButton;
		}
		
	}
	
	
}
