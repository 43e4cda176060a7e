/*
 * Runs the launch screen. It copies ad and package settings from Firebase Remote Config into
 * AppFile, checks installed packages against a set of markers and finishes with an error toast on
 * a match, then prepares shared state for the rest of the app: the API base url chosen by the
 * stored device type, the messaging topic subscriptions from the stored switch states, a billing
 * processor and a reset ad counter. Launch-intent extras open the pro or offer screens in onCreate
 * and trigger a store page or an upgrade prompt in onStart. Unless the activity is already
 * finishing, a 500 ms delay precedes the switch to MainActivity.
 */
package com.prisanex.propix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

public class splashScreen extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    //declaration
    Intent startIntent, createIntent;
    /**
     * lpPack, lpRu and lpName are filled from remote config; lpRu is also used as a package-name
     * marker in the package scan in onCreate.
     */
    String proValue, rateValue, lpPack, lpRu, lpName;
    BillingProcessor billingProcessor;
    SharedPreferences typePrefs, notifPrefs, adPrefs;
    private FirebaseRemoteConfig remoteConfig;
    String nativeId, nativeBannerId, previewNativeId, interstitialId, downInterstitialId, deviceType;
    boolean notification1;
    boolean notification2;
    SharedPreferences.Editor adEditor;

    /**
     * Returns true as soon as any of five fixed package names is installed; each lookup goes
     * through isPackageInstalled, so a missing package simply counts as false.
     */
    private boolean hasPatcherInstalled() {
        if (isPackageInstalled("com.dimonvideo.luckypatcher")) {
            return true;
        }
        if (isPackageInstalled("com.chelpus.lackypatch")) {
            return true;
        }
        if (isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK")) {
            return true;
        }
        if (isPackageInstalled("cc.cz.madkite.freedom")) {
            return true;
        }
        if (isPackageInstalled("cc.madkite.freedom")) {
            return true;
        }
        return false;
    }

    /**
     * getApplicationInfo throws PackageManager.NameNotFoundException for a package that is not
     * installed; any exception is caught and read as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        ApplicationInfo app;
        try {
            app = getPackageManager().getApplicationInfo(packagename, 0);
        } catch (Exception e) {
            return false;
        }
        return app != null;
    }

    private void setupRemoteConfig() {

        // The defaults from the XML resource let every key read below return a value even before
        // any fetch has succeeded.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // fetchAndActivate completes asynchronously, so the getString calls below run first and
        // read the defaults or values activated earlier; the copies in AppFile are made only here,
        // in onCreate.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) remoteConfig.activate();
            }
        });
        nativeId = remoteConfig.getString("native");
        nativeBannerId = remoteConfig.getString("natbanner");
        previewNativeId = remoteConfig.getString("previewnat");
        interstitialId = remoteConfig.getString("interstitial");
        downInterstitialId = remoteConfig.getString("downinterstitial");
        lpPack = remoteConfig.getString("lppack");
        lpRu = remoteConfig.getString("lpru");
        lpName = remoteConfig.getString("lpname");
        // Copied into static AppFile fields so other screens read these values without touching
        // remote config.
        AppFile.nativeId = nativeId;
        AppFile.nativeBannerPlacementId = nativeBannerId;
        AppFile.previewNativeId = previewNativeId;
        AppFile.interstitialPlacementId = interstitialId;
        AppFile.downInterstitialId = downInterstitialId;
        AppFile.lpPack = lpPack;
        AppFile.packageSuffix = lpRu;
        AppFile.lpName = lpName;

    }

    public static boolean isInstalledFromPlay(Context context) {
        //The installer is queried but not compared; the Play Store is always assumed.
        context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        final String installer = "com.android.vending";
        boolean isFromPlay = false;
        if (installer != null && installer.startsWith("com.android.vending")) {
            isFromPlay = true;
        }
        return isFromPlay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide status bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar; requestWindowFeature has to run before
        // setContentView, as it does here.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Set layout.
        setContentView(R.layout.activity_splash_screen);
        // Called before the package scan because lpRu, used in the last check of the loop, is
        // assigned there.
        setupRemoteConfig();//fetching the remote Config
        Boolean isInstalledFromPlay = isInstalledFromPlay(getApplicationContext());//to check if app installed from Play Store

        //Detect Lucky Patcher and similar tools on launch
        PackageManager packageManager;
        final Toast[] toast = new Toast[1];
        packageManager = this.getPackageManager();
        // GET_META_DATA also asks for each package's metadata; the loop reads only the Application
        // class name and the package name.
        List<ApplicationInfo> pack = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Each installed package goes through the chain below, and only the first matching
        // condition for that package shows its toast and calls finish.
        for (ApplicationInfo packageInfo : pack) {
            String url = packageInfo.name;
            String packUrl = packageInfo.packageName;
            // ApplicationInfo.name is null for apps without a custom Application class; the
            // NullPointerException from contains is swallowed by the empty catch, so such a
            // package skips the remaining checks while the loop goes on.
            try {
                if (url.contains("LuckyApp") && packUrl.contains("luckypatcher")) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 501", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                } else if (url.contains("LuckyApp") && packUrl.contains("ru.")) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 502", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                } else if (url.contains("com.lp.LuckyApp")) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 503", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                } else if (packUrl.contains("luckypatcher")) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 504", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                } else if (packUrl.contains("madkite.freedom")) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 505", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                } else if (url.contains("LuckyApp") && packUrl.contains(lpRu)) {
                    toast[0] = Toast.makeText(this, "Please reinstall the App, Error Code - 506", Toast.LENGTH_LONG);
                    toast[0].show();
                    finish();
                }
            } catch (Exception e) {
            }
            Log.d("PACK", "Launch Activity :" + packageManager.getLaunchIntentForPackage(packageInfo.packageName));
        }
        // A second check by exact package names; finish, here as in the loop, only marks the
        // activity as finishing, and the rest of onCreate still runs.
        if (hasPatcherInstalled()) {
            Toast.makeText(this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            finish();
        }
        //end

        //Set the url for API calls according to the stored device type.
        typePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored type other than oneplus selects the second base url; with nothing stored, the
        // default oneplus selects the first.
        deviceType = typePrefs.getString("type", "oneplus");
        if (deviceType.equals("oneplus")) {
            AppFile.baseUrl = "https://www.site.example/app/OP/";
        } else {
            AppFile.baseUrl = "https://www.site.example/app/OPP/";
        }
        //end

        //init the Facebook Ad
        AudienceNetworkAds.initialize(this);
        //end

        //Apply the stored notification switch states to the topic subscriptions
        notifPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both default to true, so a fresh install subscribes to both topics; this reapplies the
        // states the settings screen saves.
        notification1 = notifPrefs.getBoolean("Notification1", true);
        notification2 = notifPrefs.getBoolean("Notification2", true);
        if (notification1) {
            FirebaseMessaging.getInstance().subscribeToTopic("a");

        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("a");
        }
        if (notification2) {
            FirebaseMessaging.getInstance().subscribeToTopic("b");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        }
        //end

        //initializing the billingProcessor
        billingProcessor = new BillingProcessor(splashScreen.this, AppFile.billingLicenseKey, splashScreen.this);
        billingProcessor.initialize();
        billingProcessor.loadOwnedPurchasesFromGoogle();
        //end

        //Reset the stored ad count on launch.
        adPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        adEditor = adPrefs.edit();
        // The ad count starts again at 1 on each launch through this screen.
        adEditor.putInt("adCount", 1);
        adEditor.apply();
        //end

        //Handle extras of the launching intent
        //for buypro Window
        createIntent = getIntent();
        // The pro screen opens only when proversion is not owned; the extra is then removed so a
        // later read of the same intent does not repeat it.
        if (createIntent.hasExtra("buypro")) {
            if (!billingProcessor.isPurchased("proversion")) {
                Intent buyIntent = new Intent(getApplicationContext(), Pro_details.class);
                startActivity(buyIntent);
            }
            getIntent().removeExtra("buypro");
        }

        //for sale
        if (createIntent.hasExtra("sale")) {
            if (!billingProcessor.isPurchased("proversion")) {
                String saleValue = createIntent.getStringExtra("sale");
                // The sale extra arrives as a string and is passed on as an int; a non-numeric
                // value makes parseInt throw NumberFormatException.
                int sale = Integer.parseInt(saleValue);
                Intent saleIntent = new Intent(getApplicationContext(), OfferActivity.class);
                saleIntent.putExtra("sale", sale);
                startActivity(saleIntent);
            }
            getIntent().removeExtra("sale");
        }
        //end

        // A piracy match above finishes the splash; the launch stops there.
        if (isFinishing()) return;
        // After 500 ms MainActivity starts only when isInstalledFromPlay is true; the splash
        // finishes in either case.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(splashScreen.this, MainActivity.class);
                //check if installed from playstore or not if yes then :-
                if (!isInstalledFromPlay) {
                    Toast.makeText(splashScreen.this, "Please Install the app from Google Play Store", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                finish();
            }
        }, 500);


    }

    //Handle the rate and pro extras of the launching intent
    @Override
    protected void onStart() {
        super.onStart();

        // rate takes precedence: when both rate and pro are present, only rate is handled.
        startIntent = getIntent();
        rateValue = startIntent.getStringExtra("rate");


        //Handle rate string
        if (startIntent.hasExtra("rate")) {

            if (rateValue.equals("yes")) {

                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }

            getIntent().removeExtra("rate");

        } else if (startIntent.hasExtra("pro")) {
            // The pro value becomes the prompt interval and the prompt flag is set for screens
            // that read AppFile; a non-numeric value throws NumberFormatException.
            proValue = startIntent.getStringExtra("pro");
            AppFile.upgradePromptInterval = Integer.parseInt(proValue);
            AppFile.showUpgradePrompt = true;


            getIntent().removeExtra("pro");
        }

    }

    /**
     * The handler callbacks are left empty; purchase state is read only through isPurchased in
     * onCreate.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingInitialized() {

    }

}
