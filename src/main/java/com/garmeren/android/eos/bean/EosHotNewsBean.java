package com.garmeren.android.eos.bean;

/**
 * The body of an on-chain post, chat line or mail, kept as JSON in the chain's msg field: the
 * author's app account, a title and text, one media link (image, video, audio or web link), the
 * media length, when it was made (ms) and its kind (1 for a chat line, 0 for a story).
 */
public class EosHotNewsBean {
    /**
     * 1 marks a chat line and 0 a story. An unset type is 0, so it reads as a story.
     */
    private int type;
    /**
     * A Long, so an absent id stays null rather than turning into 0.
     */
    private Long account_id;
    private String accountName;
    private String title;
    private String description;
    /**
     * Of the four links, one is expected to hold the media and the others stay null.
     */
    private String image_url;
    private String video_url;
    private String audio_url;
    private String link_url;
    /**
     * The length of the media, 0 when there is none.
     */
    private long duration;
    /**
     * When the item was made, in milliseconds.
     */
    private long create_time;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getAccount_id() {
        return account_id;
    }

    public void setAccount_id(Long account_id) {
        this.account_id = account_id;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }
}
