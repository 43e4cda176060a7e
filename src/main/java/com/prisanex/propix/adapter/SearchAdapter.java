/*
 * Adds nothing to TrendingAdapter; search results use its card and ad-row binding unchanged.
 */
package com.prisanex.propix.adapter;

import android.content.Context;

import com.prisanex.propix.model.WallpaperItem;

import java.util.List;

/**
 * The same wallpaper cards as TrendingAdapter.
 */
public class SearchAdapter extends TrendingAdapter {

    public SearchAdapter(List<WallpaperItem> items, Context context) {
        super(items, context);
    }
}
