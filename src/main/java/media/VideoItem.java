package media;

/**
 * One site of the online-video grid: its name, address and icon.
 */
public class VideoItem {
	private int id;
	private String name;
	private String url;
	private int icon;

	/**
	 * Leaves name and url null, and id and icon 0, until the setters run.
	 */
	public VideoItem() {
	}

	public VideoItem(String name, String url, int icon) {
		this.name = name;
		this.url = url;
		this.icon = icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
