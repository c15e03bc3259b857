package arcade.modelchecker.onthefly;

import arcade.modelchecker.Formula;
import arcade.modelchecker.FormulaStatus;

/**
 * F is the formula type a checker accepts; checking may be interrupted.
 */
public interface ModelChecker<F extends Formula>
{
	/* Start the model checking.
	 * Pre: the mc is fully loaded/initialized.
	 * @return FormulaStatus of the checked formula. */
	public FormulaStatus doModelChecking() throws InterruptedException;
}
