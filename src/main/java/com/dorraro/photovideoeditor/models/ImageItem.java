package com.dorraro.photovideoeditor.models;

import java.io.Serializable;

/**
 * An image slot of a theme (position, name and size from json.txt) or one of its static clips
 * (path). The crop of a slot is kept in cropPath.
 */
public class ImageItem implements Serializable {

    private int position;
    private String name;
    private String width;
    private String height;
    private String path;
    private String cropPath;
    private boolean cropped;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public boolean isCropped() {
        return cropped;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }
}
