/*
 * Runtime field annotation whose text getDefaults converts to the field's type, keyed as
 * "SimpleClass.field".
 */
package arcade.util.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a parameter's default value.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DefaultValue {
	// Integers accept decode forms such as "0x1F"; enums match a constant's toString.
	String value();
}
