/*
 * Builds the app's main screen: it applies a saved colour theme, picks the wallpaper base URL from
 * a saved device type, and sets up a four-tab pager, a navigation drawer and, for users without
 * the "proversion" purchase, a native banner and an interstitial ad. All settings come from the
 * default SharedPreferences file, which several fields point at. onCreate must run the theme step
 * before setContentView and sets AppFile.baseUrl before any tab fragment is created. Choosing a
 * device in the first-run dialog or changing the colour in settings finishes this activity and
 * starts it again, so onCreate re-reads every preference. onStart later decides from a stored
 * counter whether the loaded interstitial is shown.
 */
package com.prisanex.propix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own drawer-item listener and as the billing callback handler, although every billing
 * callback here is empty.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {
    BillingProcessor billingProcessor;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    RadioGroup deviceGroup;
    RadioButton device1Button, device2Button;
    String deviceType;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ImageView favoritePreview;
    View navHeaderView;
    NavigationView navigationView;

    private InterstitialAd interstitialAd;
    /**
     * Refreshed from the "adCount" preference in each onStart; nothing in this class writes that
     * preference.
     */
    int adCount = 0;
    SharedPreferences adPrefs;
    /**
     * Set by the interstitial load callback and never cleared here, so onStart also asks the ad
     * itself whether it is loaded before showing it.
     */
    boolean interstitialLoaded = false;
    /**
     * Raised when the interstitial is displayed; the next onStart uses it to request a fresh ad
     * and then lowers it.
     */
    boolean interstitialShown = false;
    RelativeLayout frameLayout;
    ///////////////////////////////////////////////////Native banner/////////////////////////////////////////
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdContainer;
    private LinearLayout nativeAdView;
    /**
     * Bottom margin in pixels that lifts the view R.id.lin above the banner once an ad has loaded.
     */
    int bannerMargin;
    RelativeLayout.LayoutParams bannerLayoutParams;
    String themeName;
    SharedPreferences themePrefs;
    Resources resources;
    public static boolean sAppReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        themePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "black" is the default, so a fresh install gets the black theme; any value other than
        // the three checked leaves the activity on its manifest theme.
        themeName = themePrefs.getString("color","black");


            // setTheme only affects views inflated afterwards, which is why this block comes
            // before setContentView.
            if (themeName.equals("grey")){
                setTheme(R.style.AppTheme_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
                }
            }   else if(themeName.equals("blue")) {
                setTheme(R.style.AppThemeBlue_main);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
                }
            }   else  if (themeName.equals("black")) {
                setTheme(R.style.AppThemeBlack_main);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
                }
            }

       setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Points at the same default preferences file as prefs, so "first" and "type" are stored
        // side by side.
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences((this));
        settingsEditor = settingsPrefs.edit();
        deviceType = settingsPrefs.getString("type", "oneplus");
        // "first" is written as false straight after the dialog opens, so the dialog appears once
        // even if the user dismisses it without choosing.
        if (prefs.getBoolean("first", true)) {
            showDeviceDialog();
            prefsEditor.putBoolean("first", false);
            prefsEditor.commit();
        }
        // Only the exact value "oneplus" selects the OP path; "onepluspro" or any other stored
        // value selects OPP.
        if (deviceType.equals("oneplus")){

            AppFile.baseUrl = "https://wallpaper-host.example/ProPix/OP/";
        }else {
            AppFile.baseUrl = "https://wallpaper-host.example/ProPix/OPP/";

        }


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navHeaderView = navigationView.getHeaderView(0);
        favoritePreview = (ImageView) navHeaderView.findViewById(R.id.previewFavorite);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView toolbarTitle = (TextView) myToolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                              != PackageManager.PERMISSION_GRANTED) {
           // Request code 200 identifies this storage permission request in the results callback.
           ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

        }

        billingProcessor = new BillingProcessor( this,AppFile.billingLicenseKey,this);
        billingProcessor.initialize();

        // The boolean result is ignored here; when offline, a no_internet screen is started on top
        // and onCreate still finishes setting up this screen.
        isNetworkAvailable(this);

        frameLayout = (RelativeLayout) findViewById(R.id.frame);
        // The banner frame stays hidden unless a native ad loads, so pro users and failed loads
        // never see an empty slot.
        frameLayout.setVisibility(View.GONE);
        // For pro users, the code sets the global pro flag, leaves the "sale" push topic, hides
        // the go-pro drawer item and swaps the header image, and requests no ads.
        if(billingProcessor.isPurchased("proversion")) {
            AppFile.isPro = true;
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sale");
            Log.d("proversion","check");
            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.nav_gopro).setVisible(false);
            favoritePreview.setImageResource(R.drawable.navp);


        } else {
            // Free users get both ad types requested and join the "sale" topic, which is where
            // sale offers would arrive.
            loadNativeBannerAd();
            loadInterstitialAd();
            FirebaseMessaging.getInstance().subscribeToTopic("sale");
        }

        /// tab init
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ViewPager tabViewPager = (ViewPager) findViewById(R.id.viewPager);
        TabsAdapterFour adapter = new TabsAdapterFour(getSupportFragmentManager());
        adapter.addFragment(new ExploreGridFragment(), "");
        adapter.addFragment(new LiveFragment(), "");
        adapter.addFragment(new TrendingFragment(), "");
        adapter.addFragment(new FavouriteFragment(), "");
        // A limit of 3 keeps the other three pages alive next to the visible one, so all four
        // fragments stay in memory when tabs are switched.
        tabViewPager.setOffscreenPageLimit(3);
        tabViewPager.setAdapter(adapter);
        tabViewPager.setCurrentItem(0);
        toolbarTitle.setText("EXPLORE");
        // setupWithViewPager rebuilds the tabs from the adapter, so the icons can only be set
        // afterwards; the empty titles leave the tabs showing icons only.
        tabLayout.setupWithViewPager(tabViewPager);

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_explore_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_live);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_fire_24dp);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_favorite_24dp);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selected and unselected tabs both get a white tint; only the toolbar title
                // changes with the position, for example position 2 gives "TRENDING".
                int tabIconColor = Color.parseColor("#ffffff");
                switch (tab.getPosition()) {
                    case 0:
                        toolbarTitle.setText("EXPLORE");
                        break;
                    case 1:
                        toolbarTitle.setText("LIVE");
                        break;
                    case 2:
                        toolbarTitle.setText("TRENDING");
                        break;
                    case 3:
                        toolbarTitle.setText("FAVORITES");
                        break;
                }
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int tabIconColor = Color.parseColor("#ffffff");
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

       final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's hamburger button to the drawer, and syncState draws the
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Looks up the same view already held in the navigationView field, then makes this
        // activity handle its item clicks.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Called from the native ad's load callback with the current ad: it inflates the banner layout
     * into its container, fills the text fields from the ad and registers the views for clicks.
     */
    private void bindNativeAd(NativeBannerAd ad) {
        // Clears any view the ad was registered with before, so binding again does not leave two
        // registrations.
        ad.unregisterView();
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        // Inflating with attachToRoot false returns the banner root itself, which is then added to
        // the container explicitly.
        nativeAdView = (LinearLayout) inflater.inflate(R.layout.nativebanner, nativeAdContainer, false);
        nativeAdContainer.addView(nativeAdView);
        RelativeLayout adChoicesContainer = nativeAdView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, ad, nativeAdContainer);
        adChoicesContainer.removeAllViews();
        // The options view is put at index 0 after the holder is emptied, so it is the only child.
        adChoicesContainer.addView(adOptionsView, 0);
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = nativeAdView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        nativeAdCallToAction.setVisibility(
                ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        // Only the title and the button respond to taps; the icon view is passed separately as the
        // ad's icon.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        ad.registerViewForInteraction(
                nativeAdView,
                nativeAdIconView,
                clickableViews);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Uses the application context and records load and display in the two flags that onStart
     * reads; nothing is shown here.
     */
    private void loadInterstitialAd() {
        Context context = getApplicationContext();
        interstitialAd = new InterstitialAd(context, AppFile.interstitialPlacementId);
        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                interstitialShown = true;
                // Interstitial ad displayed callback
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {

                // Interstitial dismissed callback
            }
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("kozhix", "Interstitial ad failed to load: " + adError.getErrorMessage());
                Log.d("kozhi","error");
            }
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialLoaded=true;
                Log.d("kozhi","loaded");
                // Interstitial ad is loaded and ready to be displayed
            }
            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);

        interstitialAd.loadAd();

        }

    public void loadNativeBannerAd() {

        final float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
        // The 76 dp margin is converted to pixels with the screen density; for example, density
        // 2.0 gives 152 px and density 3.0 gives 228 px.
        bannerMargin = (int) (76 * scale);
        View v = findViewById(R.id.lin);
        bannerLayoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // Starts with no margin, so content fills the screen until an ad actually loads.
        bannerLayoutParams.setMargins(0, 0, 0, 0);
        nativeBannerAd = new NativeBannerAd(this, AppFile.nativeBannerPlacementId);

        // Set listeners for the Native Ad
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("nat", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("nat", "Native ad failed to load: " + adError.getErrorMessage());
                // A failed load puts the margin back to zero and hides the frame, so no gap
                // remains.
                bannerLayoutParams.setMargins(0, 0, 0, 0);
                frameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("nat", "Native ad is loaded and ready to be displayed!");
                frameLayout.setVisibility(View.VISIBLE);
                // The frame and the margin are updated before the guard below, so they change even
                // when the callback is for some other ad object.
                bannerLayoutParams.setMargins(0, 0, 0, bannerMargin);
                // Binds only when the loaded ad is the instance this activity currently holds.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                bindNativeAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("nat", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("nat", "Native ad impression logged!");
            }
        };
        nativeBannerAd.setAdListener(nativeAdListener);

        // Request an ad
        nativeBannerAd.loadAd();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            super.onBackPressed();
            overridePendingTransition(R.anim.back1, R.anim.back2);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_share) {


            // The share text links to the store page built from this app's own package name.
            String url = getPackageName();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, " \uD83D\uDD25  Get amazing wallpapers from this app \uD83D\uDD25 https://play.google.com/store/apps/details?id="+url);
            intent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(intent, "Share Via:");
            startActivity(shareIntent);


        } else if (id == R.id.nav_setting) {

            Intent settings = new Intent(this, settingsActivity.class);
            startActivity(settings);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        } else if (id == R.id.nav_disclaimer) {

            Intent disclaimer = new Intent(this, disclaimer.class);
            startActivity(disclaimer);

        } else if (id == R.id.nav_privacyPolicy) {

            try {
                // The chooser wraps the browser intent; a missing handler is caught and only
                // printed.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://wallpaper-host.example/ProPix/Terms/privacy_policy.html"));
                startActivity(Intent.createChooser(intent, "Open with"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_gopro) {

            Intent proDetails = new Intent(MainActivity.this, Pro_details.class);
            startActivity(proDetails);

        } else if (id == R.id.nav_rate) {

                // Tries the store app's market URI first; if nothing handles it, the web page for
                // the same package is opened instead.
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }


        } else if (id == R.id.nav_coffee) {
            Intent intent = new Intent(MainActivity.this, DeveloperCoffe.class);
            startActivity(intent);

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        adPrefs = PreferenceManager.getDefaultSharedPreferences((this));
        adCount = adPrefs.getInt("adCount",0);

        // The ad is due when the count is 2 or a multiple of 5 and an ad has loaded: counts 0, 2,
        // 5 and 10 qualify, while 1, 3 and 4 do not. The single & evaluates both sides, which
        // gives the same result here.
        boolean isReady = (adCount == 2 || adCount % 5 == 0 ) & interstitialLoaded;
        if (isReady){
            Log.d("kozhi","hurray");
            if(interstitialAd.isAdLoaded()) interstitialAd.show();


        }

        // After a display, a new ad is requested so one is ready for the next qualifying onStart,
        // and the flag is cleared so only one request is made.
        if(interstitialShown )
        {
            try {
                interstitialAd.loadAd();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            interstitialShown = false;
        }

        Log.d("kozhi",String.valueOf(adCount));
        Log.d("kozhi","thendi");

    }

    /**
     * Counts the device as online only if the Wi-Fi or mobile network reports connected; other
     * network types are not checked. When offline, it starts the no_internet activity before
     * returning false.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile =  connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifi != null && wifi.isConnected()) || (mobile!=null && mobile.isConnected())) {
            return true;
        }
        Intent restart = new Intent(this, no_internet.class);
        startActivity(restart);
        return false;
    }

    /**
     * Inflates the device picker into a dialog and, on a choice, saves "type" and restarts the
     * activity so onCreate recomputes the base URL.
     */
    private void showDeviceDialog(){

        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.device_dialog, viewGroup, false);
        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);


        final AlertDialog dialog = builder.create();
        dialog.show();

        // The saved type is pre-checked before the listener is attached, so this initial check
        // does not trigger a save and restart.
        if (deviceType.equals("oneplus")){

            device1Button.toggle();

        }else if(deviceType.equals("onepluspro")){

            device2Button.toggle();

        }
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Only the two known radio ids write a value; apply saves asynchronously, and the
                // restart below reads it from the in-memory preferences.
                if (checkedId == R.id.device1){
                    settingsEditor.putString("type", "oneplus");
                    settingsEditor.apply();

                }else if(checkedId == R.id.device2){

                    settingsEditor.putString("type", "onepluspro");
                    settingsEditor.apply();

                }

                // Closed first, so the finishing activity leaks no dialog window.
                dialog.dismiss();
                // Finishing and relaunching with the same intent recreates the screen; the zero
                // animations make the swap appear instant.
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);


            }
        });

    }

    @Override
    public void onDestroy() {
        // Only the interstitial is destroyed here, and the null check covers pro users, for whom
        // it is never created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();

    }

    @Override
    protected void onResume(){

        super.onResume();
        // colorChanged is static and cleared right after the restart request; if it stayed
        // true, each new instance would restart again.
        if(settingsActivity.colorChanged){
             finish();
             startActivity(getIntent());
             settingsActivity.colorChanged = false;
        }

    }


}
