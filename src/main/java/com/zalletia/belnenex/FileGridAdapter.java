/*
 * Backs a grid of image thumbnails: setFiles replaces the shown File list and asks the grid to
 * redraw, and getView binds each position to a recycled or newly inflated cell. A directory cell
 * shows a thumbnail of the first entry FileScanner lists inside it, with a caption of its name and
 * entry count. A plain file cell shows only its own thumbnail, with the caption hidden. The shared
 * ImageLoader loads each image from the file's path passed as a Uri.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FileScanner;
import app.util.ImageLoader;

import com.belnenex.benq.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private FileScanner fileHelper;
    /**
     * getFiles hands out this same list, so changes made through it show only after
     * notifyDataSetChanged.
     */
    private ArrayList<File> files = new ArrayList<File>();
    private ImageLoader imageLoader;

    public FileGridAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fileHelper = FileScanner.getInstance(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    public ArrayList<File> getFiles() {
        return this.files;
    }

    public void setFiles(List<File> files) {
        this.files.clear();
        this.files.addAll(files);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder = null;
        // A cell is inflated only when the grid has none to recycle; the holder stored as the tag
        // saves repeated findViewById lookups on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imagesort_item, null);
            holder = new ImageViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.image_name1);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_one);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        File file = files.get(position);

        if (file.isDirectory()) {
            // The directory's first listed entry supplies the thumbnail, so this list must hold at
            // least one file here.
            ArrayList<File> subFileList = fileHelper.getFilesIn(file);
            imageLoader.displayImage(holder.icon, Uri.parse(subFileList.get(0).getAbsolutePath()));
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setTextColor(Color.WHITE);
            // A folder named Camera holding 12 entries is captioned Camera, two tab characters,
            // then 12.
            holder.name.setText(file.getName() + "\t\t" + Integer.toString(subFileList.size()));
        } else {
            // Visibility is set in both branches because a recycled cell may still carry the other
            // branch's setting.
            holder.name.setVisibility(View.GONE);
            imageLoader.displayImage(holder.icon, Uri.parse(file.getAbsolutePath()));
        }

        return convertView;
    }

    class ImageViewHolder {
        TextView name;
        ImageView icon;
    }
}
