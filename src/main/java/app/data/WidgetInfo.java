package app.data;

import java.util.List;

public class WidgetInfo {

	private String key;
	private List items;
	private String title;
	private String status;
	private String imageUrl;
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Derives the widget variant of the key, for example "friends" becomes "friendsWIDGET". A null
	 * key gives null rather than "nullWIDGET".
	 */
	public String getWidgetKey() {
		if (key == null) return null;
		return key + "WIDGET";
	}

	public List getItems() {
		return items;
	}

	public int getItemCount() {
		// A list that was never set counts as zero items.
		if (getItems() == null) return 0;
		return items.size();
	}
	
	public String getTitle() {
		return title;
	}

	public String getStatus() {
		return status;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** The title id is the status a presence title is keyed by. */
	public void setTitleId(String titleId) {
		this.status = titleId;
	}

	/** The type column stores the key, the picture a presence title is shown with. */
	public String getType() {
		return key;
	}

	public void setType(String type) {
		this.key = type;
	}
	
}
