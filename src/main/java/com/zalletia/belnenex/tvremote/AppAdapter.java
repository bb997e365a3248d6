package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import java.util.ArrayList;

/**
 * The TV's apps in a grid: each cell shows the app's icon and label.
 */
public class AppAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AppRepository.AppEntry> tools;

	/**
	 * The adapter keeps no copy of its own, so getCount and getView read whatever the repository's
	 * list holds at that moment.
	 */
	public AppAdapter(AppRepository repository, Context context) {
		this.context = context;
		// Holds the same list object as repository.apps rather than a copy. parseApps()
		// therefore shows up after notifyDataSetChanged without rebuilding the adapter.
		tools = repository.apps;
		inflater = LayoutInflater.from(context);
	}

	/** Shows another repository's list, or the same one after a load. */
	public void setRepository(AppRepository repository) {
		tools = repository.apps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tools.size();
	}

	@Override
	public Object getItem(int position) {
		return tools.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it doesn't follow an app when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Holder pattern
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.tools_grid_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view
					.findViewById(R.id.iv_tools_grid_item);
			holder.label = (TextView) view
					.findViewById(R.id.tv_tools_grid_item);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();
		// Replace adapter values
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
				decodeIcon(tools.get(position).icon));
		holder.icon.setImageDrawable(drawable);
		holder.label.setText(tools.get(position).label);
		return view;
	}

	// Holder pattern
	class ViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * read() always gives an array, possibly empty, so a parsed entry's icon isn't null.
	 */
	private Bitmap decodeIcon(byte[] imageData) {
		// An empty icon array yields a null bitmap rather than a decode attempt.
		if (imageData.length != 0)
			return BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length);
		else
			return null;
	}
}
