/*
 * Models a user account as an ORMLite row in the "account" table. The public string constants
 * double as column names, so other code can name the same columns. Each @DatabaseField field maps
 * to one column; bindInfo and token have no annotation and exist only on the in-memory object.
 * Several fields start at -1 so an account that was never filled in differs from real 0/1 flag
 * values. newAccount hands out shallow copies through Cloneable.
 */
package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evdavan.sdk.net.ForumJsonParser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Account.
 */
@DatabaseTable(tableName = "account")
public class Account implements Serializable, Cloneable {

    public static final String AVATAR = "avatar";
    public static final String CREDIT = "credit";
    public static final String EMAIL = "email";
    public static final String NICK_NAME = "nick";
    public static final String PHONE = "phone";
    public static final String USER_ID = "userId";

    public static final String USER_NAME = "userName";
    public static final String USER_GAMES = "games";

    // 主键ID
    public static final String ID = "id";
    /**
     * Login-type codes; no field of this class holds them.
     */
    public static final int NOT_LOGIN = 0;// ||登录类型，非登录
    public static final int ACCOUNT_LOGIN = 1;// ||登录类型，账号登录
    public static final int GUEST_LOGIN = 2;// ||登录类型，游客登录
    public static final String PLATFORM = "platform";

    public static final String IS_CURRENT_LOGIN_ACCOUNT = "isCurrentLoginAccount";

    public static final String IS_LAST_LOGIN_ACCOUNT = "isLastLoginAccount";

    public static final String ACTIVE_STATE = "activeState";

    /**
     * 0:不是
     */
    public static final short IS_CURRENT_LOGIN_ACCOUNT_FALSE = 0;

    /**
     * 1:是
     */
    public static final short IS_CURRENT_LOGIN_ACCOUNT_TRUE = 1;
    /**
     * Same 0/1 encoding as the current-login flags, for the isLastLoginAccount column; the field
     * itself starts at -1, which is neither.
     */
    public static final short IS_LAST_LOGIN_ACCOUNT_FALSE = 0;// 0:不是
    public static final short IS_LAST_LOGIN_ACCOUNT_TRUE = 1;// 1:是
    /**
     * Default for the platform field, so an account whose platform was never set reads as -1
     * rather than as PLATFORM_173 (0).
     */
    public static final short PLATFORM_TEMP = -1;

    public static final short PLATFORM_173 = 0;

    public static final short PLATFORM_QQ = 1;

    public static final short PLATFORM_SINA = 2;

    public static final short PLATFORM_PWRD = 3;

    public static final int PAYTYPE_ALIPAY = 6;// ||支付方式，支付宝

    private BindInfo bindInfo;

    // 存储账号信息table
    @DatabaseField(columnName = AVATAR)
    private String avatar;

    /**
     * -1 marks credit as not yet set; userId below uses the same sentinel.
     */
    @DatabaseField(columnName = CREDIT)
    private int credit = -1;

    @DatabaseField(columnName = EMAIL)
    private String email;

    @DatabaseField(columnName = NICK_NAME)
    private String nick;

    @DatabaseField(columnName = PHONE)
    private String phone;

    /**
     * index = true makes ORMLite index this column for lookups by user id.
     */
    @DatabaseField(columnName = USER_ID, index = true)
    private int userId = -1;

    @DatabaseField(columnName = USER_NAME)
    private String userName;

    @DatabaseField(columnName = USER_GAMES)
    private String games;

    /**
     * 主键id
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private int id;

    /**
     * 账号平台，例如 1:QQ平台 2:新浪平台
     */
    @DatabaseField(columnName = PLATFORM)
    private short platform = PLATFORM_TEMP;

    /**
     * eg: 1:true 0:false
     */
    @DatabaseField(columnName = IS_CURRENT_LOGIN_ACCOUNT)
    private short isCurrentLoginAccount = -1;

    /**
     * eg: 1:true 0:false
     */
    @DatabaseField(columnName = IS_LAST_LOGIN_ACCOUNT)
    private short isLastLoginAccount = -1;

    /**
     * 该字段存储激活状态，true激活，false禁用，默认为true
     */
    @DatabaseField(columnName = ACTIVE_STATE)
    private boolean activeState = true;

    /**
     * 获取账号引用，并返回拷贝后的账号
     *
     * @param account 账号
     * @return
     */
    public static Account newAccount(Account account) {
        // Returns null for a null argument; the catch only logs, so a clone failure would also
        // return null.
        Account newAccount = null;
        if (account != null) {
            try {
                // Object.clone copies field by field, so the copy refers to the same BindInfo as
                // the original and a change made through either one is seen by both.
                newAccount = (Account)account.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return newAccount;
    }


    public boolean getActiveState() {
        return activeState;
    }

    public String getAvatar() {
        return avatar;
    }

    public BindInfo getBindInfo() {
        return bindInfo;
    }

    public int getCredit() {
        return credit;
    }

    public String getEmail() {
        return email;
    }

    /**
     * 将games字段解析为游戏列表
     *
     * @return
     */
    public ArrayList<Game> getGameList() {
        // Parses the stored games string again on every call; the list is not cached.
        return ForumJsonParser.parseGameList(games);
    }

    public String getGames() {
        return games;
    }

    public String getNick() {
        return nick;
    }

    public String getPhone() {
        return phone;
    }

    public short getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * 判断该账号是否是当前账号,是1,其它不是
     *
     * @return true:是当前账号 false:不是当前账号
     */
    public boolean isCurrentLoginAccount() {
        // Only the stored value 1 counts as current; 0 and the initial -1 both give false.
        return isCurrentLoginAccount == IS_CURRENT_LOGIN_ACCOUNT_TRUE ? true : false;
    }

    /**
     * Unlike isCurrentLoginAccount, returns the raw short, so callers compare it with
     * IS_LAST_LOGIN_ACCOUNT_TRUE/FALSE and must allow for -1.
     */
    public short isLastLoginAccount() {
        return isLastLoginAccount;
    }

    public void setActiveState(boolean activeState) {
        this.activeState = activeState;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBindInfo(BindInfo bindInfo) {
        this.bindInfo = bindInfo;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGames(String games) {
        this.games = games;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsCurrentLoginAccount(short isCurrentAccount) {
        this.isCurrentLoginAccount = isCurrentAccount;
    }

    public void setIsLastLoginAccount(short isLastLoginAccount) {
        this.isLastLoginAccount = isLastLoginAccount;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlatform(short platform) {
        this.platform = platform;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    // token
    private String token;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Account{");
        sb.append("id=").append(id);
        sb.append(", userId=").append(userId);
        sb.append(", nick='").append(nick).append('\'');
        sb.append(", userName='").append(userName).append('\'');
        sb.append(", avatar='").append(avatar).append('\'');
        sb.append(", email='").append(email).append('\'');
        sb.append(", phone='").append(phone).append('\'');
        sb.append(", games='").append(games).append('\'');
        sb.append(", credit=").append(credit);
        sb.append(", token='").append(token).append('\'');
        sb.append(", platform=").append(platform);
        sb.append(", isCurrentLoginAccount=").append(isCurrentLoginAccount);
        sb.append(", isLastLoginAccount=").append(isLastLoginAccount);
        sb.append(", activeState=").append(activeState);
        sb.append(", bindInfo=").append(bindInfo);
        sb.append("} ");
        // Account declares no superclass, so this appends Object.toString, the class name and hash
        // code.
        sb.append(super.toString());
        return sb.toString();
    }
}
