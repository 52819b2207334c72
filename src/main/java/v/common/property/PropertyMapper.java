/*
 * Copies every property whose key starts with a given prefix onto the matching member of an
 * object, converting the text to the member's type. setProperties selects the keys and strips the
 * prefix, setProperty tries a public one-argument setter and then a non-final field anywhere in
 * the class hierarchy, and toValue converts. The handler is asked about each candidate member, and
 * a property matching no allowed member is skipped without error.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import v.server.helper.ClassHelper;

/**
 * Sets the properties "&lt;propertiesPackage&gt;.&lt;name&gt;" on the member name of an object:
 * through a public setter, else through a non-final field, as the handler allows.
 */
public class PropertyMapper {

    /**
     * Decides per setter and per field whether mapping may write through it.
     */
    private final PropertyObjParserHandler handler;

    public PropertyMapper(PropertyObjParserHandler handler) {
        this.handler = handler;
    }

    public void setProperties(Object obj, Properties properties, String propertiesPackage) {
        String prefix = propertiesPackage + '.';
        for (String key : properties.stringPropertyNames()) {
            // The length check skips a key equal to the bare prefix, which would leave an empty
            // name; prefix "db." and key "db.url" give name "url".
            if (key.length() > prefix.length() && key.startsWith(prefix)) {
                setProperty(obj, key.substring(prefix.length()), properties.getProperty(key));
            }
        }
    }

    private void setProperty(Object obj, String name, String value) {
        Class<?> clazz = obj.getClass();
        // For name "url" this is "setUrl"; only the first character is upper-cased.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            // getMethods lists public methods including inherited ones; the first allowed match
            // wins, and a setter takes precedence over a field of the same name.
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1 && handler.allowMethod(m)) {
                    m.setAccessible(true);
                    m.invoke(obj, toValue(m.getParameterTypes()[0], value));
                    return;
                }
            }
            for (Field f : ClassHelper.getAllFields(clazz)) {
                if (f.getName().equals(name) && !Modifier.isFinal(f.getModifiers()) && handler.allowField(f)) {
                    f.setAccessible(true);
                    f.set(obj, toValue(f.getType(), value));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("property " + name + ": " + e, e);
        }
    }

    private static Object toValue(Class<?> type, String value) {
        if (type == String.class) {
            return value;
        }
        // Every non-String type is trimmed first, so " 80 " becomes 80; Boolean.valueOf gives
        // false for any text but "true" in any case.
        String v = value.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(v);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(v);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(v);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(v);
        } else if (type == char.class || type == Character.class) {
            return value.charAt(0);
        }
        throw new IllegalArgumentException("unsupported property type: " + type.getName());
    }
}
