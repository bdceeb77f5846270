/*
 * Holds a video's title and URL as two public fields that the constructor sets.
 */
package com.torrelia.lrpg;

//---------------------------------------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------------------------------------
public class VideoItemData {
    //标题
    public String itemTitle;
    //视频地址
    public String itemUrl;
    public VideoItemData(String itemTitle, String itemUrl){
        this.itemTitle = itemTitle;
        this.itemUrl = itemUrl;
    }
}
