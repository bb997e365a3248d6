package bookmarks;

/**
 * The two tables of saved pages: the browser's bookmarks and the sites the user added to the grid.
 */
public class BookmarkTable {
    /**
     * These are also the table names that BookmarkDatabase.onCreate creates.
     */
    public static final String TABLE_BOOKMARK = "bookmark";
    public static final String TABLE_SITE = "site";
}
