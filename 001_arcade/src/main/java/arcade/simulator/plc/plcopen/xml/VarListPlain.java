/*
 * Holds a PLCopen XML variable list read by XStream, where each repeated "variable" element
 * becomes one entry of an implicit list with no wrapper element. toString prints the entries one
 * per line, and VarList puts its RETAIN marker in front of that text.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple list of variables as a FUP of a plcopen xml. 
 * 
 */
public class VarListPlain {
    @XStreamImplicit(itemFieldName="variable")
    public List<Variable> variables = new ArrayList<Variable>();
    
    @Override
    public String toString(){
        boolean first = true;
        String s = "";
        for (Variable v : variables){
            if (first){
                first = false;
                s = v.toString();
            }
            else {
                s+="\n"+v;
            }
        }
        return s;
    }
    
    /**
     * XStream calls this after reading, and the list can be null when no element was read, so an
     * empty list is put back.
     */
    protected Object readResolve(){
    	if (variables==null){
    		variables = new ArrayList<Variable>();
    	}
    	return this;
    }
}
