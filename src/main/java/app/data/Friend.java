package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the gamertags table, plus the presence a refresh reads from Xbox Live. Flag columns
 * (online, favourite, notification, selected) hold "Y" or "N" and gamertag_sound holds a URI
 * string; the is* accessors that feed the stored values return that text.
 */
public class Friend {

	private int gamertagId;
	private String gamertag;
	private String gamerpicUrl;
	private String motto;
	private String status;
	private String previousStatus;
	private String online;
	private String gamerscore;
	private String notification;
	private String favourite;
	private String reputation;
	private String avatarImage;
	private String gamertagSound;
	private long exophaseTimestamp;
	private String xboxOne;
	private String exophaseId;
	private long statusTimestamp;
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

	private List<String> titleIds = new ArrayList<String>();
	private String away;
	private boolean removed;

	public int getId() {
		return gamertagId;
	}

	public int getGamertagId() {
		return gamertagId;
	}

	public void setId(int id) {
		this.gamertagId = id;
	}

	public void setLinkedId(int id) {
		this.gamertagId = id;
	}

	public void setGamertagId(int gamertagId) {
		this.gamertagId = gamertagId;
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

	public String getGamerPicUrl() {
		return gamerpicUrl;
	}

	public String getPicUrl() {
		return gamerpicUrl;
	}

	public String getPictureUrl() {
		return gamerpicUrl;
	}

	public String getPictureSource() {
		return gamerpicUrl;
	}

	public String getProfileImageUrl() {
		return gamerpicUrl;
	}

	public String getImage() {
		return gamerpicUrl;
	}

	public void setGamerpicUrl(String gamerpicUrl) {
		this.gamerpicUrl = gamerpicUrl;
	}

	public void setPicUrl(String gamerpicUrl) {
		this.gamerpicUrl = gamerpicUrl;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public void setBio(String motto) {
		this.motto = motto;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusText() {
		return status;
	}

	public String getStatusMessage() {
		return status;
	}

	public String getPresence() {
		return status;
	}

	public String getPresenceText() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPresenceText(String status) {
		this.status = status;
	}

	/** The presence text the short status is cut from. */
	public String getPlatform() {
		return status;
	}

	/** Takes the short status, the presence text up to its first "-". */
	public void setPlatform(String shortStatus) {
		this.shortStatus = shortStatus;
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

	/** The stored online flag, read before a refresh sets the new one. */
	public String getPresenceSummary() {
		return online;
	}

	/** Keeps the online flag that was stored as the previous status. */
	public void setPresenceSummary(String previousStatus) {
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

	public String getSubtitle() {
		return gamerscore;
	}

	public void setGamerscore(String gamerscore) {
		this.gamerscore = gamerscore;
	}

	public String getNotifyFlag() {
		return notification;
	}

	public String isNotification() {
		return notification;
	}

	public boolean isNotify() {
		return "Y".equalsIgnoreCase(notification);
	}

	public boolean isNotifyEnabled() {
		return "Y".equalsIgnoreCase(notification);
	}

	public boolean hasNotifications() {
		return "Y".equalsIgnoreCase(notification);
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public void setNotifyFlag(String notification) {
		this.notification = notification;
	}

	public void setNotifyOnline(String notification) {
		this.notification = notification;
	}

	public String getFavourite() {
		return favourite;
	}

	public String getFavorite() {
		return favourite;
	}

	public String getFavouriteFlag() {
		return favourite;
	}

	public String isFavourite() {
		return favourite;
	}

	public void setFavourite(String favourite) {
		this.favourite = favourite;
	}

	public void setFavorite(String favourite) {
		this.favourite = favourite;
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

	public String getSoundUri() {
		return gamertagSound;
	}

	public String getNotifyRingtone() {
		return gamertagSound;
	}

	public String isGamertagSound() {
		return gamertagSound;
	}

	public void setGamertagSound(String gamertagSound) {
		this.gamertagSound = gamertagSound;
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

	public void setCurrentGame(String exophaseId) {
		this.exophaseId = exophaseId;
	}

	public void setGameTitle(String exophaseId) {
		this.exophaseId = exophaseId;
	}

	public long getStatusTimestamp() {
		return statusTimestamp;
	}

	public long getLastUpdated() {
		return statusTimestamp;
	}

	public long getLastUpdateTime() {
		return statusTimestamp;
	}

	public long getLastSeen() {
		return statusTimestamp;
	}

	public void setStatusTimestamp(long statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}

	public void setLastUpdated(long statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}

	public String getSelectedFlag() {
		return selected;
	}

	public String isSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public void setSelectedFlag(String selected) {
		this.selected = selected;
	}

	public void setFollowed(String selected) {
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

	public String isFullGameList() {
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

	public String getPresenceDetail() {
		return secondaryInfo;
	}

	public String getStatusDetail() {
		return secondaryInfo;
	}

	public void setSecondaryInfo(String secondaryInfo) {
		this.secondaryInfo = secondaryInfo;
	}

	public void setRichPresence(String secondaryInfo) {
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

	public List<String> getPresenceTitleIds() {
		return titleIds;
	}

	public void setAway(String away) {
		this.away = away;
	}

	public boolean isInactive() {
		return "Y".equalsIgnoreCase(away);
	}

	public boolean isNoTitle() {
		return "Y".equalsIgnoreCase(away);
	}

	/**
	 * A stored friend is marked before a refresh merges in the server's lists; one the lists
	 * still name is unmarked, and one left marked is deleted.
	 */
	public boolean isRemoved() {
		return removed;
	}

	public boolean isDeleted() {
		return removed;
	}

	public void setPending(boolean removed) {
		this.removed = removed;
	}

	public void setStale(boolean removed) {
		this.removed = removed;
	}

	public void setHidden(boolean removed) {
		this.removed = removed;
	}

}
