/*
 * Orders objects by the natural ordering of one public field, which is looked up by reflection
 * once in the constructor; any lookup or compare failure goes to `Exceptions.handle`, and
 * `compare` returns 0.
 */
package com.veldatro.android.tools;

import java.lang.reflect.Field;
import java.util.Comparator;

public class ComparableComparator implements Comparator<Object> {

	private Field mField;

	public ComparableComparator(Class<?> klass, String field) {
		try {
			mField = klass.getField(field);
		} catch (Exception e) {
			Exceptions.handle(e);
		}
	}

	@Override
	public int compare(Object t1, Object t2) {
		int result = 0;
		try {
			Comparable v1 = (Comparable) mField.get(t1);
			Comparable v2 = (Comparable) mField.get(t2);
			result = v1.compareTo(v2);
		} catch (Exception e) {
			Exceptions.handle(e);
		}
		return result;
	}

}
