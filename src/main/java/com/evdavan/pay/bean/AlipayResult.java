/*
 * Plain holder for the two strings of an Alipay result, resultStatus and result; both stay null
 * until set, and toString prints both quoted.
 */
package com.evdavan.pay.bean;

public class AlipayResult {

    private String resultStatus;
    private String result;

    public String getResult() {
        return this.result;
    }

    public String getResultStatus() {
        return this.resultStatus;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    @Override
    public String toString() {
        return "AlipayResult{" +
                "resultStatus='" + this.resultStatus + '\'' +
                ", result='" + this.result + '\'' +
                '}';
    }
}
