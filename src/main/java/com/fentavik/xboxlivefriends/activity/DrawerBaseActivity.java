/*
 * Supplies the navigation drawer that subclass screens share. setContentView inflates the drawer
 * layout and places the subclass layout inside its content frame. setupDrawerList then fills the
 * drawer list with a header row, the menu rows and a footer row. A click on a menu row starts the
 * matching screen or opens a store page, unless that row is the one marked as current. The lock,
 * unlock, open and close methods act on the drawer built by setContentView, so they, like
 * setupDrawerList, need that call to have run first.
 */
package com.fentavik.xboxlivefriends.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.imageloader.XboxUtils;

import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.settings.SetPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawerBaseActivity extends BaseActivity {
  protected DrawerLayout drawerLayout;
  private ListView drawerList;
  protected FrameLayout contentFrame;
  /**
   * Position of the row for the current screen. A click on this position is ignored, and a
   * negative value marks no row.
   */
  private int checkedItem;
  /**
   * Number of rows, header and footer included; the adapter uses itemCount - 1 to find the footer
   * row.
   */
  private int itemCount;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  /**
   * Tries the store app through the market: scheme first, and falls back to the web page when no
   * activity can handle that intent; both address this app's own package name.
   */
  private void openMarketPage() {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }
  }
  public void lockDrawer(){
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }
  public void unlockDrawer(){
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }
  public void closeDrawer(){
    drawerLayout.closeDrawer(drawerList);
  }
  public void openDrawer(){
    drawerLayout.openDrawer(drawerList);
  }
  /**
   * Row positions follow the order of the adds: 0 is the header, 1 to 4 are menu rows, 5 is Remove
   * Ads in the lite build only, and the footer comes last. For example, the lite build has
   * itemCount 7 with the footer at 6, and the other build has itemCount 6 with the footer at 5.
   */
  public void setupDrawerList(int checkedMenuItem) {
    drawerList = (ListView) findViewById(R.id.left_drawer);
    List<String> itemList = new ArrayList<String>();
    // Empty strings hold the places of the header and footer rows, whose text getView sets itself.
    itemList.add("");
    itemList.add("\uD83C\uDFE0 Friends");
    itemList.add("⚙️ Xbox Live Settings");
    itemList.add("⚙️ App Settings");
    itemList.add("❤️ Leave a review ");
    if (XboxUtils.isLiteBuild(getApplicationContext())) {
      itemList.add("Remove Ads");
    }
    itemList.add("");
    itemCount = itemList.size();
    MenuAdapter listviewAdapter = new MenuAdapter(getApplicationContext(), R.layout.menu_row, itemList);
    drawerList.setAdapter(listviewAdapter);
    drawerList.setOnItemClickListener(new MenuItemClickListener());
    this.checkedItem = checkedMenuItem;
    if (checkedMenuItem >= 0) drawerList.setItemChecked(checkedMenuItem, true);
  }
  @Override
  public void setContentView(int layoutResID) {
    // The drawer layout becomes the activity's root, and the subclass layout is inflated into its
    // content frame with attachToRoot true, so findViewById still finds subclass views as usual.
    drawerLayout = (DrawerLayout)getLayoutInflater().inflate(R.layout.act_layout, null);
    contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
    getLayoutInflater().inflate(layoutResID, contentFrame, true);
    super.setContentView(drawerLayout);
  }
  @Override
  protected void onPause() {
    super.onPause();
  }
  private class MenuItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The position goes through a string and back, so positionInt equals position.
      String selectedItem = position + "";
      int positionInt = Integer.decode(selectedItem);
      // Selecting the row of the current screen does nothing, so no second copy of that screen is
      // started.
      if (positionInt != checkedItem) {

        if (positionInt == 1) {
          Intent intent = new Intent();
          intent.setPackage(getApplicationContext().getPackageName());
          intent.setClass(getApplicationContext(), FriendsListActivity.class);
          startActivity(intent);
        }
        if (positionInt == 2) {
          Intent intent = new Intent();
          intent.setPackage(getApplicationContext().getPackageName());
          intent.setClass(getApplicationContext(), XboxLiveSettingsActivity.class);
          startActivity(intent);
        }
        if (positionInt == 3) {
          Intent intent = new Intent();
          intent.setPackage(getApplicationContext().getPackageName());
          intent.setClass(getApplicationContext(), SetPreferenceActivity.class);
          startActivity(intent);
        }
        if (positionInt == 4) {
          openMarketPage();
        }
        // Position 5 is only reached in the lite build, since in the other build 5 is the disabled
        // footer and no click arrives for it. It opens the store page of a fixed package id, with
        // the same fallback as openMarketPage.
        if (positionInt == 5) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.xboxlivefriends")));
          } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.xboxlivefriends")));
          }
        }
      }
    }
  }
  private class MenuAdapter extends ArrayAdapter {
    private List items;
    public MenuAdapter(Context context, int textViewResourceId, List objects) {
      super(context, textViewResourceId, objects);
      items = objects;
    }
    public boolean areAllItemsEnabled() {
      return false;
    }
    public boolean isEnabled(int position) {
      // header and footer rows are not selectable
      if (position == 0 || position == itemCount - 1) return false;
      else return true;
    }
    @Override
    public int getViewTypeCount() {
      return 2;
    }
    /**
     * The header and footer have layouts of their own, so they are never recycled.
     */
    @Override
    public int getItemViewType(int position) {
      return (position == 0 || position == itemCount - 1) ? IGNORE_ITEM_VIEW_TYPE : 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // A recycled view is always a plain row, because header and footer use the ignored view
      // type. So the header and footer are only built here, on a null convertView, and they return
      // early with their own text.
      if (view == null){
          LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (position == 0){
          view = vi.inflate(R.layout.menu_row_header, parent, false);
          TextView menuText = (TextView)view.findViewById(R.id.menuText);
          // The lite build adds a suffix to the header title.
          menuText.setText("My Xbox Friends & Achievements"+(XboxUtils.isLiteBuild(getApplicationContext()) ? " (Free Version)" : ""));
          return view;
        }
        if (position == itemCount - 1){
          view = vi.inflate(R.layout.menu_row_footer, parent, false);
          TextView menuText = (TextView)view.findViewById(R.id.menuText);
          menuText.setText("Support email \nsupport@mail.example");
          // Linkify turns the address in the footer text into a link the user can tap.
          Linkify.addLinks((TextView)view.findViewById(R.id.menuText), Linkify.ALL);
          return view;
        }
        view = vi.inflate(R.layout.menu_row, parent, false);
      }
      // Plain rows, new or reused, get their text from the item list at the same position.
      TextView menuText = (TextView)view.findViewById(R.id.menuText);
      menuText.setText((String)items.get(position));
      return view;
    }
  }
}
