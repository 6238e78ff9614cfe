/*
 * Reply length bounds: the maximum and minimum post size, both 0 until set. Nothing here checks
 * that the minimum is below the maximum.
 */
package com.evdavan.sdk.bean;

/**
 * ReplyLimit.
 */
public class ReplyLimit {

    private int maxpostsize; // 最大字数

    private int minpostsize; // 最小字数

    public int getMaxpostsize() {
        return maxpostsize;
    }

    public int getMinpostsize() {
        return minpostsize;
    }

    public void setMaxpostsize(int maxpostsize) {
        this.maxpostsize = maxpostsize;
    }

    public void setMinpostsize(int minpostsize) {
        this.minpostsize = minpostsize;
    }
}
