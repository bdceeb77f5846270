package com.torrelia.lrpg.banner;

/**
 * One banner slide: the image to load and the title shown with it. The banner adapters read the
 * public fields directly.
 */
public class BannerData {

    public String imageUrl;
    public String title;
    // Kind of slide; 1 is a plain image slide.
    public int viewType;

    public BannerData(String imageUrl, String title, int viewType) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.viewType = viewType;
    }
}
