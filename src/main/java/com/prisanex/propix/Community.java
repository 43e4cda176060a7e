/*
 * Sets the community layout and, on a first start only, puts a new CommunityExploreFragment in
 * community_container; after a recreation the fragment manager brings back the one already there.
 */
package com.prisanex.propix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the community feed.
 */
public class Community extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.community_container, new CommunityExploreFragment())
                    .commit();
        }
    }
}
