package arcade.util;

public class ClassUtils {

    /**
     * Returns the wrapper class of a primitive class (e.g. Integer for int); any other class is
     * returned as it is.
     */
    public static Class<?> toNonPrimitive(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Void.class;
    }
}
