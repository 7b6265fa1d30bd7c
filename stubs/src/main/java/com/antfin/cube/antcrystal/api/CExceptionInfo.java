// Plain stand-in of the Cube card engine (a renderer that can't be had here): one exception of a card.
package com.antfin.cube.antcrystal.api;

public class CExceptionInfo {

    private final String cardUid;
    private final String errCode;
    private final String message;

    public CExceptionInfo(String cardUid, String errCode, String message) {
        this.cardUid = cardUid;
        this.errCode = errCode;
        this.message = message;
    }

    public String getCardUid() {
        return cardUid;
    }

    public String getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "CExceptionInfo{cardUid=" + cardUid + ", errCode=" + errCode + ", message=" + message + "}";
    }
}
