// Stand-in for the Xposed framework's API (the host program that loads this module); no registry serves it.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** What the host calls on the class that assets/xposed_init names, once per loaded package. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
