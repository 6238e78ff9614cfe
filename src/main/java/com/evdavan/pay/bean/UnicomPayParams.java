/*
 * Plain holder for the game's four Unicom SMS pay strings, each with a getter and a setter and
 * null until set; nothing here checks or combines them.
 */
package com.evdavan.pay.bean;

/**
 * Unicom SMS pay settings of the game.
 */
public class UnicomPayParams {

	private String softCode;
	private String keys;
	private String company;
	private String gameName;

	public String getSoftCode() {
		return softCode;
	}

	public void setSoftCode(String softCode) {
		this.softCode = softCode;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
}
