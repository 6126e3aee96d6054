/*
 * Callback that passes permission request results on to the fragment.
 */
package com.mitavio.activation;

public interface PermissionGrantedListener {
    void onPermissionGranted(int requestCode, String[] permissions, int[] grantResults);
}
