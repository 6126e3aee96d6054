/*
 * Holds an HTTP status and body, and passed is true only for 200. The body is read as
 * '$'-separated fields: server, validity, reseller, pro flag. Every accessor splits the body
 * again, and a missing later field yields 0, null or false. For example, "h$100$r$true" gives h,
 * 100, r, true.
 */
package com.mitavio.activation;

public class AuthResponse {
    int statusCode;
    String data;
    public boolean passed;

    public AuthResponse(int statusCode, String data) {
        this.statusCode = statusCode;
        if (statusCode == 200) {
            passed = true;
        } else {
            passed = false;
        }
        this.data = data;
    }

    public int getStatusCode(){
        return statusCode;
    }


    /**
     * With no '$' in the body, the whole body is returned.
     */
    public String getServer() {
        String[] result = data.split("\\$");
        String server = result[0];
        return server;
    }


    public Long validity() {
        String[] result = data.split("\\$");
        if (result.length >= 2) {
            // Throws NumberFormatException if field 1 is not a whole number.
            return Long.valueOf(result[1]);
        } else {
            return 0L;
        }
    }

    public String getReseller() {
        String[] result = data.split("\\$");
        if (result.length >= 3) {
            return result[2];
        } else {
            return null;
        }
    }

    public boolean isProUser() {
        String[] result = data.split("\\$");
        if (result.length >= 4) {
            return Boolean.valueOf(result[3]);
        } else {
            return false;
        }
    }

    public String response() {
        return data;
    }
}
