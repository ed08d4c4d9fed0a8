/*
 * Stand-in for the host's login answer model (fields named as the panel sends them).
 */
package com.lantenex.player.models;

public class LoginModel {
    private UserInfo user_info;

    public UserInfo getUser_info() { return user_info; }

    public static class UserInfo {
        private String username;
        private String status;
        private long exp_date;
        private String active_cons;
        private String max_connections;

        public String getStatus() { return status; }
    }
}
