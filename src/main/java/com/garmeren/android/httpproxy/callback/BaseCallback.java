package com.garmeren.android.httpproxy.callback;

/**
 * Result of a request: ret is 1 on success and 0 (or the server's code) otherwise, error the
 * message, result the raw answer.
 */
public abstract class BaseCallback {
    /**
     * Set by the proxies before callback() runs; read them inside it.
     */
    public int ret;
    public String error;
    public String result;

    /**
     * Does nothing unless overridden.
     */
    public void callback() {
    }
}
