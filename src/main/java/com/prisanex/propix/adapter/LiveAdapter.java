package com.prisanex.propix.adapter;

import android.content.Context;

import com.prisanex.propix.model.WallpaperItem;

import java.util.List;

/**
 * Cards of the live feed, showing each item's thumb.
 */
public class LiveAdapter extends TrendingAdapter {

    public LiveAdapter(List<WallpaperItem> items, Context context) {
        super(items, context);
    }

    @Override
    protected String imageName(WallpaperItem item) {
        return item.getThumb();
    }
}
