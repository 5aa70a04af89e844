/*
 * Extends Game with one gamertag's progress on that game, so one object carries both the game
 * columns and the per-gamertag columns. The game id is the id field of Game, reached through
 * getGameId and setGameId as well as through getId and setId.
 */
package app.data;

/**
 * A game as one gamertag has played it: the games row joined with its gamertag_games row.
 * getId is the game id.
 */
public class GamertagGame extends Game {

	/**
	 * Together with the game id, identifies which gamertag's progress this object holds.
	 */
	private int gamertagId;
	private String lastPlayedDate;
	/**
	 * Scores, counts and the percentage are kept as text, so sums or comparisons need parsing
	 * first; percentageComplete is stored as given, not worked out from the other counts.
	 */
	private String earnedGamerscore;
	private String availableGamerscore;
	private String earnedAchievements;
	private String availableAchievements;
	private String percentageComplete;
	private String xboxOneAchievementUrl;
	private long sortColumn;
	private boolean demo;
	private boolean fullGame;
	private boolean removed;
	private String titleType;
	private String titleVersion;

	/**
	 * Delegates to getId, so there is one id field; setGameId likewise overwrites what setId
	 * wrote.
	 */
	public int getGameId() {
		return getId();
	}

	public void setGameId(int id) {
		setId(id);
	}

	/** A game read from Xbox Live has no stored id yet. */
	public boolean needsGameId() {
		// An int field starts at 0, so a freshly built object needs an id until setGameId or setId
		// gives it a nonzero one.
		return getId() == 0;
	}

	public int getGamertagId() {
		return gamertagId;
	}

	public void setGamertagId(int gamertagId) {
		this.gamertagId = gamertagId;
	}

	public String getLastPlayedDate() {
		return lastPlayedDate;
	}

	public void setLastPlayedDate(String lastPlayedDate) {
		this.lastPlayedDate = lastPlayedDate;
	}

	public String getEarnedGamerscore() {
		return earnedGamerscore;
	}

	public void setEarnedGamerscore(String earnedGamerscore) {
		this.earnedGamerscore = earnedGamerscore;
	}

	public String getAvailableGamerscore() {
		return availableGamerscore;
	}

	public void setAvailableGamerscore(String availableGamerscore) {
		this.availableGamerscore = availableGamerscore;
	}

	public String getEarnedAchievements() {
		return earnedAchievements;
	}

	public void setEarnedAchievements(String earnedAchievements) {
		this.earnedAchievements = earnedAchievements;
	}

	public String getAvailableAchievements() {
		return availableAchievements;
	}

	public void setAvailableAchievements(String availableAchievements) {
		this.availableAchievements = availableAchievements;
	}

	public String getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(String percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public String getXboxOneAchievementUrl() {
		return xboxOneAchievementUrl;
	}

	public void setXboxOneAchievementUrl(String xboxOneAchievementUrl) {
		this.xboxOneAchievementUrl = xboxOneAchievementUrl;
	}

	/** Games are listed newest first by this column: the last time played, in milliseconds. */
	public long getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(long sortColumn) {
		this.sortColumn = sortColumn;
	}

	/**
	 * demo and fullGame have setters but no getters in this class.
	 */
	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public void setFullGame(boolean fullGame) {
		this.fullGame = fullGame;
	}

	public boolean isRemoved() {
		return removed;
	}

	public String getTitleType() {
		return titleType;
	}

	public String getTitleVersion() {
		return titleVersion;
	}

}
