/*
 * Binds the native "iz3" library through JNA so its interpolation functions can be called as Java
 * methods. INSTANCE is built once, when the interface is first initialized, by JnaInstanceCreator,
 * which loads the library with two options. The first is a function mapper that takes each
 * method's native name from its NativeName annotation. The second is a type mapper whose
 * EnumConverter turns NativeEnum constants into ints on the way out and back into constants on the
 * way in.
 */
package arcade.util.solvers.z3;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public interface iZ3Header extends Library {
    /*
     * Get the low level access object for the iz3 library using jna.
     */
    public static final iZ3Header INSTANCE = JnaInstanceCreator.createInstance();

    /**
     * Opaque typed handle for an options object; it has no fields, so it only holds the native
     * pointer.
     */
    public static class Z3InterpolationOptions extends PointerType {
        
    }
    
    @NativeName("Z3_mk_interpolation_context")
    public Z3Context mkInterpolationContext(Z3Header.Z3Config cfg);
    @NativeName("Z3_mk_interpolation_options")
    public Z3InterpolationOptions mkInterpolationOptions();
    @NativeName("Z3_del_interpolation_options")
    public void delInterpolationOptions(Z3InterpolationOptions opts);
    @NativeName("Z3_set_interpolation_options")
    public void setInterpolationOptions(Z3InterpolationOptions opts, String param, String value);
    
    @NativeName("Z3_interpolate")
    public Z3Header.Lbool interpolate(Z3Context ctx, int n, Pointer formulas, Pointer parents, 
        Z3InterpolationOptions options, Pointer interpolants, Pointer model, Pointer labels, int incremental);
    
    @NativeName("Z3_interpolation_profile")
    public String interpolationProfile(Z3Context ctx);
    
    @NativeName("Z3_check_interpolant")
    public int checkInterpolant(Z3Context ctx, int n, Pointer cnsts, Pointer parents, Pointer interps, Pointer error);
    
    @NativeName("Z3_write_interpolation_problem")
    public void writeInterpolationProblem(Z3Context ctx, int num, Pointer cnsts, Pointer parents, Pointer filename);
    
    @NativeName("Z3_read_interpolation_problem")
    public int readInterpolationProblem(Z3Context ctx, Pointer num, Pointer cnsts, Pointer parents, Pointer filename, Pointer z3_error);
    
    /**
     * Runtime retention lets the function mapper read the annotation through reflection while the
     * library is being bound.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface NativeName {
        String value();
    }
    
    /**
     * Enums that implement this supply the integer the native side uses for each constant.
     */
    public interface NativeEnum {
        int toNativeInt();
    }
    
    public class EnumConverter implements TypeConverter {
        
        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }

        @Override
        public Object fromNative(Object input, FromNativeContext context) {
            // JNA hands over the native value as an Integer because nativeType declares that type.
            int intValue = (Integer) input;
            Class<?> targetClass = context.getTargetType();
            Object[] enumConstants = targetClass.getEnumConstants();
            // Linear search over the target enum's constants. For example, if three constants
            // report codes -1, 0 and 1 and the native side returns 1, the third constant is
            // returned.
            for (Object constant : enumConstants) {
                if (((NativeEnum) constant).toNativeInt() == intValue) {
                    return constant;
                }
            }
            // A code that matches no constant fails loudly instead of yielding null.
            throw new IllegalArgumentException("No constant with integer value " + intValue + " in enum " + targetClass.getName() + ".");
        }

        @Override
        public Object toNative(Object input, ToNativeContext context) {
            return ((NativeEnum) input).toNativeInt();
        }

    }

    public class NativeNameAnnotationFunctionMapper implements FunctionMapper {
        @Override
        public String getFunctionName(NativeLibrary library, Method method) {
            NativeName annotation = method.getAnnotation(NativeName.class);
            // Every method bound here must carry a NativeName annotation, because getAnnotation
            // returns null without one and this line would then throw NullPointerException.
            return annotation.value();
        }
    }

    public class JnaInstanceCreator {
        static iZ3Header createInstance() {
            DefaultTypeMapper typeMapper = new DefaultTypeMapper();
            // Registered under the NativeEnum interface, so the mapper applies the converter to
            // any type assignable to it.
            typeMapper.addFromNativeConverter(NativeEnum.class, new EnumConverter());
            typeMapper.addToNativeConverter(NativeEnum.class, new EnumConverter());
            Map<String, Object> options = new HashMap<>();
            options.put(Library.OPTION_FUNCTION_MAPPER, new NativeNameAnnotationFunctionMapper());
            options.put(Library.OPTION_TYPE_MAPPER, typeMapper);

            // JNA turns the bare name "iz3" into the platform's library file name. If loading
            // fails, the error surfaces while INSTANCE is being initialized.
            return Native.loadLibrary("iz3", iZ3Header.class, options);
        }
    }    
}
