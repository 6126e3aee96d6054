package com.mitavio.ads;

/**
 * Ad networks an ad unit can belong to.
 */
public enum ADVendor {
    ADMOB
}
