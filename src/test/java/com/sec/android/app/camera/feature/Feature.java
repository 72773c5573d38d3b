// Stands for the hooked camera app's feature table (absent here): one boolean lookup by flag name, as SamsungCameraHooks hooks it.
package com.sec.android.app.camera.feature;

public class Feature {
    /** Stock answer: the lab features are off. */
    public static boolean getBoolean(String key) {
        return false;
    }
}
