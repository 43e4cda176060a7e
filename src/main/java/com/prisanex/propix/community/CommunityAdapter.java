package com.prisanex.propix.community;

import android.content.Context;

import com.prisanex.propix.adapter.TrendingAdapter;
import com.prisanex.propix.model.WallpaperItem;

import java.util.List;

/**
 * The community feed's cards, the same as TrendingAdapter's.
 */
public class CommunityAdapter extends TrendingAdapter {

    public CommunityAdapter(List<WallpaperItem> items, Context context) {
        super(items, context);
    }
}
