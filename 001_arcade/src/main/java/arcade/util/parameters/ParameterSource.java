package arcade.util.parameters;

import arcade.util.ClassUtils;

import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract parameter source. Implementations provide access to a parameter source, such as launch configurations.
 * The base class provides default values, and methods to fill the fields of a parameter class.  
 * 
 */
public abstract class ParameterSource {

	/**
	 * Get the associated value from the first {@link String} key successfully found in the supplied array of {@link String} keys.
	 * 
	 * @param type			Type of the value to be returned.
	 * @param optional		If the parameter value is optional, and a mapping to value is not found, then return 'null'.
	 * @param keys			Array of {@link String} keys in order of preference.
	 * @return 				Object - value associated to the successful key.
	 */
	public abstract Object get(Class<?> type, boolean optional, String... keys);

	/**
	 * Creates a parameter object with all the member fields filled. 
	 * 
	 * @param paramClass	User defined parameter class.
	 * @return 				Parameter object.
	 */
	public <P> P createParameters(Class<P> paramClass) {
		ReflectionProvider reflectionProvider = JVM.newReflectionProvider();
		P p = (P)reflectionProvider.newInstance(paramClass);
		// getFields lists only public fields, inherited ones included, so non-public fields are
		// never filled.
		for (Field f : paramClass.getFields()) {
			// Example: field x declared in Base and read through subclass Sub gives name1 "Sub.x"
			// and name2 "Base.x".
			String name1 = paramClass.getSimpleName() + "." + f.getName();
			String name2 = f.getDeclaringClass().getSimpleName() + "." + f.getName();
			
			boolean isOptional = f.isAnnotationPresent(OptionalParameter.class);
			
			Object value;
			
			// MCU-specific fields try the concrete class key first, then the declaring class key.
			// Other fields use only the declaring class key.
			if (f.isAnnotationPresent(McuSpecificParameter.class)) {
				value = get(f.getType(), isOptional, name1, name2);
			} else {
				value = get(f.getType(), isOptional, name2);
			}
			
			// Every public field is written, with null for a missing optional one. The declaring
			// class selects the right field when a name is shadowed.
			reflectionProvider.writeField(p, f.getName(), value, f.getDeclaringClass());
		}
		return p;
	}

	/**
	 * Returns a {@link Map} containing all default values for the given parameter class.
	 * 
	 * @param paramClass	User defined parameter class.
	 * @return 				Map from keys to parameter default values.
	 */
	public static Map<String, Object> getDefaults(Class<?> paramClass) {
		Map<String, Object> defaults = new HashMap<String, Object>();
		
		try {
			// The hook must be declared on this exact class, since inherited methods are not
			// found. It must be static, because it is invoked with no receiver.
			Method getDefaultsMethod = paramClass.getDeclaredMethod("getDefaults");
			getDefaultsMethod.setAccessible(true);
			defaults.putAll((Map<String, Object>)getDefaultsMethod.invoke(null));
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
			throw new IllegalArgumentException("Error while executing method `getDefaults()` of class: "+paramClass.getSimpleName()+". Reason: " + e.toString());
		} catch (NoSuchMethodException e) {
			// that's ok, we just proceed
		}
		

		// Only fields declared in this class are scanned, non-public ones included. Keys use this
		// class's name, matching name2 in createParameters.
		for (Field f : paramClass.getDeclaredFields()) {
			DefaultValue defaultAnnotation = f.getAnnotation(DefaultValue.class);
			
			if (defaultAnnotation == null) {
				continue;
			}
			
			if (f.getAnnotation(McuSpecificParameter.class) != null) {
				throw new IllegalArgumentException("No default allowed for MCU specific parameter. Specify in static getDefaults() method or in PreferenceInitializer.");
			}
			
			try {
				// This exception is caught below and rethrown wrapped, with the field name in the
				// message.
				if (defaults.containsKey(paramClass.getSimpleName() + "." + f.getName())) {
					throw new IllegalArgumentException("Default value for '"+paramClass.getSimpleName() + "." + f.getName()+"' specified twice (check getDefaults method)!");
				}
				defaults.put(paramClass.getSimpleName() + "." + f.getName(), convertStringToType(defaultAnnotation.value(), f.getType()));
			} catch (Exception e) {
				throw new IllegalArgumentException("Failed to get default value for: "+paramClass.getSimpleName()+"."+f.getName(), e);
			}
		}
		
		return defaults;
	}

	/**
	 * Converts a {@link String} to an {@link Object} of the given values type.
	 * 
	 *  @param s 			The given {@link String}.
	 *  @param type 		The desired class type of the value to be returned.
	 *  @return 			An object representing the converted value. 
	 */
	public static Object convertStringToType(String s, Class<?> type) {
		type = ClassUtils.toNonPrimitive(type);
		// Enum constants match on their exact, case-sensitive toString text.
		if (type.isEnum()) {
			for (Object e : type.getEnumConstants()) {
				if (e.toString().equals(s)) {
					return e;
				}
			}
			throw new IllegalArgumentException();
		} else if (type ==  Boolean.class) {
			// Any text other than "true" in any letter case gives false and never throws.
			return Boolean.parseBoolean(s);
		} else if (type ==  Byte.class) {
			// Decodes as an int and keeps the low 8 bits, so "0xFF" gives -1 and "300" gives 44.
			return (byte)(int)Integer.decode(s);
		} else if (type ==  Double.class) {
			return Double.parseDouble(s);
		} else if (type ==  Float.class) {
			return Float.parseFloat(s);
		} else if (type ==  Integer.class) {
			// decode accepts "0x", "#" and leading-zero octal, so "010" yields 8.
			return Integer.decode(s);
		} else if (type ==  Long.class) {
			return Long.decode(s);
		} else if (type ==  String.class) {
			return s;
		} else {
			throw new IllegalArgumentException();
		}
	}

}
