package com.garmeren.android.model;

/**
 * The account backup being made: three security questions and their answers (index is the step
 * being filled), the private key and account names that the backup holds, and the text of the
 * backup code (text4).
 */
public class Question {
    /**
     * index is the step being filled. q0/a0 to q2/a2 are the three steps' questions and answers.
     */
    private int index;
    private String q0;
    private String q1;
    private String q2;
    private String a0;
    private String a1;
    private String a2;
    /**
     * text4 holds the backup code's text once it is made.
     */
    private String text4;
    /**
     * privateKey, userName, firstName and appName are what the backup holds. They are kept in the
     * same object as the answers.
     */
    private String privateKey;
    private String userName;
    private String firstName;
    private String appName;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getQ0() {
        return q0;
    }

    public void setQ0(String q0) {
        this.q0 = q0;
    }

    public String getQ1() {
        return q1;
    }

    public void setQ1(String q1) {
        this.q1 = q1;
    }

    public String getQ2() {
        return q2;
    }

    public void setQ2(String q2) {
        this.q2 = q2;
    }

    public String getA0() {
        return a0;
    }

    public void setA0(String a0) {
        this.a0 = a0;
    }

    public String getA1() {
        return a1;
    }

    public void setA1(String a1) {
        this.a1 = a1;
    }

    public String getA2() {
        return a2;
    }

    public void setA2(String a2) {
        this.a2 = a2;
    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
