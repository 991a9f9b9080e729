/*
 * A plain holder for one menu item: each field is set and read through its own accessor, with no
 * checks, copies or derived values, so whatever a caller stores, null included, comes back
 * unchanged.
 */
package com.jieli.lib.stream.beans;

import android.graphics.Bitmap;

import com.jieli.lib.stream.util.ICommon;

/**
 * 菜单项信息: one item of the device's UI description. Group items carry a command number; their
 * child items carry the group's command number as parent number instead. Both stay "-404"
 * (ICommon.CMD_NULL) until set, so callers can test them with equals.
 */
public class MenuInfo {
    private String mode;
    private String text;
    private int menuType;
    private String cmdNumber = ICommon.CMD_NULL;
    private String parentNum = ICommon.CMD_NULL;
    /**
     * Stays 0 until set; nothing here keeps ids unique across items.
     */
    private int id;
    private String image;
    private String url;
    private String largeImageUrl;
    private String middleImageUrl;
    private String smallImageUrl;
    /**
     * The one field holding a decoded image; image and stateImage hold strings, and nothing in
     * this class turns either into this bitmap.
     */
    private Bitmap stateBitmap;
    private String stateImage;
    private boolean selected;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public String getCmdNumber() {
        return cmdNumber;
    }

    /**
     * Storing null replaces the CMD_NULL default, so getCmdNumber can then return null. No check
     * ties this value to parentNum, so an item may carry both.
     */
    public void setCmdNumber(String cmdNumber) {
        this.cmdNumber = cmdNumber;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public void setMiddleImageUrl(String middleImageUrl) {
        this.middleImageUrl = middleImageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public Bitmap getStateBitmap() {
        return stateBitmap;
    }

    public void setStateBitmap(Bitmap stateBitmap) {
        this.stateBitmap = stateBitmap;
    }

    public void setStateImage(String stateImage) {
        this.stateImage = stateImage;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
