/*
 * String helpers; isEmpty treats null and zero-length strings alike.
 */
package v.common.helper;

public final class StrUtil {

    private StrUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
