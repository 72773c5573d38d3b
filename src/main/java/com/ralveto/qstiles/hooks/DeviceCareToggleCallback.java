/*
 * Turns a Kotlin one-argument function call into a call on DeviceCareHooks.onDeviceCareToggle. The
 * constructor captures fifteen values. invoke passes them on in constructor order, with the
 * unboxed Boolean argument last, and returns onDeviceCareToggle's result unchanged. This class
 * never reads or changes the captured objects itself. The two Ref.BooleanRef holders, the
 * WeakHashMaps and the views are held by reference, so any change onDeviceCareToggle makes to them
 * is seen by every other holder.
 */
package com.ralveto.qstiles.hooks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.WeakHashMap;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

// Carries the captured state into DeviceCareHooks.onDeviceCareToggle together with the new boolean value.
public final class DeviceCareToggleCallback implements Function1 {
    /**
     * The field order matches both the constructor parameters and onDeviceCareToggle's argument
     * order, so adding or reordering a field means changing all three together.
     */
    public final Ref.BooleanRef firstRef;
    public final SharedPreferences preferences;
    public final WeakHashMap firstMap;
    public final WeakHashMap secondMap;
    public final LinearLayout layout;
    public final Activity activity;
    public final int firstInt;
    public final int[] values;
    public final int secondInt;
    public final int thirdInt;
    public final String text;
    public final float scale;
    public final boolean flag;
    public final Ref.BooleanRef secondRef;
    public final ViewGroup parent;

    public DeviceCareToggleCallback(Ref.BooleanRef firstRef, SharedPreferences preferences, WeakHashMap firstMap, WeakHashMap secondMap, LinearLayout layout, Activity activity, int firstInt, int[] values, int secondInt, int thirdInt, String text, float scale, boolean flag, Ref.BooleanRef secondRef, ViewGroup parent) {
        this.firstRef = firstRef;
        this.preferences = preferences;
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.layout = layout;
        this.activity = activity;
        this.firstInt = firstInt;
        this.values = values;
        this.secondInt = secondInt;
        this.thirdInt = thirdInt;
        this.text = text;
        this.scale = scale;
        this.flag = flag;
        this.secondRef = secondRef;
        this.parent = parent;
    }

    @Override
    public final Object invoke(Object obj) {
        // The cast throws ClassCastException when the argument is not a Boolean, and unboxing
        // throws NullPointerException when it is null.
        return DeviceCareHooks.onDeviceCareToggle(this.firstRef, this.preferences, this.firstMap, this.secondMap, this.layout, this.activity, this.firstInt, this.values, this.secondInt, this.thirdInt, this.text, this.scale, this.flag, this.secondRef, this.parent, ((Boolean) obj).booleanValue());
    }
}
