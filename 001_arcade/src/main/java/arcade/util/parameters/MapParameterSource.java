package arcade.util.parameters;

import arcade.util.ClassUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A parameter source that gets entries from a {@link Map}.
 * 
 */
public class MapParameterSource extends ParameterSource {
	
	/**
	 * A key may map to null; such a key still counts as present.
	 */
	Map<String, Object> map = new HashMap<String, Object>();
	/**
	 * May be null, in which case a lookup ends in this map.
	 */
	ParameterSource parentSource;

	/**
	 * Creates a new MapParameterSource.
	 * 
	 * @param parentSource	Optional {@link ParameterSource} which provides the values which are not included in the {@link Map}.
	 */
	public MapParameterSource(ParameterSource parentSource) {
		this.parentSource = parentSource;		
	}

	public MapParameterSource() {
		this(null);
	}

	/**
	 * Inserts a new entry in the map.
	 * 
	 * @param key		A {@link String} key to associate with the specified value.
	 * @param value		The value to be associated with the specified key.
	 */
	public void put(String key, Object value) {
		map.put(key, value);
	}
	
	/**
	 * Inserts multiple entries in the map.
	 * 
	 * @param values	Map containing multiple keys with associated values to insert.
	 */
	public void putAll(Map<String, Object> values) {
		map.putAll(values);
	}


	/**
	 * Returns the value associated with the key, or 'null' if there is no map entry for this key.
	 * 
	 * @param key		The key whose associated value is to be returned.
	 * @return			The value or null.
	 */
	public Object get(String key) {
		return map.get(key);
	}

	/**
	 * Returns true if the map contains the key, or false if not.
	 * 
	 * @param key		The key whose presence in the map is to be tested.
	 * @return			True or false, whether the key is present in the map.
	 */
	public boolean contains(String key) {
		return map.containsKey(key);
	}
	
	
	/**
	 * Attempts to get the appropriate value from the first {@link Map} key successfully found in the supplied array
	 * of {@link String} keys. Falls back to the parent source if no key is found.
	 * 
	 * @param keys		Array containing key(s). The first key to successfully find a map entry will have its value returned.
	 * @return			Object, value found associated to the successful key.
	 */
	@Override
	public Object get(Class<?> type, boolean optional, String... keys) {

		// Boxes primitive types, because int.class.isInstance is false for every value.
		type = ClassUtils.toNonPrimitive(type);

		// Keys are tried in order, and the first key present wins even if later keys also exist.
		for (String key : keys) {
			if (map.containsKey(key)) {
				Object value = map.get(key);
				// A present null is returned without checking optional and ends the search. A
				// value of the wrong type throws rather than trying the next key.
				if (value == null || type.isInstance(value)) {
					return value;
				} else {
					throw new IllegalArgumentException("Parameter "+Arrays.asList(keys).toString()+" has wrong type.");
				}
			}
		}
		// The parent is asked only when none of the keys is present here. It receives the boxed
		// type.
		if (parentSource != null) {
			return parentSource.get(type, optional, keys);
		}
		if (optional) {
			return null;
		}
		throw new IllegalArgumentException("Parameter "+Arrays.asList(keys).toString()+" not available.");
	}
	
}
