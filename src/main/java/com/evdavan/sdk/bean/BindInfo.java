/*
 * Carries the social-account binding flags and nicknames for an account, extending BaseResult.
 * Account keeps one in its bindInfo field, which has no @DatabaseField annotation, so this data is
 * never written with the account row and is shared between an account and its newAccount copy.
 */
package com.evdavan.sdk.bean;

/**
 * BindInfo.
 */
public class BindInfo extends BaseResult {
    /**
     * Nicknames start null and bind flags start false, so a BindInfo that was never filled in
     * reports nothing bound.
     */
    private String qqNickName;

    private boolean isQQWeiboBind;

    private String qqWeiboNickname;

    private boolean isSinaBind;

    private String sinaNickname;

    private boolean isQzoneBind;


    /**
     * 获取qq昵称
     *
     * @return String
     */
    public String getQQNickName() {
        return qqNickName;
    }

    /**
     * 获取腾讯微博昵称
     *
     * @return String
     */
    public String getQQWeiboNickname() {
        return qqWeiboNickname;
    }

    /**
     * 获取新浪微博昵称
     *
     * @return String
     */
    public String getSinaNickname() {
        return sinaNickname;
    }

    /**
     * 腾讯微博绑定标识
     *
     * @return boolean
     */
    public boolean isQQWeiboBind() {
        return isQQWeiboBind;
    }

    /**
     * qzone绑定标识
     *
     * @return boolean
     */
    public boolean isQzoneBind() {
        return isQzoneBind;
    }

    /**
     * sina微博标识
     *
     * @return boolean
     */
    public boolean isSinaBind() {
        return isSinaBind;
    }

    /**
     * set qq昵称
     *
     * @param qqNickName
     */
    public void setQQNickName(String qqNickName) {
        this.qqNickName = qqNickName;
    }

    /**
     * set qq微博标识
     *
     * @param QQWeiboBind
     */
    public void setQQWeiboBind(boolean QQWeiboBind) {
        // The boolean setters drop the "is" prefix of their fields: setQQWeiboBind writes
        // isQQWeiboBind, setSinaBind writes isSinaBind, setQzoneBind writes isQzoneBind.
        isQQWeiboBind = QQWeiboBind;
    }

    /**
     * set qq微博昵称
     *
     * @param qqWeiboNickname
     */
    public void setQQWeiboNickname(String qqWeiboNickname) {
        this.qqWeiboNickname = qqWeiboNickname;
    }

    /**
     * set qzoneBind
     *
     * @param qzoneBind
     */
    public void setQzoneBind(boolean qzoneBind) {
        isQzoneBind = qzoneBind;
    }

    /**
     * set sinaBind
     *
     * @param sinaBind
     */
    public void setSinaBind(boolean sinaBind) {
        isSinaBind = sinaBind;
    }

    /**
     * set 新浪微博昵称
     *
     * @param sinaNickname
     */
    public void setSinaNickname(String sinaNickname) {
        this.sinaNickname = sinaNickname;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BindInfo{");
        sb.append("isQQWeiboBind=").append(isQQWeiboBind);
        sb.append(", qqWeiboNickname='").append(qqWeiboNickname).append('\'');
        sb.append(", isSinaBind=").append(isSinaBind);
        sb.append(", sinaNickname='").append(sinaNickname).append('\'');
        sb.append(", isQzoneBind=").append(isQzoneBind);
        sb.append(", qqNickName='").append(qqNickName).append('\'');
        sb.append("} ");
        // Whatever BaseResult.toString returns is appended after the binding fields.
        sb.append(super.toString());
        return sb.toString();
    }

}
