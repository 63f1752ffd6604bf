package com.altero.pugpigbolt.util;

import java.lang.reflect.Constructor;

public class ClassUtils
{
    /** The class of that name, looked up in defaultPackage when the name has no package; null if absent. */
    public static Class<?> classFromName(String name, String defaultPackage)
    {
        try {
            // A name with a dot is taken as fully qualified. "Foo" with defaultPackage "a.b" is
            // looked up as "a.b.Foo".
            return Class.forName(name.contains(".") ? name : defaultPackage + "." + name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * A new instance of the named class, made with the first public constructor that takes
     * ctorArgs; null when the class is absent, is not a type, or cannot be made.
     */
    public static <T> T instanceFromName(String name, String defaultPackage, Class<T> type, Object... ctorArgs)
    {
        Class<?> clazz = classFromName(name, defaultPackage);
        if (clazz == null || !type.isAssignableFrom(clazz))
            return null;
        // getConstructors returns no fixed order, so when several constructors accept ctorArgs,
        // which one is used is not fixed.
        for (Constructor<?> constructor : clazz.getConstructors())
            if (accepts(constructor.getParameterTypes(), ctorArgs))
                try {
                    return type.cast(constructor.newInstance(ctorArgs));
                } catch (Exception | LinkageError e) {
                    // A constructor that throws gives null; the remaining constructors are not
                    // tried.
                    return null;
                }
        return null;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args)
    {
        if (parameterTypes.length != args.length)
            return false;
        for (int i = 0; i < args.length; ++i)
            if (args[i] != null && !box(parameterTypes[i]).isInstance(args[i]))
                return false;
        return true;
    }

    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // Only char is left, since void is never a parameter type.
        return Character.class;
    }
}
