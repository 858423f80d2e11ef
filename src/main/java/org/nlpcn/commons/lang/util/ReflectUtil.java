/*
 * Converts a string into the boxed Integer, Double, Float or Long named by the class. String and
 * every other class get the string back unchanged.
 */
package org.nlpcn.commons.lang.util;

public class ReflectUtil {
	
	public static Object conversion(String value, Class<?> clazz) {
		Object result = value;
		// Primitive classes such as int.class do not equal Integer.class, so they fall through and
		// return the string. Parse errors propagate to the caller.
		if (!String.class.equals(clazz)) {
			if (Integer.class.equals(clazz)) {
				result = Integer.parseInt(value);
			} else if (Double.class.equals(clazz)) {
				result = Double.parseDouble(value);
			} else if (Float.class.equals(clazz)) {
				result = Float.parseFloat(value);
			} else if (Long.class.equals(clazz)) {
				result = Long.parseLong(value);
			}
		}
		return result;
	}
}
