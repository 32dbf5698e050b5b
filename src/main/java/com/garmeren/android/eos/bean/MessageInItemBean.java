package com.garmeren.android.eos.bean;

/**
 * One received message of a relation contract: {"id":1,"from":"...","msg":"..."}.
 */
public class MessageInItemBean {
    /**
     * id is held as text, though the JSON gives a number.
     */
    private String id;
    private String from;
    private String msg;

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getMsg() {
        return msg;
    }
}
