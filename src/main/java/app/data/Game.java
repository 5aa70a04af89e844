/*
 * Holds one game as fields with getters and setters; nothing is worked out or checked.
 * GamertagGame extends it, so every per-gamertag game shares these columns and the id field.
 */
package app.data;

/**
 * One row of the games table.
 */
public class Game {

	/**
	 * Starts at 0, and GamertagGame.needsGameId reads 0 as a game not yet stored, so a stored game
	 * must get a nonzero id.
	 */
	private int id;
	private String name;
	private String titleId;
	private String description;
	private String esrbRatingUrl;
	private String tileImageUrl;
	/**
	 * Two box art URLs are kept, a normal one and a high-resolution one; each is set and read on
	 * its own, with no fallback from one to the other.
	 */
	private String boxartImageUrl;
	private String boxartImageUrlHiRes;
	private String backgroundImageUrl;
	private String storeUrl;
	/**
	 * A real boolean here, whereas Friend keeps its Xbox One value as text.
	 */
	private boolean xboxOne;
	private String exophaseId;
	/**
	 * Has a setter but no getter, so this class writes it into the object and never reads it back.
	 */
	private long timestamp;
	private String locale;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getDescription() {
		return description;
	}

	public String getEsrbRatingUrl() {
		return esrbRatingUrl;
	}

	public String getTileImageUrl() {
		return tileImageUrl;
	}

	public String getBoxartImageUrl() {
		return boxartImageUrl;
	}

	public String getBoxartImageUrlHiRes() {
		return boxartImageUrlHiRes;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	public String getStoreUrl() {
		return storeUrl;
	}

	public boolean isXboxOne() {
		return xboxOne;
	}

	public String getExophaseId() {
		return exophaseId;
	}

	public String getLocale() {
		return locale;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEsrbRatingUrl(String esrbRatingUrl) {
		this.esrbRatingUrl = esrbRatingUrl;
	}

	public void setTileImageUrl(String tileImageUrl) {
		this.tileImageUrl = tileImageUrl;
	}

	public void setBoxartImageUrl(String boxartImageUrl) {
		this.boxartImageUrl = boxartImageUrl;
	}

	public void setBoxartImageUrlHiRes(String boxartImageUrlHiRes) {
		this.boxartImageUrlHiRes = boxartImageUrlHiRes;
	}

	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}

	public void setXboxOne(boolean xboxOne) {
		this.xboxOne = xboxOne;
	}

	public void setExophaseId(String exophaseId) {
		this.exophaseId = exophaseId;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

}
