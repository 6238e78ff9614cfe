/*
 * Gson model of a server reply; with a Gson that requires @Expose only these four fields are
 * filled. result has no setter, so only deserialization can set it.
 */
package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;

/**
 * Server answer: code, message, payload and the total count of a paged list.
 * The code starts as -1 (network failure), so an answer that could not be read is never a success.
 */
public class BaseResult<T> {

	@Expose
	private int code = -1;
	@Expose
	private String msg;
	@Expose
	private T result;
	@Expose
	private int count;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public T getResult() {
		return result;
	}

	public int getCount() {
		return count;
	}
}
