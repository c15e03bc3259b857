/*
 * Builds one string from a collection, each element's toString followed by a newline; an empty
 * collection gives an empty string.
 */
package arcade.simulator.smt.pa;

import java.util.Collection;

public class Debug {
    
    public static String s(Collection<?> collection) {
        
        String string = "";
        
        for (Object element : collection) {
            
            string = new StringBuilder(string).append(element).append("\n").toString();
            
        }
        
        return string;
        
    }
    
}
