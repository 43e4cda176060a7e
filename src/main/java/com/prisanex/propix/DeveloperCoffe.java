/*
 * Only inflates activity_developer_coffe; the screen has no code beyond its layout.
 */
package com.prisanex.propix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the buy-the-developer-a-coffee text.
 */
public class DeveloperCoffe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_coffe);
    }
}
