/*
 * Shows the app's settings screen. It applies the stored theme color before inflating the layout,
 * restores two notification switches from default shared preferences, and routes taps on the
 * setting rows through onClick. Picking a color in the dialog stores the new color, saves the
 * switch states and restarts the activity, so the new onCreate applies the new theme. onDestroy
 * writes the switch states back and subscribes to or unsubscribes from one messaging topic per
 * switch, so the stored values and the topic subscriptions change together when the screen closes.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

public class settingsActivity extends AppCompatActivity implements View.OnClickListener {

    //Declaration
    RelativeLayout colorRow, emailRow, creditsRow, shareRow, teamRow;
    /**
     * prefs and settingsPrefs both come from getDefaultSharedPreferences(this), so the color and
     * the switch states live in the same preference file; prefsEditor writes the color and
     * settingsEditor writes the switches.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String themeColor;
    RadioGroup colorGroup;
    RadioButton greyRadio, blueRadio, blackRadio;
    RelativeLayout colorLayout;
    int colorValue;
    String selectedColor;
    /**
     * Static, so the value outlives the restarted instance; every color pick sets it to true and
     * nothing in this class clears it.
     */
    static boolean colorChanged;
    Resources resources;
    Switch notification1Switch, notification2Switch;
    boolean notification1Checked, notification2Checked, notification1, notification2;
    SharedPreferences settingsPrefs;
    private SharedPreferences.Editor settingsEditor;
    /**
     * Kept in a field so the radio listener can dismiss the dialog before the activity restarts.
     */
    AlertDialog colorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        //Get the color from the preferences and set it as layout theme.
        try {
            // Falls back to black when no color has been stored yet, as on a first launch.
            themeColor = prefs.getString("color", "black");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        //Set the theme corresponding to color value
        if (themeColor.equals("grey")) {
            // setTheme only takes effect before setContentView, which is why the theme is chosen
            // here from the stored name; a value matching none of grey, blue or black calls no
            // setTheme at all.
            setTheme(R.style.AppTheme);
            // Window.setNavigationBarColor exists only from API 21 (Lollipop), so older devices
            // keep their default bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#1f2c34"));
            }
        } else if (themeColor.equals("blue")) {
            setTheme(R.style.AppThemeBlue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#09314b"));
            }
        } else if (themeColor.equals("black")) {
            setTheme(R.style.AppThemeBlack);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#000000"));
            }
        }

        //set the layout.
        setContentView(R.layout.activity_settings2);


        //set the toolbar.
        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setTitle("Settings");
        // With DISPLAY_SHOW_CUSTOM as the only display option the standard title is hidden and the
        // custom layout shows instead; the up arrow is then switched back on and handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.settings_center_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Find the setting rows and notification switches.
        colorRow = (RelativeLayout) findViewById(R.id.relativeLayout2);
        // Each row's id is matched again in onClick: relativeLayout2 opens colors, module4 email,
        // module5 credits, module6 share and module7 the team page.
        emailRow = (RelativeLayout) findViewById(R.id.module4);
        creditsRow = (RelativeLayout) findViewById(R.id.module5);
        shareRow = (RelativeLayout) findViewById(R.id.module6);
        teamRow = (RelativeLayout) findViewById(R.id.module7);
        notification1Switch = (Switch) findViewById(R.id.switch1);
        notification2Switch = (Switch) findViewById(R.id.switch2);

        //make preferences to check switch value
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        settingsEditor = settingsPrefs.edit();
        // Both switches default to on when nothing has been stored, which is the same default the
        // launch screen uses for its topic subscriptions.
        notification1 = settingsPrefs.getBoolean("Notification1", true);
        notification2 = settingsPrefs.getBoolean("Notification2", true);

        //Check/Uncheck switches according to the stored value
        if (notification1) {
            notification1Switch.setChecked(true);
        } else {
            notification1Switch.setChecked(false);
        }

        if (notification2) {
            notification2Switch.setChecked(true);
        } else {
            notification2Switch.setChecked(false);
        }

        // The activity itself listens for clicks on all five rows; the switches get no listener,
        // so their state is read only when a color is picked or in onDestroy.
        colorRow.setOnClickListener(this);
        emailRow.setOnClickListener(this);
        creditsRow.setOnClickListener(this);
        shareRow.setOnClickListener(this);
        teamRow.setOnClickListener(this);

    }

    //The dialog for choosing colors
    private void showColorDialog() {

        try {
            // Defaults to black as onCreate does, so the radio checked below matches the theme
            // actually shown.
            selectedColor = prefs.getString("color", "black");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        resources = getResources();

        //dialog
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Passing the content view as parent with attachToRoot false lets the inflater apply the
        // root's layout params without adding the view to the screen; the dialog adds it instead.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.color_dialog, viewGroup, false);

        //Declaration of Radio Group members
        colorGroup = (RadioGroup) dialogView.findViewById(R.id.radioGrp);
        greyRadio = (RadioButton) dialogView.findViewById(R.id.radio1);
        blueRadio = (RadioButton) dialogView.findViewById(R.id.radio2);
        blackRadio = (RadioButton) dialogView.findViewById(R.id.radio3);
        colorLayout = (RelativeLayout)dialogView.findViewById(R.id.lay);

        //To check the current theme color and check the equivalent radio button on dialog
        if (selectedColor.equals("grey")) {
            // The current color is checked before the listener is attached, so this toggle does
            // not trigger a restart; tapping the radio that is already checked changes nothing and
            // fires no callback either.
            greyRadio.toggle();
        } else if (selectedColor.equals("blue")) {
            blueRadio.toggle();
        } else if (selectedColor.equals("black")) {
            blackRadio.toggle();
        }

        //listening to radio group events
        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Each branch stores the color name that onCreate reads and tints the dialog's
                // layout with the matching color resource; the tint is seen only briefly because
                // the activity restarts right after.
                if (checkedId == R.id.radio1) {

                    prefsEditor.putString("color", "grey");
                    prefsEditor.apply();
                    colorValue = resources.getColor(R.color.colorPrimary);
                    colorLayout.setBackgroundColor(colorValue);
                    colorChanged = true;

                } else if (checkedId == R.id.radio2) {

                    prefsEditor.putString("color", "blue");
                    prefsEditor.apply();
                    colorValue = resources.getColor(R.color.colorPrimaryBlue);
                    colorLayout.setBackgroundColor(colorValue);
                    colorChanged = true;

                } else if (checkedId == R.id.radio3) {

                    prefsEditor.putString("color", "black");
                    prefsEditor.apply();
                    colorValue = resources.getColor(R.color.colorPrimaryBlack);
                    colorLayout.setBackgroundColor(colorValue);
                    colorChanged = true;

                }

                // The restarted screen reads the switches before this one's onDestroy saves them,
                // so they are stored now; the dialog is closed so no window is leaked.
                settingsEditor.putBoolean("Notification1", notification1Switch.isChecked())
                        .putBoolean("Notification2", notification2Switch.isChecked()).apply();
                colorDialog.dismiss();
                // finish followed by startActivity(getIntent()), both with zero-duration
                // transitions, rebuilds the screen in place so the new onCreate reads the new
                // color and calls the matching setTheme.
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        colorDialog = builder.create();
        colorDialog.show();

    }

    //Dialog to show the Credits
    private void showCreditsDialog() {

        try {
            selectedColor = prefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        resources = getResources();

        //dialog
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // The credits layout is shown as-is in a dialog with no buttons, so it closes by back
        // press or by tapping outside it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.credits, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.create().show();

    }

    //overriding the back pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so the fade replaces the default exit
        // animation.
        overridePendingTransition(0, android.R.anim.fade_out);

    }

    //implementing onClick() on view
    @Override
    public void onClick(View v) {

        //handling onClick()
        int id = v.getId();
        Intent intent;
        // Dispatches on the tapped row's id; any other id matches no case and does nothing.
        switch (id) {

            case R.id.relativeLayout2:
                showColorDialog();
                break;

            case R.id.module4:
                // ACTION_SENDTO with a mailto URI limits the targets to email apps, and the
                // chooser makes the user pick one each time.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@developer.example", null));
                intent = Intent.createChooser(intent, "Send email...");
                startActivity(intent);
                break;

            case R.id.module5:
                showCreditsDialog();
                break;


            case R.id.module6:
                // The share text ends in a Play Store link built from this app's own package name,
                // so the link follows whatever package the build uses.
                final String appPackageName = getPackageName();
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, " \uD83D\uDD25 " + " Get amazing wallpapers from this app \uD83D\uDD25 " + "https://play.google.com/store/apps/details?id=" + appPackageName);
                intent.setType("text/plain");
                intent=Intent.createChooser(intent,"Share Via:");
                startActivity(intent);
                break;

            case R.id.module7:
                // Opens the team page in an app that handles ACTION_VIEW for https links.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.site.example/app/Team/"));
                startActivity(intent);
                break;
        }
    }

    //Save the notification switch states and update the topic subscriptions.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //implementing Code for Notification Switch
        notification1Checked = notification1Switch.isChecked();
        notification2Checked = notification2Switch.isChecked();
        if(notification1Checked){
            settingsEditor.putBoolean("Notification1",true).apply();
            FirebaseMessaging.getInstance().subscribeToTopic("a");

        }
        else{
            settingsEditor.putBoolean("Notification1",false).apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("a");
        }

        if(notification2Checked){
            settingsEditor.putBoolean("Notification2",true).apply();
            FirebaseMessaging.getInstance().subscribeToTopic("b");
        }else{
            settingsEditor.putBoolean("Notification2",false).apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        }

        //Implementing fade_out effect when activity finishes.
        overridePendingTransition(0, android.R.anim.fade_out);

    }

    //on toolbar button pressed.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes with the
            // same fade as the back button; the super call still runs for every item.
            case android.R.id.home:
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
