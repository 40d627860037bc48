/*
 * Carries either a message or an underlying throwable, together with a numeric error code, and
 * reports the wrapped throwable's message ahead of its own.
 */
package com.pridatra.common.webapis;

/**
 * Generic exception thrown on API package to encapsulate and categorise errors
 */

public class ApiException extends Throwable {
    private int errorCode = -1;

    private Throwable mRootException;
    private static final long serialVersionUID = 1L;

    public ApiException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ApiException(Throwable t, int errorCode)
    {
        super(t);
        mRootException = t;
        this.errorCode = errorCode;
    }

    /**
     * When built from a Throwable, this returns the cause's message, which may be null.
     */
    public String getMessage() {
        return mRootException == null ? super.getMessage() : mRootException.getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
