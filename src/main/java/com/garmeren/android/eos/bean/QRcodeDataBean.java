package com.garmeren.android.eos.bean;

/**
 * What a friend-invite QR code holds, as JSON: the inviter's profile id, whether the code applies
 * at once (an instant code, good for 30 s after create_time) and when it was made.
 */
public class QRcodeDataBean {
    private String id;
    private boolean instant_apply;
    /**
     * The 30 s window of an instant code is counted from this time.
     */
    private long create_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Named getInstant_apply rather than isInstant_apply.
     */
    public boolean getInstant_apply() {
        return instant_apply;
    }

    public void setInstant_apply(boolean instant_apply) {
        this.instant_apply = instant_apply;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }
}
