/*
 * Backs a file browser list: setFiles swaps in a new File list and triggers a redraw, and getView
 * binds each row to a name and an icon. A first row whose name ends in ".#" is drawn as a back
 * entry with a localized label and a back icon instead of its file name. Other rows show the file
 * name. Files that FileScanner judges to be images get a thumbnail from the shared ImageLoader,
 * and the rest get a directory icon or an icon that iconFor picks from the name.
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

public class FileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private FileScanner fileHelper;
    private ArrayList<File> files = new ArrayList<File>();
    private ImageLoader imageLoader;

    public FileListAdapter(Context context) {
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
        FileViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_item, null);
            holder = new FileViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.name.setTextColor(Color.BLACK);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        // Reset on every bind so a recycled row starts with a visible, black caption whatever it
        // showed before.
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setTextColor(Color.BLACK);
        File file = files.get(position);

        // Only position 0 is checked, so a ".#" name further down is listed as an ordinary file;
        // the early return skips the icon logic below.
        if (position == 0 && file.getName().endsWith(".#")) {
            holder.name.setText(context.getResources().getString(R.string.back));
            holder.icon.setImageResource(R.drawable.icon_button_back_normal);
            return convertView;
        }

        String name = file.getName();
        // Computed even for images, where the thumbnail below takes its place.
        int iconId = file.isDirectory() ? R.drawable.inode_directory : iconFor(name);
        holder.name.setText(name);

        if (fileHelper.isImage(file)) {
            imageLoader.displayImage(holder.icon, Uri.parse(file.getAbsolutePath()));
        } else {
            holder.icon.setImageResource(iconId);
        }
        return convertView;
    }

    class FileViewHolder {

        TextView name;
        ImageView icon;
    }

    /**
     * Tests run in order and the first match wins: the MIME type is checked for audio and then for
     * video, and after that the name's ending, which is matched case-sensitively. For example,
     * "slides.pptx" gets the ppt icon, "clip.mp4" gets the video icon if MimeTypes reports a video
     * type for it, and "NOTES.TXT" falls through to unknownfile.
     */
    private int iconFor(String name) {
        return MimeTypes.getMimeType(name)
                .contains("audio") ? R.drawable.audio_x_generic : MimeTypes.getMimeType(
                name).contains("video") ? R.drawable.video_x_generic : name.endsWith(".apk") ? R.drawable.apk : name.endsWith(".c") ? R.drawable.c : name.endsWith(".cpp") ? R.drawable.cpp : name.endsWith(".cs") ? R.drawable.cs : (name.endsWith(".htm") || name.endsWith(".html")) ? R.drawable.html : name.endsWith(".txt") ? R.drawable.txt : name.endsWith(".pdf") ? R.drawable.pdf : (name.endsWith(".zip") || name.endsWith(".rar")) ? R.drawable.zip : (name.endsWith(".doc") || name.endsWith(".docx")) ? R.drawable.doc : (name.endsWith(".ppt") || name.endsWith(".pptx")) ? R.drawable.ppt : (name.endsWith(".xls") || name.endsWith(".xlsx")) ? R.drawable.xls : R.drawable.unknownfile;
    }

}
