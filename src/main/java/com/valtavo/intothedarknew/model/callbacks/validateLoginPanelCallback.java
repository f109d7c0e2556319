/*
 * Filled by Gson. Any field absent from the JSON stays null, and that includes user and its id.
 */
package com.valtavo.intothedarknew.model.callbacks;

import com.google.gson.annotations.SerializedName;

/** The panel's answer to a sign-in. */
public class validateLoginPanelCallback {
    private Boolean success;
    /**
     * Read from the JSON key access_token.
     */
    @SerializedName("access_token")
    private String accessToken;
    private User user;

    public Boolean getSuccess() {
        return success;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private Integer id;

        public Integer getId() {
            return id;
        }
    }
}
