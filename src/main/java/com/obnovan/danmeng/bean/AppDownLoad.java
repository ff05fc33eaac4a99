/*
 * Mutable holder for one downloadable app entry: name, icon URL, version, separate Android and iOS
 * download URLs, and two integer codes. Nothing is validated: ints stay 0 and strings stay null
 * until set.
 */
package com.obnovan.danmeng.bean;

public class AppDownLoad {
    private String appName;
    private String appIconUrl;
    /**
     * Zero is both the unset default and a possible code value, so an unset status reads the same
     * as a status of 0.
     */
    private int recommendStatus;
    private String appVersion;
    private String androidDownUrl;
    private String iosDownUrl;
    /**
     * Like recommendStatus, this reads 0 when unset.
     */
    private int appKind;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public int getRecommendStatus() {
        return recommendStatus;
    }

    public void setRecommendStatus(int recommendStatus) {
        this.recommendStatus = recommendStatus;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidDownUrl() {
        return androidDownUrl;
    }

    public void setAndroidDownUrl(String androidDownUrl) {
        this.androidDownUrl = androidDownUrl;
    }

    public String getIosDownUrl() {
        return iosDownUrl;
    }

    public void setIosDownUrl(String iosDownUrl) {
        this.iosDownUrl = iosDownUrl;
    }

    public int getAppKind() {
        return appKind;
    }

    public void setAppKind(int appKind) {
        this.appKind = appKind;
    }
}
