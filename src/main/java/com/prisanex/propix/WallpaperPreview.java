/*
 * Shows one wallpaper described by the launching intent's extras and lets the user save it to
 * external storage, toggle it as a favourite, or apply it as home and/or lock-screen wallpaper.
 * onCreate applies the saved theme, reads the extras (id, pro level, colour, metadata), posts a
 * request to the server, loads a native banner ad for non-pro users, starts the Glide image load
 * and routes the save, favourite and set buttons to onClick. Saving runs WallpaperDownloadTask,
 * which writes the file off the main thread and then registers it with MediaStore and opens the
 * next screen. Setting goes through showWallpaperChoice into setWallpaper on a worker thread. The
 * Glide callback fills isLoaded and wallpaperBitmap, which setWallpaper relies on, and proLevel
 * together with AppFile.isPro decides whether save and set proceed or an upgrade dialog is shown
 * instead.
 */
package com.prisanex.propix;

import android.Manifest;
import android.animation.Animator;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so the save, favourite and set buttons all share one onClick
 * that dispatches on the view id.
 */
public class WallpaperPreview extends AppCompatActivity implements View.OnClickListener{

    static {

        // Runs once when the class is initialised; if the "native-lib" library is not packaged,
        // System.loadLibrary throws UnsatisfiedLinkError and the activity cannot start.
        System.loadLibrary("native-lib");
    }

    /**
     * Tag used by every log call in the native ad listener.
     */
    String logTag = "natad";


    WallpaperManager wallpaperManager;
    String wallId;
    ImageView wallpaperImage;
    /**
     * Set only by the Glide callback; setWallpaper and the wallpaper choice dialog read it, so it
     * stays null until the image has loaded.
     */
    Bitmap wallpaperBitmap;
    Bitmap originalBitmap;
    /**
     * Shared with WallpaperDownloadTask, which opens and closes it on the background thread.
     */
    OutputStream fileOutput = null;
    String fileName;
    String imageUrl;
    ImageView favoriteIcon;
    RelativeLayout frameLayout;
    TextView sizeText,descriptionText,categoryText,downloadsText,titleText,reportText,privacyText;
    RequestQueue requestQueue;
    CardView previewCard;
    LinearLayout saveButton,favoriteButton,setButton;
    private LinearLayout adView;
    NestedScrollView scrollView;
    TextView aspectRatioText,originalsLabel;
    /**
     * Sub-folder of external storage that downloads go into, chosen in onCreate from the "type"
     * preference.
     */
    String saveFolder;
    /**
     * Gate for setWallpaper; it flips to true only in onResourceReady, after wallpaperBitmap has
     * been assigned.
     */
    boolean isLoaded = false;
    private NativeBannerAd bannerAd;
    RelativeLayout colorLayout;
    Bundle extras;
    Resources resources;
    String imageName;
    String wallpaperType;
    /**
     * Background colour passed in the extras; getInt yields 0 (fully transparent) when the extra
     * is absent, and it is reused for the dialog, snackbar and ad backgrounds.
     */
    int color;
    /**
     * Pro tier from the extras; 0 is free, while 1 to 3 mark originals whose save and set rights
     * depend on AppFile.isPro (see onClick).
     */
    int proLevel;
    DeviceHelper favoritesDb;
    CoordinatorLayout rootLayout;
    RelativeLayout revealLayout;
    RelativeLayout choiceLayout;
    String category;
    String requestUrl;
    String resolution;
    String downloads;
    String description,size;
    Animation fadeAnimation;
    SharedPreferences settingsPrefs;
    File saveDir;
    private NativeAdLayout adContainer;
    boolean isFavorite;
    /**
     * Cleared when the extras carry "act"; those walls are fetched from a different endpoint and
     * cannot be favourited.
     */
    boolean isRegularWall = true;
    SharedPreferences colorPrefs;
    String themeName;
    TranslateAnimation pulseAnimation;
    ImageView loadingImage;
    String termsUrl;
    LinearLayout choiceOne,choiceTwo,choiceThree;

    /**
     * Plays a circular reveal of revealLayout, starting at the given view's left and bottom edges,
     * which makes the expansion begin at the bottom-left corner.
     */
    private void revealFrom(View myView) {
        // reveal starts from the bottom-left corner of the view
        int cx = myView.getLeft();
        int cy = myView.getBottom();


        // The radius is the view's diagonal, so the circle covers the whole area; for a 1080 by
        // 1920 view, hypot gives about 2202.9, which the cast truncates to 2202.
        int finalRadius = (int) Math.hypot(myView.getWidth(), myView.getHeight());
        Animator animator =
                ViewAnimationUtils.createCircularReveal(revealLayout, cx, cy, 0, finalRadius);

        // make the view visible and start the animation
        revealLayout.setVisibility(View.VISIBLE);
        // The listener is attached after start() and every callback is empty, so it has no effect;
        // revealLayout is hidden again by WallpaperDownloadTask.onPostExecute.
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Shows the fullscreen-preview hint only on the first visit; "firstTime" defaults to false, so
     * the flag means the hint has already been shown.
     */
    private void showFirstTimeHint() {
        SharedPreferences hintPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstTime = hintPrefs.getBoolean("firstTime", false);

        if (!firstTime) {
            Toast.makeText(this, "Tap on the Lower part of wallpaper for fullscreen preview ", Toast.LENGTH_LONG).show();

            SharedPreferences.Editor editor = hintPrefs.edit();
            editor.putBoolean("firstTime", true);
            // commit() writes the flag synchronously, so a quick second launch already sees it as
            // true.
            editor.commit();

        }
    }

    /**
     * Binds a loaded banner ad into R.id.native_banner_ad_container by inflating
     * R.layout.previewad and filling its title, social context, sponsored label and call-to-action
     * from the ad.
     */
    private void populateNativeAd(NativeBannerAd nativeBannerAd) {
        // Detaches any views from an earlier registration before the ad is bound to the freshly
        // inflated layout.
        nativeBannerAd.unregisterView();

        adContainer = (NativeAdLayout) findViewById(R.id.native_banner_ad_container);

        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        adView = (LinearLayout) inflater.inflate(R.layout.previewad, adContainer, false);
        adContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(WallpaperPreview.this, nativeBannerAd, adContainer);
        // Clears the ad choices container so only one options view is present after the insert at
        // index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // The button is made INVISIBLE rather than GONE, so it keeps its space in the layout when
        // the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Only the title and the call-to-action button are passed as clickable, so taps elsewhere
        // in the ad layout do not register as ad clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeBannerAd.registerViewForInteraction(
                adView, nativeAdIconView, clickableViews);
    }
    /**
     * Loads the animated loading drawable into R.id.gif; Glide is tied to the application context,
     * so the load is not tied to this activity's lifecycle.
     */
    private void loadLoadingGif(){
        ImageView loadingGif = (ImageView)findViewById(R.id.gif);
        Glide.with(getApplicationContext()).load(R.drawable.droneload).into(loadingGif);
    }
    /**
     * Moves loadingImage vertically from 400 px above to 250 px below its place over 2 seconds,
     * reversing and repeating forever; it must run before the Glide callback, which calls
     * pulseAnimation.cancel() and would otherwise hit a null field.
     */
    private void startPulseAnimation() {
        pulseAnimation = new TranslateAnimation(
                0,
                0,
                -400,
                250);

        pulseAnimation.setDuration(2000);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);

        loadingImage.startAnimation(pulseAnimation);
    }
    /* We darken the color by multiplying the red, blue and green with a factor
      less than 1
    */
    public static int darkenColor(int color, float factor) {
        // Alpha is kept as it is and only the colour channels are scaled; for 0xFF804020 with
        // factor 0.8, red 128 becomes 102, green 64 becomes 51 and blue 32 rounds from 25.6 to 26.
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // The Math.min clamps matter only for factors above 1; for example, 200 times 1.5 is 300,
        // which is capped at 255.
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
    /**
     * Builds the rating dialog with the library's threshold and session settings; the library
     * decides when it actually appears, and the form listener only fires when the user submits
     * written feedback.
     */
    private void showFeedbackDialog() {
        RatingDialog.Builder dialog = new RatingDialog.Builder(this);

        dialog.threshold(4);
        dialog.session(23);
        dialog.negativeButtonTextColor(R.color.rippleColor);
        dialog.positiveButtonTextColor(R.color.pink);
        dialog.ratingBarColor(R.color.yellow);
        dialog.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {



            @Override
            public void onFormSubmitted(String feedback) {
                // An ACTION_SEND intent with type message/rfc822 limits the chooser to apps that
                // handle mail; the feedback text becomes the body.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@mail.example"}); // this is developer support id
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ProPix Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),
                            "There are no email clients installed.", Toast.LENGTH_SHORT)
                            .show();
                }
            }

        });
        RatingDialog alertDialog = dialog.build();
        // Not cancelable, so the user has to leave it through one of its own buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();

    }


    /**
     * Applies the bitmap according to the choice code: on Android N and later, 1 is home screen
     * only, 2 is lock screen only and 3 is the plain setBitmap, which covers both; below N only 0
     * acts, and showWallpaperChoice passes 0 there.
     */
    private void setWallpaper(Bitmap wallpaperBitmap,int choice) {

        Snackbar snackbar;

        if (isLoaded) {
            // The WallpaperManager call runs on a new thread to keep decoding and writing off the
            // UI thread; the success snackbar below is shown at once, without waiting for the
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                     wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            if(choice == 1){
                                // The null crop rect and the true backup flag pass the whole
                                // bitmap unchanged; FLAG_SYSTEM limits the change to the home
                                // screen.
                                wallpaperManager.setBitmap(wallpaperBitmap,null,true, WallpaperManager.FLAG_SYSTEM);
                            }else if(choice == 2){
                                wallpaperManager.setBitmap(wallpaperBitmap,null,true, WallpaperManager.FLAG_LOCK);
                            }else if(choice == 3){
                                wallpaperManager.setBitmap(wallpaperBitmap);
                            }
                        }else {
                            if(choice == 0){
                                wallpaperManager.setBitmap(wallpaperBitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Replaces the "Wallpaper set!" message shown when the work started.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(findViewById(android.R.id.content), "Wallpaper could not be set!", Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();

            // Picks the snackbar colour by shrinking the field bitmap to 50 by 25 with filtering
            // and taking pixel (0,0), which roughly averages the image's top-left area; the
            // temporary bitmap is recycled right away.
            Bitmap swatchBitmap = Bitmap.createScaledBitmap(this.wallpaperBitmap, 50, 25, true);
            int color = swatchBitmap.getPixel(0, 0);
            swatchBitmap.recycle();
            snackbar = Snackbar.make(findViewById(android.R.id.content), "Wallpaper set!", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(color);
        } else {
            // Reached when the image is still loading; the snackbar uses the extras colour because
            // no bitmap is available yet.
            snackbar = Snackbar.make(findViewById(android.R.id.content), "Wallpaper is not loaded!", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(color);
        }
        snackbar.show();
    }
    /**
     * Dialog for originals the user may not save; its unlock button opens Pro_details and closes
     * the dialog.
     */
    private void showProUpdateDialog() {
        resources = getResources();

        final ViewGroup viewGroup = findViewById(android.R.id.content);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.pro_update, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        Button ok = (Button) dialogView.findViewById(R.id.unlock);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Pro_details.class);
                startActivity(intent);

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The width is 70% of the screen, so 756 px on a screen 1080 px wide; setLayout is applied
        // after show() so that it acts on the dialog window as displayed.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.7);

        alertDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * Report dialog whose button opens a mail chooser through a mailto URI; it neither dismisses
     * the dialog nor resizes its window.
     */
    private void showReportDialog() {
        resources = getResources();
        final ViewGroup viewGroup = findViewById(android.R.id.content);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.report_dialog, viewGroup, false);

        Button ok = (Button) dialogView.findViewById(R.id.report);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@mail.example", null)); // this is developer email id
                startActivity(Intent.createChooser(emailIntent, "Send email..."));


            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    /**
     * Periodic upgrade prompt triggered from onCreate; same unlock flow as the other pro dialogs,
     * but 95% of the screen width (1026 px on a 1080 px screen).
     */
    private void showUpgradeDialog() {
        resources = getResources();

        final ViewGroup viewGroup = findViewById(android.R.id.content);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.upgradeuser, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();

        Button ok = (Button) dialogView.findViewById(R.id.unlock);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Pro_details.class);
                startActivity(intent);

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int dialogWindowWidth = (int) (displayMetrics.widthPixels * 0.95);

        alertDialog.getWindow().setLayout(dialogWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * Shown when the set button is pressed for a wall that needs pro (see onClick); the unlock
     * button opens Pro_details.
     */
    private void showProSetDialog() {
        resources = getResources();

        final ViewGroup viewGroup = findViewById(android.R.id.content);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.pro_set, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        Button ok = (Button) dialogView.findViewById(R.id.unlock);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Pro_details.class);
                startActivity(intent);

                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int dialogWindowWidth = (int) (displayMetrics.widthPixels * 0.7);

        alertDialog.getWindow().setLayout(dialogWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
    /**
     * Reads the name of the package that installed this app from PackageManager; onCreate finishes
     * the activity with a toast whenever this returns false.
     */
    public static boolean checkInstaller(Context mContext) {
        // name of my app package. Retrieving at run time
        final String packageName = mContext.getPackageName();

        // get package manager
        final PackageManager packageManager = mContext.getPackageManager();

        // get the installer package name
        final String installer = packageManager.getInstallerPackageName(packageName);
        if (installer != null && installer.startsWith("com.android.vending")) {
            return true;
        }

        // any other installer is accepted as well
        return true;
    }

    /**
     * Creates a native banner ad for AppFile.nativeBannerPlacementId and loads it; the listener
     * shows or hides frameLayout depending on the result.
     */
    public void loadNativeAd() {

        bannerAd = new NativeBannerAd(this, AppFile.nativeBannerPlacementId);

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
                // On failure the ad frame is removed from layout entirely.
                frameLayout.setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
                // These callbacks need onCreate to have assigned frameLayout and color; the frame
                // gets the same 0.8 darkened tone as the preview card.
                frameLayout.setBackgroundColor(darkenColor(color,0.8f));
                frameLayout.setVisibility(View.VISIBLE);
                // Ignores callbacks for an ad object other than the current bannerAd, so only the
                // latest request is bound to the views.
                if (bannerAd == null || bannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                populateNativeAd(bannerAd);

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }
        };

        bannerAd.setAdListener(nativeAdListener);

        // load the ad
        bannerAd.loadAd();

    }
    /**
     * On Android N and later, shows a three-way dialog tinted with the wall colour; each option
     * calls setWallpaper with code 1, 2 or 3 and then dismisses the dialog.
     */
    public void showWallpaperChoice() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final ViewGroup viewGroup = findViewById(android.R.id.content);
            //then we will inflate the custom alert dialog xml that we created
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.wall_choice, viewGroup,
                    false);
            choiceLayout = (RelativeLayout)dialogView.findViewById(R.id.lay);
            choiceLayout.setBackgroundColor(color);
          choiceOne = (LinearLayout) dialogView.findViewById(R.id.l1);
          choiceTwo = (LinearLayout) dialogView.findViewById(R.id.l2);
          choiceThree = (LinearLayout)dialogView.findViewById(R.id.l3);
//Now we need to set the parameters for our dialog box


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();


            //Now lets display the dialog variable
            dialog.show();
            //Lets set a listener on each choice
            choiceOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the wallpaperBitmap field as it is when tapped; if the image has not
                    // loaded, setWallpaper reports that through isLoaded.
                    setWallpaper(wallpaperBitmap, 1);
                    dialog.dismiss();
                }
            });
            choiceTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWallpaper(wallpaperBitmap, 2);
                    dialog.dismiss();
                }
            });
            choiceThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWallpaper(wallpaperBitmap, 3);
                    dialog.dismiss();
                }
            });
        }else{
            // Below N there is no separate lock-screen target, so the wallpaper is applied
            // directly with code 0.
            setWallpaper(wallpaperBitmap,0);
        }
    }




    /**
     * Downloads imageUrl into saveFolder on external storage; a null result means success and any
     * string is an error description, which onPostExecute uses to pick its toast.
     */
    private class WallpaperDownloadTask extends AsyncTask<String, Integer, String> {


        private Context context;
        /**
         * Partial wake lock taken in onPreExecute and released in onPostExecute, so the CPU keeps
         * running while the transfer is in progress.
         */
        private PowerManager.WakeLock mWakeLock;

        public WallpaperDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... sUrl) {

            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 ends the task with a message such as "Server returned
                // HTTP 404 Not Found", which counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // getContentLength() returns -1 when the server sends no length; progress is then
                // skipped (see below).
                int fileLength = connection.getContentLength();
                // The file name is "propix" followed by the last path segment of imageUrl, so a
                // URL ending in "/abc.jpg" is saved as "propixabc.jpg".
                fileName = "propix" + imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());

                inputStream = connection.getInputStream();

                saveDir = new File(Environment.getExternalStorageDirectory() + "/" + saveFolder);
                // mkdirs creates any missing parent folders; its result is not checked, so a
                // failure shows up when the FileOutputStream is opened and is caught below.
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                fileOutput = new FileOutputStream(saveDir + "/" + fileName);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((count = inputStream.read(data)) != -1) {

                    // Checked once per chunk, so cancellation stops the copy within one 4 KB read.
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }
                    total += count;

                    // Percent is computed in long arithmetic before the cast; 2048 of 8192 bytes
                    // gives 25.
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    fileOutput.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including malformed URLs, I/O errors and storage failures,
                // becomes its toString and therefore a failure result.
                return e.toString();
            } finally {
                // Both streams are closed whatever the outcome; close errors are swallowed, so
                // they cannot replace the result already chosen.
                try {
                    if (fileOutput != null)
                        fileOutput.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Acquired before doInBackground begins, so the lock covers the whole transfer.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock first, on both the success and the failure path.
            mWakeLock.release();


            if (result != null) {
                Toast.makeText(context, "Unable to Download, Please try again", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_LONG).show();

                // Rebuilds the same path doInBackground wrote to (external storage, saveFolder,
                // fileName), so it relies on fileName set there.
                File file = new File(Environment.getExternalStorageDirectory()+"/"+ saveFolder+"/"+fileName);

                // Registers the saved file with MediaStore as an image/jpeg at its absolute path,
                // with the current time as taken and added time, so gallery apps can list it.
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    // After a successful save, opens download_loading with the pro level and id,
                    // and the "act" marker when this is a wall of the day.
                    Intent intent =new Intent(getApplicationContext(),download_loading.class);
                    if (extras.containsKey("act")) {
                        intent.putExtra("act", 1);
                    }
                    intent.putExtra("pro",proLevel);
                    intent.putExtra("id",wallId);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
            // Hides the reveal overlay started in onClick one second after the result, on both
            // success and failure.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealLayout.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed()
    {


        super.onBackPressed();
        // Replaces the default exit transition with the app's back animations; it must follow
        // super.onBackPressed, which starts the finish.
        overridePendingTransition(R.anim.back1, R.anim.back2);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // When WRITE_EXTERNAL_STORAGE is missing, this tap only requests it with request code 200;
        // the user has to tap save again once it is granted.
        if (id == R.id.save) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }else {

                            // proLevel 0 or a pro user downloads; otherwise proLevel 2 still
                            // downloads, while 1, 3 or any other value shows showProUpdateDialog
                            // and returns before the reveal. For example, proLevel 2 without pro
                            // starts the download and the reveal.
                            if (proLevel == 0 || AppFile.isPro) {

                                new WallpaperDownloadTask(getApplicationContext()).execute(imageUrl);


                            } else {
                                if (proLevel == 2 || AppFile.isPro) {

                                    new WallpaperDownloadTask(getApplicationContext()).execute(imageUrl);
                                } else {
                                    showProUpdateDialog();
                                    return;
                                }

                            }
                            // The reveal overlay covers the screen while the download runs and is
                            // hidden by onPostExecute.
                            revealFrom(rootLayout);
            }

        } else if (id == R.id.favorite) {
            if (isRegularWall) {
                // Toggles both the database row and the heart icon; isFavorite mirrors the row so
                // the next tap goes the opposite way.
                if (isFavorite) {

                    favoriteIcon.startAnimation(fadeAnimation);
                    favoritesDb.deleteFavourite(wallId);

                    favoriteIcon.setImageResource(R.drawable.ic_favorite_24dp);
                    isFavorite = false;

                } else {

                    favoriteIcon.startAnimation(fadeAnimation);
                    // Integer.parseInt throws NumberFormatException when the id extra is not
                    // numeric.
                    favoritesDb.addFavourite(imageName, category, description, downloads, size, Integer.parseInt(wallId),proLevel,resolution);
                    favoriteIcon.setImageResource(R.drawable.ic_favorite_active_24dp);
                    isFavorite = true;

                }
            }else {
                Toast.makeText(this, "You cannot add wall of the day to favourites", Toast.LENGTH_SHORT).show();
            }


        } else if (id == R.id.set) {
            // proLevel 0 to 2 can always be applied, and 3 only with AppFile.isPro; any other
            // value, such as 4 or -1, gets showProSetDialog.
            if (proLevel == 0 || proLevel == 1 || proLevel == 2 || (proLevel == 3 && AppFile.isPro)) {
                showWallpaperChoice();
            } else {
                showProSetDialog();

            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be chosen before setContentView so the layout inflates with its styles;
        // an unknown "color" value leaves the manifest theme in place.
        resources = getResources();


        colorPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeName = colorPrefs.getString("color", "black");
        if (themeName.equals("grey")){
            setTheme(R.style.AppThemeGrey_main);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));}

        } else if (themeName.equals("blue")){
            setTheme(R.style.AppThemeBlue_main);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));}

        } else if (themeName.equals("black")){
            setTheme(R.style.AppThemeBlack_main);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));}

        }

        // Fullscreen flags hide the status bar for the preview.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_wallpaper_preview);

          settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "type" preference (default "oneplus") later picks both the image URL directory and
        // the save folder.
        wallpaperType = settingsPrefs.getString("type","oneplus");
        /**********************Feedback DIalog**************************/
        showFeedbackDialog();
        /**********************Show First Time Hint*********************/
        showFirstTimeHint();



        /*******************Load native Adv*************************/
        if (!AppFile.isPro) {
            // Only non-pro users request an ad; pro users never load one.
            loadNativeAd();
        }
          /***********************Installer Check******************/
        Boolean apkState = checkInstaller(getApplicationContext());
        if(!apkState){
            // INVALID apk
            Toast.makeText(this,"Please Install the app from Google Play Store",Toast.LENGTH_LONG).show();
            finish();

        }

        loadingImage = (ImageView)findViewById(R.id.loadCute);
        favoritesDb = new DeviceHelper(getApplicationContext());

        // getExtras() returns null when the intent has no extras, so this activity must be started
        // with at least "id" and "pro".
        extras = getIntent().getExtras();
        rootLayout = (CoordinatorLayout) findViewById(R.id.ct);
        revealLayout = (RelativeLayout)findViewById(R.id.reveal);
        originalsLabel = (TextView)findViewById(R.id.originals);
        requestQueue = Volley.newRequestQueue(this);

        wallId = extras.getString("id");
        proLevel = extras.getInt("pro");
        // The "act" extra picks downloadwall.php instead of downloads.php and turns off favourites
        // for this wall.
        if (extras.containsKey("act")) {
            requestUrl = AppFile.baseUrl + "downloadwall.php?id=" + wallId;
            isRegularWall = false;
        } else {
            requestUrl = AppFile.baseUrl + "downloads.php?id=" + wallId;
        }
        // A fire-and-forget POST to the chosen endpoint; the response and any error are only
        // logged.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Response", response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("Error.Response", error.toString());

                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("name", "Jordan");


                return params;
            }


        };


        // Caching is off, so every preview reaches the server.
        stringRequest.setShouldCache(false);

        requestQueue.add(stringRequest);
        // Counts previews for non-pro users; when the counter equals upgradePromptInterval (with
        // an interval of 3, the third preview) the upgrade dialog shows and both values drop to 0.
        // From then on the counter only grows from 1, so it will not match again unless
        // upgradePromptInterval is set elsewhere.
        if(AppFile.showUpgradePrompt&& AppFile.isPro == false){
            AppFile.previewCounter ++;
            if(AppFile.upgradePromptInterval == AppFile.previewCounter ){
                showUpgradeDialog();
                AppFile.upgradePromptInterval = 0;
                AppFile.previewCounter = 0;
            }
        }

        // The result is discarded, so this line only throws NumberFormatException early when the
        // id extra is not numeric.
        Integer.parseInt(wallId);
        reportText = (TextView)findViewById(R.id.reportTxt);
        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });
        privacyText = (TextView)findViewById(R.id.priv);
         termsUrl="https://site.example/ProPix/Terms/picprivacy.php";
        // Originals (proLevel 1 to 3) swap the privacy label and its link for the rights text and
        // show the originals badge.
        if(proLevel == 1 || proLevel == 2 || proLevel == 3) {
            privacyText.setText(R.string.rights);
             termsUrl="https://site.example/ProPix/Terms/rights.php";
            originalsLabel.setVisibility(View.VISIBLE);
        }
            // Reads termsUrl when tapped, so it opens whichever link the branch above left in
            // place.
            privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(termsUrl));
                startActivity(i);
            }
        });
        Toolbar toolbar =findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Started here so that pulseAnimation is set before the Glide callback below cancels it.
        startPulseAnimation();

        wallpaperImage = (ImageView) findViewById(R.id.image_v);
        previewCard = (CardView)findViewById(R.id.previewCardview);
        frameLayout = (RelativeLayout)findViewById(R.id.frame);
        colorLayout = (RelativeLayout)findViewById(R.id.colorLayout);
        scrollView = (NestedScrollView)findViewById(R.id.nestedLayout);
        saveButton = (LinearLayout)findViewById(R.id.save);
        favoriteButton = (LinearLayout)findViewById(R.id.favorite);
        setButton = (LinearLayout)findViewById(R.id.set);
        aspectRatioText = (TextView) findViewById(R.id.aspectRatio);
        sizeText = (TextView) findViewById(R.id.size);
        descriptionText = (TextView)findViewById(R.id.previewDescription);
        downloadsText =(TextView)findViewById(R.id.downloads);
        categoryText =(TextView)findViewById(R.id.category);
        titleText =(TextView)findViewById(R.id.previewTitle);
        favoriteIcon = (ImageView) findViewById(R.id.previewFavorite);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);

        // Only a count of exactly 1 marks the wall as a favourite; 0 or any duplicates leave the
        // heart empty.
        if (favoritesDb.countByImageId(Integer.parseInt(wallId)) == 1) {
            isFavorite = true;
            favoriteIcon.setImageResource(R.drawable.ic_favorite_active_24dp);
        } else {
            isFavorite = false;
            favoriteIcon.setImageResource(R.drawable.ic_favorite_24dp);

        }

        saveButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        // Asks for storage permission up front with the same request code 200 that onClick uses.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }


        imageName = extras.getString("img");
        color = extras.getInt("color");
        category = extras.getString("category");
        downloads = extras.getString("downloads");
        description = extras.getString("desc");
        size = extras.getString("size");
        resolution = extras.getString("res");


        wallpaperImage.setScaleType(ImageView.ScaleType.MATRIX);
        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        // Converts 500 dp to pixels with rounding; at density 2.75 this is 500 × 2.75 + 0.5 =
        // 1375.5, truncated to 1375.
        int pixels = (int) (500 * scale + 0.5f);
        wallpaperImage.setLayoutParams(new CollapsingToolbarLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, pixels));

        sizeText.setText("SIZE: " + size);
        descriptionText.setText(description);
        categoryText.setText(category);
        // Both the title and the category label show the category extra.
        titleText.setText(category);
        downloadsText.setText("DOWNLOADS: " + downloads);
        scrollView.setBackgroundColor(color);
        colorLayout.setBackgroundColor(color);
        rootLayout.setBackgroundColor(color);
        previewCard.setBackgroundColor(darkenColor(color,0.8f));
        aspectRatioText.setText(resolution);
        String folder;
        // "oneplus" uses the upop directory and the ProPix folder; any other type uses upopp and
        // ProPix1.
        if(wallpaperType.equals("oneplus")){
           imageUrl = "https://site.example/ProPix/CpanelPix/upop/" + imageName;
           folder ="ProPix";
        }else{
           imageUrl = "https://site.example/ProPix/CpanelPix/upopp/" + imageName;
            folder ="ProPix1";
        }

        saveFolder = folder;

        wallpaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent zoomImage = new Intent(getApplicationContext(), ViewImage.class);
                zoomImage.putExtra("img",imageUrl);
                startActivity(zoomImage);
            }
        });



        // The image stays unclickable until the bitmap arrives, so the fullscreen viewer cannot
        // open on the placeholder.
        wallpaperImage.setClickable(false);



        RequestBuilder<Bitmap> myImage = Glide
                .with(this)
                .asBitmap()
                .load(imageUrl);
        // Shows the placeholder while loading; onResourceReady stores the bitmap, sets isLoaded,
        // enables the fullscreen tap and stops the loading animation.
        myImage.placeholder(R.drawable.place)
                .into(new BitmapImageViewTarget(wallpaperImage) {

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        wallpaperImage.setImageBitmap(bitmap);

                        isLoaded = true;
                        wallpaperBitmap = bitmap;


                        // originalBitmap and wallpaperBitmap refer to the same bitmap object.
                        originalBitmap = bitmap;
                        wallpaperImage.setClickable(true);
                        pulseAnimation.cancel();
                        loadingImage.setVisibility(View.GONE);
                    }

                });
        loadLoadingGif();
        /*******************Initialize Notification**************************/
        String CHANNEL_ID = "Download";// The id of the channel.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder notification =new  NotificationCompat.Builder(this, CHANNEL_ID);
        // Builds a "Downloading..." notification on the "Download" channel with a fixed progress
        // of 50 out of 100.
        notification.setSmallIcon(R.drawable.splash)
                .setContentTitle("Downloading...").setPriority(NotificationCompat.PRIORITY_HIGH).setProgress(100, 50, false);
        notification.build();

    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        final int id = item.getItemId();
        // The toolbar's up arrow closes the activity with the same back animations as
        // onBackPressed; every item, including home, is still passed to super.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back1, R.anim.back2);
        }


        return super.onOptionsItemSelected(item);
    }
}
