/*
 * Holds account name, account first name, app name, info and a second key string as private
 * fields. Each field is read and written through a matching getter and setter with no checks.
 */
package com.garmeren.android.model;

public class KeyBean {

    private String Info;

    private String AccountName;

    private String AccountFirstName;

    private String AppName;
    private String keyString2;

    public String getKeyString2() {
        return keyString2;
    }

    public void setKeyString2(String keyString2) {
        this.keyString2 = keyString2;
    }

    public String getInfo() {

        return Info;
    }

    public void setInfo(String info) {
        this.Info = info;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String accountName) {
        this.AccountName = accountName;
    }

    public String getAccountFirstName() {
        return AccountFirstName;
    }

    public void setAccountFirstName(String accountFirstName) {
        this.AccountFirstName = accountFirstName;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        this.AppName = appName;
    }
}
