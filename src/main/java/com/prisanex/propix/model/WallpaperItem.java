/*
 * Plain holder filled through setters and read through getters, with no checks: unset strings stay
 * null and unset ints stay 0.
 */
package com.prisanex.propix.model;

/**
 * One wallpaper of a feed, a search or the favourites; view type 2 marks an ad row.
 */
public class WallpaperItem {

    /**
     * downloads is held as a string; FeedsTest parses it with Long.parseLong to check the trending
     * order.
     */
    private String id, img, category, description, downloads, size, thumb, resolution;
    /**
     * A viewType of 0, the default, is shown as a card, since TrendingAdapter only treats 2 as an
     * ad row.
     */
    private int imageId, pro, viewType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getImg() { return img; }
    public void setImg(String img) { this.img = img; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDownloads() { return downloads; }
    public void setDownloads(String downloads) { this.downloads = downloads; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    /**
     * getRes and setRes read and write the resolution field.
     */
    public String getRes() { return resolution; }
    public void setRes(String resolution) { this.resolution = resolution; }
    public int getImageId() { return imageId; }
    public void setImageId(int imageId) { this.imageId = imageId; }
    public int getPro() { return pro; }
    public void setPro(int pro) { this.pro = pro; }
    public int getViewType() { return viewType; }
    public void setViewType(int viewType) { this.viewType = viewType; }
}
