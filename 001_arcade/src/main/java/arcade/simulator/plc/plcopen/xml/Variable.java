/*
 * Declares one PLCopen XML variable with a name attribute, a type and an optional initial value,
 * printed as declaration text of the form name : type := value;.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Variable declaration in a plcopen xml. 
 * 
 */
public class Variable {
    @XStreamAsAttribute
    public String name;
    public DataType type = new DataType();
    public Value initialValue;
    
    
    public Variable(){
        super();
    }

    @Override
    public String toString(){
        String s = initialValue!=null? " := "+ initialValue : "";
        return name + " : " + type + s + ";";
    }
    
    /**
     * Puts back a default type when XStream leaves the field null after reading.
     */
    private Object readResolve(){
    	if (type==null){
    		type = new DataType();
    	}
    	return this;
    }
}
