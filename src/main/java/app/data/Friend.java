/*
 * Holds one friend as a mutable bean: stored columns, presence read during a refresh, and two
 * parts kept only in memory, a title id list and a removal mark. Flag fields are plain text, so
 * the boolean readers compare them without regard to case: "y" and "Y" both give true, while null,
 * "N" or any other text gives false. Two setters, setExophaseId and setCurrentGame, write the same
 * field.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the gamertags table, plus the presence a refresh reads from Xbox Live. Flag columns
 * (online, favourite, notification, selected) hold "Y" or "N" and gamertag_sound holds a URI
 * string; the getters return that text, and isOnline and isNotify test it for "Y".
 */
public class Friend {

	/**
	 * getId and setId read and write this field; there is no getGamertagId.
	 */
	private int gamertagId;
	private String gamertag;
	private String gamerpicUrl;
	private String motto;
	private String status;
	private String previousStatus;
	private String online;
	/**
	 * Kept as text, unlike the int gamerscore in Achievement, so it must be parsed before any
	 * arithmetic.
	 */
	private String gamerscore;
	private String notification;
	private String favourite;
	private String reputation;
	private String avatarImage;
	/**
	 * Holds a URI string, returned as is by getNotifyRingtone; nothing here parses it.
	 */
	private String gamertagSound;
	/**
	 * The timestamp fields are longs that stay 0 until set, and getStatusTimestamp is the only one
	 * with a getter.
	 */
	private long exophaseTimestamp;
	private String xboxOne;
	/**
	 * Written by both setExophaseId and setCurrentGame, so whichever runs last decides the value.
	 */
	private String exophaseId;
	private long statusTimestamp;
	/**
	 * Selected friends are the ones FriendsSummary counts; like the other flags this holds text,
	 * read back through getSelectedFlag.
	 */
	private String selected;
	private long exophaseGameListTimestamp;
	private long gamercardTimestamp;
	private long lastOnlineTimestamp;
	private String fullGameList;
	private String realName;
	private String usaListRequired;
	private String secondaryInfo;
	private String shortStatus;
	private String japanListRequired;
	private long japanListTimestamp;
	private String xuid;

	/**
	 * Starts empty rather than null, and getTitleIds hands out this same list, so a caller's
	 * additions change this friend's list; it has no setter, so the list is never replaced.
	 */
	private List<String> titleIds = new ArrayList<String>();
	private String away;
	/**
	 * Not a column; it starts false on each new object, so the mark lasts only as long as this
	 * object does.
	 */
	private boolean removed;

	public int getId() {
		return gamertagId;
	}

	public void setId(int id) {
		this.gamertagId = id;
	}

	public String getGamertag() {
		return gamertag;
	}

	public void setGamertag(String gamertag) {
		this.gamertag = gamertag;
	}

	public String getGamerpicUrl() {
		return gamerpicUrl;
	}

	public void setGamerpicUrl(String gamerpicUrl) {
		this.gamerpicUrl = gamerpicUrl;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getShortStatus() {
		return shortStatus;
	}

	public void setShortStatus(String shortStatus) {
		this.shortStatus = shortStatus;
	}

	public String getPreviousStatus() {
		return previousStatus;
	}

	public void setPreviousStatus(String previousStatus) {
		this.previousStatus = previousStatus;
	}

	public String getOnline() {
		return online;
	}

	public boolean isOnline() {
		return "Y".equalsIgnoreCase(online);
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getGamerscore() {
		return gamerscore;
	}

	public void setGamerscore(String gamerscore) {
		this.gamerscore = gamerscore;
	}

	public String getNotifyFlag() {
		return notification;
	}

	public boolean isNotify() {
		return "Y".equalsIgnoreCase(notification);
	}

	public void setNotifyFlag(String notification) {
		this.notification = notification;
	}

	public String getFavouriteFlag() {
		return favourite;
	}

	public void setFavouriteFlag(String favourite) {
		this.favourite = favourite;
	}

	public void setReputation(String reputation) {
		this.reputation = reputation;
	}

	public void setAvatarImage(String avatarImage) {
		this.avatarImage = avatarImage;
	}

	public String getNotifyRingtone() {
		return gamertagSound;
	}

	public void setNotifyRingtone(String gamertagSound) {
		this.gamertagSound = gamertagSound;
	}

	public void setExophaseTimestamp(long exophaseTimestamp) {
		this.exophaseTimestamp = exophaseTimestamp;
	}

	public void setXboxOne(String xboxOne) {
		this.xboxOne = xboxOne;
	}

	/** The title id of the current game ("ZZZZ" when away); the presence filter matches it. */
	public String getExophaseId() {
		return exophaseId;
	}

	public void setExophaseId(String exophaseId) {
		this.exophaseId = exophaseId;
	}

	/**
	 * Writes exophaseId, the field getExophaseId returns, so the current game and the id the
	 * presence filter matches are one value.
	 */
	public void setCurrentGame(String exophaseId) {
		this.exophaseId = exophaseId;
	}

	public long getStatusTimestamp() {
		return statusTimestamp;
	}

	public void setStatusTimestamp(long statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}

	public String getSelectedFlag() {
		return selected;
	}

	public void setSelectedFlag(String selected) {
		this.selected = selected;
	}

	public void setExophaseGameListTimestamp(long exophaseGameListTimestamp) {
		this.exophaseGameListTimestamp = exophaseGameListTimestamp;
	}

	public void setGamercardTimestamp(long gamercardTimestamp) {
		this.gamercardTimestamp = gamercardTimestamp;
	}

	public void setLastOnlineTimestamp(long lastOnlineTimestamp) {
		this.lastOnlineTimestamp = lastOnlineTimestamp;
	}

	public String getFullGameList() {
		return fullGameList;
	}

	public void setFullGameList(String fullGameList) {
		this.fullGameList = fullGameList;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setUsaListRequired(String usaListRequired) {
		this.usaListRequired = usaListRequired;
	}

	public String getSecondaryInfo() {
		return secondaryInfo;
	}

	public void setSecondaryInfo(String secondaryInfo) {
		this.secondaryInfo = secondaryInfo;
	}

	public void setJapanListRequired(String japanListRequired) {
		this.japanListRequired = japanListRequired;
	}

	public void setJapanListTimestamp(long japanListTimestamp) {
		this.japanListTimestamp = japanListTimestamp;
	}

	public String getXuid() {
		return xuid;
	}

	public void setXuid(String xuid) {
		this.xuid = xuid;
	}

	public List<String> getTitleIds() {
		return titleIds;
	}

	public void setAway(String away) {
		this.away = away;
	}

	/**
	 * Reads away the same way as the other flags; away has only a setter, so this is the only way
	 * to read it back.
	 */
	public boolean isInactive() {
		return "Y".equalsIgnoreCase(away);
	}

	/**
	 * A stored friend is marked before a refresh merges in the server's lists; one the lists
	 * still name is unmarked, and one left marked is deleted.
	 */
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

}
