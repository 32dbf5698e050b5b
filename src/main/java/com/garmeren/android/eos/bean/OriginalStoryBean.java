package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to story get_post: one post, {"result":{"id":"..","owner":"..",...}} (the
 * fields of StoryBean's entries).
 */
public class OriginalStoryBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    /**
     * Adds nothing of its own; a single post carries the same fields as a StoryBean entry.
     */
    public static class ResultBean extends StoryBean.ResultBean {
    }
}
