/*
 * Carries the device and network description that ReportManager fills and passes to ApiService
 * with each report, as a mutable holder of getters and setters. Several getters are named
 * differently from the field they return: getAppVersion, getMac, getExtId, getCarrier,
 * getDeviceModel, getDeviceSystem, getPpi, getNetType and getCellphone. To trace a value, search
 * by the field name rather than the getter.
 */
package com.evdavan.sdk.report;

/**
 * Every field starts null or 0; ReportManager leaves ip unset for networks other than Wi-Fi or
 * mobile and leaves phoneNumber unset when no number is found, so readers must accept null.
 */
public final class ReportInfo {

    /** 用户ip地址 */
    private String ip;

    /** 游戏版本 */
    private String versionName;

    /** 设备id */
    private String deviceId;

    /** 手机宽带 */
    private String macAddress;

    /** android Id */
    private String androidId;

    /** 运营商 */
    private String networkOperator;

    /** 机型 */
    private String model;

    /** 操作系统 */
    private String osVersion;

    /** 语言 */
    private String language;

    /** 重试次数 */
    private int retryCount;

    /** 手机分辨率 */
    private String resolution;

    /** 网络类型 */
    private String networkType;

    /** SIM卡号码 */
    private String phoneNumber;

    /** IMSI */
    private String subscriberId;

    /** 是否越狱(root)，0否 */
    private int breakout;

    /**
     * 获得ip
     * @return
     */
    public final String getIp() {
        return ip;
    }

    /**
     * 设置ip
     * @param ip 如： "192.168.1.1"
     */
    public final void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * 获得游戏版本
     * @return
     */
    public final String getAppVersion() {
        return versionName;
    }

    /**
     * 设置游戏版本
     * @param versionName 如：1.0.1
     */
    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * 获取设备Id
     * @return
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * 设置设备id
     * @param deviceId
     */
    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 获得手机宽带
     * @return
     */
    public final String getMac() {
        return macAddress;
    }

    /**
     * 设置手机宽带
     * @param macAddress
     */
    public final void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * 获得AndroidId
     * @return
     */
    public final String getExtId() {
        return androidId;
    }

    /**
     * 设置AndroidId
     * @param androidId
     */
    public final void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    /**
     * 获得运营商
     * @return
     */
    public final String getCarrier() {
        return networkOperator;
    }

    /**
     * 设置运营商名
     * @param networkOperator
     */
    public final void setNetworkOperator(String networkOperator) {
        this.networkOperator = networkOperator;
    }

    /**
     * 获得机型
     * @return
     */
    public final String getDeviceModel() {
        return model;
    }

    /**
     * 设置机型
     * @param model
     */
    public final void setModel(String model) {
        this.model = model;
    }

    /**
     * 获取操作系统
     * @return
     */
    public final String getDeviceSystem() {
        return osVersion;
    }

    /**
     * 设置操作系统
     * @param osVersion
     */
    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * 获取语言
     * @return
     */
    public final String getLanguage() {
        return language;
    }

    /**
     * 设置语言
     * @param language
     */
    public final void setLanguage(String language) {
        this.language = language;
    }

    /**
     * 获取重试次数
     * @return
     */
    public final int getRetryCount() {
        // No member of this class increments retryCount, and resetRetryCount is its only writer,
        // so the value read here is always 0.
        return retryCount;
    }

    /**
     * 设置分辨率
     * @param resolution
     */
    public final void setResolution(String resolution) {
        // ReportManager stores width, a capital X and height in pixels, for example 1080X1920;
        // getPpi returns this same string.
        this.resolution = resolution;
    }

    /**
     * 重置重试次数
     */
    public final void resetRetryCount() {
        this.retryCount = 0;
    }

    /**
     * 设置网络类型
     * @param networkType
     */
    public final void setNetworkType(String networkType) {
        // ReportManager passes one of wifi, cell or other.
        this.networkType = networkType;

    }

    /**
     * 获取设置分辨率
     * @return
     */
    public final String getPpi() {
        return resolution;
    }

    /**
     * 设置SIM号码
     * @param phoneNumber
     */
    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * 获取网络类型
     * @return
     */
    public final String getNetType() {
        return networkType;
    }

    /**
     * 获取设置SIM号
     * @return
     */
    public final String getCellphone() {
        return phoneNumber;
    }

    /**
     * Holds whatever DeviceInfo.getImsi returned when ReportManager built this object.
     */
    public final String getSubscriberId() {
        return subscriberId;
    }

    public final void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * breakout has no setter, so this always returns the default 0, which the field comment
     * defines as not rooted.
     */
    public final int getBreakout() {
        return breakout;
    }
}
