/*
 * Fetches Xbox Live data for a signed-in user and turns the JSON replies into the app's
 * Achievement, Friend, GamertagGame and WidgetInfo objects. Sign-in is a chain of three token
 * exchanges. refreshOAuthToken trades the stored refresh token at login.live.com for an access
 * token, requestRpsToken trades that for a user token, and requestXstsToken trades the user token
 * for the token and uhs value that buildAuthHeader puts in each Authorization header. All tokens,
 * expiry times and the signed-in gamertag and xuid live in PreferenceStore under the passed
 * Context, so separate instances share them. Each data method first calls refreshTokenIfExpired,
 * then makes one or more GET or POST calls and passes skipCertCheck to the HTTP client every time.
 */
package app.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.imageloader.CipherUtil;
import app.imageloader.DateHelper;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import app.data.Achievement;
import app.data.Friend;
import app.data.GamertagGame;
import app.data.WidgetInfo;

import app.http.HttpGetClient;
import app.http.HttpHeader;
import app.http.HttpPostClient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XboxApiHelper {
    /**
     * Hex text that CipherUtil.decrypt turns into the URL requestRpsToken posts to; it is
     * decrypted again on every call, not cached.
     */
    public final String userAuthUrl = "6B003D76E830A5EE73A708CED5501DFB047CCF139ED15A1607F1E1F26B6645E66F5EAF7294C572A58ADC77053893240196BC3DF20FAAD8AE6B869834A81AF4A3";
    /**
     * JSON template for the user-token request; requestRpsToken swaps ACCESS_TOKEN_GOES_HERE for
     * the stored OAuth access token, so the RpsTicket becomes "t=" followed by that token.
     */
    public final String userAuthBody = "{ \"Properties\": {       \"AuthMethod\": \"RPS\",        \"RpsTicket\": \"t=ACCESS_TOKEN_GOES_HERE\",        \"SiteName\": \"user.auth.xboxlive.com\"   },    \"RelyingParty\": \"http://auth.xboxlive.com\",    \"TokenType\": \"JWT\"}"; //user auth body
    /**
     * Like userAuthUrl, decrypted on each requestXstsToken call to get the URL that method posts
     * to.
     */
    public final String xstsUrl = "2DE88F7D560B5E40BD48C9E138140553342AE93DCCDA001425D0B4352DC0CE54E83D29A6443EE992D949155B45E608C8";
    /**
     * Template for the second exchange; RPS_TOKEN_GOES_HERE is replaced by the token
     * requestRpsToken stored, so that method must have run first.
     */
    public final String xstsBody = "{\"RelyingParty\" : \"http://xboxlive.com\",\"TokenType\" : \"JWT\",\"Properties\" :{\"UserTokens\" : [\"RPS_TOKEN_GOES_HERE\"],\"SandboxId\" : \"RETAIL\",}}";

    /**
     * Used for every PreferenceStore read and write, passed to every HTTP call, and used for the
     * locale date and time formats in getAchievements and getGames.
     */
    Context context;
    /**
     * Passed unchanged to every HttpPostClient and HttpGetClient call; setSkipCertCheck can change
     * it between calls.
     */
    boolean skipCertCheck = false;

    /**
     * No network or storage work happens here; sign-in is first triggered by a data call through
     * refreshTokenIfExpired.
     */
    public XboxApiHelper(Context context, boolean skipCertCheck) {
        super();
        this.context = context;
        this.skipCertCheck = skipCertCheck;
    }

    /**
     * The stored expiry defaults to 0, so with nothing saved the first call always refreshes. The
     * expiry is only written at the end of a successful refreshOAuthToken, so when no refresh
     * token is stored the check keeps firing on every data call.
     */
    private void refreshTokenIfExpired() throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long expireTime = PreferenceStore.getLong(context, "xboxAPIOauthExpireTime", 0);
        if (System.currentTimeMillis()>expireTime) {
            refreshOAuthToken();
        }
    }

    /**
     * Posts the stored OAuth access token and saves the returned token plus its expiry date;
     * refreshOAuthToken must have stored an access token first.
     */
    private void requestRpsToken() throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

            HttpPostClient prt = new HttpPostClient();
            List<HttpHeader> headers = new ArrayList();
            headers.add(new HttpHeader("content-type", "application/json"));

            // With no access token stored this is null, and String.replace with a null replacement
            // throws NullPointerException before any request is sent.
            String accessToken = PreferenceStore.getString(context, "xboxAPIOauthAccessToken", null);

            // The reply text is parsed directly, so a reply that is not a JSON object fails in the
            // JSONObject constructor with JSONException.
            String responseJSON = prt.executePost(context,
                    CipherUtil.decrypt(CipherUtil.key, userAuthUrl),
                    headers,
                    userAuthBody.replace("ACCESS_TOKEN_GOES_HERE",accessToken), skipCertCheck);
            JSONObject json = new JSONObject(responseJSON);

            // getString throws JSONException when Token or NotAfter is missing, so a failed reply
            // stops authenticate before anything is stored.
            String rpsToken = json.getString("Token");
            String notAfter = json.getString("NotAfter");

            PreferenceStore.putString(context, "xboxAPIOauthRPSToken", rpsToken);

            // Keeps only the text before the first "T", so the time of day is dropped and the
            // parsed Date is midnight of that day in the device's default time zone. A value with
            // no "T" makes indexOf return -1 and substring throw.
            notAfter = notAfter.substring(0, notAfter.indexOf("T"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(notAfter);

            PreferenceStore.putLong(context, "xboxAPIOauthRPSTokenExpire", date.getTime());

            System.err.println("RPS Expire " + date.toString());

    }

    /**
     * Posts the stored user token and saves the reply's token, uhs value, gamertag and xuid, then
     * marks the sign-in as current.
     */
    private void requestXstsToken() throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        HttpPostClient prt = new HttpPostClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("content-type", "application/json"));

        // Reads the key requestRpsToken just wrote; authenticate calls the two methods in that
        // order.
        String rpsToken = PreferenceStore.getString(context, "xboxAPIOauthRPSToken", null);

        String responseJSON = prt.executePost(context,
                CipherUtil.decrypt(CipherUtil.key, xstsUrl),
                headers,
                xstsBody.replace("RPS_TOKEN_GOES_HERE",rpsToken), skipCertCheck);
        JSONObject json = new JSONObject(responseJSON);
        String token = json.getString("Token");
        // All three claims come from the first entry of DisplayClaims.xui; an empty array makes
        // get(0) throw JSONException before any of them is saved.
        String gamertag = ((JSONObject)json.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("gtg");
        String xuid = ((JSONObject)json.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("xid");
        String uhsToken = ((JSONObject)json.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("uhs");

        // Records that no refresh is required and sets the last return code to 1, written only
        // after the reply parsed fully.
        PreferenceStore.putBoolean(context, "systemXboxLiveCookieRefreshRequired", false);
        PreferenceStore.putInt(context, "systemXboxLiveStatusLastReturnCode", 1);
        PreferenceStore.putString(context, "xboxAPIOauthUHSToken", uhsToken);
        // The new token overwrites the earlier one under the same key xboxAPIOauthRPSToken, so
        // after authenticate that key holds the token buildAuthHeader sends.
        PreferenceStore.putString(context, "xboxAPIOauthRPSToken", token);
        PreferenceStore.putString(context, "systemXboxLiveLoggedInGamertag", gamertag);
        PreferenceStore.putString(context, "systemXboxLiveLoggedInXuid", xuid);
        // The primary gamertag and xuid are set only while no primary gamertag is stored, so a
        // later sign-in as another account updates the LoggedIn keys but leaves these;
        // updateMyDetails does overwrite systemPrimaryGamertag.
        if (TextUtils.isEmpty(PreferenceStore.getString(context, "systemPrimaryGamertag", ""))) {
            PreferenceStore.putString(context, "systemPrimaryGamertag", gamertag);
            PreferenceStore.putString(context, "systemPrimaryXuid", xuid);

        }

    }

    /**
     * Builds "XBL3.0 x=<uhs>;<token>" from the two keys requestXstsToken writes; if either is
     * missing, Java string concatenation puts the text null in its place.
     */
    private String buildAuthHeader() {
        String xstsToken = PreferenceStore.getString(context, "xboxAPIOauthRPSToken", null);
        return "XBL3.0 x="+PreferenceStore.getString(context, "xboxAPIOauthUHSToken",null)+";"+xstsToken;

    }

    /**
     * Both steps read their input from PreferenceStore instead of parameters, so the order
     * matters: requestRpsToken needs the access token, and requestXstsToken needs the token
     * requestRpsToken saved.
     */
    public void authenticate() throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        requestRpsToken();
        requestXstsToken();
    }

    /**
     * Runs the full sign-in: the refresh-token exchange, then authenticate, then the new expiry.
     * It logs its start through XboxUtils.writeDebugLog even when it then returns early.
     */
    public void refreshOAuthToken() throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {


        XboxUtils.writeDebugLog(context, "XboxAPIHelper.DoRefreshToken");

        HttpPostClient prt = new HttpPostClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("content-type", "application/x-www-form-urlencoded"));
        // Form-encoded request body kept encrypted; after decryption its REFRESH_TOKEN text is
        // replaced by the stored refresh token.
        String body = "BE6780EDDF73C230B44E64D069B149F078DE036F25E348FFB77FF56A1852E938D2596C2AF1A1D784C62A3BA70D3F2FBEC57330D67C5187512F5C3C2107E99110D2D44F0129B11AFC76835869996A9F5CA0D7BABB583EF572C138166B2EBA6F433D21405DCAF7202D99817D07431728091B8313BD611FEC32205F56C70B57948DEA703B53BBB215E11A38B05248C09C72B9FA35E632FD8AAEC31E92DBD9A7B25D38969CA12041907B6A532272086C8D51C8733E07CC116D24AF6C879B48ECC9E2";

        //Check refresh token not null or empty
        String refreshToken = PreferenceStore.getString(context, "xboxAPIOauthRefreshToken", null);
        // With no refresh token nothing is sent or stored and the method returns quietly; the
        // calling data method then goes on with whatever tokens remain.
        if (TextUtils.isEmpty(refreshToken)) {
            return;
        }
        
        // Decryption happens only after the token check, so nothing is decrypted when there is no
        // refresh token.
        body = CipherUtil.decrypt(CipherUtil.key, body);
        body = body.replace("REFRESH_TOKEN",refreshToken);

        String responseJSON = prt.executePostRaw(context, "https://login.live.com/oauth20_token.srf", headers, body, skipCertCheck);

        JSONObject json = new JSONObject(responseJSON);
        String accessToken = json.getString("access_token");
        String newRefreshToken = json.getString("refresh_token");
        String expiresIn = json.getString("expires_in");
        // expires_in is in seconds and ten minutes are taken off so the refresh happens early. For
        // "3600": now + 3,600,000 ms − 600,000 ms, so the token counts as expired 50 minutes from
        // now. Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not
        // among the declared exceptions.
        long expireTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Integer.parseInt(expiresIn)) - TimeUnit.MINUTES.toMillis(10);

        // These writes happen before authenticate. If authenticate throws, the new access and
        // refresh tokens are already stored and the RPS token is left as "", but the expiry is
        // not, so refreshTokenIfExpired tries again on the next call.
        PreferenceStore.putString(context, "xboxAPIOauthAccessToken", accessToken);
        PreferenceStore.putString(context, "xboxAPIOauthRPSToken", "");
        PreferenceStore.putLong(context, "xboxAPIOauthRPSTokenExpire", 0);
        PreferenceStore.putString(context, "xboxAPIOauthRefreshToken", newRefreshToken);

        // authenticate reads the access token stored just above, so those writes must come before
        // this call.
        authenticate();
        PreferenceStore.putLong(context, "xboxAPIOauthExpireTime", expireTime);
    }

    /**
     * Looks up a batch of title ids and returns WidgetInfo entries; it takes a raw List of String
     * ids and returns a raw List of WidgetInfo.
     */
    public List getTitles(List titleIds) throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();
        HttpPostClient prt = new HttpPostClient();
        List<WidgetInfo> titles = new ArrayList();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("x-xbl-contract-version", "2"));
        headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));

        // buildAuthHeader runs after refreshTokenIfExpired, so it picks up tokens a refresh just
        // stored.
        headers.add(new HttpHeader("Authorization", buildAuthHeader()));

        JSONObject jsonBody = new JSONObject();
        JSONArray titleIdsArray = new JSONArray();
        // The cast is unchecked; a non-String element fails with ClassCastException inside this
        // loop.
        for (String str : (List<String>) titleIds) {
            titleIdsArray.put(str);
        }

        jsonBody.put("titleIds",titleIdsArray);

        System.err.println("Payload " + jsonBody.toString());
        MapHelper.mapOf("titleIds", titleIds, "fields", ListHelper.listOf("detail","image","alternateTitle"));

        // The POST body is {"titleIds":[...]}; an empty id list sends an empty array.
        String responseJSON = prt.executePost(context, "https://titlehub.xboxlive.com/titles/batch", headers, jsonBody.toString(),  skipCertCheck);
        System.err.println("Response: " + responseJSON);
        JSONObject jsonResponse = new JSONObject(responseJSON);
        // getJSONArray throws JSONException if the reply has no titles array.
        JSONArray jsonArray = jsonResponse.getJSONArray("titles");

        for (int intRow = 0; intRow < jsonArray.length(); ++intRow) {
            JSONObject jsonObject = jsonArray.getJSONObject(intRow);

            WidgetInfo title = new WidgetInfo();
            title.setKey(jsonObject.getString("titleId"));
            title.setTitle(jsonObject.getString("name"));
            title.setStatus(jsonObject.getString("displayImage"));
            title.setImageUrl(jsonObject.getString("type"));

            titles.add(title);

            // A title whose modernTitleId is present, not JSON null and different from titleId
            // (ignoring case) gets a second entry keyed by the modern id with the same other
            // fields, so either id finds it. A title with ids A and B yields two entries; one
            // where both ids are equal yields one.
            if (jsonObject.has("modernTitleId") && !jsonObject.isNull("modernTitleId")
                    && !jsonObject.getString("modernTitleId").equalsIgnoreCase(jsonObject.getString("titleId"))) {

                title = new WidgetInfo();
                title.setKey(jsonObject.getString("modernTitleId"));
                title.setTitle(jsonObject.getString("name"));
                title.setStatus(jsonObject.getString("displayImage"));
                title.setImageUrl(jsonObject.getString("type"));

                titles.add(title);
            }
        }

        return titles;
    }

    /**
     * Merges the people followed by xuid into followedUsers, which is changed in place and also
     * returned. Existing Friend objects are updated, people not yet in the list are appended, and
     * stored entries absent from the reply are left as they are.
     */
    public List updateFollowedUsers(String xuid, List followedUsers)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();

        // Decrypted URL template with a #{xuid} placeholder that is filled in on the request.
        String url = CipherUtil.decrypt(CipherUtil.key, "A24DD55866F95D959E4A872D6BB294BE43447EE666ABDD5533A095A2CAADCC46953F0B188C4F58643C147859CC7BB2FFEE65FECCE1BFB5CC220531E3496034869DC4AFFBA911D4966EB380CC2360BD184B16C6987A869C4085A1F64CC6C34F69ED96CD51C8B93244C087198735F42925053B0CD4F9E54A69A6B559C89963120EA20EE35E55A44EFAACDDE669E642EBAE");

        HttpGetClient friendsCli = new HttpGetClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("x-xbl-contract-version", "1"));
        headers.add(new HttpHeader("Authorization", buildAuthHeader()));
        headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));
        headers.add(new HttpHeader("User-Agent", "XboxServicesAPI/2016.06.0.0"));

        String responseJSON = friendsCli.executeGet(context, url.replace("#{xuid}",xuid), headers, skipCertCheck);
        System.err.println("GetFollowedUsersDetailsAndPresence response " + responseJSON);
        JSONObject jsonResponse = new JSONObject(responseJSON);

        int intRow;
        JSONArray jsonArray = jsonResponse.getJSONArray("people");

        Friend player;

        for (intRow = 0; intRow < jsonArray.length(); ++intRow) {

            JSONObject jsonObject = jsonArray.getJSONObject(intRow);
            String userXuid = jsonObject.getString("xuid");
            String gamertag = jsonObject.getString("gamertag");
            // see if user is already in the array
            player = null;
            // The lookup is a linear scan per person, so n people in the reply against m stored
            // friends costs up to n×m comparisons.
            for (Friend f : (List<Friend>)followedUsers) {

                // A stored friend with an xuid matches only by xuid; one without an xuid matches
                // by gamertag and then receives the xuid below. Both compare ignoring case.
                if (!TextUtils.isEmpty(f.getXuid()) && f.getXuid().equalsIgnoreCase(userXuid)) {
                    player = f;
                    break;
                } else if (TextUtils.isEmpty(f.getXuid()) && f.getGamertag().equalsIgnoreCase(gamertag)) {
                    player = f;
                    break;
                }

            }

            if (player == null) { // User not in array
                player = new Friend();
                // New entries take the favourite flag from isFavorite read as text; anything other
                // than "true" in any case gives "N".
                player.setFavouriteFlag(jsonObject.getString("isFavorite").equalsIgnoreCase("True") ? "Y" : "N");
                if (XboxUtils.isLiteBuild(context)) {
                    player.setSelectedFlag("Y");
                } else {
                    player.setSelectedFlag("Y");
                }

                followedUsers.add(player);

            }

            // Clearing removed on every matched entry means a friend marked removed earlier comes
            // back once it appears in the reply.
            player.setRemoved(false);
            player.setXuid(userXuid);
            player.setGamertag(gamertag);
            player.setRealName(jsonObject.getString("realName"));
            player.setGamerscore(jsonObject.getString("gamerScore"));
            player.setStatus(jsonObject.getString("presenceText"));
            player.setGamerpicUrl(jsonObject.getString("displayPicRaw").replace("format=png","format=jpg"));
            // Stamps when this status was fetched, in device time.
            player.setStatusTimestamp(System.currentTimeMillis());

            // The short status is the text before the first hyphen, trimmed, so "Online - Home"
            // becomes "Online". Text mentioning Blu-ray keeps the whole status so its own hyphen
            // does not cut it, and text with no hyphen is used as is.
            if (player.getStatus().contains("-") && !player.getStatus().toLowerCase().contains("blu-ray")) {
                player.setShortStatus(player.getStatus().substring(0,player.getStatus().indexOf("-")).trim());
            } else {
                player.setShortStatus(player.getStatus());
            }


            // Absent richPresence gives an empty string, not the earlier value, so stale detail is
            // cleared.
            if (jsonObject.has("richPresence")) {
                player.setSecondaryInfo(jsonObject.getString("richPresence"));
            } else {
                player.setSecondaryInfo("");
            }

            // The motto is set only when detail is present, so an earlier motto survives
            // otherwise.
            if (jsonObject.has("detail")) {
                player.setMotto(jsonObject.getJSONObject("detail").getString("bio"));
            }

            // Ids are appended to the Friend's current list, not written in place of it.
            if (jsonObject.has("presenceTitleIds")) {
                JSONArray titleIdArray = jsonObject.getJSONArray("presenceTitleIds");
                for (int i = 0; i < titleIdArray.length(); i++) {
                    player.getTitleIds().add(titleIdArray.getString(i));
                }
            }

            // Saved before online is updated, so callers can compare the previous and new values
            // to see someone come online or go offline.
            player.setPreviousStatus(player.getOnline());

            // Away counts as online and the away flag below tells the two apart. Any other
            // presenceState gives "N", and a missing one throws JSONException.
            if (jsonObject.getString("presenceState").equalsIgnoreCase("Online") || jsonObject.getString("presenceState").equalsIgnoreCase("Away")) {
                player.setOnline("Y");
            } else {
                player.setOnline("N");
            }

            if (jsonObject.getString("presenceState").equalsIgnoreCase("Away")) {
                player.setAway("Y");
            } else {
                player.setAway("N");
            }
        }

        return followedUsers;
    }

    /**
     * Fetches all achievements of one title for xuid, following continuation tokens page by page,
     * and tags each Achievement with the caller's gamertagId and gameId.
     */
    public List getAchievements(int gamertagId, int gameId, String xuid, String productId, boolean pollForSupplementalInfo)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();

        List achievements = new ArrayList();
        boolean hasMore = true;
        // Empty for the first request; after each page with more data it holds
        // "&continuationToken=<token>", appended to the decrypted base URL.
        String continuationTokenString = "";
        Achievement achievement = null;
        // One GMT formatter serves all pages, so server times are read as GMT once T is replaced
        // by a space.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone((TimeZone.getTimeZone("GMT")));

        while (hasMore) {
            String url = CipherUtil.decrypt(CipherUtil.key,
                    "25743E9A5B11B79C58EF92CA8F3D24A9A0648EFD4D51BEED1AD18253021ECD39656DE8A06C3084E15D70F471257188198845CF0624E955B6F449BF6C2675668155F18E0F5314BFD2F67A7600BCB5EEBF11C821AD572087DB17AE526D90D22575DAC0B86396F8D98F3E7C1D3008229B5A")
                    + continuationTokenString;

            HttpGetClient prt = new HttpGetClient();
            List<HttpHeader> headers = new ArrayList();
            // pollForSupplementalInfo picks contract version 3, otherwise 4. The parsing below
            // checks each field with has(), so either reply shape fills the same Achievement.
            headers.add(new HttpHeader("x-xbl-contract-version", pollForSupplementalInfo ? "3" : "4"));
            headers.add(new HttpHeader("Authorization", buildAuthHeader()));
            headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));

            // productId fills the #{titleId} placeholder and xuid fills #{xuid}.
            String responseJSON = prt.executeGet(context, url.replace("#{xuid}", xuid).replace("#{titleId}", productId), headers, skipCertCheck);
            JSONObject jsonResponse = new JSONObject(responseJSON);

            int intRow;
            JSONArray jsonArray = jsonResponse.getJSONArray("achievements");

            for (intRow = 0; intRow < jsonArray.length(); ++intRow) {
                JSONObject jsonObject = jsonArray.getJSONObject(intRow);

                achievement = new Achievement();
                achievement.setAchievementId(jsonObject.getString("id"));
                achievement.setGamertagId(gamertagId);
                achievement.setGameId(gameId);
                achievement.setTitle(jsonObject.getString("name"));
                achievement.setDescription(jsonObject.getString("lockedDescription"));

                if (jsonObject.has("participationType")) {
                    achievement.setParticipationType(jsonObject.getString("participationType"));
                }

                // A missing or empty participationType defaults to Individual.
                if (achievement.getParticipationType()==null || achievement.getParticipationType().isEmpty()) {
                    achievement.setParticipationType("Individual");
                }

                if (jsonObject.has("mediaAssets")) {
                    JSONArray mediaAssets = jsonObject.getJSONArray("mediaAssets");

                    for (int i = 0; i < mediaAssets.length(); i++) {
                        JSONObject mediaAsset = mediaAssets.getJSONObject(i);
                        // With a single media asset it is used whatever its type; with several,
                        // only Icon assets are used and the last Icon wins.
                        if (mediaAssets.length() == 1 || mediaAsset.getString("type").equalsIgnoreCase("Icon")) {
                            achievement.setImageUrl(mediaAsset.getString("url"));
                            // Size and format are joined with & when the URL already has a query
                            // and ? otherwise: "…/img?x=1" becomes
                            // "…/img?x=1&h=200&w=200&format=jpg", and "…/img" becomes
                            // "…/img?h=200&w=200&format=jpg".
                            if (achievement.getImageUrl().contains("?")) {
                                achievement.setImageUrl(achievement.getImageUrl() + "&h=200&w=200&format=jpg");
                            } else {
                                achievement.setImageUrl(achievement.getImageUrl() + "?h=200&w=200&format=jpg");
                            }
                        }
                    }
                }

                if (jsonObject.has("rewards")) {
                    JSONArray rewards = jsonObject.getJSONArray("rewards");

                    for (int i = 0; i < rewards.length(); i++) {
                        JSONObject reward = rewards.getJSONObject(i);
                        // The Gamerscore reward's value is text parsed as an int; a top-level
                        // gamerscore further down overrides it.
                        if (reward.getString("type").equalsIgnoreCase("Gamerscore")) {
                            achievement.setGamerscore(Integer.parseInt(reward.getString("value")));
                        }
                    }
                }

                if (jsonObject.has("progressState") && jsonObject.has("progression") && jsonObject.getString("progressState").equalsIgnoreCase("Achieved")) {
                    // parse(String) stops at the end of the pattern, so trailing fractional
                    // seconds or a Z are ignored: a time of 10:20:30.1234567Z reads as 10:20:30
                    // GMT.
                    Date date = dateFormat.parse(jsonObject.getJSONObject("progression").getString("timeUnlocked").replace("T", " "));
                    achievement.setUnlockText(DateHelper.formatDate(date));
                    achievement.setTimestamp(date.getTime());
                }

                // For in-progress entries, current and target are summed over requirements of type
                // SUM with Integer values; two such requirements at 3 of 10 and 2 of 5 give 5 of
                // 15. A JSON null counts as 0.
                if (jsonObject.has("progressState") && jsonObject.has("progression") && jsonObject.getString("progressState").equalsIgnoreCase("InProgress")) {
                    try {
                        JSONObject progression = jsonObject.getJSONObject("progression");
                        if (progression.has("requirements")) {
                            JSONArray requirements = progression.getJSONArray("requirements");
                            int current = 0;
                            int target = 0;

                            for (int i = 0; i < requirements.length(); i++) {
                                JSONObject requirement = requirements.getJSONObject(i);
                                if (requirement.getString("operationType").equalsIgnoreCase("SUM") && requirement.getString("valueType").equalsIgnoreCase("Integer") && requirement.has("current") && requirement.has("target")) {
                                    if (!requirement.isNull("current")) {
                                        current = current + requirement.getInt("current");
                                    }
                                    if (!requirement.isNull("target")) {
                                        target = target + requirement.getInt("target");
                                    }
                                }
                            }
                            achievement.setProgressCurrent(current);
                            achievement.setProgressTarget(target);
                        }
                    } catch (Exception e) {
                        // Any failure reading the requirements, such as a missing operationType,
                        // leaves progress at 0 of 0 rather than stopping the page.
                        achievement.setProgressCurrent(0);
                        achievement.setProgressTarget(0);
                    }
                }

                // A top-level timeUnlocked replaces any unlock text set above, using the device's
                // locale date and time formats.
                if (jsonObject.has("timeUnlocked")) {
                    Date date = dateFormat.parse(jsonObject.getString("timeUnlocked").replace("T", " "));
                    achievement.setUnlockText(android.text.format.DateFormat.getDateFormat(context).format(date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date));
                    achievement.setTimestamp(date.getTime());
                }

                // Top-level gamerscore takes priority over the rewards value because it is applied
                // last.
                if (jsonObject.has("gamerscore")) {
                    achievement.setGamerscore(Integer.parseInt(jsonObject.getString("gamerscore")));
                }

                achievements.add(achievement);
            }

            // Paging ends when pagingInfo is absent or its token is empty or the text "null",
            // which is what org.json's getString returns for a JSON null. A pagingInfo with no
            // continuationToken key throws JSONException.
            if (jsonResponse.has("pagingInfo")) {
                JSONObject pagingInfo = jsonResponse.getJSONObject("pagingInfo");
                String continuationToken = pagingInfo.getString("continuationToken");
                if (!TextUtils.isEmpty(continuationToken) && !continuationToken.equalsIgnoreCase("null")) {
                    continuationTokenString = "&continuationToken=" + continuationToken;
                    hasMore = true;
                } else {
                    hasMore = false;
                }

            } else {
                hasMore = false;
            }

        }

        return achievements;

    }

    /**
     * Fetches the played-titles list in one request, without paging. Every game gets the gamertagId
     * passed in.
     */
    public List getGames(int gamertagId, String xuid)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();

        // Same GMT handling as getAchievements, for lastTimePlayed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone((TimeZone.getTimeZone("GMT")));

        List games = new ArrayList();
        GamertagGame game = null;
        // Decrypted URL template with a #{xuid} placeholder.
        String url = CipherUtil.decrypt(CipherUtil.key,
                "326F9A2A0738CBC6DCDA1BFB2CF3AAB0F7017A42241B969E06E6DA82B457430EEB86C3E7EDB5FF8C9072B2B04F6406BB939A8FD012913EE83BCEA6F1D41EF428B3C60368ED691F6FAB75D0A55253C39800A51158526BD5739F788A739C1E0F4A8586D944C2CC5E511068F83B6EBC85B3");

        HttpGetClient prt = new HttpGetClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("x-xbl-contract-version", "2"));
        headers.add(new HttpHeader("Authorization", buildAuthHeader()));
        headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));
        String responseJSON = prt.executeGet(context, url.replace("#{xuid}", xuid), headers, skipCertCheck);
        System.err.println("GetGames response " + responseJSON);
        JSONObject jsonResponse = new JSONObject(responseJSON);

        int intRow;
        JSONArray jsonArray = jsonResponse.getJSONArray("titles");

        for (intRow = 0; intRow < jsonArray.length(); ++intRow) {

            JSONObject jsonObject = jsonArray.getJSONObject(intRow);
            game = new GamertagGame();
            game.setGamertagId(gamertagId);
            game.setTitleId(jsonObject.getString("titleId"));
            game.setName(jsonObject.getString("name"));
            game.setBoxartImageUrl(jsonObject.getString("displayImage"));
            // Both sizes start from displayImage and get a 200 or 420 pixel suffix; a BoxArt entry
            // in images further down replaces both.
            game.setBoxartImageUrlHiRes(jsonObject.getString("displayImage"));


            if (game.getBoxartImageUrl().contains("?")) {
                game.setBoxartImageUrl(game.getBoxartImageUrl() + "&h=200&w=200&format=jpg");
            } else {
                game.setBoxartImageUrl(game.getBoxartImageUrl() + "?h=200&w=200&format=jpg");
            }
            if (game.getBoxartImageUrlHiRes().contains("?")) {
                game.setBoxartImageUrlHiRes(game.getBoxartImageUrlHiRes() + "&h=420&w=420&format=jpg");
            } else {
                game.setBoxartImageUrlHiRes(game.getBoxartImageUrlHiRes() + "?h=420&w=420&format=jpg");
            }

            System.err.println("low res box " + game.getBoxartImageUrl());
            System.err.println("High res box " + game.getBoxartImageUrlHiRes());

            // Defaults to Xbox One and flips to false if any listed device is Xbox360.
            game.setXboxOne(true);

            if (jsonObject.has("achievement")) {
                JSONObject achievement = jsonObject.getJSONObject("achievement");
                game.setAvailableGamerscore(achievement.getString("totalGamerscore"));
                game.setEarnedGamerscore(achievement.getString("currentGamerscore"));
                game.setEarnedAchievements(achievement.getString("currentAchievements"));
            }

            if (jsonObject.has("images")) {
                JSONArray images = jsonObject.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    // SuperHeroArt sets the background and BoxArt resets both box art sizes with
                    // the same suffixes; when several entries share a type, the last one wins.
                    if (image.getString("type").equalsIgnoreCase("SuperHeroArt")) {
                        game.setBackgroundImageUrl(image.getString("url"));
                    }
                    if (image.getString("type").equalsIgnoreCase("BoxArt")) {
                        game.setBoxartImageUrl(image.getString("url"));
                        game.setBoxartImageUrlHiRes(image.getString("url"));

                        if (game.getBoxartImageUrl().contains("?")) {
                            game.setBoxartImageUrl(game.getBoxartImageUrl() + "&h=200&w=200&format=jpg");
                        } else {
                            game.setBoxartImageUrl(game.getBoxartImageUrl() + "?h=200&w=200&format=jpg");
                        }
                        if (game.getBoxartImageUrlHiRes().contains("?")) {
                            game.setBoxartImageUrlHiRes(game.getBoxartImageUrlHiRes() + "&h=420&w=420&format=jpg");
                        } else {
                            game.setBoxartImageUrlHiRes(game.getBoxartImageUrlHiRes() + "?h=420&w=420&format=jpg");
                        }
                    }
                }
            }

            if (jsonObject.has("titleHistory")) {
                // lastTimePlayed gives both the shown date and sortColumn, its epoch milliseconds;
                // without titleHistory neither is set.
                Date date = dateFormat.parse(jsonObject.getJSONObject("titleHistory").getString("lastTimePlayed").replace("T", " "));
                game.setLastPlayedDate(android.text.format.DateFormat.getDateFormat(context).format(date));
                game.setSortColumn(date.getTime());
            }


            if (jsonObject.has("devices")) {
                JSONArray devices = jsonObject.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    String device = devices.getString(i);
                    if (device.equalsIgnoreCase("Xbox360")) {
                        game.setXboxOne(false);
                    }
                }
            }

            // A title is a demo when its mediaItemType contains Demo or its total gamerscore is
            // "0"; otherwise it is marked a full game. Only one of the two setters is called per
            // game.
            if (jsonObject.getString("mediaItemType").contains("Demo") || game.getAvailableGamerscore().equalsIgnoreCase("0")) {
                game.setDemo(true);
            } else {
                game.setFullGame(true);
            }
            games.add(game);
        }


        return games;

    }

    /**
     * Same merge as updateFollowedUsers but against the details of xuid itself; new entries are
     * created as favourite and selected.
     */
    public List updateMyDetails(String xuid, List followedUsers)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();
        String url = CipherUtil.decrypt(CipherUtil.key, "A24DD55866F95D959E4A872D6BB294BE43447EE666ABDD5533A095A2CAADCC464B4D7273BB6EC0EF951B860808F847428B6C6927B81B26AE2D2579EB67CAFFFD048943FCF347A2798A450945BFDA0D29D140C64F89408180D694618957C66EE50135901B14AF224F517B814AA2DFA6824AC2166E99E4B74D8591F979D3028BAC");

        HttpGetClient myDetailsCli = new HttpGetClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("x-xbl-contract-version", "1"));

        headers.add(new HttpHeader("Authorization", buildAuthHeader()));

        headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));

        String responseJSON = myDetailsCli.executeGet(context, url.replace("#{xuid}",xuid), headers, skipCertCheck);
        System.err.println("GetMyDetailsAndPresence response " + responseJSON);
        JSONObject jsonResponse = new JSONObject(responseJSON);

        int intRow;
        JSONArray jsonArray = jsonResponse.getJSONArray("people");
        Friend player;

        for (intRow = 0; intRow < jsonArray.length(); ++intRow) {
            JSONObject jsonObject = jsonArray.getJSONObject(intRow);
            String userXuid = jsonObject.getString("xuid");
            String gamertag = jsonObject.getString("gamertag");
            // see if user is already in the array
            player = null;
            // Matching works as in updateFollowedUsers: by xuid when the stored friend has one,
            // else by gamertag, both ignoring case.
            for (Friend f : (List<Friend>)followedUsers) {

                if (!TextUtils.isEmpty(f.getXuid()) && f.getXuid().equalsIgnoreCase(userXuid)) {
                    player = f;
                    break;
                } else if (TextUtils.isEmpty(f.getXuid()) && f.getGamertag().equalsIgnoreCase(gamertag)) {
                    player = f;
                    break;
                }

            }

            if (player == null) { // User not in array
                player = new Friend();
                player.setFavouriteFlag("Y");
                player.setSelectedFlag("Y");
                followedUsers.add(player);
            }

            player.setRemoved(false);
            player.setXuid(userXuid);
            player.setGamertag(jsonObject.getString("gamertag"));
            player.setRealName(jsonObject.getString("realName"));
            player.setGamerscore(jsonObject.getString("gamerScore"));
            player.setStatus(jsonObject.getString("presenceText"));
            if (player.getStatus().contains("-") && !player.getStatus().toLowerCase().contains("blu-ray")) {
                player.setShortStatus(player.getStatus().substring(0, player.getStatus().indexOf("-")).trim());
            } else {
                player.setShortStatus(player.getStatus());
            }
            player.setGamerpicUrl(jsonObject.getString("displayPicRaw").replace("format=png","format=jpg"));
            player.setStatusTimestamp(System.currentTimeMillis());
            if (jsonObject.has("richPresence")) {
                player.setSecondaryInfo(jsonObject.getString("richPresence"));
            } else {
                player.setSecondaryInfo("");
            }
            if (jsonObject.has("detail")) {
                player.setMotto(jsonObject.getJSONObject("detail").getString("bio"));
            }

            // Saved before online changes so callers can detect a transition.
            player.setPreviousStatus(player.getOnline());
            if (jsonObject.getString("presenceState").equalsIgnoreCase("Online") || jsonObject.getString("presenceState").equalsIgnoreCase("Away")) {
                player.setOnline("Y");
            } else {
                player.setOnline("N");
            }

            if (jsonObject.getString("presenceState").equalsIgnoreCase("Away")) {
                player.setAway("Y");
            } else {
                player.setAway("N");
            }

            if (jsonObject.has("presenceTitleIds")) {
                JSONArray titleIdArray = jsonObject.getJSONArray("presenceTitleIds");
                for (int i = 0; i < titleIdArray.length(); i++) {
                    player.getTitleIds().add(titleIdArray.getString(i));
                }
            }

            // Every row overwrites systemPrimaryGamertag, so with several people in the reply the
            // last one's gamertag is kept; the primary xuid key is not touched.
            PreferenceStore.putString(context, "systemPrimaryGamertag", player.getGamertag());

        }

        return followedUsers;
    }

    /**
     * Lighter paged variant that always uses contract version 3 and reads only id, name, locked
     * description and gamerscore; paging works as in getAchievements.
     */
    public List getAchievementsSummary(int gamertagId, int gameId, String xuid, String productId)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();

        List achievements = new ArrayList();
        boolean hasMore = true;
        String continuationTokenString = "";
        Achievement achievement = null;

        while (hasMore) {
            String url = CipherUtil.decrypt(CipherUtil.key,
                    "25743E9A5B11B79C58EF92CA8F3D24A9A0648EFD4D51BEED1AD18253021ECD39656DE8A06C3084E15D70F4712571881989CDB4C6DEBE19704B948BE8A8CEA5EED2C8E482570CAD4EDE27A12F8462B963AE50746E83E0B3862F1E4D261B8C5A21")
                    + continuationTokenString;

            HttpGetClient prt = new HttpGetClient();
            List<HttpHeader> headers = new ArrayList();
            headers.add(new HttpHeader("x-xbl-contract-version", "3"));

            headers.add(new HttpHeader("Authorization", buildAuthHeader()));
            headers.add(new HttpHeader("Accept-Language", XboxUtils.getDeviceLocale()));
            String responseJSON = prt.executeGet(context, url.replace("#{xuid}", xuid).replace("#{titleId}", productId), headers, skipCertCheck);
            JSONObject jsonResponse = new JSONObject(responseJSON);

            int intRow;
            JSONArray jsonArray = jsonResponse.getJSONArray("achievements");

            for (intRow = 0; intRow < jsonArray.length(); ++intRow) {
                JSONObject jsonObject = jsonArray.getJSONObject(intRow);

                achievement = new Achievement();
                achievement.setAchievementId(jsonObject.getString("id"));
                achievement.setGamertagId(gamertagId);
                achievement.setGameId(gameId);
                achievement.setTitle(jsonObject.getString("name"));
                achievement.setDescription(jsonObject.getString("lockedDescription"));
                // Here gamerscore is required: an entry without it throws JSONException, and its
                // text must parse as an int.
                achievement.setGamerscore(Integer.parseInt(jsonObject.getString("gamerscore")));
                achievements.add(achievement);
            }

            if (jsonResponse.has("pagingInfo")) {
                JSONObject pagingInfo = jsonResponse.getJSONObject("pagingInfo");
                String continuationToken = pagingInfo.getString("continuationToken");
                if (!TextUtils.isEmpty(continuationToken) && !continuationToken.equalsIgnoreCase("null")) {
                    continuationTokenString = "&continuationToken=" + continuationToken;
                    hasMore = true;
                } else {
                    hasMore = false;
                }

            } else {
                hasMore = false;
            }

        }

        return achievements;

    }

    public String getXuidForGamertag(String gamertag)
            throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        refreshTokenIfExpired();

        String url = CipherUtil.decrypt(CipherUtil.key, "B385D17BEEDD59D9AEF0A6A3B59CD6E0E18D07078F5E91375DCDB00DAEEEACBA2E77745DF13462D1A4A35B72EBC7BBE94D72E1E06DAF709953D3908840D3E651E22CF287A0B051A7E697815FAB8A72DC");

        HttpGetClient xuidCli = new HttpGetClient();
        List<HttpHeader> headers = new ArrayList();
        headers.add(new HttpHeader("Accept", "application/json"));

        headers.add(new HttpHeader("x-xbl-contract-version", "2"));

        headers.add(new HttpHeader("Authorization", buildAuthHeader()));
        // Uri.encode percent-encodes the gamertag so spaces and other reserved characters survive
        // in the URL.
        String responseJSON = xuidCli.executeGet(context, url.replace("#{gamertag}", Uri.encode(gamertag)), headers, skipCertCheck);
        System.err.println("GetXuid response " + responseJSON);
        JSONObject jsonResponse = new JSONObject(responseJSON);

        int intRow;
        JSONArray jsonArray = jsonResponse.getJSONArray("profileUsers");

        // The loop body returns on its first pass, so the result is the id of the first
        // profileUsers entry, or null when the array is empty.
        for (intRow = 0; intRow < jsonArray.length(); ++intRow) {
            return jsonArray.getJSONObject(0).getString("id");
        }

        return null;

    }

    /**
     * Affects only calls made after it, since every request reads the field when it runs.
     */
    public void setSkipCertCheck(boolean skipCertCheck) {
        this.skipCertCheck = skipCertCheck;
    }
}
