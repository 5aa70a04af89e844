/*
 * Signs the user out by loading the service's sign-out page in a WebView hidden behind a progress
 * overlay. When the last page of the sign-out finishes, it clears cache and cookies, resets the
 * stored login keys, refreshes widgets and the friends list, and finishes with RESULT_OK. The
 * pageLoaded and redirected flags, set by the WebViewClient callbacks, decide which finished page
 * counts as the last one.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import com.fentavik.xboxlivefriends.lite.R;

import java.net.URLDecoder;

public class XboxLiveLogoutActivity extends Activity {
  private TextView titleText;
  private ProgressBar progressBar;
  /**
   * pageLoaded is true once a page has finished without a redirect. redirected is true when a new
   * load began before the current page finished.
   */
  boolean pageLoaded = true;
  boolean redirected = false;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.xbox_live_login_layout);
    titleText = (TextView) findViewById(R.id.loginWebViewTitle);
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onStart() {
    super.onStart();
    // Setup runs in onStart, so the sign-out page loads again each time the activity becomes
    // visible.
    WebView webView = (WebView) findViewById(R.id.loginView);
    progressBar =(ProgressBar) findViewById(R.id.pB1);
    webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    RelativeLayout refreshProgress = (RelativeLayout) findViewById(R.id.refreshProgress);
    TextView refreshText = (TextView) findViewById(R.id.refreshText);
    String signOutMessage = "Please wait signing out of Xbox Live";
    refreshText.setText(signOutMessage);
    // The WebView fades out and the progress overlay fades in only when the overlay is not already
    // showing.
    if(refreshProgress.getVisibility() == View.GONE || refreshProgress.getVisibility() == View.INVISIBLE){
      XboxUtils.fadeOutView(webView);
      XboxUtils.fadeInGroup(refreshProgress);
    }
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void  onProgressChanged (WebView view, int newProgress){
        setProgress(newProgress * 100);
        if(newProgress<100 && getProgressBar().getVisibility() == ProgressBar.GONE){
          getProgressBar().setVisibility(ProgressBar.VISIBLE);
        }
        getProgressBar().setProgress(newProgress);
        if(newProgress == 100) {
          getProgressBar().setVisibility(ProgressBar.GONE);
        }
      }
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        return true;
      }
    });
    webView.setWebViewClient(new WebViewClient() {

      public void onPageStarted(WebView view, String url,  Bitmap favicon) {
        pageLoaded = false;
        try {
          titleText.setText(URLDecoder.decode(url, "UTF-8"));
        } catch(Exception ex){
        }
      }
      // Every navigation is loaded in this WebView. A new load that starts while the page is still
      // loading counts as a redirect.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(pageLoaded == false){
          redirected = true;
        }
        pageLoaded = false;
        view.loadUrl(url);
        return true; // then it is not handled by default action
      }
      public void onPageFinished(WebView view, String url) {
          // Trace: the sign-out page starts (pageLoaded false) and a redirect arrives before it
          // ends (redirected true). Its finish only resets redirected. The next page then finishes
          // with redirected false, which sets pageLoaded and runs the cleanup.
          if(redirected == false){
            pageLoaded = true;
          }
          if(pageLoaded && redirected == false) {
            XboxUtils.showToast(getApplicationContext(), "Successfully logged out of Xbox Live");
            view.clearCache(true);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
            //Flag that a cookie refresh is required
            PreferenceStore.putBoolean(getApplicationContext(), "systemXboxLiveCookieRefreshRequired", true);
            //Reset all preferences
            PreferenceStore.putString(getApplicationContext(), "systemXboxLiveLoggedInGamertag", "");
            PreferenceStore.putLong(getApplicationContext(), "systemXboxLiveLoggedIn", 0);
            PreferenceStore.putBoolean(getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
            PreferenceStore.putString(getApplicationContext(), "systemPrimaryGamertag", "");
            //Refresh widget and friends list
            AppWidgetManager appWidgetManager  = AppWidgetManager.getInstance(getApplicationContext());
            XboxUtils.updateFriendsWidgets(getApplicationContext(),appWidgetManager,null);
            // The broadcast is limited to this app's package, so only the app's own receivers get
            // the refresh.
            Intent refreshIntent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
            refreshIntent.setPackage(getPackageName());
            sendBroadcast(refreshIntent);
            //Finish activity
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            XboxLiveLogoutActivity.this.setResult(RESULT_OK, intent);
            // The activity finishes a second later, without holding the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(XboxLiveLogoutActivity.this::finish, 1000);
          }else{
            redirected = false;
          }
      }
    });
    webView.loadUrl("https://live.xbox.com/Account/Signout");
  }
  @Override
  protected void onStop() {
    super.onStop();
  }
  private ProgressBar getProgressBar(){
    return this.progressBar;
  }
}
