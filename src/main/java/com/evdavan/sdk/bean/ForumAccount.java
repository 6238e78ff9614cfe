package com.evdavan.sdk.bean;

public class ForumAccount {

    // 参数变量
    // 游戏图标
    private String gameIcon;

    // 用户账户id
    private String memberUid;

    // 用户账户名称
    private String memberUserName;

    // 模板代码
    private String tempCode;
    
    // 模板版本号
    private int tempVersion;

    /**
     * Stays 0 until set.
     */
    public int getTempVersion() {
        return tempVersion;
    }

    public void setTempVersion(int tempVersion) {
        this.tempVersion = tempVersion;
    }

    /**
     * Three separate forum ids, all 0 until set.
     */
    private int appFid;
    private int customerFid;
    private int fId;

    /**
     * Cookie and form hash are stored as given. Nothing here updates lastCookieTime with them, so
     * callers setting a cookie must set the time too.
     */
    private String cookie;

    private String formHash;

    // 上次获取cookie的时间
    private long lastCookieTime;


    // 如果是失败返回，则msg为失败信息，否则为信息
    private String msg;

    /**
     * Returns the value of the app fid field.
     *
     * @return The value of the app fid field.
     */
    public int getAppFid() {
        return appFid;
    }

    /**
     * Returns the value of the cookie field.
     *
     * @return The value of the cookie field.
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Returns the value of the customer fid field.
     *
     * @return The value of the customer fid field.
     */
    public int getCustomerFid() {
        return customerFid;
    }

    /**
     * Returns the value of the form hash field.
     *
     * @return The value of the form hash field.
     */
    public String getFormHash() {
        return formHash;
    }

    /**
     * Returns the value of the game icon field.
     *
     * @return The value of the game icon field.
     */
    public String getGameIcon() {
        return gameIcon;
    }

    /**
     * Returns the value of the last cookie time field.
     *
     * @return The value of the last cookie time field.
     */
    public long getLastCookieTime() {
        return lastCookieTime;
    }

    /**
     * Returns the value of the member uid field.
     *
     * @return The value of the member uid field.
     */
    public String getMemberUid() {
        return memberUid;
    }

    /**
     * Returns the value of the member user name field.
     *
     * @return The value of the member user name field.
     */
    public String getMemberUserName() {
        return memberUserName;
    }

    /**
     * 返回信息.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Returns the value of the temp code field.
     *
     * @return The value of the temp code field.
     */
    public String getTempCode() {
        return tempCode;
    }

    /**
     * Returns the value of the f id field.
     *
     * @return The value of the f id field.
     */
    public int getfId() {
        return fId;
    }

    /**
     * Returns true if the cookie is older than one day.
     *
     * @return true if the cookie field is invalid.
     */
    public boolean isCookieInvalid() {
        // One day is 24*60*60*1000 = 86,400,000 ms, which fits in an int. lastCookieTime starts at
        // 0, so a cookie counts as invalid until a time is set. If the clock moves back, the
        // difference can go negative and the cookie stays valid.
        return System.currentTimeMillis() - lastCookieTime > 24 * 60 * 60 * 1000;
    }

    /**
     * Sets the value of the app fid field.
     *
     * @param appFid the value for the app fid field.
     */
    public void setAppFid(int appFid) {
        this.appFid = appFid;
    }

    /**
     * Sets the value of the cookie field.
     *
     * @param cookie the value for the cookie field.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Sets the value of the customer fid field.
     *
     * @param customerFid the value for the customer fid field.
     */
    public void setCustomerFid(int customerFid) {
        this.customerFid = customerFid;
    }

    /**
     * Sets the value of the form hash field.
     *
     * @param formHash the value for the form hash field.
     */
    public void setFormHash(String formHash) {
        this.formHash = formHash;
    }

    /**
     * Sets the value of the game icon field.
     *
     * @param gameIcon the value for the game icon field.
     */
    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    /**
     * Sets the value of the last cookie time field.
     *
     * @param lastCookie the value for the last cookie time field.
     */
    public void setLastCookieTime(long lastCookie) {
        // Must use the System.currentTimeMillis base, since isCookieInvalid compares against it.
        lastCookieTime = lastCookie;
    }

    /**
     * Sets the value of the member uid field.
     *
     * @param memberUId the value for the member uid field.
     */
    public void setMemberUid(String memberUId) {
        memberUid = memberUId;
    }

    /**
     * Sets the value of the member user name field.
     *
     * @param memberUserName the value for the member user name field.
     */
    public void setMemberUserName(String memberUserName) {
        this.memberUserName = memberUserName;
    }

    /**
     * 设置传递信息.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Sets the value of the temp code field.
     *
     * @param tempCode the value for the temp code field.
     */
    public void setTempCode(String tempCode) {
        this.tempCode = tempCode;
    }

    /**
     * Sets the value of the f id field.
     *
     * @param fId the value for the f id field.
     */
    public void setfId(int fId) {
        this.fId = fId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ForumAccount{");
        sb.append("memberUid='").append(memberUid).append('\'');
        sb.append(", memberUserName='").append(memberUserName).append('\'');
        sb.append(", gameIcon='").append(gameIcon).append('\'');
        sb.append(", fId=").append(fId);
        sb.append(", appFid=").append(appFid);
        sb.append(", customerFid=").append(customerFid);
        // The cookie and form hash are part of the text.
        sb.append(", cookie='").append(cookie).append('\'');
        sb.append(", formHash='").append(formHash).append('\'');
        sb.append(", lastCookieTime=").append(lastCookieTime);
        sb.append(", tempCode='").append(tempCode).append('\'');
        sb.append(", tempVersion=").append(tempVersion);
        sb.append(", msg='").append(msg).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
