/*
 * Binds a list of WallpaperItem to a RecyclerView. getItemViewType passes each item's viewType to
 * onCreateViewHolder, which makes an ad row for 2 and a wallpaper card for any other value. Cards
 * load a url built from the device type, read once from shared preferences, and the name from
 * imageName, which LiveAdapter overrides. A tap on a card packs the item's fields and a colour
 * from its bitmap into a WallpaperPreview intent. Ad rows start a Facebook native banner load on
 * each bind.
 */
package com.prisanex.propix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.prisanex.propix.AppFile;
import com.prisanex.propix.R;
import com.prisanex.propix.WallpaperPreview;
import com.prisanex.propix.model.WallpaperItem;

import java.util.List;

/**
 * Wallpaper cards that open WallpaperPreview, and a full-width native banner ad for view type 2.
 */
public class TrendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the caller's own list, not a copy, so the owner's changes show once it notifies the
     * adapter.
     */
    List<WallpaperItem> items;
    Context context;
    String type;

    public TrendingAdapter(List<WallpaperItem> items, Context context) {
        this.items = items;
        this.context = context;
        // Read once here, so a later change to "type" only reaches adapters made afterwards; a
        // missing value counts as "oneplus".
        type = PreferenceManager.getDefaultSharedPreferences(context).getString("type", "oneplus");
    }

    // The file name a card shows; LiveAdapter shows the thumb.
    protected String imageName(WallpaperItem item) {
        return item.getImg();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only 2 gives an ad row; 0, 1 or any other value gives a card.
        if (viewType == 2) {
            return new AdHolder(inflater.inflate(R.layout.item_ad, parent, false));
        }
        return new CardHolder(inflater.inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows use no item data, so the position is not read for them.
        if (holder instanceof AdHolder) {
            ((AdHolder) holder).load();
            return;
        }
        final ImageView image = ((CardHolder) holder).image;
        final WallpaperItem item = items.get(position);

        // For example, type "onepluspro" and name "a.jpg" give .../CpanelPix/upopp/a.jpg; every
        // type other than "oneplus" uses upopp/.
        String url = "https://site.example/ProPix/CpanelPix/" + ("oneplus".equals(type) ? "upop/" : "upopp/") + imageName(item);
        Glide.with(context).asBitmap().load(url).centerCrop().into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is tinted with the card's average colour.
                int color = Color.DKGRAY;
                Drawable drawable = image.getDrawable();
                // Scaling to 1×1 with filtering blends all pixels into one; a drawable that is not
                // a BitmapDrawable, or none at all, keeps dark grey.
                if (drawable instanceof BitmapDrawable) {
                    color = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), 1, 1, true).getPixel(0, 0);
                }

                Intent intent = new Intent(context, WallpaperPreview.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("pro", item.getPro());
                // This extra is the full image name, even for LiveAdapter cards, which show the
                // thumb.
                intent.putExtra("img", item.getImg());
                intent.putExtra("category", item.getCategory());
                intent.putExtra("downloads", item.getDownloads());
                intent.putExtra("desc", item.getDescription());
                intent.putExtra("size", item.getSize());
                intent.putExtra("res", item.getRes());
                intent.putExtra("color", color);
                // Starting an activity from a context that is not an Activity needs a new task, or
                // Android throws.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Static, because it only keeps the card's ImageView.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        ImageView image;

        CardHolder(View view) {
            super(view);
            image = view.findViewById(R.id.wallpaper_image);
        }
    }

    /**
     * Inner rather than static, so load() can reach the adapter's context.
     */
    class AdHolder extends RecyclerView.ViewHolder {
        TextView title;
        Button action;

        AdHolder(View view) {
            super(view);
            title = view.findViewById(R.id.ad_title);
            action = view.findViewById(R.id.ad_action);
        }

        void load() {
            // A new ad is made and loaded on every bind, recycled rows included.
            final NativeBannerAd ad = new NativeBannerAd(context, AppFile.nativeBannerPlacementId);
            ad.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad a) {
                }

                @Override
                public void onError(Ad a, AdError adError) {
                }

                // Only a loaded ad fills the views; an error leaves the inflated text as it was.
                @Override
                public void onAdLoaded(Ad a) {
                    title.setText(ad.getAdvertiserName());
                    action.setText(ad.getAdCallToAction());
                }

                @Override
                public void onAdClicked(Ad a) {
                }

                @Override
                public void onLoggingImpression(Ad a) {
                }
            });
            ad.loadAd();
        }
    }
}
