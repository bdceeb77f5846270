// Stand-in for the GDT ad SDK: an error report.
package com.qq.e.comm.util;

public class AdError {

    /** What every stand-in loader reports for a slot with no ad. */
    public static final int NO_AD = 5004;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** The error for an empty slot id, a slot no service knows. */
    public static AdError noAd() {
        return new AdError(NO_AD, "no ad for slot");
    }
}
