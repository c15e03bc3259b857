package arcade.simulator.plc.splitter;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.util.SourcePosition;

/**
 * The PlcSplitter can refine for different reasons, this class is used to track those reasons.
 * This allows to create easier to understand error messages.
 * <p>
 * There are two types of messages: root causes and secondary causes.
 * A secondary cause is an additional explanation for another reason.
 * For example the instruction "if (a > 5)" can trigger two reasons:
 * <p>
 * 1. a is bool, therefore the refine is necessary
 * 2. a is a connected input, therefore the refine is necessary
 * <p>
 * To create a nice refine message this class holds an additional previous reason to it as in:
 * <p>
 * 1. The variable a is of type bool, refined since a is connected to an input.
 * <p>
 * To not confuse the user, we make secondary reasons printable: the previous reason is appended after 'refined because'
 * <p>
 * There is only one root cause, while secondary causes can be stacked indefinitely.
 */
public abstract class RefineReason {
    /**
     * This message should be readable by humans and printed in a refine list
     *
     * @return the reason for refinement as a String
     */
    public abstract String getMessage();

    /**
     * Get the source position that has lead to a refinement.
     *
     * @return the source position
     */
    public abstract SourcePosition getSourcePosition();


    /**
     * A root cause for refinement of the value range
     */
    public abstract static class RootCause extends RefineReason {
    }

    /**
     * The abstraction of local variables is disabled
     */
    public static class LocalVarWithoutAbstraction extends RootCause {
        /**
         * Must be non-null: getMessage and getSourcePosition both dereference it.
         */
        PlcVariable var = null;

        /**
         * Construct the reason with the variable stored in the state space
         *
         * @param var the variable
         */
        public LocalVarWithoutAbstraction(PlcVariable var) {
            this.var = var;
        }

        @Override
        public String getMessage() {
            return "Abstraction of local variables is disabled and the variable '" + var.getIdentifierName() + "' is stored in the state space.";
        }

        @Override
        public SourcePosition getSourcePosition() {
            return var.getSourcePosition();
        }
    }

    /**
     * The abstraction of input variables is disabled
     */
    public static class InputWithoutAbstraction extends RootCause {
        PlcVariable var;

        /**
         * Construct the reason with the input variable
         *
         * @param var the variable
         */
        public InputWithoutAbstraction(PlcVariable var) {
            this.var = var;
        }

        @Override
        public String getMessage() {
            return "Abstraction of inputs is disabled and the variable '" + var.getIdentifierName() + "' is an input value.";
        }

        @Override
        public SourcePosition getSourcePosition() {
            return var.getSourcePosition();
        }
    }

    /**
     * A reason given as free text
     */
    public static class Message extends RootCause {
        private String message;

        public Message(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public SourcePosition getSourcePosition() {
            // Free-text reasons carry no user variable, so they report the internal position
            // rather than a location in the PLC source.
            return PlcSourcePosition.internalSourcePosition;
        }
    }

    /**
     * Conditional control flow was encountered
     */
    public static class ConditionalControlFlow extends RootCause {
        @Override
        public String getMessage() {
            return "conditional control flow";
        }

        @Override
        public SourcePosition getSourcePosition() {
            return PlcSourcePosition.internalSourcePosition;
        }
    }

    /**
     * An arithmetic expression was encountered
     */
    public static class Formula extends RootCause {
        @Override
        public String getMessage() {
            return "formula";
        }

        @Override
        public SourcePosition getSourcePosition() {
            return PlcSourcePosition.internalSourcePosition;
        }
    }


    /**
     * A variable is accessed with an index that can be anything
     */
    public static class ArrayAccess extends RootCause {
        PlcVariable array;
        PlcOperand index;

        /**
         * Construct the reason with the accessed array and the index expression
         *
         * @param array the accessed array
         * @param index the non-const index expression
         */
        public ArrayAccess(PlcVariable array, PlcOperand index) {
            this.array = array;
            this.index = index;
        }

        @Override
        public String getMessage() {
            // The index operand is shown through its toString, so the message shows the expression
            // as the operand prints itself.
            return "The non-const expression '" + index + "' is used to access the array '" + array.getIdentifierName() + "'";
        }

        @Override
        public SourcePosition getSourcePosition() {
            // Reports the internal position even though the array variable has its own.
            return PlcSourcePosition.internalSourcePosition;
        }

    }

    /**
     * This reason describes another reason for the refine, but is not the primary cause of it
     */
    public static abstract class SecondaryCause extends RefineReason {
        /**
         * Must be non-null. It may be another SecondaryCause, so causes nest to any depth and end
         * at a RootCause.
         */
        private RefineReason previous;

        /**
         * Build a new reason with a previous refine reason
         *
         * @param previous the previous reason
         */
        public SecondaryCause(RefineReason previous) {
            this.previous = previous;
        }

        /**
         * Return the secondary cause.
         *
         * @return the previous reason
         */
        public RefineReason getSecondaryCause() {
            return previous;
        }

        /**
         * Get the message of the previous reason, prefixed with "because"
         *
         * @return the explanation taken from the previous reason
         */
        public String getSecondaryMessage() {
            // Recurses through the chain. For example, InputValue(a, new Formula()) prints "The
            // variable 'a' is an input, refined because\nformula". Each further level adds another
            // "refined because" line.
            return "because\n" + getSecondaryCause().getMessage();
        }

    }

    /**
     * Refinement because this variable is an input
     */
    public static class InputValue extends SecondaryCause {

        PlcVariable var;

        /**
         * Construct the reason with the input variable and a previous reason
         *
         * @param var        the variable
         * @param prevReason the previous reason
         */
        public InputValue(PlcVariable var, RefineReason prevReason) {
            super(prevReason);
            this.var = var;
        }

        @Override
        public String getMessage() {
            return "The variable '" + var.getIdentifierName() + "' is an input, refined " + getSecondaryMessage();
        }

        @Override
        public SourcePosition getSourcePosition() {
            // Unlike InputWithoutAbstraction, this reports the internal position, not the input
            // variable's declaration.
            return PlcSourcePosition.internalSourcePosition;
        }

    }

    /**
     * Error solving a binary operator
     */
    public static class BinaryOperation extends SecondaryCause {
        /**
         * Construct a binary operation reason with a previous reason for the parameters
         *
         * @param previous reason why one of the params were refined
         */
        public BinaryOperation(RefineReason previous) {
            super(previous);
        }

        @Override
        public String getMessage() {
            return "solving operation with two operands, refined " + getSecondaryMessage();
        }

        @Override
        public SourcePosition getSourcePosition() {
            return PlcSourcePosition.internalSourcePosition;
        }

    }

}
