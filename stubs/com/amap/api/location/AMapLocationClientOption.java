// Stand-in for AMap location SDK's AMapLocationClientOption (com.amap.api.location): the options kept.
package com.amap.api.location;

public class AMapLocationClientOption {
    /**
     * Only SignIn is defined in this stub, unlike AMap's enum, which also has Transport and Sport.
     */
    public enum AMapLocationPurpose { SignIn }

    private AMapLocationPurpose locationPurpose;
    private boolean onceLocation;

    public AMapLocationPurpose getLocationPurpose() {
        return locationPurpose;
    }

    public void setLocationPurpose(AMapLocationPurpose purpose) {
        locationPurpose = purpose;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }
}
