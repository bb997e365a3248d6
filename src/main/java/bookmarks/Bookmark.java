package bookmarks;

/**
 * A saved page: its title and address.
 */
public class Bookmark {
    private final String title;
    private final String url;

    /**
     * Title and url are fixed once the bookmark is built.
     */
    public Bookmark(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
