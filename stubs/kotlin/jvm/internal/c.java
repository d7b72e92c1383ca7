// Stand-in for the Kotlin runtime's class reference over a Java class; a() returns that class.
package kotlin.jvm.internal;

import types.ClassRef;

public final class c implements ClassRef {
    private final Class<?> jClass;

    public c(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Class<?> a() {
        return jClass;
    }
}
