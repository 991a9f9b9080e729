package com.pelberix.wifi.data.beans;

/**
 * One row of the general settings list.
 */
public class SystemInfo {
    private String infoName;

    public String getInfoName() {
        return infoName;
    }

    public void setInfoName(String infoName) {
        this.infoName = infoName;
    }
}
