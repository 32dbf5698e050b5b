package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to get_info: {"result":{"ID":"123","name":"..."}}, the app account id and
 * name a chain account is registered under.
 */
public class UserIDBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The id comes as text, such as "123". It is empty when the chain account is not
         * registered.
         */
        private String ID;
        private String name;

        public String getID() {
            return ID;
        }

        public String getName() {
            return name;
        }
    }
}
