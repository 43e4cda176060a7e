/*
 * When the button is tapped, stores true under "status" in the default shared preferences, then
 * opens Community and finishes, so Back from Community does not return here.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs the user in to the community: the stored "status" makes the menus open Community.
 */
public class SignIn extends AppCompatActivity {

    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        signInButton = findViewById(R.id.sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes to disk in the background, but the new value is readable from the
                // preferences at once.
                PreferenceManager.getDefaultSharedPreferences(SignIn.this).edit().putBoolean("status", true).apply();
                startActivity(new Intent(SignIn.this, Community.class));
                finish();
            }
        });
    }
}
