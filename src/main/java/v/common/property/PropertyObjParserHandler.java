/*
 * Filter deciding which setters and fields property mapping may write.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface PropertyObjParserHandler {

	boolean allowMethod(Method m);

	boolean allowField(Field f);
}
