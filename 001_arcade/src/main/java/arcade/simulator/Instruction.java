/*
 * Base class for decoded instructions. It holds the address set through setAddress and gives
 * defaults for subclasses to override: no branch, and an operand count of -1.
 */
package arcade.simulator;

public abstract class Instruction
{
	public static enum BranchType
	{
		NO_BRANCH,
		BRANCH,
		CALL,
		JMP,
		RETURN,
		IJMP,
		ICALL;
	}

	protected int address;

	public void setAddress(final int address)
	{
		this.address = address;
	}

	public int getAddress()
	{
		return address;
	}

	public BranchType getBranchType()
	{
		return BranchType.NO_BRANCH;
	}

	/**
	 * Only meaningful for branching subclasses. This default trips an assertion when assertions
	 * are enabled and otherwise returns 0.
	 */
	public int getBranchAddress(final int currentAddress)
	{
		assert (false);
		return 0;
	}

	public int getOperandCount()
	{
		return -1;
	}

}
