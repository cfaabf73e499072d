/*
 * Holds one row's string fields, filled through setters named after the server's keys and read
 * back through a smaller set of getters. Several setters write the same field, so the last call
 * wins: setId and setName both write name, setEffectName writes title (read by getTitle and
 * getEffectName), setVideoW and setVideoWidth both write videoWidth, and setVideoH and
 * setVideoHeight both write videoHeight.
 */
package com.dorraro.photovideoeditor.models;

import java.io.Serializable;

/**
 * One theme row of the server's lists (or an ad row of the grid). It travels in intents, so the
 * ad views are transient.
 */
public class NotificationData implements Serializable {

    /**
     * Written by both setId and setName, so the row's ID and its name share this one slot.
     */
    private String name;
    private String title;
    /**
     * Filled by setEffectSample, so the sample clip's address is read back as getVideoUrl.
     */
    private String videoUrl;
    private String effectThumb;
    private String effectView;
    private String effectUsed;
    /**
     * Filled by setEffectZip; getZipUrl returns it unchanged.
     */
    private String zipUrl;
    private String date;
    /**
     * Width and height stay strings as received; any parsing to numbers is left to the reader.
     */
    private String videoWidth;
    private String videoHeight;
    private String videoD;
    private String isActive;
    /**
     * An int that stays 0 until setDownloadId is called.
     */
    private int downloadId;

    /**
     * Java serialization skips transient fields, so a copy read back from an intent has adMob
     * false and both ad views null.
     */
    private transient boolean adMob;
    private transient com.google.android.gms.ads.AdView adMobView;
    private transient com.facebook.ads.AdView facebookAdView;

    // ID of the row; FullScreenActivity also uses it with an "S"/"D" suffix to track downloads.
    public void setId(String id) {
        // Overwrites any name set earlier through setName, and the reverse.
        this.name = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEffectName(String effectName) {
        this.title = effectName;
    }

    public String getTitle() {
        return title;
    }

    public String getEffectName() {
        return title;
    }

    public void setEffectSample(String effectSample) {
        this.videoUrl = effectSample;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setEffectThumb(String effectThumb) {
        this.effectThumb = effectThumb;
    }

    public String getEffectThumb() {
        return effectThumb;
    }

    public void setEffectView(String effectView) {
        this.effectView = effectView;
    }

    public void setEffectUsed(String effectUsed) {
        this.effectUsed = effectUsed;
    }

    public void setEffectZip(String effectZip) {
        this.zipUrl = effectZip;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Short alias of setVideoWidth; both write the same field.
     */
    public void setVideoW(String videoW) {
        this.videoWidth = videoW;
    }

    public void setVideoWidth(String videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getVideoWidth() {
        return videoWidth;
    }

    /**
     * Short alias of setVideoHeight; both write the same field.
     */
    public void setVideoH(String videoH) {
        this.videoHeight = videoH;
    }

    public void setVideoHeight(String videoHeight) {
        this.videoHeight = videoHeight;
    }

    public String getVideoHeight() {
        return videoHeight;
    }

    public void setVideoD(String videoD) {
        this.videoD = videoD;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public boolean isAdMob() {
        return adMob;
    }

    public com.google.android.gms.ads.AdView getAdMobView() {
        return adMobView;
    }

    public com.facebook.ads.AdView getFacebookAdView() {
        return facebookAdView;
    }

    @Override
    public String toString() {
        // Lists every serialized field and leaves out the three transient ad fields, so the ad
        // views never reach the log text.
        return "NotificationData{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", effectThumb='" + effectThumb + '\'' +
                ", effectView='" + effectView + '\'' +
                ", effectUsed='" + effectUsed + '\'' +
                ", zipUrl='" + zipUrl + '\'' +
                ", date='" + date + '\'' +
                ", videoWidth='" + videoWidth + '\'' +
                ", videoHeight='" + videoHeight + '\'' +
                ", videoD='" + videoD + '\'' +
                ", isActive='" + isActive + '\'' +
                ", downloadId=" + downloadId +
                '}';
    }
}
