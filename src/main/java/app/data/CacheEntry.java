/*
 * Carries one imagecache row. BitmapLoader counts a URL as cached only when the resource id is
 * non-null, and fetches it again once the time since this timestamp, in milliseconds, exceeds the
 * allowed age.
 */
package app.data;

/**
 * One row of the imagecache table.
 */
public class CacheEntry {

	private String imageResourceId;
	private String imageUrl;
	private long imageTimestamp;
	private String imageHash;

	public String getImageResourceId() {
		return imageResourceId;
	}

	public long getImageTimestamp() {
		return imageTimestamp;
	}

	public void setImageResourceId(String imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImageTimestamp(long imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
	}

	public void setImageHash(String imageHash) {
		this.imageHash = imageHash;
	}

}
