package com.mitavio.ads;

/**
 * Told once when a shown ad is over.
 */
public interface AdCompletionHandler {
    void adCompleted(boolean completed);
}
