package v.server.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClassHelper {

    private ClassHelper() {
    }

    /**
     * Creates an instance through the no-argument constructor, also a non-public one.
     */
    public static <T> T newObj(Class<T> clazz) {
        try {
            Constructor<T> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fields declared by the class and all its superclasses.
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields;
    }

    public static Method getInitMethod(Class<?> clazz) {
        return getPublicMethod(clazz, "init");
    }

    public static Method getDestoryMethod(Class<?> clazz) {
        return getPublicMethod(clazz, "destory");
    }

    /**
     * The public no-argument method of that name, made callable when its class is not public, or
     * null.
     */
    private static Method getPublicMethod(Class<?> clazz, String name) {
        try {
            Method m = clazz.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
