// Stands for the hooked camera app's viewfinder activity (absent here); SamsungCameraHooks knows it by its name.
package com.sec.android.app.camera;

import android.app.Activity;

public class Camera extends Activity {
}
