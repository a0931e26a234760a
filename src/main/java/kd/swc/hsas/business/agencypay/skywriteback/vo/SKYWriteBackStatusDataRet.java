/*
 * The outcome of one status write-back request: whether it was dealt with, and the error text when
 * it was not.
 */
package kd.swc.hsas.business.agencypay.skywriteback.vo;

import java.io.Serializable;

public class SKYWriteBackStatusDataRet implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean dealStatus;

    private String errorMsg;

    public boolean getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(boolean dealStatus) {
        this.dealStatus = dealStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
