package app.imageloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.data.Achievement;
import app.data.FriendsDataStore;
import app.network.UnauthorizedException;
import app.widget.XboxApiHelper;

import java.util.List;

/**
 * Fetches one game's achievements and stores them in place of the saved ones. It runs on the
 * caller's thread; AchievementListActivity calls it from its worker.
 */
public class AchievementFetcher {
    private Context context;

    public AchievementFetcher(Context context) {
        this.context = context;
    }

    /**
     * Returns true once the achievements are saved. Otherwise the handler gets "R" when Xbox Live
     * wants a new sign-in, or "E" with the error, and false is returned. titleType and titleVersion
     * are not read: getAchievements is asked for its newer contract.
     */
    public boolean fetchAchievements(int gamertagId, int gameId, String xuid, String titleId, Handler handler,
                                     String titleType, String titleVersion) {
        try {
            send(handler, "P", "Retrieving achievements");
            List achievements = new XboxApiHelper(context, false).getAchievements(gamertagId, gameId, xuid, titleId, false);
            FriendsDataStore store = FriendsDataStore.getInstance(context);
            store.deleteAchievements(gamertagId, gameId);
            for (Object achievement : achievements) {
                store.saveAchievement((Achievement) achievement);
            }
            return true;
        } catch (UnauthorizedException e) {
            send(handler, "R", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            XboxUtils.writeDebugLog(context, "AchievementFetcher " + e);
            send(handler, "E", e.toString());
        }
        return false;
    }

    private void send(Handler handler, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
