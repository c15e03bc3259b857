package arcade.simulator;

import arcade.exceptions.ExpressionResolverException;
import arcade.modelchecker.atomics.ArithmeticLogicExpression;

import java.util.BitSet;

/**
 * Resolves expressions (identifiers, etc.) given in the hardware-dependent
 * supported language to arithmetic logic expressions.
 */
public	abstract class HardwareDependentExpressionResolver
{
	/**
	 * Subclasses fill this set. getAddressesInFormula returns this same object rather than a copy,
	 * so callers see later updates and can change it.
	 */
	protected BitSet addressesInFormula = new BitSet();

	/**
	 * Resolves identifiers to their corresponding ArithmeticLogicExpressions.
	 *
	 * @param identifier
	 *          the identifier to resolve
	 * @param programCounter
	 *          the position in the program where the expression occurs
	 * @return An ArithmeticLogicExpression that corresponds to the provided
	 *         identifier in the context of the current hardware.
	 * @throws ExpressionResolverException
	 *           An error occurred during translation
	 */
	public abstract ArithmeticLogicExpression getALExpression(String identifier, int programCounter) throws ExpressionResolverException;

	/**
	 * Resolves an identifier at the given address with the given size. Flags
	 * may modify the behaviour depending on the subclass' implementation.
	 *
	 * @param identifier
	 *          the identifier to resolve
	 * @param address
	 *          the address of the value
	 * @param size
	 *          the size of the value
	 * @param flags
	 *          implementation dependent flags
	 * @return An ArithmeticLogicExpression representing the resolved value
	 * @throws ExpressionResolverException
	 *           An error occurred during translation
	 */
	public abstract ArithmeticLogicExpression getALExpression(String identifier, int address, int size, int flags) throws ExpressionResolverException;

	/**
	 * Calls {@link #getALExpression(String, int)} with programCounter=-1.
	 *
	 * @param identifier
	 *          the identifier to resolve
	 * @return An ArithmeticLogicExpression that corresponds to the provided
	 *         identifier in the context of the current hardware.
	 * @throws ExpressionResolverException
	 *           An error occurred during translation
	 * @see #getALExpression(String, int)
	 */
	public ArithmeticLogicExpression getALExpression(final String identifier) throws ExpressionResolverException
	{
		// Because this overload passes -1, subclasses must accept -1 as programCounter.
		return getALExpression(identifier, -1);
	}

	/**
	 * Calls {@link #getALExpression(String, int, int, int)} with flags=0.
	 */
	public final ArithmeticLogicExpression getALExpression(final String identifier, final int address, final int size) throws ExpressionResolverException
	{
		// This method is final, so flags=0 is always the default here; subclasses change only the
		// four-argument version.
		return getALExpression(identifier, address, size, 0);
	}

	/**
	 * @return a BitSet describing which addresses occur in the current formula.
	 */
	public BitSet getAddressesInFormula()
	{
		return addressesInFormula;
	}

}
