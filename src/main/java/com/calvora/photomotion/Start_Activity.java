/*
 * Runs a full-screen start screen that shows up to five featured apps, each with a name, a
 * description, an icon and a horizontal banner carousel. It also has a swipe button that, when a
 * network is connected, passes a listener to requestStoragePermission whose no-argument callback
 * opens Select_Activity. The app list comes from the string Splashactivity.adsConfig when it is
 * set, or else from a POST request built in loadAppList; both paths read the same JSON shape, with
 * a "data2" array of featured apps and a "data1" array appended to the static otherApps list.
 * Entry i of "data2" fills slot i's text and logo and feeds banners(i+1), which bannerAdapter(i+1)
 * shows inside viewPager i. Once both arrays parse, a Handler runnable moves all five carousels
 * every 4000 ms using the static bannerIndex counters, and onDestroy removes it. The number of
 * "data2" entries also decides how many adCard views are visible and how many AdManager instances
 * load native ads.
 */
package com.calvora.photomotion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.promo.AdManager;
import app.promo.AppItem;
import app.promo.FifthStoreLinkListener;
import app.promo.FirstStoreLinkListener;
import app.promo.FourthStoreLinkListener;
import app.promo.SecondStoreLinkListener;
import app.promo.SnapCenterHelper;
import app.promo.ThirdStoreLinkListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.facebook.ads.NativeAdLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Start_Activity extends AppCompatActivity {

    /**
     * Carousel counters, one per carousel, starting at 1 so that the first timer tick already
     * moves past the first banner. Because they are static, every instance of this activity shares
     * them, and they keep their values when the activity is recreated. The runnable sets each one
     * back to 0 once it reaches the size of its banner list.
     */
    public static int bannerIndex1 = 1;
    public static int bannerIndex2 = 1;
    public static int bannerIndex3 = 1;
    public static int bannerIndex4 = 1;
    public static int bannerIndex5 = 1;

    /**
     * These are horizontal RecyclerViews, not ViewPager widgets. viewPager N is paired with
     * bannerAdapter N+1 and banners N+1, so the numbering is offset by one: viewPager0 shows
     * banners1.
     */
    public RecyclerView viewPager0, viewPager1, viewPager2, viewPager3, viewPager4;
    /**
     * Each adapter reads its own banners list straight from this activity, so it holds no data of
     * its own and needs notifyDataSetChanged after the list is filled.
     */
    public BannerAdapter1 bannerAdapter1;
    public BannerAdapter2 bannerAdapter2;
    public BannerAdapter3 bannerAdapter3;
    public BannerAdapter4 bannerAdapter4;
    public BannerAdapter5 bannerAdapter5;
    /**
     * Both stay null until a parse of both JSON arrays succeeds. onDestroy wraps removeCallbacks
     * in a try block for the case where they were never set.
     */
    public Handler handler;
    public Runnable slideRunnable;
    /**
     * Static, so it outlives this activity and is shared by every instance. It is cleared before
     * each parse so that entries from an earlier activity are not appended a second time.
     */
    public static List<AppItem> otherApps = new ArrayList<>();
    /**
     * Featured apps in "data2" order, including any entry past the fifth. The adCard click
     * listeners read indexes 0 to 4 from it at click time.
     */
    public List<AppItem> topApps = new ArrayList<>();
    /**
     * Banner image URLs for featured entries 0 to 4, in that order. Each list is the data source
     * of the matching BannerAdapter and the upper bound of the matching bannerIndex.
     */
    public List<String> banners1 = new ArrayList<>();
    public List<String> banners2 = new ArrayList<>();
    public List<String> banners3 = new ArrayList<>();
    public List<String> banners4 = new ArrayList<>();
    public List<String> banners5 = new ArrayList<>();

    /**
     * appName N, appDesc N and logo N show featured entry N. The same holds for viewPager N, whose
     * banners come from entry N.
     */
    public TextView appName0, appDesc0, appName1, appDesc1, appName2, appDesc2, appName3, appDesc3, appName4, appDesc4;
    /**
     * fbNativeAd N and fbAdCard N are passed together to AdManager N's loadNativeAd. adCard N is
     * the clickable card that links to topApps entry N-1.
     */
    public CardView fbAdCard1, fbAdCard2, fbAdCard3, fbAdCard4, fbAdCard5;
    public CardView adCard1, adCard2, adCard3, adCard4, adCard5;

    public ImageView logo0, logo1, logo2, logo3, logo4;
    /**
     * Each of these views opens the URL stored in the adcoich_privacy_policy string resource when
     * it is clicked.
     */
    public ImageView coichAd1, coichAd2, coichAd3, coichAd4, coichAd5;
    public TextView errorText;
    /**
     * A new AdManager is created in each parse pass that selects its slot, and the field then
     * keeps the most recent instance.
     */
    public AdManager adManager1, adManager2, adManager3, adManager4, adManager5;
    public NativeAdLayout fbNativeAd1, fbNativeAd2, fbNativeAd3, fbNativeAd4, fbNativeAd5;
    /**
     * The loader is hidden on success, on a request error and on a parse failure. errorText is
     * shown only by the loadAppList paths.
     */
    public ImageView loader, backButton, moreButton;
    /**
     * Used only by the request log line in loadAppList.
     */
    public String logTag = "start_activity";

    /**
     * Builds a c.g.a.a_2.b_2 bound to this activity, stores the listener in its field b, and
     * stores a one-item list holding WRITE_EXTERNAL_STORAGE in its field a. It then passes that
     * builder to the c.g.a.a_2 constructor and calls a() on the result. Both actions here that
     * write to storage, the swipe button and the share menu item, go through this method and put
     * their work inside the listener.
     */
    public final void requestStoragePermission(c.g.a.b_2 listener) {

        c.g.a.a_2.b_2 builder = new c.g.a.a_2.b_2(this);
        builder.b = listener;

        // The array holds a single permission, so the list in the builder always has exactly one
        // entry.
        String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        builder.a = new ArrayList<String>(Arrays.asList(permissionArray));

        // The second constructor argument is passed as null, and the builder carries both the
        // listener and the permission list.
        c.g.a.a_2 permissionRequest = new c.g.a.a_2(builder, null);
        permissionRequest.a();
    }

    /**
     * With a connected network, back opens Back_Activity and leaves this activity on the stack.
     * Only without a connection does it finish. The back arrow view calls this same method, so the
     * arrow and the system back key behave alike.
     */
    @Override
    public void onBackPressed() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected().
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            startActivity(new Intent(Start_Activity.this,Back_Activity.class));

        } else {
            // finish() runs first, so the activity is already marked as finishing when the default
            // back handling in super runs.
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Sets up the window, wires the buttons and menus, looks up all slot views, builds the five
     * carousels, and then fills them from the cached config or from a network call. Window flags
     * and the content view must be set before any findViewById.
     */
    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; requesting it after content
        // is added makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start_);

        SwipeButton swipeButton = findViewById(R.id.swipe_btn);
        // onStateChange receives the new state as active, but this code ignores the flag and acts
        // the same on every change of state.
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {

                // The connectivity check is repeated at swipe time rather than reused from
                // onCreate, so it reflects the network state at that moment.
                ConnectivityManager manager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();
                // When offline, only a short toast is shown and requestStoragePermission is never
                // called.
                if (isConnected) {
                    // The no-argument a() opens Select_Activity. The list variant has an empty
                    // body, so that case leaves the user on this screen with no message.
                    requestStoragePermission(new c.g.a.b_2() {
                        @Override
                        public void a() {

                            Intent intent = new Intent(Start_Activity.this, Select_Activity.class);
                            startActivity(intent);

                        }

                        @Override
                        public void a(ArrayList<String> deniedPermission) {

                        }
                    });
                } else {
                    // The toast text is fixed in code, not read from a string resource.
                    Toast.makeText(Start_Activity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // errorText is shown by loadAppList on a request error or a JSON failure.
        errorText = findViewById(R.id.wrong);

        loader = findViewById(R.id.loader);
        backButton = findViewById(R.id.back);
        moreButton = findViewById(R.id.more);

        // Routes the on-screen back arrow through onBackPressed, so it follows the same
        // connectivity rule as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A new PopupMenu is built and inflated from menu_back_acivity on every click, anchored to
        // the more button.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(Start_Activity.this, moreButton);
                // SupportMenuInflater is a restricted support-library class, which is why the
                // click handler carries @SuppressLint("RestrictedApi").
                new SupportMenuInflater(Start_Activity.this).inflate(R.menu.menu_back_acivity, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every branch returns true, so every menu click counts as handled,
                        // including ones whose launch failed.
                        switch (item.getItemId()) {
                            // Opens the store's developer page for the name in the devloper_name
                            // string. If no app can handle the link, the exception is caught and
                            // nothing else happens.
                            case R.id.more_app: {
                                try {
                                    Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id="
                                            + getResources().getString(R.string.devloper_name)));
                                    startActivity(playStore);
                                } catch (ActivityNotFoundException e) {
                                }
                                return true;
                            }

                            // Tries the market: scheme first, which only a store app handles. On
                            // ActivityNotFoundException it falls back to the https details page
                            // for this package, which a browser can open.
                            case R.id.rate_us: {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    // The fallback launch sits outside any try block, so it is not
                                    // guarded the way the first launch is.
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                    startActivity(i);
                                }
                                return true;
                            }

                            // Sharing goes through the storage listener, so the image is written
                            // and shared only from inside its no-argument a().
                            case R.id.share: {

                                // Calls the static forwarder with the outer activity passed
                                // explicitly. The empty list variant means a refusal ends the
                                // share silently.
                                requestStoragePermissionFor(Start_Activity.this, new c.g.a.b_2() {

                                    @Override
                                    public void a() {

                                        // Storage permission comes first because insertImage
                                        // writes the bitmap into the shared MediaStore.
                                        // insertImage returns the new item's content URI as a
                                        // string, or null when the insert fails. Either value is
                                        // passed on to ApplicationClass.shareImage.
                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.banner);
                                        String path = MediaStore.Images.Media.
                                                insertImage(getContentResolver(), bitmap, "title", null);

                                        ApplicationClass.shareImage(Start_Activity.this, path);

                                    }

                                    @Override
                                    public void a(ArrayList<String> deniedPermission) {

                                    }
                                });


                                return true;
                            }

                            // Any menu id not matched above behaves exactly like rate_us.
                            default: {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                    startActivity(i);
                                }
                                return true;
                            }
                        }
                    }
                });
                // show() displays the popup anchored to moreButton. Each click builds a fresh
                // popup, so no menu state is kept between clicks.
                popup.show();
            }
        });

        // View lookups grouped by slot. Slot N's native-ad container, native-ad card and plain ad
        // card all belong to ad position N.
        fbAdCard1 = findViewById(R.id.fb_ad1);
        fbAdCard2 = findViewById(R.id.fb_ad2);
        fbAdCard3 = findViewById(R.id.fb_ad3);
        fbAdCard4 = findViewById(R.id.fb_ad4);
        fbAdCard5 = findViewById(R.id.fb_ad5);
        fbNativeAd1 = findViewById(R.id.native_ad_container);
        fbNativeAd2 = findViewById(R.id.native_ad_container2);
        fbNativeAd3 = findViewById(R.id.native_ad_container3);
        fbNativeAd4 = findViewById(R.id.native_ad_container4);
        fbNativeAd5 = findViewById(R.id.native_ad_container5);
        adCard1 = findViewById(R.id.ad_1);
        adCard2 = findViewById(R.id.ad_2);
        adCard3 = findViewById(R.id.ad_3);
        adCard4 = findViewById(R.id.ad_4);
        adCard5 = findViewById(R.id.ad_5);
        // Slot 0 widgets receive featured entry 0 and the carousel for banners1.
        appName0 = findViewById(R.id.app_name);
        appDesc0 = findViewById(R.id.app_desc);
        CardView install_button0 = findViewById(R.id.install);
        logo0 = findViewById(R.id.logo);
        viewPager0 = findViewById(R.id.viewpager);

        appName2 = findViewById(R.id.app_name2);
        appDesc2 = findViewById(R.id.app_desc2);
        CardView install_button2 = findViewById(R.id.install2);
        logo2 = findViewById(R.id.logo2);
        viewPager2 = findViewById(R.id.viewpager2);

        appName3 = findViewById(R.id.app_name3);
        appDesc3 = findViewById(R.id.app_desc3);
        CardView install_button3 = findViewById(R.id.install3);
        logo3 = findViewById(R.id.logo3);
        viewPager3 = findViewById(R.id.viewpager3);

        appName4 = findViewById(R.id.app_name4);
        appDesc4 = findViewById(R.id.app_desc4);
        CardView install_button4 = findViewById(R.id.install4);
        logo4 = findViewById(R.id.logo4);
        viewPager4 = findViewById(R.id.viewpager4);

        // Slot 1 is looked up after slots 2 to 4. The order has no effect, because each field is
        // written once and read only after onCreate's lookups finish.
        appName1 = findViewById(R.id.app_name1);
        appDesc1 = findViewById(R.id.app_desc1);
        CardView install_button1 = findViewById(R.id.install1);
        logo1 = findViewById(R.id.logo1);
        viewPager1 = findViewById(R.id.viewpager1);

        // These five image views carry only the privacy-policy click and are not touched by the
        // parsing code.
        coichAd1 = findViewById(R.id.ad_coich_container1);
        coichAd2 = findViewById(R.id.ad_coich_container2);
        coichAd3 = findViewById(R.id.ad_coich_container3);
        coichAd4 = findViewById(R.id.ad_coich_container4);
        coichAd5 = findViewById(R.id.ad_coich_container5);

        // All five coichAd views open the same privacy-policy URL. Any exception, including a
        // missing app for the link or a malformed URI, is caught and the click does nothing.
        coichAd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.adcoich_privacy_policy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        coichAd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.adcoich_privacy_policy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        coichAd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.adcoich_privacy_policy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        coichAd4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.adcoich_privacy_policy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        coichAd5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.adcoich_privacy_policy)));
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        // The adapters are created before the lists are filled. They report size 0 until a parse
        // adds URLs and calls notifyDataSetChanged.
        bannerAdapter1 = new BannerAdapter1();
        bannerAdapter2 = new BannerAdapter2();
        bannerAdapter3 = new BannerAdapter3();
        bannerAdapter4 = new BannerAdapter4();
        bannerAdapter5 = new BannerAdapter5();
        // Each RecyclerView gets its own horizontal LinearLayoutManager, since a layout manager
        // can be attached to only one RecyclerView at a time. The third argument, false, keeps
        // items in left-to-right order.
        LinearLayoutManager layoutManager0 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewPager0.setLayoutManager(layoutManager0);

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewPager1.setLayoutManager(layoutManager1);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewPager2.setLayoutManager(layoutManager2);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewPager3.setLayoutManager(layoutManager3);

        LinearLayoutManager layoutManager4 = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        viewPager4.setLayoutManager(layoutManager4);

        // Pairing: viewPager0 takes adapter 1, and so on up to viewPager4 with adapter 5. The
        // timer scrolls each view by the matching bannerIndex, so changing this pairing also
        // changes which counter moves which carousel.
        viewPager0.setAdapter(bannerAdapter1);
        viewPager1.setAdapter(bannerAdapter2);
        viewPager2.setAdapter(bannerAdapter3);
        viewPager3.setAdapter(bannerAdapter4);
        viewPager4.setAdapter(bannerAdapter5);
        // Nested scrolling is turned off for viewPager0 to viewPager2; viewPager3 and viewPager4
        // keep the default setting.
        viewPager0.setNestedScrollingEnabled(false);
        viewPager1.setNestedScrollingEnabled(false);
        viewPager2.setNestedScrollingEnabled(false);
        // A separate SnapCenterHelper instance is created for each carousel and attached to that
        // carousel's RecyclerView.
        SnapCenterHelper snapCenterHelper = new SnapCenterHelper();
        SnapCenterHelper snapCenterHelper1 = new SnapCenterHelper();
        SnapCenterHelper snapCenterHelper2 = new SnapCenterHelper();
        SnapCenterHelper snapCenterHelper3 = new SnapCenterHelper();
        SnapCenterHelper snapCenterHelper4 = new SnapCenterHelper();
        snapCenterHelper.attachToRecyclerView(viewPager0);
        snapCenterHelper1.attachToRecyclerView(viewPager1);
        snapCenterHelper2.attachToRecyclerView(viewPager2);
        snapCenterHelper3.attachToRecyclerView(viewPager3);
        snapCenterHelper4.attachToRecyclerView(viewPager4);

        // A non-null Splashactivity.adsConfig is parsed directly and no network call is made. The
        // clears matter mostly for otherApps, which is static and still holds the previous
        // activity's entries; the instance lists are new and already empty at this point.
        if (Splashactivity.adsConfig != null) {
            topApps.clear();
            banners5.clear();
            banners4.clear();
            banners3.clear();
            banners1.clear();
            banners2.clear();
            otherApps.clear();
            // parseAppList does not clear any list itself, so the clears above must stay before
            // this call.
            parseAppList(Splashactivity.adsConfig);

        } else {
            // With no cached config, the data is fetched over the network. The loader, error text
            // and carousels wait until the reply or error listener runs.
            loadAppList();
        }

    }

    /**
     * Posts this app's package name to the URL in the url_ads string. It then reads the reply the
     * same way parseAppList reads the cached config, but it clears every list first, hides loader
     * only after "data2" is read, and shows errorText on a parse failure. Both listeners update
     * views directly, so they depend on Volley delivering them on the main thread.
     */
    public void loadAppList() {
        // The endpoint comes from a string resource, so it can change without code changes here.
        String url = getResources().getString(R.string.url_ads);
        Log.e(logTag, "get_applist: " + url);
        // A StringRequest hands the raw reply body to onResponse as text, and the JSON parsing is
        // done by hand below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that comes after onDestroy starts nothing.
                        if (isDestroyed()) return;

                        // A single try block covers both arrays and all listener setup. Any
                        // JSONException partway through leaves the views filled up to that point,
                        // and the timer is never started.
                        try {

                            // Every list is cleared at the start of each reply, so a reply never
                            // appends to an earlier parse. otherApps is static and would otherwise
                            // keep growing across activities.
                            topApps.clear();
                            banners5.clear();
                            banners4.clear();
                            banners3.clear();

                            banners1.clear();
                            banners2.clear();

                            otherApps.clear();

                            // Throws JSONException when the reply is not a JSON object, for
                            // example an HTML error page with a 200 status.
                            JSONObject jsonObj = new JSONObject(response);
                            // A missing "data2" key throws here and jumps to the catch before any
                            // view has changed.
                            JSONArray res = jsonObj.getJSONArray("data2");
                                for (int i = 0; i < res.length(); i++) {
                                    JSONObject c = res.getJSONObject(i);
                                    AppItem obj = new AppItem();
                                    // Each item gets the total entry count as its position, not
                                    // its own index; with 3 entries every item holds 3. Only
                                    // topApps.get(0)'s value is read below.
                                    obj.setPosition(res.length());
                                    String appname = c.getString("app_name");
                                    obj.setName(appname);
                                    obj.setPackageName(c.getString("package_name"));
                                    String appImage = c.getString("app_icon");
                                    obj.setIconUrl(appImage);
                                    String appDesc = c.getString("description");

                                    // Entries 0 to 4 fill the five text and logo slots. Entries
                                    // from index 5 on are still added to topApps, but no view
                                    // shows them and their banners are not collected.
                                    if (i == 0) {
                                        appName0.setText(appname);
                                        appDesc0.setText(appDesc);
                                        // Picasso shows default_image until the icon URL loads
                                        // into logo0. No error image is set, so a failed load
                                        // shows no error drawable.
                                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                                        r.placeholder(R.drawable.default_image);
                                        r.into(logo0);

                                    } else if (i == 1) {
                                        appName1.setText(appname);
                                        appDesc1.setText(appDesc);
                                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                                        r.placeholder(R.drawable.default_image);
                                        r.into(logo1);

                                    } else if (i == 2) {
                                        appName2.setText(appname);
                                        appDesc2.setText(appDesc);
                                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                                        r.placeholder(R.drawable.default_image);
                                        r.into(logo2);

                                    } else if (i == 3) {
                                        appName3.setText(appname);
                                        appDesc3.setText(appDesc);
                                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                                        r.placeholder(R.drawable.default_image);
                                        r.into(logo3);
                                    } else if (i == 4) {
                                        appName4.setText(appname);
                                        appDesc4.setText(appDesc);
                                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                                        r.placeholder(R.drawable.default_image);
                                        r.into(logo4);
                                    }

                                    // Every entry must contain a "banner" array, or the whole
                                    // parse fails. An empty array is allowed and leaves that
                                    // carousel with no items. Banner URLs for entry i go into
                                    // banners(i+1).
                                    JSONArray banner = c.getJSONArray("banner");
                                    for (int j = 0; j < banner.length(); j++) {
                                        JSONObject banneritem = banner.getJSONObject(j);
                                        String bannerimg = banneritem.getString("banner_img");
                                        if (i == 0) {
                                            banners1.add(bannerimg);
                                        } else if (i == 1) {
                                            banners2.add(bannerimg);
                                        } else if (i == 2) {
                                            banners3.add(bannerimg);
                                        } else if (i == 3) {
                                            banners4.add(bannerimg);
                                        } else if (i == 4) {
                                            banners5.add(bannerimg);
                                        }
                                    }
                                    // Added after its banners are collected, so topApps.get(0)
                                    // exists from the first pass on.
                                    topApps.add(obj);

                                    //Add ads view
                                    int position = topApps.get(0).getPosition();

                                    // position is the entry count, so it selects how many ad slots
                                    // are active. With 3 entries, adCard1 to adCard3 are shown,
                                    // AdManagers 1 to 3 load, and adapters 1 to 3 are notified.
                                    // The count is the same on every pass of this loop, so each
                                    // pass makes the same choice. A count above 5 matches no
                                    // branch and leaves every card as it was.
                                    if (position == 0) {
                                        adCard1.setVisibility(View.GONE);
                                        adCard2.setVisibility(View.GONE);
                                        adCard3.setVisibility(View.GONE);
                                        adCard4.setVisibility(View.GONE);
                                        adCard5.setVisibility(View.GONE);
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);

                                    } else if (position == 1) {
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                                        adCard1.setVisibility(View.VISIBLE);
                                        adCard2.setVisibility(View.GONE);
                                        adCard3.setVisibility(View.GONE);
                                        adCard4.setVisibility(View.GONE);
                                        adCard5.setVisibility(View.GONE);
                                        // notifyDataSetChanged makes the adapter re-read the size
                                        // and contents of its banners list. With 3 entries, the
                                        // last pass notifies adapters 1 to 3 after all three lists
                                        // are full.
                                        bannerAdapter1.notifyDataSetChanged();

                                    } else if (position == 2) {
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                                        adManager2 = new AdManager(Start_Activity.this);
                                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                                        adCard1.setVisibility(View.VISIBLE);
                                        adCard2.setVisibility(View.VISIBLE);
                                        adCard3.setVisibility(View.GONE);
                                        adCard4.setVisibility(View.GONE);
                                        adCard5.setVisibility(View.GONE);
                                        bannerAdapter1.notifyDataSetChanged();
                                        bannerAdapter2.notifyDataSetChanged();


                                    } else if (position == 3) {
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                                        adManager2 = new AdManager(Start_Activity.this);
                                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                                        adManager3 = new AdManager(Start_Activity.this);
                                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                                        adCard1.setVisibility(View.VISIBLE);
                                        adCard2.setVisibility(View.VISIBLE);
                                        adCard3.setVisibility(View.VISIBLE);
                                        adCard4.setVisibility(View.GONE);
                                        adCard5.setVisibility(View.GONE);
                                        bannerAdapter1.notifyDataSetChanged();
                                        bannerAdapter2.notifyDataSetChanged();
                                        bannerAdapter3.notifyDataSetChanged();


                                    } else if (position == 4) {
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                                        adManager2 = new AdManager(Start_Activity.this);
                                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                                        adManager3 = new AdManager(Start_Activity.this);
                                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                                        adManager4 = new AdManager(Start_Activity.this);
                                        adManager4.loadNativeAd(fbNativeAd4, fbAdCard4);
                                        adCard1.setVisibility(View.VISIBLE);
                                        adCard2.setVisibility(View.VISIBLE);
                                        adCard3.setVisibility(View.VISIBLE);
                                        adCard4.setVisibility(View.VISIBLE);
                                        adCard5.setVisibility(View.GONE);
                                        bannerAdapter1.notifyDataSetChanged();
                                        bannerAdapter2.notifyDataSetChanged();
                                        bannerAdapter3.notifyDataSetChanged();
                                        bannerAdapter4.notifyDataSetChanged();


                                    } else if (position == 5) {
                                        adManager1 = new AdManager(Start_Activity.this);
                                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                                        adManager2 = new AdManager(Start_Activity.this);
                                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                                        adManager3 = new AdManager(Start_Activity.this);
                                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                                        adManager4 = new AdManager(Start_Activity.this);
                                        adManager4.loadNativeAd(fbNativeAd4, fbAdCard4);
                                        adManager5 = new AdManager(Start_Activity.this);
                                        adManager5.loadNativeAd(fbNativeAd5, fbAdCard5);
                                        adCard1.setVisibility(View.VISIBLE);
                                        adCard2.setVisibility(View.VISIBLE);
                                        adCard3.setVisibility(View.VISIBLE);
                                        adCard4.setVisibility(View.VISIBLE);
                                        adCard5.setVisibility(View.VISIBLE);
                                        bannerAdapter1.notifyDataSetChanged();
                                        bannerAdapter2.notifyDataSetChanged();
                                        bannerAdapter3.notifyDataSetChanged();
                                        bannerAdapter4.notifyDataSetChanged();
                                        bannerAdapter5.notifyDataSetChanged();

                                    }
                                }

                            // The loader is hidden once "data2" has been read, before "data1" is
                            // read. A failure in "data1" still reaches the catch, which sets the
                            // loader to GONE again and shows errorText.
                            loader.setVisibility(View.GONE);
                            // A missing "data1" key fails the whole reply, even though "data2" has
                            // already been shown.
                            JSONArray secondData = jsonObj.getJSONArray("data1");
                            for (int i = 0; i < secondData.length(); i++) {
                                JSONObject c = secondData.getJSONObject(i);
                                AppItem obj = new AppItem();
                                obj.setName(c.getString("app_name"));
                                obj.setPackageName(c.getString("package_name"));
                                obj.setIconUrl(c.getString("app_icon"));
                                // The description value is discarded, but getString still throws
                                // if the key is missing, so every "data1" entry must carry it.
                                c.getString("description");
                                // Appends to the static list; the clear at the top of this method
                                // keeps one copy per reply.
                                otherApps.add(obj);

                            }
                            // The click listeners are attached only after both arrays parse. Each
                            // one reads topApps when clicked. If topApps has fewer entries than
                            // the listener's index, get throws IndexOutOfBoundsException and the
                            // catch makes the click do nothing. With 3 entries, clicks on adCard4
                            // and adCard5 do nothing, and both cards are GONE in that case anyway.
                            adCard1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + topApps.get(0).packageName));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            adCard2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + topApps.get(1).packageName));
                                        startActivity(intent);

                                    } catch (Exception e) {
                                    }
                                }
                            });

                            adCard3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + topApps.get(2).packageName));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            adCard4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + topApps.get(3).packageName));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            adCard5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                + topApps.get(4).packageName));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // Any missing key or malformed JSON lands here. The return skips the
                            // timer setup, so handler stays null and the carousels never advance.
                            // The loader gives way to the error text, as on a failed request.
                            e.printStackTrace();
                            Log.e("Error", e.getMessage());
                            loader.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Reached only when both arrays parsed. The Handler is created on the
                        // thread running onResponse and posts the runnable to that thread's
                        // looper, so every scroll call runs where the views live.
                        try {
                            handler = new Handler();
                            // A new runnable is built for each successful reply and replaces the
                            // field. Only the one in the field is removed in onDestroy.
                            slideRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("aaaaaa", "enter");
                                    try {
                                        // When the index has reached or passed the list size, it
                                        // goes back to 0 before use. With 3 banners, successive
                                        // ticks pass 1, 2, 0, 1, 2, 0.
                                        Log.e("aaaaaa", bannerIndex1 + "    " + banners1.size());
                                        if (bannerIndex1 >= banners1.size()) {
                                            bannerIndex1 = 0;
                                            viewPager0.smoothScrollToPosition(bannerIndex1);
                                        } else {
                                            viewPager0.smoothScrollToPosition(bannerIndex1);
                                        }
                                    } catch (Exception e) {

                                    }

                                    // The same wrap rule applies to the other four carousels. A
                                    // separate try around each one keeps a failure in one carousel
                                    // from stopping the others or the repost at the end.
                                    try {
                                        if (bannerIndex2 >= banners2.size()) {
                                            bannerIndex2 = 0;
                                            viewPager1.smoothScrollToPosition(bannerIndex2);
                                        } else {
                                            viewPager1.smoothScrollToPosition(bannerIndex2);
                                        }
                                    } catch (Exception e) {

                                    }
                                    try {
                                        if (bannerIndex3 >= banners3.size()) {
                                            bannerIndex3 = 0;
                                            viewPager2.smoothScrollToPosition(bannerIndex3);
                                        } else {
                                            viewPager2.smoothScrollToPosition(bannerIndex3);
                                        }
                                    } catch (Exception e) {

                                    }
                                    try {
                                        if (bannerIndex4 >= banners4.size()) {
                                            bannerIndex4 = 0;
                                            viewPager3.smoothScrollToPosition(bannerIndex4);
                                        } else {
                                            viewPager3.smoothScrollToPosition(bannerIndex4);
                                        }
                                    } catch (Exception e) {

                                    }

                                    try {
                                        if (bannerIndex5 >= banners5.size()) {
                                            bannerIndex5 = 0;
                                            viewPager4.smoothScrollToPosition(bannerIndex5);
                                        } else {
                                            viewPager4.smoothScrollToPosition(bannerIndex5);
                                        }
                                    } catch (Exception e) {

                                    }
                                    // All five counters move forward together after scrolling, so
                                    // each tick scrolls to the value set on the tick before. Since
                                    // the counters are static, they continue from their last
                                    // values when a new activity starts its timer.
                                    bannerIndex1++;
                                    bannerIndex2++;
                                    bannerIndex3++;
                                    bannerIndex4++;
                                    bannerIndex5++;
                                    // Reposting itself keeps the cycle running every 4000 ms until
                                    // onDestroy removes it.
                                    handler.postDelayed(this, 4000);
                                }
                            };
                            // The first run comes 4000 ms after the reply, so the first banner of
                            // each carousel stays in place for that time.
                            handler.postDelayed(slideRunnable, 4000);
                        }catch (Exception e){
                            loader.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any Volley failure, such as no connection, a timeout or an error
                        // status, the loader gives way to errorText. The lists stay empty and no
                        // timer starts.
                        loader.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }) {
            // Volley form-encodes this map as the POST body, so the request carries package_name
            // set to this app's package name.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The package name is the only parameter, so the server's reply depends on this
                // app's package name alone.
                params.put("package_name", getPackageName());
                return params;
            }
        };
        // The request goes to the queue held by ApplicationClass. No reference to it is kept here
        // for cancelling, so the isDestroyed check in onResponse is what stops a late reply from
        // touching views.
        ApplicationClass.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Static forwarder that lets the share menu's nested listener name the activity explicitly. It
     * only calls requestStoragePermission on the given activity.
     */
    public static void requestStoragePermissionFor(Start_Activity activity, c.g.a.b_2 listener) {
        activity.requestStoragePermission(listener);
    }

    /**
     * Shows banners1 as one card per URL, inflated from ad_banner_custom, each with an image and a
     * blurred copy of the same image. BannerAdapter2 to 5 follow the same shape for their own
     * lists and click listeners.
     */
    public class BannerAdapter1 extends RecyclerView.Adapter {
        /**
         * Holds the enclosing Start_Activity. The adapter's own methods reach banners1 through the
         * implicit outer reference rather than through this field.
         */
        public Start_Activity activity = Start_Activity.this;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with the parent so layout params resolve, but not attached, because
            // RecyclerView attaches item views itself.
            View itemView = getLayoutInflater().inflate(R.layout.ad_banner_custom, viewGroup, false);
            return new BannerViewHolder1(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // The cast is safe here, because onCreateViewHolder always returns a
            // BannerViewHolder1.
            BannerViewHolder1 viewHolder = (BannerViewHolder1) holder;

            // Two loads of the same URL: the first goes into image, the second goes through the
            // transformation built with 20 into blurImage. Both use default_image as the
            // placeholder and as the error image.
            RequestCreator r = Picasso.with(getApplicationContext()).load(banners1.get(pos));
            r.placeholder(R.drawable.default_image);
            r.error(R.drawable.default_image);
            r.into(viewHolder.image, null);

            RequestCreator r1 = Picasso.with(getApplicationContext()).load(banners1.get(pos));
            r1.placeholder(R.drawable.default_image);
            r1.error(R.drawable.default_image);
            BlurTransformation blurTransformation = new BlurTransformation(Start_Activity.this, 20);
            r1.transform(blurTransformation);
            r1.into(viewHolder.blurImage, null);

            // A new FirstStoreLinkListener is built on every bind and given this adapter.
            viewHolder.itemView.setOnClickListener(new FirstStoreLinkListener(this));
        }

        /**
         * Returns banners1.size(), which keeps pos in onBindViewHolder within the bounds of banners1
         * as long as the list changes only before the adapter is told to refresh.
         */
        @Override
        public int getItemCount() {
            return banners1.size();
        }

        /**
         * Holds the two image views of one banner card: the plain image and the blurred one.
         */
        public class BannerViewHolder1 extends RecyclerView.ViewHolder {

            public ImageView image, blurImage;


            public BannerViewHolder1(View itemView) {
                super(itemView);
                // setIsRecyclable(false) keeps RecyclerView from reusing this holder for another
                // position, so each position that comes into view gets a fresh holder and fresh
                // image loads.
                setIsRecyclable(false);
                image = itemView.findViewById(R.id.img);
                blurImage = itemView.findViewById(R.id.blure_img);

                blurImage = itemView.findViewById(R.id.blure_img);


            }
        }

    }

    /**
     * Same as BannerAdapter1 but for banners2, shown in viewPager1. Neither image load sets an
     * error image.
     */
    public class BannerAdapter2 extends RecyclerView.Adapter {
        public Start_Activity activity = Start_Activity.this;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = getLayoutInflater().inflate(R.layout.ad_banner_custom, viewGroup, false);
            return new BannerViewHolder2(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            BannerViewHolder2 viewHolder = (BannerViewHolder2) holder;
            // pos ranges from 0 to banners2.size()-1, because getItemCount returns that list's
            // size.
            RequestCreator r = Picasso.with(getApplicationContext()).load(banners2.get(pos));
            r.placeholder(R.drawable.default_image);
            r.into(viewHolder.image, null);

            RequestCreator r1 = Picasso.with(getApplicationContext()).load(banners2.get(pos));
            r1.placeholder(R.drawable.default_image);
            BlurTransformation blurTransformation = new BlurTransformation(Start_Activity.this, 20);
            r1.transform(blurTransformation);
            r1.into(viewHolder.blurImage, null);

            // A new SecondStoreLinkListener is built on every bind and given this adapter.
            viewHolder.itemView.setOnClickListener(new SecondStoreLinkListener(this));
        }

        @Override
        public int getItemCount() {
            // Returns 0 until a parse fills banners2 and notifies this adapter.
            return banners2.size();
        }

        /**
         * Same two image views as BannerViewHolder1, each looked up once.
         */
        public class BannerViewHolder2 extends RecyclerView.ViewHolder {

            public ImageView image, blurImage;

            public BannerViewHolder2(View itemView) {
                super(itemView);
                // Not recyclable, like the other banner holders, so each position is bound to a
                // newly created holder.
                setIsRecyclable(false);
                image = itemView.findViewById(R.id.img);
                blurImage = itemView.findViewById(R.id.blure_img);
            }
        }
    }

    /**
     * Same as BannerAdapter1 but for banners3, shown in viewPager2, with a ThirdStoreLinkListener
     * on each card.
     */
    public class BannerAdapter3 extends RecyclerView.Adapter {
        public Start_Activity activity = Start_Activity.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = getLayoutInflater().inflate(R.layout.ad_banner_custom, viewGroup, false);
            return new BannerViewHolder3(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            BannerViewHolder3 viewHolder = (BannerViewHolder3) holder;
            // Loads from banners3 at pos, within range because getItemCount returns
            // banners3.size().
            RequestCreator r = Picasso.with(getApplicationContext()).load(banners3.get(pos));
            r.placeholder(R.drawable.default_image);
            r.into(viewHolder.image, null);

            RequestCreator r1 = Picasso.with(getApplicationContext()).load(banners3.get(pos));
            r1.placeholder(R.drawable.default_image);
            BlurTransformation blurTransformation = new BlurTransformation(Start_Activity.this, 20);
            r1.transform(blurTransformation);
            r1.into(viewHolder.blurImage, null);

            // A new ThirdStoreLinkListener is built on every bind and given this adapter.
            viewHolder.itemView.setOnClickListener(new ThirdStoreLinkListener(this));
        }

        @Override
        public int getItemCount() {
            return banners3.size();
        }

        public class BannerViewHolder3 extends RecyclerView.ViewHolder {

            public ImageView image, blurImage;

            public BannerViewHolder3(View itemView) {
                super(itemView);
                setIsRecyclable(false);
                image = itemView.findViewById(R.id.img);
                blurImage = itemView.findViewById(R.id.blure_img);
            }
        }
    }

    /**
     * Same as BannerAdapter1 but for banners4, shown in viewPager3, with a FourthStoreLinkListener
     * on each card.
     */
    public class BannerAdapter4 extends RecyclerView.Adapter {
        public Start_Activity activity = Start_Activity.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = getLayoutInflater().inflate(R.layout.ad_banner_custom, viewGroup, false);
            return new BannerViewHolder4(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            BannerViewHolder4 viewHolder = (BannerViewHolder4) holder;

            // Loads from banners4 at pos, within range because getItemCount returns
            // banners4.size().
            RequestCreator r = Picasso.with(getApplicationContext()).load(banners4.get(pos));
            r.placeholder(R.drawable.default_image);
            r.into(viewHolder.image, null);

            RequestCreator r1 = Picasso.with(getApplicationContext()).load(banners4.get(pos));
            r1.placeholder(R.drawable.default_image);
            BlurTransformation blurTransformation = new BlurTransformation(Start_Activity.this, 20);
            r1.transform(blurTransformation);
            r1.into(viewHolder.blurImage, null);

            // A new FourthStoreLinkListener is built on every bind and given this adapter.
            viewHolder.itemView.setOnClickListener(new FourthStoreLinkListener(this));
        }

        @Override
        public int getItemCount() {
            return banners4.size();
        }

        public class BannerViewHolder4 extends RecyclerView.ViewHolder {

            public ImageView image, blurImage;

            public BannerViewHolder4(View itemView) {
                super(itemView);
                setIsRecyclable(false);
                image = itemView.findViewById(R.id.img);
                blurImage = itemView.findViewById(R.id.blure_img);
            }
        }
    }

    /**
     * Same as BannerAdapter1 but for banners5, shown in viewPager4, with a FifthStoreLinkListener
     * on each card.
     */
    public class BannerAdapter5 extends RecyclerView.Adapter {
        public Start_Activity activity = Start_Activity.this;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = getLayoutInflater().inflate(R.layout.ad_banner_custom, viewGroup, false);
            return new BannerViewHolder5(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            BannerViewHolder5 viewHolder = (BannerViewHolder5) holder;

            // Loads from banners5 at pos, within range because getItemCount returns
            // banners5.size().
            RequestCreator r = Picasso.with(getApplicationContext()).load(banners5.get(pos));
            r.placeholder(R.drawable.default_image);
            r.into(viewHolder.image, null);

            RequestCreator r1 = Picasso.with(getApplicationContext()).load(banners5.get(pos));
            r1.placeholder(R.drawable.default_image);
            BlurTransformation blurTransformation = new BlurTransformation(Start_Activity.this, 20);
            r1.transform(blurTransformation);
            r1.into(viewHolder.blurImage, null);

            // A new FifthStoreLinkListener is built on every bind and given this adapter.
            viewHolder.itemView.setOnClickListener(new FifthStoreLinkListener(this));
        }

        @Override
        public int getItemCount() {
            return banners5.size();
        }

        public class BannerViewHolder5 extends RecyclerView.ViewHolder {

            public ImageView image, blurImage;

            public BannerViewHolder5(View itemView) {
                super(itemView);
                setIsRecyclable(false);
                image = itemView.findViewById(R.id.img);
                blurImage = itemView.findViewById(R.id.blure_img);
            }
        }
    }

    /**
     * Stops the carousel timer before the activity goes away, so the runnable does not keep
     * scrolling views of a destroyed screen.
     */
    @Override
    public void onDestroy() {
        try {
            // If no parse succeeded, handler is still null and the NullPointerException is caught
            // here. A null slideRunnable on a real handler removes nothing.
            handler.removeCallbacks(slideRunnable);
        } catch (Exception e) {

        }
        // Drops any drawing cache held by the five ad cards.
        adCard1.destroyDrawingCache();
        adCard2.destroyDrawingCache();
        adCard3.destroyDrawingCache();
        adCard4.destroyDrawingCache();
        adCard5.destroyDrawingCache();

        // super.onDestroy runs last, after the timer is stopped.
        super.onDestroy();
    }

    /**
     * Reads a JSON string that is already in memory, as in loadAppList's reply handler. The
     * differences are that it hides loader first, writes AppItem fields directly instead of
     * through setters, leaves clearing to the caller, and on JSONException only logs, leaving
     * errorText hidden and the timer unstarted.
     */
    public void parseAppList(String response) {
        try {
            // The loader is hidden before any parsing, so it is already gone whether the parse
            // succeeds or fails.
            loader.setVisibility(View.GONE);
            // Throws JSONException when the string is not a JSON object, which ends the method at
            // the catch below.
            JSONObject jsonObj = new JSONObject(response);

            // Getting JSON Array node
            JSONArray res = jsonObj.getJSONArray("data2");

                // With an empty "data2" array, the loop body never runs. topApps stays empty, no
                // ad slot is chosen, and every carousel stays empty.
                for (int i = 0; i < res.length(); i++) {
                    JSONObject c = res.getJSONObject(i);
                    AppItem obj = new AppItem();
                    // Holds the total entry count, as in loadAppList; only entry 0's value is read
                    // below.
                    obj.position = res.length();
                    String appname = c.getString("app_name");
                    obj.name = appname;
                    obj.packageName = c.getString("package_name");
                    String appImage = c.getString("app_icon");
                    obj.iconUrl = appImage;
                    String appDesc = c.getString("description");
                    // Entries 0 to 4 fill the five slots. Later entries reach topApps only.
                    if (i == 0) {
                        appName0.setText(appname);
                        appDesc0.setText(appDesc);
                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                        r.placeholder(R.drawable.default_image);
                        r.into(logo0, null);
                    } else if (i == 1) {
                        appName1.setText(appname);
                        appDesc1.setText(appDesc);
                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                        r.placeholder(R.drawable.default_image);
                        r.into(logo1, null);
                    } else if (i == 2) {
                        appName2.setText(appname);
                        appDesc2.setText(appDesc);
                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                        r.placeholder(R.drawable.default_image);
                        r.into(logo2, null);
                    } else if (i == 3) {
                        appName3.setText(appname);
                        appDesc3.setText(appDesc);
                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                        r.placeholder(R.drawable.default_image);
                        r.into(logo3, null);
                    } else if (i == 4) {
                        appName4.setText(appname);
                        appDesc4.setText(appDesc);
                        RequestCreator r = Picasso.with(Start_Activity.this).load(appImage);
                        r.placeholder(R.drawable.default_image);
                        r.into(logo4, null);
                    }

                    // A missing "banner" array on any entry fails the whole parse. Entry i's URLs
                    // go into banners(i+1).
                    JSONArray banner = c.getJSONArray("banner");
                    for (int j = 0; j < banner.length(); j++) {
                        JSONObject banneritem = banner.getJSONObject(j);
                        String bannerimg = banneritem.getString("banner_img");
                        if (i == 0) {
                            banners1.add(bannerimg);
                        } else if (i == 1) {
                            banners2.add(bannerimg);
                        } else if (i == 2) {
                            banners3.add(bannerimg);
                        } else if (i == 3) {
                            banners4.add(bannerimg);
                        } else if (i == 4) {
                            banners5.add(bannerimg);
                        }
                    }
                    // Added after its banners are collected, so the read of entry 0's position
                    // just after this always succeeds.
                    topApps.add(obj);
                    //Add ads view
                    int position = topApps.get(0).position;

                    // Same slot choice as in loadAppList. With 5 entries, all five cards are
                    // shown, five AdManagers load native ads, and all five adapters are notified
                    // on each pass.
                    if (position == 0) {
                        adCard1.setVisibility(View.GONE);
                        adCard2.setVisibility(View.GONE);
                        adCard3.setVisibility(View.GONE);
                        adCard4.setVisibility(View.GONE);
                        adCard5.setVisibility(View.GONE);
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);

                    } else if (position == 1) {
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                        adCard1.setVisibility(View.VISIBLE);
                        adCard2.setVisibility(View.GONE);
                        adCard3.setVisibility(View.GONE);
                        adCard4.setVisibility(View.GONE);
                        adCard5.setVisibility(View.GONE);
                        bannerAdapter1.notifyDataSetChanged();
                    } else if (position == 2) {
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                        adManager2 = new AdManager(this);
                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                        adCard1.setVisibility(View.VISIBLE);
                        adCard2.setVisibility(View.VISIBLE);
                        adCard3.setVisibility(View.GONE);
                        adCard4.setVisibility(View.GONE);
                        adCard5.setVisibility(View.GONE);
                        bannerAdapter1.notifyDataSetChanged();
                        bannerAdapter2.notifyDataSetChanged();

                    } else if (position == 3) {
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                        adManager2 = new AdManager(this);
                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                        adManager3 = new AdManager(this);
                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                        adCard1.setVisibility(View.VISIBLE);
                        adCard2.setVisibility(View.VISIBLE);
                        adCard3.setVisibility(View.VISIBLE);
                        adCard4.setVisibility(View.GONE);
                        adCard5.setVisibility(View.GONE);
                        bannerAdapter1.notifyDataSetChanged();
                        bannerAdapter2.notifyDataSetChanged();
                        bannerAdapter3.notifyDataSetChanged();

                    } else if (position == 4) {
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                        adManager2 = new AdManager(this);
                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                        adManager3 = new AdManager(this);
                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                        adManager4 = new AdManager(this);
                        adManager4.loadNativeAd(fbNativeAd4, fbAdCard4);
                        adCard1.setVisibility(View.VISIBLE);
                        adCard2.setVisibility(View.VISIBLE);
                        adCard3.setVisibility(View.VISIBLE);
                        adCard4.setVisibility(View.VISIBLE);
                        adCard5.setVisibility(View.GONE);
                        bannerAdapter1.notifyDataSetChanged();
                        bannerAdapter2.notifyDataSetChanged();
                        bannerAdapter3.notifyDataSetChanged();
                        bannerAdapter4.notifyDataSetChanged();

                    } else if (position == 5) {
                        adManager1 = new AdManager(this);
                        adManager1.loadNativeAd(fbNativeAd1, fbAdCard1);
                        adManager2 = new AdManager(this);
                        adManager2.loadNativeAd(fbNativeAd2, fbAdCard2);
                        adManager3 = new AdManager(this);
                        adManager3.loadNativeAd(fbNativeAd3, fbAdCard3);
                        adManager4 = new AdManager(this);
                        adManager4.loadNativeAd(fbNativeAd4, fbAdCard4);
                        adManager5 = new AdManager(this);
                        adManager5.loadNativeAd(fbNativeAd5, fbAdCard5);
                        adCard1.setVisibility(View.VISIBLE);
                        adCard2.setVisibility(View.VISIBLE);
                        adCard3.setVisibility(View.VISIBLE);
                        adCard4.setVisibility(View.VISIBLE);
                        adCard5.setVisibility(View.VISIBLE);
                        bannerAdapter1.notifyDataSetChanged();
                        bannerAdapter2.notifyDataSetChanged();
                        bannerAdapter3.notifyDataSetChanged();
                        bannerAdapter4.notifyDataSetChanged();
                        bannerAdapter5.notifyDataSetChanged();

                    }
                }


            // A missing "data1" key fails the parse after the featured slots are already filled,
            // and the click listeners below are then never attached.
            JSONArray secondData = jsonObj.getJSONArray("data1");
            for (int i = 0; i < secondData.length(); i++) {
                JSONObject c = secondData.getJSONObject(i);
                AppItem obj = new AppItem();
                obj.name = c.getString("app_name");
                obj.packageName = c.getString("package_name");
                obj.iconUrl = c.getString("app_icon");
                // The value is discarded, but a missing "description" key still throws.
                c.getString("description");
                otherApps.add(obj);

            }

            // The listeners read topApps at click time. An index past its end throws inside the
            // try, so the click does nothing.
            adCard1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + topApps.get(0).packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            adCard2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + topApps.get(1).packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            adCard3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + topApps.get(2).packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            adCard4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + topApps.get(3).packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });

            adCard5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + topApps.get(4).packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (JSONException e) {
            // Unlike loadAppList, errorText stays hidden here. The return skips the timer, so
            // handler remains null for onDestroy's guarded removeCallbacks.
            e.printStackTrace();
            Log.e("Error", e.getMessage());
            return;
        }

        // Reached only after both arrays parse. onCreate runs on the main thread, so this Handler
        // posts to the main looper.
        try {
            handler = new Handler();
            // A local copy of the new handler, so the runnable reposts through the handler it was
            // created with even if the field is replaced later.
            final Handler finalHandler = handler;
            slideRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.e("aaaaaa", "enter");

                    try {
                        Log.e("aaaaaa", bannerIndex1 + "    " + banners1.size());
                        // When the index has reached or passed the list size, it goes back to 0
                        // before use, and the increment below follows. With 3 banners, successive ticks pass
                        // 1, 2, 0, 1, 2, 0. With 1 banner, every tick passes 0.
                        if (bannerIndex1 >= banners1.size()) {
                            bannerIndex1 = 0;
                            viewPager0.smoothScrollToPosition(bannerIndex1);
                        } else {
                            viewPager0.smoothScrollToPosition(bannerIndex1);
                        }
                    } catch (Exception e) {

                    }

                    // The same wrap rule applies to carousels 2 to 5, each in its own try so that
                    // a failure in one does not stop the others or the repost.
                    try {
                        if (bannerIndex2 >= banners2.size()) {
                            bannerIndex2 = 0;
                            viewPager1.smoothScrollToPosition(bannerIndex2);
                        } else {
                            viewPager1.smoothScrollToPosition(bannerIndex2);
                        }
                    } catch (Exception e) {

                    }
                    try {
                        if (bannerIndex3 >= banners3.size()) {
                            bannerIndex3 = 0;
                            viewPager2.smoothScrollToPosition(bannerIndex3);
                        } else {
                            viewPager2.smoothScrollToPosition(bannerIndex3);
                        }
                    } catch (Exception e) {

                    }
                    try {
                        if (bannerIndex4 >= banners4.size()) {
                            bannerIndex4 = 0;
                            viewPager3.smoothScrollToPosition(bannerIndex4);
                        } else {
                            viewPager3.smoothScrollToPosition(bannerIndex4);
                        }
                    } catch (Exception e) {

                    }

                    try {
                        if (bannerIndex5 >= banners5.size()) {
                            bannerIndex5 = 0;
                            viewPager4.smoothScrollToPosition(bannerIndex5);
                        } else {
                            viewPager4.smoothScrollToPosition(bannerIndex5);
                        }
                    } catch (Exception e) {

                    }
                    // The counters move forward only after all five scrolls, so each tick scrolls
                    // to the value reached on the tick before.
                    bannerIndex1++;
                    bannerIndex2++;
                    bannerIndex3++;
                    bannerIndex4++;
                    bannerIndex5++;
                    // Reposting itself every 4000 ms keeps the carousels moving until onDestroy
                    // removes slideRunnable from the handler.
                    finalHandler.postDelayed(this, 4000);
                }
            };
            // The first tick comes 4000 ms after parsing. With the counters starting at 1, it
            // moves each carousel that has two or more banners to its second banner.
            finalHandler.postDelayed(slideRunnable, 4000);
        } catch (Exception e) {

        }
    }
}
