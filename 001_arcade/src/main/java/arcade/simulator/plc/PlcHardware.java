package arcade.simulator.plc;

import arcade.simulator.Hardware;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

import java.util.Vector;

public abstract class PlcHardware extends Hardware
{
	protected PlcProgram program;
	/**
	 * Stays -1 until a subclass assigns it; getProgramCounter returns it unchanged.
	 */
	protected int programCounter = -1;
	
	/**
	 * Creates a new Hardware for a given PLC program.
	 * 
	 * @param program
	 */
	public PlcHardware(PlcProgram program, PlcSimulatorParameters parameters, StaticAnalysisResult saResult)
	{
		super(parameters, saResult);
		this.program = program;
	}
	
    @Override
    public int getProgramCounter()
    {
        return programCounter;
    }
    
    /**
     * Instance (reference) of the program organization unit from which execution starts.
     */
    abstract public PlcVariable.FunctionBlock getMainProgramOrganizationInstance();

    /**
     * The program executed by this hardware.
     */
    @Override
    public PlcProgram getProgram()
    {
        return this.program;
    }
    
    @Override
    public int getRegisterAddress(String name)
    {
        // Always throws AssertionError, even with Java assertions disabled. PLC hardware cannot be
        // asked for registers by name.
        throw new AssertionError();
    }
    
    /**
     * Returns textual descriptions of the variables of the given storage class in this Hardware instance.
     * 
     * @param storageClass
     * @return vector of string arrays, one per variable
     */
    protected abstract Vector<String[]> getVarString(StorageClass storageClass, boolean verboseMode);

}
