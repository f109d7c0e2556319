/*
 * Gson fills this class from one entry of the panel's services answer, where each JSON key matches
 * a field name or the key given in @SerializedName. Fields missing from the JSON stay null; id and
 * userId are Integer, so a missing number reads as null rather than 0. The nested Products keeps
 * only the title of the "product" object.
 */
package com.valtavo.intothedarknew.model.pojo;

import com.google.gson.annotations.SerializedName;

/** One service of the account, with the VPN credentials that go with it. */
public class getServicesPojo {
    private Integer id;
    @SerializedName("userid")
    private Integer userId;
    private String status;
    @SerializedName("nextduedate")
    private String nextDueDate;
    @SerializedName("product")
    private Products products;
    private String username;
    private String password;

    public Integer getId() {
        return id;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public Products getProducts() {
        return products;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class Products {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
