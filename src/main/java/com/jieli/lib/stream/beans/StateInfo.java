package com.jieli.lib.stream.beans;

import java.io.Serializable;

/**
 * 设备状态信息: one report from the device, its command number and its parameters in the order
 * the device sent them. CommandHub builds one per received frame.
 */
public class StateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cmdNumber;
    private String[] param;

    public String getCmdNumber() {
        return cmdNumber;
    }

    public void setCmdNumber(String cmdNumber) {
        this.cmdNumber = cmdNumber;
    }

    public String[] getParam() {
        return param;
    }

    public void setParam(String[] param) {
        this.param = param;
    }
}
