// Stand-in for the Xposed framework's API (the host program that loads this module); no registry serves it.
// It records hooks per member, and invokeHooked runs a member the way the hooked app's call would reach it
// under the real framework: before-callbacks, the original (unless one set a result or throwable), after-callbacks.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    /** Set to stand for a framework that can hook nothing in this process: each hook then fails. */
    public static volatile boolean refusesHooks;

    private XposedBridge() {}

    public static void log(String text) {
        System.out.println(text);
    }

    public static void log(Throwable t) {
        t.printStackTrace(System.out);
    }

    public static synchronized XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        if (refusesHooks) throw new IllegalStateException("Cannot hook " + hookMethod);
        List<XC_MethodHook> list = HOOKS.computeIfAbsent(hookMethod, k -> new ArrayList<>());
        if (!list.contains(callback)) list.add(callback);
        return callback.new Unhook(hookMethod);
    }

    /** Hooks each method that the class itself declares under that name. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new LinkedHashSet<>();
        for (Method m : hookClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) unhooks.add(hookMethod(m, callback));
        }
        return unhooks;
    }

    public static synchronized void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> list = HOOKS.get(hookMethod);
        if (list != null) list.remove(callback);
    }

    /** The callbacks now on a member, in the order they run before it. */
    public static synchronized List<XC_MethodHook> hooksOf(Member member) {
        List<XC_MethodHook> list = HOOKS.get(member);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Every callback now on any member. */
    public static synchronized List<XC_MethodHook> allHooks() {
        List<XC_MethodHook> all = new ArrayList<>();
        for (List<XC_MethodHook> list : HOOKS.values()) all.addAll(list);
        return all;
    }

    /** Forgets every hook, as a new process would. */
    public static synchronized void clearHooks() {
        HOOKS.clear();
    }

    /**
     * Calls a member as the hooked app would: each before-callback, then the original through reflection
     * unless a callback set a result or a throwable, then each after-callback in reverse order.
     * Returns the result or throws the throwable that the call ends with.
     */
    public static Object invokeHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = hooksOf(member);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (XC_MethodHook callback : callbacks) {
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(null);
                param.returnEarly = false;
                continue;
            } finally {
                ran++;
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginal(member, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        // A constructor's callbacks after it see the object it built.
        if (member instanceof Constructor && param.thisObject == null) param.thisObject = param.getResult();
        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                if (lastThrowable == null) param.setResult(lastResult);
                else param.setThrowable(lastThrowable);
            }
        }
        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }

    /** Runs the member itself, with no callbacks. */
    public static Object invokeOriginal(Member member, Object thisObject, Object[] args)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        if (member instanceof Method) {
            Method m = (Method) member;
            m.setAccessible(true);
            return m.invoke(thisObject, args);
        }
        Constructor<?> c = (Constructor<?>) member;
        c.setAccessible(true);
        return c.newInstance(args);
    }
}
