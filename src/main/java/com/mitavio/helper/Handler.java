package com.mitavio.helper;

/**
 * An action to run later, for example on the UI thread through Utils.runOnUi.
 */
public interface Handler {
    void action();
}
