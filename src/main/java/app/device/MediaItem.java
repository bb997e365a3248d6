package app.device;

import java.util.ArrayList;

/**
 * One entry of the online media lists: a category (source is its key) or a station.
 */
public class MediaItem {
    /**
     * Every field starts unset, so tags is null until a list is assigned.
     */
    public String source;
    public String url;
    public String title;
    public String subtitle;
    public String iconUrl;
    public int iconRes;
    public int size;
    public int state;
    public boolean selected;
    public ArrayList<String> tags;
}
