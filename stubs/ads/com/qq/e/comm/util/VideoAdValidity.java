// Stand-in for the GDT ad SDK: whether a loaded rewarded video can still be shown.
package com.qq.e.comm.util;

public enum VideoAdValidity {
    VALID("valid"),
    SHOWED("already shown"),
    OVERDUE("expired"),
    NONE_CACHE("not cached");

    private final String message;

    VideoAdValidity(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
