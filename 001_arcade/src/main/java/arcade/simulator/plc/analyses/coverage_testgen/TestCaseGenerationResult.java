package arcade.simulator.plc.analyses.coverage_testgen;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import java.util.List;
import java.util.Map;

/**
 * Base for test case generation results. Subclasses supply the cases: getAllCases nests a list of
 * cases, each a list of maps from variable to value. The other getters read protected fields,
 * which a subclass sets.
 */
public abstract class TestCaseGenerationResult {

    /**
     * The abstraction domain used for the test case generation
     */
    protected AbstractValue domain;

    /**
     * The main function block of the program
     */
    protected PlcVariable.GenericIRFunctionBlock fb;

    /**
     * Whether unchecked elements exist
     */
    protected boolean existUnchecked;

    /**
     * Whether unreachable elements exist
     */
    protected boolean existUnreachable;

    /**
     * Returns the abstraction domain used for the test case generation
     *
     * @return AbstractionDomain the used domain
     */
    public AbstractValue getAbstractionDomain() {
        return this.domain;
    }

    /**
     * Returns the main function block of the program
     *
     * @return GenericFunctionBlock main function block
     */
    public PlcVariable.GenericIRFunctionBlock getMainFB() {
        return this.fb;
    }

    /**
     * Return a boolean indicator over the existence of unchecked elements
     *
     * @return boolean true iff unchecked elements exist
     */
    public boolean existUnchecked() {
        return this.existUnchecked;
    }

    /**
     * Return a boolean indicator over the existence of unreachable elements
     *
     * @return boolean true iff unreachable elements exist
     */
    public boolean existUnreachable() {
        return this.existUnreachable;
    }

    /**
     * Returns a list of witness elements
     *
     * @return the element list
     */
    public abstract List<List<Map<PlcVariable, PlcOperand.RValue>>> getAllCases();

}
