/*
 * Shows the rows of the bookmark table in a list and keeps that list in step with the database.
 * The fragment's bookmarks field is the one list the inner adapter reads, so each reload replaces
 * it and then calls notifyDataSetChanged. Tapping a row opens EcloudBrowserActivity on that row's
 * URL. The long-press context menu deletes the row by URL and reloads, and onResume also reloads
 * so rows added while the fragment was away appear on return.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import bookmarks.Bookmark;
import bookmarks.BookmarkDatabase;
import bookmarks.BookmarkTable;

import java.util.ArrayList;

public class BookmarkFragment extends android.support.v4.app.Fragment {
	private ListView listView;
	private BookmarkDatabase db;
	/**
	 * Read directly by BookmarkAdapter through the outer instance; each reload replaces the list
	 * rather than changing it in place.
	 */
	private ArrayList<Bookmark> bookmarks;
	private BookmarkAdapter adapter;

	// the context menu only offers "delete"
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes the current list, which matches the rows shown because the
		// adapter counts and draws from this same list.
		db.delete(bookmarks.get(menuInfo.position).getUrl(), BookmarkTable.TABLE_BOOKMARK);
		// Re-reading the table instead of removing one element keeps the list equal to what the
		// table now holds.
		bookmarks = db.getAll(BookmarkTable.TABLE_BOOKMARK);
		adapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_online, container, false);
		listView = (ListView)view.findViewById(R.id.list);
		// The database must be set before the first getAll here and before any listener or
		// onResume uses it.
		db = BookmarkDatabase.getInstance(getActivity());
		
		bookmarks = db.getAll(BookmarkTable.TABLE_BOOKMARK);
		adapter = new BookmarkAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getString(R.string.tips));
				menu.add(0, 0, 0, getString(R.string.delete));
				
			}
		});
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, 
            		int position, long id) {
            	Intent intent = new Intent(getActivity(), EcloudBrowserActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DEVID", 0);
                // The position maps straight into bookmarks because the adapter shows that list in
                // order.
                intent.putExtra("URL", bookmarks.get(position).getUrl());
                startActivity(intent);
                
            }
        });   
		
		return view;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up rows inserted elsewhere, such as by addBookMarkDialog, while
		// this fragment was paused.
		bookmarks = db.getAll(BookmarkTable.TABLE_BOOKMARK);
		adapter.notifyDataSetChanged();
	}



	public class BookmarkAdapter extends BaseAdapter {
		private Context context;
		
		public BookmarkAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// The size is read from the outer list at call time, so a reassigned list is seen
			// after notifyDataSetChanged.
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkViewHolder holder = null;
			// Only a new row inflates the layout and looks up the two text views; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new BookmarkViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.bookmark_item, null);
				holder.titleView = (TextView)convertView.findViewById(R.id.webTitle);
				holder.urlView = (TextView)convertView.findViewById(R.id.weburl);
				/*
				 * Tag the view.
				 */
				convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}
			
			holder.titleView.setText(bookmarks.get(position).getTitle());
			holder.urlView.setText(bookmarks.get(position).getUrl());
			
			return convertView;
		}
		
		class BookmarkViewHolder {
			TextView titleView;
			TextView urlView;
			
		}
	}
}
