/*
 * Mutable result holder with a success flag, an error code and message, and a result payload kept
 * as a string. Fields stay false, 0 or null until their setters are called.
 */
package com.eldazo.scanm.domain;

public class StatusObject {

    private boolean status;
    private String errMsg;
    private int errCd;
    private String resultData;

    public int getErrCd() {
        return this.errCd;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public String getResultData() {
        return this.resultData;
    }

    public boolean getStatus() {
        return this.status;
    }

    public void setErrCd(int errCd) {
        this.errCd = errCd;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
