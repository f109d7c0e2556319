/*
 * Holds one package name, starting as "", as stored in the disallowed_apps table.
 */
package com.valtavo.intothedarknew.model;

/** An app kept out of the VPN tunnel. */
public class AppsListModel {
    private String pkgName = "";

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
