package app.data;

/**
 * Counts over the selected gamertags: all of them, and the online ones split into those not on
 * Xbox One and those on Xbox One. Callers add the two online parts for the online total.
 */
public class FriendsSummary {

	private int total;
	private int onlineOther;
	private int onlineXboxOne;

	public FriendsSummary(int total, int onlineOther, int onlineXboxOne) {
		this.total = total;
		this.onlineOther = onlineOther;
		this.onlineXboxOne = onlineXboxOne;
	}

	public int getFriendCount() {
		return total;
	}

	public int getOnlineOtherCount() {
		return onlineOther;
	}

	public int getOnlineXboxOneCount() {
		return onlineXboxOne;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setOnlineOther(int onlineOther) {
		this.onlineOther = onlineOther;
	}

	public void setOnlineXboxOne(int onlineXboxOne) {
		this.onlineXboxOne = onlineXboxOne;
	}

}
