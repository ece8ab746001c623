/*
 * Mutable result holder with a success flag, an error code and message, a timestamp and a JSON
 * body string; every field starts at false, 0 or null until set.
 */
package com.eldazo.scanm.domain;

public class ResultObject {

    private boolean status;
    private String errMsg;
    private int errCd;
    private int timestamp;
    private String jsonString;

    public int getErrCd() {
        return this.errCd;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public String getJsonString() {
        return this.jsonString;
    }

    public boolean getStatus() {
        return this.status;
    }

    /**
     * The field and setter use int while this getter returns long, so the value is only widened
     * and can never exceed the int range.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    public void setErrCd(int errCd) {
        this.errCd = errCd;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
