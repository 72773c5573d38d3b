// Stands for Device Care's one-button widget settings screen in the hooked app (absent here); DeviceCareHooks knows it by its name.
package com.samsung.android.sm.widgetapp.settings;

import android.app.Activity;

public class SMOneButtonWidgetSettingsActivity extends Activity {
}
