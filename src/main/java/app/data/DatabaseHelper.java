/*
 * Creates, and migrates from older schema versions, the single SQLite database that stores
 * gamertags, cached images, games, per-gamertag game progress, achievements, popular games and
 * presence titles. getInstance hands out one shared helper built on the application context.
 * SQLiteOpenHelper calls onCreate for a new file, which builds every table and index at the
 * current schema, or onUpgrade for an older file, which replays one numbered step per version in
 * ascending order. Some steps change only the schema, while others clear or reset rows, write
 * preferences, clear web cookies or refresh widgets through the stored context.
 */
package app.data;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily created on the first getInstance call. Every later call returns this same object,
     * whatever context it is given.
     */
    private static DatabaseHelper instance;
    /**
     * Always the application context, because the constructor is only reached through getInstance.
     * onUpgrade uses it for preferences, string resources, cookies, widgets and broadcasts.
     */
    private Context context;

	private DatabaseHelper(Context context) {
		// Version 82 must equal the highest step handled in onUpgrade. Raising it without adding a
		// matching branch makes the loop run with no branch matching that version, so nothing
		// changes for it. The null factory gives the default cursors.
		super(context, "xboxlivefriends.db", null, 82);
        this.context = context;
	}

	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// Passing the application context keeps the statically held helper from holding on to
			// whatever activity or service made the first call.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The CREATE TABLE statements here are repeated word for word in several onUpgrade steps,
		// so a schema change has to be made in both places. Otherwise fresh installs and upgraded
		// files end up with different columns. Only favourite and online have defaults; every
		// other column starts null.
		database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text, primary_user text )");
		database.execSQL("create table imagecache(image_resource_id integer primary key autoincrement, image_url text, image_timestamp bigint, image_hash text); ");
		// These indexes serve lookups by image URL, image hash and gamertag text.
		database.execSQL("CREATE INDEX imagecache_idx ON imagecache(image_url);");
		database.execSQL("CREATE INDEX imagehash_idx ON imagecache(image_hash);");
		database.execSQL("CREATE INDEX gamertag_idx ON gamertags(gamertag);");
		// With the composite key, each gamertag, game and achievement triple can have only one
		// row, so inserting the same triple again raises a constraint conflict.
		database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, participation_type text, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");
        database.execSQL("create table games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
        // Links rows in gamertags to rows in games by their ids, with one progress row per pair.
        database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");
        database.execSQL("CREATE INDEX title_idx ON games(titleId);");
        database.execSQL("create table popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");
        database.execSQL("create table presence_title(title_id text primary key , title text, imageUrl text, type text); ");
        // A title can list many xuids, but each xuid appears at most once per title.
        database.execSQL("create table presence(title_id text ,  xuid text, gamertag text, PRIMARY KEY (title_id,xuid)); ");

    }

	/**
	 * Steps such as 14, 21, 44 and 49 build their tables with the full current schema, so a
	 * column that a later step adds may already be there. That ALTER then throws, and is caught
	 * so the remaining steps still run, as in step 33.
	 */
	private static void addColumn(SQLiteDatabase database, String sql) {
		try {
			database.execSQL(sql);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version "+ oldVersion + " to " + newVersion + ", which will destroy all old data");

        // Runs each version after oldVersion up to newVersion. For example, an upgrade from 80 to
        // 82 runs only step 81, which adds primary_user, and then step 82, which adds
        // participation_type. Versions with no branch, such as 16 or 20, do nothing.
        // SQLiteOpenHelper runs this method inside a transaction, so an uncaught execSQL failure
        // rolls back every step and leaves the stored version unchanged.
        for (int i = oldVersion+1; i <= newVersion; i++) {

            if (i == 14) {

                // Step 14 drops the two old tables and rebuilds everything through onCreate at the
                // current schema. Later ALTER steps on these tables then hit existing columns and
                // rely on addColumn to swallow the error. The two CREATE INDEX IF NOT EXISTS lines
                // after it find the indexes already made by onCreate and do nothing.
                database.execSQL("DROP TABLE IF EXISTS gamertags");
                database.execSQL("DROP TABLE IF EXISTS imagecache");
                database.execSQL("DROP INDEX IF EXISTS imagecache_idx");
                database.execSQL("DROP INDEX IF EXISTS gamertag_idx");

                onCreate(database);

                database.execSQL("CREATE INDEX IF NOT EXISTS imagecache_idx ON imagecache(image_url);");
                database.execSQL("CREATE INDEX IF NOT EXISTS gamertag_idx ON gamertags(gamertag);");
            }

            if (i == 15) {

                // IF NOT EXISTS makes this harmless when step 14 has already created games.
                database.execSQL("create table if not exists games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
            }

            if (i == 17) {

                // Drops and recreates games, discarding every stored game row.
                database.execSQL("DROP TABLE IF EXISTS games");
                database.execSQL("create table games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");

            }

            if (i == 18) {

                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, participation_type text, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");

            }

            if (i == 19) {

                // The added column is then filled on every existing row with the notification
                // sound preference, or "DEFAULT_SOUND" when it is unset. This must happen before
                // step 21, which copies gamertag_sound into the rebuilt table.
                addColumn(database, "alter table gamertags ADD COLUMN gamertag_sound text;");
                database.execSQL("UPDATE gamertags SET gamertag_sound = ?", new Object[] { PreferenceStore.getString(context, context.getResources().getString(R.string.pref_notification_sound), "DEFAULT_SOUND") });

            }

            if (i == 21) {

                // IF NOT EXISTS keeps both creates harmless when the tables already exist.
                database.execSQL("create table if not exists games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
                database.execSQL("create table if not exists gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");

                // Rebuilds gamertags by renaming it, creating it at the full schema, copying the
                // eleven listed columns and then dropping the old copy. Copying gamertag_id keeps
                // ids that gamertag_games refers to. Columns not in the list come out null. The
                // drop must follow the copy, or the rows are lost.
                database.execSQL("ALTER TABLE gamertags RENAME TO gamertags_old;");

                database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text, primary_user text )");

                database.execSQL("INSERT INTO gamertags (gamertag_id,gamertag,motto,status,previous_status,online,gamerscore,notification,favourite,reputation,gamertag_sound) SELECT gamertag_id,gamertag,motto,status,previous_status,online,gamerscore,notification,favourite,reputation,gamertag_sound FROM gamertags_old;");

                database.execSQL("DROP TABLE gamertags_old;");
            }

            if (i == 22) {

                // Steps 22, 23 and 25 each drop and recreate gamertag_games, so any upgrade
                // crossing one of them leaves it empty.
                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");

            }

            if (i == 23) {

                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");

            }

            if (i == 24) {

                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, participation_type text, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");

            }

            if (i == 25) {

                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");

            }

            if (i == 28) {

                // The index uses IF NOT EXISTS because files rebuilt by step 14 already have
                // imagehash_idx from onCreate.
                addColumn(database, "alter table imagecache ADD COLUMN image_hash text;");
                database.execSQL("CREATE INDEX IF NOT EXISTS imagehash_idx ON imagecache(image_hash);");

            }

            if (i == 33) {

                try {
                    // Same pattern as addColumn: if status_timestamp already exists, the error is
                    // printed and the loop goes on to the next version.
                    database.execSQL("alter table gamertags ADD COLUMN status_timestamp bigint;");
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

            }

            if (i == 40) {

                try {
                    // Empties gamertags but keeps the table. A failure is printed instead of
                    // aborting the upgrade.
                    database.execSQL("DELETE FROM gamertags");
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

            }

            if (i == 41) {

                try {
                    // Both deletes share one try, so if the first throws, achievements is not
                    // cleared.
                    database.execSQL("DELETE FROM gamertag_games");
                    database.execSQL("DELETE FROM achievements");
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

            }

            if (i == 44) {

                // Replaces gamertags with an empty table at the full current schema, so the later
                // ALTERs from step 46 on find their columns present and fall into addColumn's
                // catch.
                database.execSQL("DROP TABLE IF EXISTS gamertags");
                database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text, primary_user text )");

            }

            if (i == 46) {

                addColumn(database, "alter table gamertags ADD COLUMN last_online_timestamp bigint;");

            }

            if (i == 48) {

                // Clears all web cookies, syncs the change, and sets the preferences that mark a
                // cookie refresh as required and the login time as 0.
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieSyncManager.createInstance(context).sync();

                PreferenceStore.putBoolean(context, "systemXboxLiveCookieRefreshRequired", true);
                PreferenceStore.putLong(context, "systemXboxLiveLoggedIn", 0);

                // Blocks whichever thread opened the database for one second.
                SystemClock.sleep(1000);

            }

            if (i == 49) {

                // Achievements are recreated empty and gamertag_games is cleared in the same step,
                // so both are empty afterwards.
                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, participation_type text, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");
                database.execSQL("DELETE FROM gamertag_games");

            }

            if (i == 51) {

                // Sets exophaseTimestamp to 0 on every gamertag row.
                database.execSQL("UPDATE gamertags SET exophaseTimestamp = 0");

            }

            if (i == 52) {

                addColumn(database, "alter table gamertags ADD COLUMN full_game_list text;");

            }

            if (i == 53) {

                addColumn(database, "alter table gamertags ADD COLUMN real_name text;");
                // Both adds may already exist on rebuilt tables. The UPDATE then sets 'N' on every
                // row either way. An upgrade spanning 53 through 56 ends with 'Y', because step 56
                // overwrites this.
                addColumn(database, "alter table gamertags ADD COLUMN usa_list_required text;");

                database.execSQL("UPDATE gamertags SET usa_list_required = 'N'");

            }

            if (i == 54) {

                addColumn(database, "alter table gamertags ADD COLUMN secondry_info text;");

            }

            if (i == 55) {

                addColumn(database, "alter table gamertags ADD COLUMN short_status text;");

            }

            if (i == 56) {

                database.execSQL("UPDATE gamertags SET usa_list_required = 'Y'");

            }

            if (i == 57) {

                addColumn(database, "alter table games ADD COLUMN locale text;");

            }

            if (i == 58) {

                addColumn(database, "alter table gamertags ADD COLUMN japan_list_required text;");
                addColumn(database, "alter table gamertags ADD COLUMN japan_list_timestamp bigint;");

                // Gives rows that existed before the new columns a non-null start of 0 and 'N'.
                database.execSQL("UPDATE gamertags SET japan_list_timestamp = 0");
                database.execSQL("UPDATE gamertags SET japan_list_required = 'N'");

            }

            if (i == 59) {

                addColumn(database, "alter table games ADD COLUMN boxartImageUrlHiRes text;");

                // Seeds the high-resolution URL from the existing box art URL. Steps 60 and 62
                // then swap the size text in place, so from 58 a URL holding "&h=200&w=200"
                // becomes "&h=420&w=420" and then "&h=1080&w=1080". URLs without that exact
                // substring are left unchanged by REPLACE.
                database.execSQL("UPDATE games SET boxartImageUrlHiRes = boxartImageUrl");

            }

            if (i == 60) {

                database.execSQL("UPDATE games SET boxartImageUrlHiRes = REPLACE(boxartImageUrlHiRes,'&h=200&w=200','&h=420&w=420') WHERE boxartImageUrlHiRes IS NOT NULL ");

            }

            if (i == 61) {

                // Both columns stay null for existing games until new data is written.
                addColumn(database, "alter table games ADD COLUMN storeUrl text;");
                addColumn(database, "alter table games ADD COLUMN backgroundImageUrl text;");

            }

            if (i == 62) {

                // Only matches URLs still holding the 420 size, such as those produced by step 60.
                database.execSQL("UPDATE games SET boxartImageUrlHiRes = REPLACE(boxartImageUrlHiRes,'&h=420&w=420','&h=1080&w=1080') WHERE boxartImageUrlHiRes IS NOT NULL ");

            }

            if (i == 63) {

                // Empties achievements while keeping its schema.
                database.execSQL("DELETE FROM achievements");

            }

            if (i == 66) {

                String id1 = XboxUtils.decrypt(context, PreferenceStore.getString(context, "xboxLiveId1", ""));
                String id2 = XboxUtils.decrypt(context, PreferenceStore.getString(context, "xboxLiveId2", ""));

                if (!TextUtils.isEmpty(id1)) {
                    TextUtils.isEmpty(id2);
                }

            }

            if (i == 67) {

                // IF NOT EXISTS because onCreate already makes title_idx on fresh or
                // step-14-rebuilt files.
                database.execSQL("CREATE INDEX IF NOT EXISTS title_idx ON games(titleId);");
            }

            if (i == 68) {

                // Step 68 creates the table only if it is missing. Step 69 then drops and
                // recreates it, so upgrades crossing 69 always end with it empty.
                database.execSQL("create table if not exists popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");
            }

            if (i == 69) {

                database.execSQL("DROP TABLE IF EXISTS popular_games");
                database.execSQL("create table popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");
            }

            if (i == 70) {

                // force game timestamp update
                database.execSQL("UPDATE games SET timestamp = 0");
            }

            if (i == 71) {

                addColumn(database, "alter table gamertags ADD COLUMN xuid text;");

            }

            if (i == 72) {

                // Clears all cached game data while keeping the three tables.
                database.execSQL("DELETE FROM gamertag_games");
                database.execSQL("DELETE FROM games");
                database.execSQL("DELETE FROM achievements");
            }

            if (i == 73) {

                // Only sets the refresh flag; no cookies are cleared in this step.
                PreferenceStore.putBoolean(context, "systemXboxLiveCookieRefreshRequired", true);
            }

            if (i == 74) {

                // Both progress columns are null for existing achievement rows.
                addColumn(database, "alter table achievements ADD COLUMN progress_current integer;");
                addColumn(database, "alter table achievements ADD COLUMN progress_target integer;");

            }

            if (i == 75) {

                // Created only when missing. Step 76 later drops and recreates presence_title
                // alone, emptying it while presence keeps its rows.
                database.execSQL("create table if not exists presence_title(title_id text primary key , title text, imageUrl text, type text); ");
                database.execSQL("create table if not exists presence(title_id text ,  xuid text, gamertag text, PRIMARY KEY (title_id,xuid)); ");

            }

            if (i == 76) {

                database.execSQL("DROP TABLE IF EXISTS presence_title");
                database.execSQL("create table presence_title(title_id text primary key , title text, imageUrl text, type text); ");

            }

            if (i == 77) {

                // Sets the refresh flag and resets the stored login time to 0, without touching
                // cookies.
                PreferenceStore.putBoolean(context, "systemXboxLiveCookieRefreshRequired", true);
                PreferenceStore.putLong(context, "systemXboxLiveLoggedIn", 0);

            }

            if (i == 78) {

                // Marks every stored gamertag as selected.
                database.execSQL("UPDATE gamertags SET selected = 'Y'");

            }

            if (i == 79) {

                /*
                 * Sign out of Xbox Live
                 */

                PreferenceStore.putBoolean(context, "systemXboxLiveCookieRefreshRequired", true);
                // Clears the stored login gamertag, login time, error-hide flag and primary
                // gamertag preferences together, so none of them is left behind from the old
                // login.
                PreferenceStore.putString(context, "systemXboxLiveLoggedInGamertag", "");
                PreferenceStore.putLong(context, "systemXboxLiveLoggedIn", 0);
                PreferenceStore.putBoolean(context, "systemXboxLiveStatusErrorHide", false);
                PreferenceStore.putString(context, "systemPrimaryGamertag", "");

                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // Redraws the friends widgets through XboxUtils, passing null as the last
                // argument.
                XboxUtils.updateFriendsWidgets(context, widgetManager, null);

                Intent refreshIntent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
                // setPackage limits the refresh broadcast to receivers in this app's own package.
                refreshIntent.setPackage(context.getPackageName());
                context.sendBroadcast(refreshIntent);
            }

            if (i == 80) {

                // The preference key comes from a string resource, so it follows whatever that
                // resource holds.
                PreferenceStore.putBoolean(context, context.getResources().getString(R.string.pref_debug_log), false);
            }

            if (i == 81) {

                // As with the other adds, this column may already exist on tables rebuilt by step
                // 44.
                addColumn(database, "alter table gamertags ADD COLUMN primary_user text;");

            }

            if (i == 82) {

                // The final step; its number matches the version passed to the constructor.
                addColumn(database, "alter table achievements ADD COLUMN participation_type text;");

            }

        }

	}
}
