// Stand-in for Baidu location SDK's LocationClientOption (com.baidu.location): the options kept.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public String coorType = "bd09ll";
    private LocationMode locationMode;
    private boolean openGps, needAddress;
    private int scanSpan;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    /**
     * Ignored: each start() reports once, whereas Baidu repeats at this interval when it is 1000
     * ms or more.
     */
    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setIsNeedAddress(boolean need) {
        needAddress = need;
    }
}
