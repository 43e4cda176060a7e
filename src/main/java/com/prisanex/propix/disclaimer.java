/*
 * Only inflates activity_disclaimer; the screen has no behaviour beyond its layout.
 */
package com.prisanex.propix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the wallpaper disclaimer.
 */
public class disclaimer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
    }
}
