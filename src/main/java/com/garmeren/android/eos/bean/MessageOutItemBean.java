package com.garmeren.android.eos.bean;

/**
 * One sent message of a relation contract: {"id":1,"to":"...","msg":"..."}.
 */
public class MessageOutItemBean {
    private String id;
    /**
     * to is a single account here, unlike the recipient list of the messaging outbox.
     */
    private String to;
    private String msg;

    public String getId() {
        return id;
    }

    public String getTo() {
        return to;
    }

    public String getMsg() {
        return msg;
    }
}
