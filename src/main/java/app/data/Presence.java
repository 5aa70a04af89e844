package app.data;

/**
 * One row of the presence table: a friend (xuid, gamertag) seen on a title.
 */
public class Presence {

	private String titleId;
	private String xuid;
	private String gamertag;

	public Presence() {
	}

	public Presence(String titleId, String xuid, String gamertag) {
		this.titleId = titleId;
		this.xuid = xuid;
		this.gamertag = gamertag;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getXuid() {
		return xuid;
	}

	public String getGamertag() {
		return gamertag;
	}

	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}

	public void setXuid(String xuid) {
		this.xuid = xuid;
	}

	public void setGamertag(String gamertag) {
		this.gamertag = gamertag;
	}

}
