/*
 * Filled by Gson. success and services stay null when the JSON omits them, so a missing list is
 * different from an empty one.
 */
package com.valtavo.intothedarknew.model.callbacks;

import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import java.util.List;

/** The panel's list of the account's services. */
public class getServicesPanelCallback {
    private Boolean success;
    private List<getServicesPojo> services;

    public Boolean getSuccess() {
        return success;
    }

    public List<getServicesPojo> getServices() {
        return services;
    }
}
