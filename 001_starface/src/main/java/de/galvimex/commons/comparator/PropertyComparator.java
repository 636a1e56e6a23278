package de.galvimex.commons.comparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Compares beans by one readable bean property, for example "name" or "position". The property
 * values must be Comparable; null values and beans sort first in ascending order.
 */
public class PropertyComparator<T> implements Comparator<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final boolean ascending;
	private final Map<Class<?>, Comparator<?>> customComparators = new HashMap<>();

	public PropertyComparator(String property, boolean ascending) {
		this.property = property;
		this.ascending = ascending;
	}

	/**
	 * Property values of that class are compared by the comparator instead of their natural order.
	 */
	public <V> void addCustomComparator(Class<V> type, Comparator<? super V> comparator) {
		customComparators.put(type, comparator);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(T o1, T o2) {
		Comparable v1 = (Comparable) readProperty(o1);
		Comparable v2 = (Comparable) readProperty(o2);
		int result;
		if (v1 == null || v2 == null) {
			result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		} else if (customComparators.containsKey(v1.getClass())) {
			result = ((Comparator) customComparators.get(v1.getClass())).compare(v1, v2);
		} else {
			result = v1.compareTo(v2);
		}
		return ascending ? result : -result;
	}

	private Object readProperty(T bean) {
		if (bean == null) {
			return null;
		}
		try {
			return PropertyUtils.getProperty(bean, property);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot read property '" + property + "' of " + bean.getClass().getName(), e);
		}
	}
}
