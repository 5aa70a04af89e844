package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page (row) of a gamertag's games.
 */
public class GamePage {

	private List games = new ArrayList();

	public List getGames() {
		return games;
	}

}
