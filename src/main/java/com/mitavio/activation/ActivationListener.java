/*
 * Callback that reports the activation outcome, with a message and status code.
 */
package com.mitavio.activation;

public interface ActivationListener {
    public void onActivationStatusChanged(boolean success, String errorMessage,int statusCode);
}
