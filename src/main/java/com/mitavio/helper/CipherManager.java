package com.mitavio.helper;

/**
 * Decrypts nothing: decrypt returns its input unchanged.
 */
public class CipherManager {

    public CipherManager(byte[] key) {
    }

    public String decrypt(String token) {
        return token;
    }
}
