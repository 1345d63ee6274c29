/*
 * Gson fills this login answer: an access token and a nested user record.
 * ChatContentBean.getItemType compares that record's uid with a message's sender id to choose MINE
 * or OTHER. Only getters exist, so every value comes from deserialization.
 */
package com.example.zuizhongban;

/** The legacy account answer (api/get_info, Gson): the access token and the user's record. */
public class UserBean {
    private String access_token;
    private UserDataBean user;

    public String getAccess_token() {
        return access_token;
    }

    public UserDataBean getUser() {
        return user;
    }

    /**
     * The field names must match the JSON keys for Gson to fill them. Renaming one leaves that
     * value at its default, which is 0 or null.
     */
    public static class UserDataBean {
        private int uid;
        private String name;
        /** JSON list of ChatBean conversations. */
        private String msg;
        private String image1;
        private String image2;
        private String result_image;

        public int getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getMsg() {
            return msg;
        }

        public String getImage1() {
            return image1;
        }

        public String getImage2() {
            return image2;
        }

        public String getResult_image() {
            return result_image;
        }
    }
}
