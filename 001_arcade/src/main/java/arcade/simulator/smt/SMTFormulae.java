/*
 * Holds only the SMTTime enum, whose two values are PRE and POST.
 */
package arcade.simulator.smt;

public final class SMTFormulae {
    
    public static enum SMTTime {
        
        PRE,
        POST;
        
    }
     
}
