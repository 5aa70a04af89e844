/*
 * Runs the OAuth sign-in in a WebView and passes the result to the rest of the app through
 * PreferenceStore. onCreate sets up the WebView, decrypts the start address with CipherUtil and
 * loads it. When a finished page carries an access token in its fragment, the tokens and expiry
 * are stored, and LoginTask runs on a background thread, calls XboxApiHelper.authenticate and
 * records the outcome in status keys. Once that task is done the activity returns RESULT_OK and
 * finishes, so callers learn from the stored keys, not from the result code, whether login worked.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.imageloader.CipherUtil;
import app.imageloader.PreferenceStore;
import app.widget.XboxApiHelper;

import com.fentavik.xboxlivefriends.lite.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class XboxLiveAPILoginActivity extends Activity {
  private TextView titleText;
  private TextView refreshText;
  WebView webView;
  private ProgressBar progressBar;
  Object lock = new Object();
  private boolean loginInProgress = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.xbox_live_login_layout);
    titleText = (TextView) findViewById(R.id.loginWebViewTitle);
    refreshText = (TextView) findViewById(R.id.refreshText);
    webView = (WebView) findViewById(R.id.loginView);
    progressBar = (ProgressBar) findViewById(R.id.pB1);
    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.getSettings().setSupportMultipleWindows(true);
    webView.setWebChromeClient(new WebChromeClient() {
      // A page that opens a new window gets a child WebView, handed back through the
      // WebViewTransport in resultMsg. Any link loaded in that child is sent out as an ACTION_VIEW
      // intent limited to this app's package instead of loading inside it.
      public boolean onCreateWindow(WebView view, boolean dialog,
                                    boolean userGesture, Message resultMsg) {
        WebView childView = new WebView(XboxLiveAPILoginActivity.this);
        view.addView(childView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();
        childView.setWebViewClient(new WebViewClient() {

          public boolean shouldOverrideUrlLoading(WebView popupView, String url) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(XboxLiveAPILoginActivity.this.getApplicationContext().getPackageName());
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
          }
        });

        return true;
      }
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Activity.setProgress expects 0 to 10000, so page progress of 0 to 100 is scaled by 100.
        // The bar is shown while loading and hidden at 100.
        setProgress(newProgress * 100);
        if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
          progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
          progressBar.setVisibility(ProgressBar.GONE);
        }
      }
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks the page's console messages as handled.
        return true;
      }
    });
    webView.setWebViewClient(new WebViewClient() {

      public void onPageStarted(WebView view, String url, Bitmap favicon) {
      }

      public void onPageFinished(final WebView view, String url) {
        // the fragment may carry tokens, so it is left out of the log
        System.err.println("PageFinished " + url.split("#")[0]);
        // Each value is read from just after its key up to the next '&'. For a fragment such as
        // #access_token=abc&refresh_token=def&expires_in=3600&... the stored values are abc, def
        // and 3600, so each key needs another parameter after it.
        if (url.contains("#access_token=")){
          String accessToken = url.substring(url.indexOf("#access_token=")+"#access_token=".length());
          accessToken = accessToken.substring(0, accessToken.indexOf("&"));
          PreferenceStore.putString(getApplicationContext(), "xboxAPIOauthAccessToken", accessToken);
          // The stored RPS token and its expiry are emptied, so no RPS token from an earlier login
          // is kept beside the new access token.
          PreferenceStore.putString(getApplicationContext(), "xboxAPIOauthRPSToken", "");
          PreferenceStore.putLong(getApplicationContext(), "xboxAPIOauthRPSTokenExpire", 0);
          String refreshToken = url.substring(url.indexOf("&refresh_token=")+"&refresh_token=".length());
          refreshToken = refreshToken.substring(0, refreshToken.indexOf("&"));
          String expiresIn = url.substring(url.indexOf("&expires_in=")+"&expires_in=".length());
          expiresIn = expiresIn.substring(0, expiresIn.indexOf("&"));
          PreferenceStore.putString(getApplicationContext(), "xboxAPIOauthRefreshToken", refreshToken);
          // The expiry is stored 10 minutes early: with expires_in 3600 it is now + 3,600,000 -
          // 600,000 = now + 3,000,000 ms.
          PreferenceStore.putLong(getApplicationContext(), "xboxAPIOauthExpireTime", System.currentTimeMillis()+TimeUnit.SECONDS.toMillis(Integer.parseInt(expiresIn))-TimeUnit.MINUTES.toMillis(10));

          try {
            // LoginTask runs off the UI thread. When it ends, RESULT_OK is set on the UI thread
            // whether authentication succeeded or failed. The outcome is read from the stored
            // status keys.
            Runnable loginRunnable = new LoginTask();
            // A single-thread pool runs tasks in the order they are submitted, so the UI step
            // below is posted only after LoginTask has returned. shutdown lets both queued tasks
            // finish and then ends the thread.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(loginRunnable);
            executor.execute(() -> runOnUiThread(() -> {
              Intent intent = new Intent();
              intent.setPackage(getApplicationContext().getPackageName());
              XboxLiveAPILoginActivity.this.setResult(RESULT_OK, intent);
              XboxLiveAPILoginActivity.this.finish();
            }));
            executor.shutdown();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        // On this denial the activity finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (url.contains("#error=access_denied&error_description=The+user+has+denied+access+to+the+scope+requested+by+the+client+application")) {
          XboxLiveAPILoginActivity.this.finish();
        }
      }
    });
    try {
      System.err.println(CipherUtil.encrypt(CipherUtil.key, "client_id=CLIENT_ID&scope=service::user.auth.xboxlive.com::MBI_SSL&redirect_uri=https://login.live.com/oauth20_desktop.srf&grant_type=refresh_token&refresh_token=REFRESH_TOKEN "));
      // The start address is kept encrypted and is decrypted with CipherUtil.key before loading.
      String baseUrl = CipherUtil.decrypt(CipherUtil.key, "9351B23591F9CE45A769CC3DD8C89B37B809AD8FF535B351698026E9EB72983555031832AFD40D0202B10EDD2B5EF1972F2CD1065082557D84C94184E5860A2FF10D0DE1CD8324C39CE0ED8EFC82F0480F1F73DBE7B101D47CDCD7B588023CE49AFC011A3CAB03D933DE36707A57159BAE2D1444426D6FCB000710384373976302DC3C7C24A79164874380940445D2230EB0A6A13116A486B83D4CB8F173425482711E4D9D7E899B37CBC7144968F772BFB3170CFDC251AFEF47466EA20F207AC4CB8BACBE872692B0FC9CF05329256366FFC4F4BBC21BEDA0E175F502912B45");
      webView.loadUrl(baseUrl);
    }catch (Exception e){
      PreferenceStore.putBoolean(getApplicationContext(), "xboxLiveReloginAttempted", false);
      PreferenceStore.putString(getApplicationContext(), "systemXboxLiveStatusError", e.getMessage());
      PreferenceStore.putInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -3);
      e.printStackTrace();
    }
  }
  @Override
  protected void onStart() {
    super.onStart();
  }
  private class LoginTask implements Runnable{
    public LoginTask(){

    }

    @Override
    public void run() {
      try{
        XboxApiHelper xboxApiHelper = new XboxApiHelper(getApplicationContext(), true);
        xboxApiHelper.authenticate();
        PreferenceStore.putLong(getApplicationContext(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
        PreferenceStore.putBoolean(getApplicationContext(), "xboxLiveReloginAttempted", false);
        PreferenceStore.putBoolean(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", false);
        PreferenceStore.putString(getApplicationContext(), "systemXboxLiveStatusError", "Successfully logged into Xbox Live");
        PreferenceStore.putInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);
      }catch (Exception ex){
        PreferenceStore.putLong(getApplicationContext(), "systemXboxLiveLoggedIn", System.currentTimeMillis());
        PreferenceStore.putBoolean(getApplicationContext(), "xboxLiveReloginAttempted", false);
        PreferenceStore.putString(getApplicationContext(), "systemXboxLiveStatusError", ex.getMessage());
        PreferenceStore.putInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", -3);
        ex.printStackTrace();
      }
    }
  }
}
