/*
 * Holds one achievement as plain fields with getters and setters; only isUnlocked works anything
 * out, from the unlock text. Rows belong to one gamertag and one game, the pair by which
 * AchievementFetcher deletes a game's saved set before saving the fresh list.
 */
package app.data;

import android.text.TextUtils;

/**
 * One row of the achievements table. The unlock text is empty while the achievement is locked,
 * and the timestamp holds the unlock time in milliseconds.
 */
public class Achievement {

	private int gamertagId;
	private int gameId;
	private String achievementId;
	private String title;
	private String description;
	private int gamerscore;
	private String imageUrl;
	private long timestamp;
	private String unlockText;
	/**
	 * Both counts are stored as given and start at 0, so a caller showing progress as a fraction
	 * must handle a target of 0 itself.
	 */
	private int progressCurrent;
	private int progressTarget;
	private String participationType;

	public int getGamertagId() {
		return gamertagId;
	}

	public void setGamertagId(int gamertagId) {
		this.gamertagId = gamertagId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public void setAchievementId(String achievementId) {
		this.achievementId = achievementId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getGamerscore() {
		return gamerscore;
	}

	public void setGamerscore(int gamerscore) {
		this.gamerscore = gamerscore;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getUnlockText() {
		return unlockText;
	}

	public void setUnlockText(String unlockText) {
		this.unlockText = unlockText;
	}

	/**
	 * TextUtils.isEmpty is true for null and for "", so text that was never set and empty text
	 * both read as locked; any other text, even a single space, reads as unlocked.
	 */
	public boolean isUnlocked() {
		return !TextUtils.isEmpty(unlockText);
	}

	public int getProgressCurrent() {
		return progressCurrent;
	}

	public void setProgressCurrent(int progressCurrent) {
		this.progressCurrent = progressCurrent;
	}

	public int getProgressTarget() {
		return progressTarget;
	}

	public void setProgressTarget(int progressTarget) {
		this.progressTarget = progressTarget;
	}

	public String getParticipationType() {
		return participationType;
	}

	public void setParticipationType(String participationType) {
		this.participationType = participationType;
	}

}
