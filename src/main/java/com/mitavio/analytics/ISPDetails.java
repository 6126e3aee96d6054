package com.mitavio.analytics;

import android.os.Bundle;

/**
 * What is known about the user's network: ISP, AS and organisation from the lookup, connection
 * type and SIM country from the device.
 */
public class ISPDetails {
    private String isp;
    private String as;
    private String org;
    private String connectionType;
    private String countryCode;
    private String countryName;

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setAs(String as) {
        this.as = as;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * All fields as analytics event parameters; unset ones are null.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("isp", isp);
        bundle.putString("as", as);
        bundle.putString("org", org);
        bundle.putString("connection_type", connectionType);
        bundle.putString("country_code", countryCode);
        bundle.putString("country_name", countryName);
        return bundle;
    }
}
