/*
 * Holds the user's id and token; unlike AppInfo's key, the token starts as null, and
 * PaySdk.getUserToken passes that null through.
 */
package com.evdavan.pay.bean;

public class UserInfo{
	
	private int userId;
	private String userToken;

    public int getUserId() {
        return userId;
    }

    public String getUserToken(){
		return this.userToken;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

    public void setUserToken(String userToken){
       this.userToken = userToken;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "userId=" + userId +
                ", userToken='" + userToken + '\'' +
                '}';
    }
}
