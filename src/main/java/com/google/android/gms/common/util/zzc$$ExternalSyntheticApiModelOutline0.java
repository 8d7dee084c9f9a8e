/*
 * Static helpers that build a DelegateLastClassLoader and read a ClassValue entry for a class.
 */
package com.google.android.gms.common.util;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        // After the boot class path, this loader searches its own dex path before asking the
        // parent loader.
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ Object m(ClassValue<?> classValueCtorCache$cache$1, Class cls) {
        // ClassValue.get computes the value for cls on first lookup and returns the stored one
        // afterwards.
        return classValueCtorCache$cache$1.get(cls);
    }

    public static /* synthetic */ void m() {
    }
}
