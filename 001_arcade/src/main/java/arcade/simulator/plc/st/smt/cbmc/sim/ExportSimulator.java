/*
 * Writes a PLC program's main control-flow graph, together with a safety formula and a scan-cycle
 * bound, out as text models for external checkers instead of checking anything itself. check
 * restores the initial state, renders two C programs and one NuSMV model from the same hardware,
 * and saves them under the dump directory. Each exporter walks the instructions of the main CFG
 * and turns operands into target syntax through a stack-based operand visitor, whose getResult
 * must be called once after each top-level accept. Both encodings model one loop: execution starts
 * at the CFG exit location, the formula is tested where a Return ends a cycle, inputs then get
 * fresh nondeterministic values, a cycle counter grows and control jumps back to the entry until
 * the bound is passed. A further SMV variant maps every integer type to unbounded integers instead
 * of fixed-width words.
 */
package arcade.simulator.plc.st.smt.cbmc.sim;

import arcade.errors.NotImplementedError;
import arcade.errors.ShouldNotBeReachableError;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.st.smt.cbmc.PlcCycleBmcHardware;
import arcade.simulator.plc.st.smt.cfg.Cfg;
import arcade.simulator.plc.st.smt.cfg.CfgInstruction;
import arcade.simulator.plc.st.smt.cfg.CfgInstructionVisitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A PlcBmcSimulator that answers no query itself but writes model files for outside tools; it
 * works on the hardware held by the superclass, which check casts to PlcCycleBmcHardware, so that
 * must be its real type.
 */
public class ExportSimulator extends PlcBmcSimulator {
    /**
     * Root folder of all dumps; check writes into its esbmc, cpachecker and nusmv subfolders and
     * creates them on demand.
     */
    final Path dumpDirPath;

    public ExportSimulator(PlcCycleBmcHardware plc, PlcSimulatorParameters parameters) {
        super(plc, parameters);
        // A leading tilde is replaced by the user.home system property, so "~/dumps" resolves to
        // the dumps folder in the home directory; the ^ anchor means only a tilde at the very
        // start is expanded, and a path without one is used as given, relative paths resolving
        // against the working directory.
        dumpDirPath = Paths.get(parameters.exportDumpPath.replaceFirst("^~", System.getProperty("user.home")));
    }

    /**
     * Renders and writes the three models for one formula and bound, then reports TRUE without
     * running any tool on them.
     */
    @Override
    public FormulaStatus check(CtlFormula formula, int cycleBound) {
        // The state is restored before any exporter runs because every exporter writes each
        // variable's makeRValue result as its initial value, so the dumps start from the initial
        // state rather than from whatever an earlier run left behind.
        plc.restore(getInitialState());
        // The two C dumps differ only in the last flag: the second also declares extern
        // nondeterministic source functions, and it is the one saved under the cpachecker folder,
        // while the first goes under esbmc.
        String esbmcDump = CExporter.dump((PlcCycleBmcHardware) plc, formula, cycleBound, false);
        String cpaDump = CExporter.dump((PlcCycleBmcHardware) plc, formula, cycleBound, true);
        String nusmvDump = SmvExporter.dump((PlcCycleBmcHardware) plc, formula, cycleBound);
        // Characters other than letters, digits, dot and minus become underscores so the formula
        // can be part of a file name; for example "AG(x > 0)" becomes "AG_x___0_". The length test
        // that follows is applied to this sanitized text.
        String formulaStr = formula.getFormulaString().replaceAll("[^a-zA-Z0-9.-]", "_");
        // long formulas are replaced by their hash code to keep file names short
        formulaStr = (formulaStr.length() > 100 ? String.valueOf(formula.hashCode()).replaceAll("[^a-zA-Z0-9.-]", "_") : formulaStr);
        // All three files share one base name built from the main program instance name, the bound
        // and the formula text, and differ only in folder and extension; with instance Main, bound
        // 5 and formula text AG_x___0_ the ESBMC file is esbmc/Main_cyclBnd5_AG_x___0_.c under the
        // dump root. A negative hash code from the long-formula fallback keeps its minus sign,
        // because the filter lets minus through.
        Path esbmcDumpFilePath = Paths.get(dumpDirPath + "/esbmc/" + plc.getMainProgramOrganizationInstance().getIdentifierName() + "_cyclBnd" + cycleBound + "_" + formulaStr + ".c");
        Path cpaDumpFilePath = Paths.get(dumpDirPath + "/cpachecker/" + plc.getMainProgramOrganizationInstance().getIdentifierName() + "_cyclBnd" + cycleBound + "_"  + formulaStr + ".c");
        Path nusmvDumpFilePath = Paths.get(dumpDirPath + "/nusmv/" + plc.getMainProgramOrganizationInstance().getIdentifierName() + "_cyclBnd" + cycleBound + "_"  + formulaStr + ".smv");
        try {
            // createDirectories also creates missing ancestors of the dump root and succeeds when
            // the folders already exist, so repeated checks need no setup.
            Files.createDirectories(esbmcDumpFilePath.getParent());
            Files.createDirectories(cpaDumpFilePath.getParent());
            Files.createDirectories(nusmvDumpFilePath.getParent());
            // Files.write without options creates the file or truncates it, so a rerun with the
            // same program, bound and formula replaces the earlier file; getBytes encodes with the
            // platform default charset.
            Files.write(esbmcDumpFilePath, esbmcDump.getBytes());
            Files.write(cpaDumpFilePath, cpaDump.getBytes());
            Files.write(nusmvDumpFilePath, nusmvDump.getBytes());
        } catch (IOException e) {
            // A failure is only printed and the method goes on to return; because all six steps
            // share one try block, a failure on an earlier folder or file skips every step after
            // it.
            e.printStackTrace();
        }
        // the status is returned regardless of the exported programs
        return FormulaStatus.TRUE;
    }

    /**
     * Utility class for transforming a hardware representation to a C-like program.
     */
    private static class CExporter {
        /**
         * Dumps a program representation of the given hardware and bounded safety formula in C.
         * The result is exported as a string.
         * The given cycleBound is checked after every reaching {@link CfgInstruction.Return}
         * instruction to determine whether to continue execution.
         * THe given formula is checked upon reaching the return instruction, right before
         * checking the cycle counter.
         * The program does not terminate instantly once the cycleBound is reached, but executes
         * until the next return instruction is reached.
         *
         * @param plc      the hardware to translate
         * @param formula  the CTL safety property to check in each cycle
         * @param cycleBound the number of scan cycles to unwind
         * @param exportNondetFuncs enables exporting some nondeterministic functions that
         *                          might be used other CPA-Checker
         * @return a string representing the generated C program
         */
        public static String dump(PlcCycleBmcHardware plc, CtlFormula formula, int cycleBound, boolean exportNondetFuncs) {
            // The whole program is a single main function: variable declarations first, then a
            // start label that jumps to the exit location, then one labelled block per CFG
            // instruction, each ending in a goto or a return.
            Cfg mainCfg = plc.getMainCfg();
            StringBuilder strBldr = new StringBuilder();
            // The header lines are C comments, so they carry the formula and bound into the file
            // without changing the program.
            strBldr.append("// FORMULA: " + formula.getFormulaString() + "\n");
            strBldr.append("// BOUND: " + cycleBound + "\n\n");

            // extern nondet sources
            if (exportNondetFuncs) {
                // Only BOOL and INT sources are declared, and both map to the C type int, giving
                // extern int lines for __VERIFIER_nondet_bool and __VERIFIER_nondet_int; the set
                // is a HashSet, so the order of the two lines is not fixed.
                Set<PlcElementaryType> elemTypesForNondet = Stream.of(PlcElementaryType.BOOL, PlcElementaryType.INT).collect(Collectors.toSet());
                for (PlcElementaryType type : elemTypesForNondet) {
                    strBldr.append("extern " + typeToCType(type) + " " + typeToCNondet(type) + "();\n");
                }
            }

            // write custom assert function
            strBldr.append("void __VERIFIER_assert(int cond) { if (!(cond)) { ERROR: __VERIFIER_error(); } return; }");
            strBldr.append("\n\n");

            strBldr.append("int main(){\n");
            // variable declarations (use prev state)
            COperandEncoder opEnc = new COperandEncoder();
            // Each non-null entry of the address map becomes a local int in main, declared before
            // any label so every block can read and write it.
            for (PlcVariable var : plc.getAddressMap()) {
                // Empty slots of the address map are skipped here and in every other loop over it
                // in this file.
                if (var == null) {
                    continue;
                }
                // The encoder pushes one string per operand and getResult pops it, leaving the
                // shared encoder empty again for the next variable.
                var.makeRValue().accept(opEnc);
                strBldr.append("\t" + typeToCType(var.getElementaryType()) + " " + varName(var) + " = " + opEnc.getResult() + ";\n");
            }

            // cycle counter
            strBldr.append("\tint cycleCount = 0;\n");

            // determine input variables
            Set<PlcVariable> inputVars = new HashSet<>();
            // The input set is filled once and handed to every instruction encoder; only the
            // Return encoding reads it, giving each input a fresh nondeterministic value per
            // cycle.
            plc.getMainProgramOrganizationInstance().forEachAbstractValueInput(input -> inputVars.add(input));

            // program start
            strBldr.append("\n\tlocEntry:\n");
            // Execution begins at the exit location rather than the entry; if that location holds
            // the Return, the first thing the program does is assert the formula on the initial
            // values and start counting cycles.
            strBldr.append("\tgoto " + locName(mainCfg.getExit()) + ";\n");
            strBldr.append("\n");
            // translate all cfg instructions
            for (CfgInstruction instr : mainCfg.getInstructions().values()) {
                // Each instruction becomes a self-contained labelled block ending in a jump, so
                // the map's iteration order does not affect control flow; each gets its own
                // encoder carrying the entry location, inputs, formula and bound that a Return
                // block needs.
                CfgInstructionCEncoder instrEnc = new CfgInstructionCEncoder(
                    mainCfg.getEntry(),
                    inputVars,
                    formula,
                    cycleBound
                );
                instr.accept(instrEnc);
                String res = instrEnc.getResult();
                strBldr.append(res + "\n");
            }
            strBldr.append("\n}\n");
            return strBldr.toString();
        }

        /**
         * Returns a more verbose variable name for the given variable compared
         * to {@link PlcVariable::toString}.
         * @param var the PLC variable object to get the name from
         * @return the varible name
         */
        static String varName(PlcVariable var) {
            // Dots of the qualified name become underscores so it forms a C identifier; "Main.x"
            // becomes "Main_x". The SMV exporters apply the same rule, so a variable has one name
            // in every dump.
            return var.getFullyQualifiedName().replace(".","_");
        }

        static String locName(int pc) {
            // Location numbers may be negative and a minus sign cannot appear in a C label, so pc
            // -1 gives loc_1 while pc 7 gives loc7.
            return ("loc" + pc).replace("-", "_");
        }

        /**
         * Returns the corresponding nondeterministic source function for the given type.
         * Such functions are usually provided by CBMC tools like CPA-Checker or ESBMC.
         * @param type type to get source for
         * @return name of a function which returns a nondeterministic value of the given type
         */
        static String typeToCNondet(PlcElementaryType type) {
            // Bit and integer types of every width and TIME share the int source, matching
            // typeToCType, which maps all of them to int; any other type aborts the whole dump
            // with NotImplementedError.
            if (type.isBool()) {
                return "__VERIFIER_nondet_bool";
            } else if (type.isAnyBitOrInt()) {
                return "__VERIFIER_nondet_int";
            } else if (type == PlcElementaryType.TIME) {
                return "__VERIFIER_nondet_int";
            } else {
                throw new NotImplementedError("Type " + type + " not supported yet");
            }
        }

        /**
         * Every supported type becomes plain int, so the C model carries no bit width: a BOOL is
         * an int holding 0 or nonzero, and SINT and LINT variables are declared alike.
         */
        private static String typeToCType(PlcElementaryType type) {
            if (type.isBool()) {
                 return "int";
            } else if (type.isAnyBitOrInt()) {
                 return "int";
            } else if (type == PlcElementaryType.TIME) {
                 return "int";
            } else {
                 throw new NotImplementedError("Type " + type + " not supported yet");
            }
        }

        /**
         * Visitor for creating C code string from a given instruction
         */
        public static class CfgInstructionCEncoder implements CfgInstructionVisitor {
            /**
             * Location every Return block jumps back to, starting the next scan cycle.
             */
            final int entryPc;
            /**
             * Text of the last visited instruction; each visit replaces it, so getResult has to be
             * read before the next accept.
             */
            String res;
            /**
             * Variables that receive new nondeterministic values in each Return block; the
             * constructor stores the very set built by dump.
             */
            final Set<PlcVariable> inputVars;
            /**
             * Formula asserted in every Return block, together with the bound tested there.
             */
            final CtlFormula formula;
            final int cycleBound;
            /** just to avoid reallocating all the time **/
            final COperandEncoder opEnc;

            /**
             * Returns the resulting C code line from the previously visited Cfg instruction
             * @return
             */
            public String getResult() {
                // Unlike the operand encoder's getter this one clears nothing, so calling it twice
                // returns the same text.
                return res;
            }

            public CfgInstructionCEncoder(int entryPc, Set<PlcVariable> inputVars, CtlFormula formula, int cycleBound) {
                this.entryPc = entryPc;
                this.inputVars = inputVars;
                this.formula = formula;
                this.cycleBound = cycleBound;
                this.opEnc = new COperandEncoder();
            }

            private String prependLabel(int pc) {
                // Each block opens with its source location's label on a line of its own, e.g. pc
                // 3 gives a tab, loc3 and a colon.
                return "\t" + locName(pc) + ":\n";
            }

            @Override
            public void visit(CfgInstruction.Skip instr) {
                // A Skip only moves control, so its block is the label followed by a jump to the
                // destination.
                res = prependLabel(instr.getSrcPc());
                // define next program counter value
                res += "\tgoto " + locName(instr.getDstPc()) + ";\n";
            }

            @Override
            public void visit(CfgInstruction.Assign instr) {
                // The left side has to be a plain variable reference; with assertions disabled
                // another operand kind fails at the cast below with ClassCastException instead.
                assert instr.getLhs() instanceof PlcOperand.VarRef;
                ((PlcOperand.VarRef) instr.getLhs()).accept(opEnc);
                // The left string is popped before the right side is encoded, since the shared
                // encoder's getResult expects exactly one string on its stack.
                String lhsStr = opEnc.getResult();
                instr.getRhs().accept(opEnc);
                String rhsStr = opEnc.getResult();

                res = prependLabel(instr.getSrcPc());
                // assignment
                res += "\t" + lhsStr + " = " + rhsStr + ";\n";
                // define next program counter value
                res += "\tgoto " + locName(instr.getDstPc()) + ";\n";
            }

            @Override
            public void visit(CfgInstruction.AssignTop instr) {
                assert instr.getLhs() instanceof PlcOperand.VarRef;
                ((PlcOperand.VarRef) instr.getLhs()).accept(opEnc);
                String lhsStr = opEnc.getResult();
                // The right side is not an operand but a call to the nondeterministic source for
                // the target's type; an INT variable Main.x gives Main_x =
                // __VERIFIER_nondet_int();.
                String rhsStr = typeToCNondet(instr.getLhs().getElementaryType());

                res = prependLabel(instr.getSrcPc());
                // assignment of a nondeterminisic value
                res += "\t" + lhsStr + " = " + rhsStr + "();\n";
                // define next program counter value
                res += "\tgoto " + locName(instr.getDstPc()) + ";\n";
            }

            @Override
            public void visit(CfgInstruction.Branch instr) {
                // The condition becomes a C expression, so any nonzero value takes the true
                // branch.
                instr.getCondition().accept(opEnc);
                String condStr = opEnc.getResult();
                String gotoTrueStr = "goto " + locName(instr.getDstPcTrue()) + ";\n";
                String gotoFalseStr = "goto " + locName(instr.getDstPcFalse()) + ";\n";

                // For condition Main_x at pc 4 with targets 5 and 9 the block reads loc4: if
                // (Main_x){ goto loc5; }else{ goto loc9; }, spread over several lines.
                res = prependLabel(instr.getSrcPc());
                // define next program counter value
                res += "\tif (" + condStr + "){\n";
                res += "\t\t" + gotoTrueStr;
                res += "\t" + "}else{\n";
                res += "\t\t" + gotoFalseStr;
                res += "\t" + "}\n";
            }

            @Override
            public void visit(CfgInstruction.Call instr) {
                throw new NotImplementedError();
            }

            /**
             * Note that {@code loc_exit -> loc_entry} will be translated to
             * {@code assert [formula]; assume [in:=*]; if (cc>cb) {stop} loc_entry:}.
             * Hence, C's assume(expression) function can be replaced by {@code if (!expression) {stop;}}
             *
             * @param instr the visited instruction
             */
            @Override
            public void visit(CfgInstruction.Return instr) {
                // for return instruction:
                    // -> check formula (before updating the input vars)
                    // -> update input vars
                    // -> increase cycle counter
                        // -> jump to loc_entry or if c>b jump to end

                // check assertion
                formula.toOperand().accept(opEnc);
                // The formula is turned into an operand and encoded with the same encoder as
                // program expressions, so it can only use the operators and operand kinds that
                // encoder supports.
                String formulaStr = opEnc.getResult();
                res = prependLabel(instr.getSrcPc());
                // The assert is emitted before the input update so the formula sees the values the
                // cycle produced, not the inputs of the next cycle.
                res += "\t__VERIFIER_assert(" + formulaStr + ");\n\n";

                // update input vars
                for (PlcVariable var : inputVars) {
                    // Each input variable gets its own call, one line per variable in the set's
                    // iteration order.
                    res += "\t" + varName(var) + " = " + typeToCNondet(var.getElementaryType()) + "();\n";
                }

                res += "\t++cycleCount;\n";

                // The test comes after the increment, so with bound 2 and a start at the exit the
                // assert runs at counts 0, 1 and 2, and the program returns once the count reaches
                // 3.
                res += "\tif(cycleCount>" + cycleBound + "){return 0;}\n";

                // The jump targets the label of the CFG entry location that dump passed in, which
                // begins the next cycle.
                res += "\tgoto " + locName(entryPc) + ";\n";
            }
        }

        /**
         * Visitor for creating C code string from a given operand
         */
        public static class COperandEncoder implements PlcOperandVisitor {
            /**
             * Each visit leaves exactly one new string on the stack; compound operands pop their
             * children's strings and push the combined one, so a full accept leaves one string
             * behind.
             */
            final Stack<String> resStack = new Stack<>();

            public String getResult() {
                // Popping here empties the stack again, which lets one encoder be reused across
                // many operands in turn.
                assert (resStack.size() == 1);
                return resStack.pop();
            }

            @Override
            public void visit(PlcOperand.Void plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Namespace plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Label plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Int plcOperand) {
                // Integer constants are printed in decimal whatever their PLC type, so -5 stays
                // -5.
                resStack.push(plcOperand.asLong() + "");
            }

            @Override
            public void visit(PlcOperand.AbstractValueOp plcOperand) {
                // Only constant abstract values can be written; each supported type, BOOL
                // included, becomes its long value in decimal.
                assert (plcOperand.isConstant());
                PlcElementaryType type = plcOperand.getElementaryType();
                if (type.isBool()) {
                    resStack.push(plcOperand.asLong() + "");
                } else if (type.isAnyBitOrInt()) {
                    resStack.push(plcOperand.asLong() + "");
                } else if (type == PlcElementaryType.TIME) {
                    resStack.push(plcOperand.asLong() + "");
                } else {
                    throw new NotImplementedError("Type " + type + " not supported yet");
                }
            }

            @Override
            public void visit(PlcOperand.StringOp stringOp) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Real real) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Structured structured) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Struct plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.FunctionBlock plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Array plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.VarRef plcOperand) {
                // Variable references use the same underscore name as the declarations at the top
                // of main.
                resStack.push(varName(plcOperand.getVar()));
            }

            @Override
            public void visit(PlcOperand.NegatedVar plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Reference plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Expression1 plcOperand) {
                plcOperand.getOperand().accept(this);
                String operandExpr = resStack.pop();
                switch (plcOperand.getOperator()) {
                    case LNOT -> {
                        // The extra parentheses keep the negation intact when the result is nested
                        // inside a larger expression.
                        String res = "(!(" + operandExpr + "))";
                        resStack.push(res);
                    }
                    default -> throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
            }

            @Override
            public void visit(PlcOperand.Expression2 plcOperand) {
                // The left side is encoded and popped before the right side is visited, so each
                // child's string is taken off the stack before the next one is pushed.
                plcOperand.getLeftOperand().accept(this);
                String leftExpr = resStack.pop();
                plcOperand.getRightOperand().accept(this);
                String rightExpr = resStack.pop();
                String res;
                switch (plcOperand.getOperator()) {
                    // one of the four normal arithmetic operations
                    case ADD -> res = "(" + leftExpr + " + " + rightExpr + ")";
                    // operations on booleans
                    case AND -> res = "(" + leftExpr + " && " + rightExpr + ")";
                    case OR -> res = "(" + leftExpr + " || " + rightExpr + ")";
                    // Both sides are negated first so any nonzero int counts as true: for values 2
                    // and 1, !2 and !1 are both 0, so the result is 0 rather than the bitwise 2 ^
                    // 1 = 3.
                    case XOR -> res = "((!" + leftExpr + ") != " + "(!" + rightExpr + "))";
                    // equal to
                    case EQ -> res = "(" + leftExpr + " == " + rightExpr + ")";
                    // greater than
                    case GT -> res = "(" + leftExpr + " > " + rightExpr + ")";
                    // greater or equal to
                    case GE -> res = "(" + leftExpr + " >= " + rightExpr + ")";
                    default ->
                            throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
                resStack.push(res);
            }

            @Override
            public void visit(PlcOperand.IntCast plcOperand) {
                // A cast between two integer types, or between two boolean types, leaves the
                // operand's string on the stack unchanged, since all such types are int in C.
                plcOperand.getOperand().accept(this);
                // if int cast is actually a cast from int to bool, add neq 0 comparison
                if (plcOperand.getElementaryType().isBool() && !plcOperand.getOperand().getElementaryType().isBool()) {
                    String operandExpr = resStack.pop();
                    // An INT Main.x cast to BOOL becomes (Main_x != 0).
                    String neq0 = operandExpr + " != 0";
                    String iteExpr = "(" + neq0 + ")";
                    resStack.push(iteExpr);
                // if bool cast is actually a cast from bool to int, add an if-then-else
                } else if (
                        !plcOperand.getElementaryType().isBool() && plcOperand.getOperand().getElementaryType().isBool()
                ) {
                    String operandExpr = resStack.pop();
                    // A boolean-typed value holding some nonzero int still becomes exactly 1: 5
                    // gives 1 and 0 gives 0.
                    String iteExpr = "((" + operandExpr + "!=0)?1:0)";
                    resStack.push(iteExpr);
                }
            }

            @Override
            public void visit(PlcOperand.RefAddr refAddr) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Nullptr nullptr) {
                throw new NotImplementedError();
            }
        }
    }

    /**
     * Utility class for transforming a hardware representation to a program in NuSMV.
     * Every nondeterministic assignment will be translated to a corresponding new
     * input variable with the suffix {@code _IN}.
     * Hence, possible name collisions must be considered.
     */
    private static class SmvExporter {
        /**
         * Dumps an SMV representation of the given hardware.
         * The result is exported as a string.
         *
         * @param plc      the hardware to translate
         * @param formula  the CTL safety property to check in each cycle
         * @param cycleBound the number of scan cycles to unwind
         * @return a string representing the generated SMV program
         */
        public static String dump(PlcCycleBmcHardware plc, CtlFormula formula, int cycleBound) {
            // Builds a NuSMV module whose location variable steps through the CFG one instruction
            // per transition, with one next rule per program variable, a cycle counter and an
            // invariant tested at the end of each cycle.
            Cfg mainCfg = plc.getMainCfg();

            // determine input variables
            Set<PlcVariable> inputVars = new HashSet<>();
            // Each of these variables is declared in IVAR as its _IN input and takes that input's
            // value on the step leaving the end-of-cycle location.
            plc.getMainProgramOrganizationInstance().forEachAbstractValueInput(input -> inputVars.add(input));

            // The location variable ranges over the CFG location numbers plus the extra value EoC,
            // which marks the state between two scan cycles.
            String pcVarName = "loc";
            String endOfCyclePc = "EoC";
            // Counts cycles; it is declared as 0..bound+1 because the counter still steps once
            // past the bound before it stops.
            String cycleCounterVarName = "ccntr";

            StringBuilder strBldr = new StringBuilder();
            strBldr.append("-- FORMULA: " + formula.getFormulaString() + "\n");
            // SMV comments start with two dashes, so the header carries formula and bound without
            // affecting the model.
            strBldr.append("-- BOUND: " + cycleBound + "\n\n");

            strBldr.append("MODULE main" + "\n");

            // Input variables (both from input vars and nondeterministic assignments)
            strBldr.append("\tIVAR" + "\n");
            for (PlcVariable var : inputVars) {
                // Each input is declared with the word type of its PLC type, the same as its
                // program variable, so copying it needs no cast.
                strBldr.append("\t\t" + inputVarName(var) + " : " + typeToSmvType(var.getElementaryType()) + ";\n");
            }
            // Variables written by AssignTop instructions also get an input, so a havoc becomes a
            // copy of a fresh, unconstrained input; collecting into sets gives each such variable
            // one declaration however many AssignTop instructions write it.
            Set<CfgInstruction.AssignTop> nondetInstr = mainCfg.getInstructions().values().stream().filter(instr -> instr instanceof CfgInstruction.AssignTop).map(instr -> (CfgInstruction.AssignTop) instr).collect(Collectors.toSet());
            // The left side is cast to VarRef, relying on the same rule the assignment handling
            // asserts.
            Set<PlcVariable> nondetVars = nondetInstr.stream().map(asgn -> ((PlcOperand.VarRef) asgn.getLhs()).getVar()).collect(Collectors.toSet());
            for (PlcVariable var : nondetVars) {
                strBldr.append("\t\t" + inputVarName(var) + " : " + typeToSmvType(var.getElementaryType()) + ";\n");
            }

            // Program State Variables
            strBldr.append("\tVAR" + "\n");

            //pc
            strBldr.append("\t\t" + pcVarName + " : {" + String.join(", ", mainCfg.getInstructions().keySet().stream().map(pc -> String.valueOf(pc)).collect(Collectors.toList())) + ", " + endOfCyclePc + "};\n");
            // cycle counter
            strBldr.append("\t\t" + cycleCounterVarName + " : 0.." + (cycleBound + 1) + ";\n");
            //others
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                // Each program variable gets the word type of its PLC type, e.g. INT becomes
                // signed word[16] and TIME unsigned word[32].
                strBldr.append("\t\t" + varName(var) + " : " + typeToSmvType(var.getElementaryType()) + ";\n");
            }

            strBldr.append("\tASSIGN" + "\n");
            // initial state
            strBldr.append("\t\t" + initStr(pcVarName) + " := " + mainCfg.getExit() + ";\n");
            // The model starts at the exit location with the counter at 0, the same start as the C
            // program's first jump.
            strBldr.append("\t\t" + initStr(cycleCounterVarName) + " := 0;\n");
            // One encoder serves every expression of the model, each getResult call emptying it
            // for the next.
            SmvOperandEncoder opEnc = new SmvOperandEncoder();
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                // Initial values are written as sized word constants, e.g. an INT holding 5 as
                // 0sd16_5.
                var.makeRValue().accept(opEnc);
                strBldr.append("\t\t" + initStr(varName(var)) + " := " + opEnc.getResult() + ";\n");
            }
            // state update
            // next pc
            strBldr.append("\n\t\t" + nextStr(pcVarName) + " := case" + "\n");
            // NuSMV picks the first case whose condition holds; each rule here tests its own
            // location, so rules of different instructions never overlap and their order, taken
            // from the map, does not matter.
            for (CfgInstruction instr : mainCfg.getInstructions().values()) {
                // Single-successor instructions map their location straight to the destination;
                // any variable change they make is written in the per-variable rules further down.
                if (instr instanceof CfgInstruction.BasicCfgInstruction) {
                    // define next program counter value
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + ((CfgInstruction.BasicCfgInstruction) instr).getDstPc() + ";\n");
                } else if (instr instanceof CfgInstruction.Branch) {
                    // define next program counter value
                    ((CfgInstruction.Branch) instr).getCondition().accept(opEnc);
                    // The condition has to encode to a boolean expression, since it is joined to
                    // the location test with &.
                    String condStr = opEnc.getResult();
                    // must use case since "," is not available and logically encodes condition
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " & " + condStr + " : " + ((CfgInstruction.Branch) instr).getDstPcTrue() + ";\n");
                    ((CfgInstruction.Branch) instr).getCondition().LNOT().accept(opEnc);
                    // The negation is built as an operand and then encoded, giving !(cond), so the
                    // false rule gets its own guard and exactly one of the two rules matches.
                    String negCondStr = opEnc.getResult();
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " & " + negCondStr + " : " + ((CfgInstruction.Branch) instr).getDstPcFalse() + ";\n");
                } else if (instr instanceof CfgInstruction.Return) {
                    // go to eoc
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + endOfCyclePc + ";\n");
                    // continue loop if cycle bound is not reached yet
                    strBldr.append("\t\t\t(" + pcVarName + " = " + endOfCyclePc + ") & (" + cycleCounterVarName + "<" + cycleBound + ") : " + mainCfg.getEntry() + ";\n");
                    // transition to eoc if cycle bound is reached to avoid infinite loop
                    strBldr.append("\t\t\t(" + pcVarName + " = " + endOfCyclePc + ") & !" + "(" + cycleCounterVarName + "<" + cycleBound + ") : " + endOfCyclePc + ";\n");
                } else {
                    throw new ShouldNotBeReachableError();
                }
            }
            // Locations without a rule keep their value, so the case has a match in every state.
            strBldr.append("\t\t\t" + "TRUE : " + pcVarName + ";\n");
            strBldr.append("\t\t" + "esac;");

            // state update
            // cycle counter
            strBldr.append("\n\t\t" + nextStr(cycleCounterVarName) + " := case" + "\n");
            // One rule per counter value from 0 to the bound increments it at EoC; with bound 2
            // the rules are 0 to 1, 1 to 2 and 2 to 3, after which the TRUE rule keeps it at 3,
            // the top of the declared range.
            for (int i = 0; i <= cycleBound; ++i) {
                strBldr.append("\t\t\t" + pcVarName + " = " + endOfCyclePc + " & (" + cycleCounterVarName + " = " + i + ")" + ": " + (i + 1) + ";\n");
            }
            strBldr.append("\t\t\t" + "TRUE : " + cycleCounterVarName + ";\n");
            strBldr.append("\t\t" + "esac;");

            // next vars
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                // Each variable gets its own case: one rule for every instruction that writes it,
                // then the end-of-cycle rule if it is an input, then TRUE to keep the value.
                strBldr.append("\n\n\t\t" + nextStr(varName(var)) + " := case" + "\n");
                for (CfgInstruction instr : mainCfg.getInstructions().values()) {
                    if (instr instanceof CfgInstruction.Assign) {
                        CfgInstruction.Assign asgn = ((CfgInstruction.Assign) instr);
                        assert asgn.getLhs() instanceof PlcOperand.VarRef;
                        // Identity comparison selects only instructions that write this exact
                        // PlcVariable object.
                        if (((PlcOperand.VarRef) asgn.getLhs()).getVar() != var) {
                            continue;
                        }
                        asgn.getRhs().accept(opEnc);
                        // The right side is evaluated in the current state, and next gives the
                        // variable that value on the step leaving the instruction's location.
                        String rhsStr = opEnc.getResult();
                        // must use case since "," is not available and logically encodes condition
                        strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + rhsStr + ";\n");
                    } else if (instr instanceof CfgInstruction.AssignTop) {
                        CfgInstruction.AssignTop asgn = ((CfgInstruction.AssignTop) instr);
                        assert asgn.getLhs() instanceof PlcOperand.VarRef;
                        if (((PlcOperand.VarRef) asgn.getLhs()).getVar() != var) {
                            continue;
                        }
                        // A havoc takes the value of the variable's _IN input in that step, and an
                        // input may differ in every step.
                        strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + inputVarName(var) + ";\n");
                    }
                }
                // Note that NuSMV does not allow to assign the same input var in NEXT statements, i.e. the same variable
                // must not be assigned in multiple next state transition rules.
                // However, it is possible to assign a new value to the same IVAR in every next state transition rule
                // effectively breaking determinism, but allowing to assign a new unrelated value to an IVAR in every step.
                if (inputVars.contains(var)) {
                    // Inputs change only on the step leaving EoC, so the invariant at EoC still
                    // sees the values the cycle produced, the same order as assert then input
                    // update in the C dump.
                    strBldr.append("\t\t\t" + pcVarName + " = " + endOfCyclePc + " : " + inputVarName(var) + ";\n");
                }
                // Without a matching rule the variable keeps its current value.
                strBldr.append("\t\t\t" + "TRUE : " + varName(var) + ";\n");
                strBldr.append("\t\t" + "esac;");
            }

            // formula
            formula.toOperand().accept(opEnc);
            // The property only constrains states at EoC, so values inside a cycle cannot break
            // it; a formula comparing INT Main.x with 0 by GT yields INVARSPEC (loc = EoC) ->
            // (Main_x > 0sd16_0).
            strBldr.append("\n\n" + "INVARSPEC (" + pcVarName + " = " + endOfCyclePc + ") -> " + opEnc.getResult());

            return strBldr.toString();
        }

        /**
         * Returns a more verbose variable name for the given variable compared
         * to {@link PlcVariable::toString}.
         * @param var the PLC variable object to get the name from
         * @return the varible name
         */
        static String varName(PlcVariable var) {
            // Same renaming as the C exporter, so a variable has one name across all dumps.
            return var.getFullyQualifiedName().replace(".","_");
        }

        private static String inputVarName(PlcVariable var) {
            // Appends _IN to the renamed variable, e.g. Main.x gives Main_x_IN.
            return (varName(var) + "_IN").replace(".","_");
        }

        private static String initStr(String str) {
            // NuSMV's init operator fixes a variable's value in the first state.
            return "init(" + str + ")";
        }

        private static String nextStr(String str) {
            // NuSMV's next operator names a variable's value in the following state.
            return "next(" + str + ")";
        }

        private static String typeToSmvType(PlcElementaryType type) {
            // Each PLC type maps to a word of its bit width, signed or unsigned like the type; bit
            // string types count as unsigned and TIME as a 32-bit unsigned word.
            switch (type) {
                case SINT:
                    return "signed word[8]";
                case INT:
                    return "signed word[16]";
                case DINT:
                    return "signed word[32]";
                case LINT:
                    return "signed word[64]";
                case USINT:
                case BYTE:
                    return "unsigned word[8]";
                case UINT:
                case WORD:
                    return "unsigned word[16]";
                case UDINT:
                case DWORD:
                case TIME:
                    return "unsigned word[32]";
                case ULINT:
                case LWORD:
                    return "unsigned word[64]";
                case BOOL:
                    return "boolean";
                default:
                    throw new NotImplementedError("Type " + type + " not supported yet");
            }
        }

        /**
         * Visitor for creating SMV code string from a given operand
         */
        public static class SmvOperandEncoder implements PlcOperandVisitor {
            /**
             * Same stack discipline as the C encoder: one string pushed per visit, one popped by
             * getResult.
             */
            final Stack<String> resStack = new Stack<>();

            public String getResult() {
                assert (resStack.size() == 1);
                return resStack.pop();
            }

            @Override
            public void visit(PlcOperand.Void plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Namespace plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Label plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Int plcOperand) {
                // Unlike the C encoder the constant carries its type's width and signedness,
                // matching the word type declared for variables of that type.
                String opStr = encodeConstant(plcOperand.asLong(), plcOperand.getElementaryType());
                resStack.push(opStr);
            }

            /**
             * Signed types use 0sd, unsigned and bit string types 0ud, each with the type's width;
             * BOOL becomes FALSE for 0 and TRUE for anything else, so INT 7 gives 0sd16_7 and BOOL
             * 2 gives TRUE.
             */
            private String encodeConstant(long value, PlcElementaryType type) {
                switch (type) {
                    case SINT:
                        return signedConstant(8, value);
                    case INT:
                        return signedConstant(16, value);
                    case DINT:
                        return signedConstant(32, value);
                    case LINT:
                        return signedConstant(64, value);

                    case BYTE:
                    case USINT:
                        return "0ud8_" + value;
                    case WORD:
                    case UINT:
                        return "0ud16_" + value;
                    case TIME:
                    case DWORD:
                    case UDINT:
                        return "0ud32_" + value;
                    case ULINT:
                    case LWORD:
                        return "0ud64_" + value;

                    case BOOL:
                        return (value == 0 ? "FALSE" : "TRUE");

                    default:
                        throw new NotImplementedError("Type " + type + " not supported yet");
                }
            }

            private String signedConstant(int width, long value) {
                // The sign goes in front of the literal and the digits after it are the magnitude,
                // so width 8 and -5 give -0sd8_5; dropping the first character of the decimal text
                // removes the minus, which also holds for Long.MIN_VALUE.
                return (value < 0 ? "-" : "") + "0sd" + width + "_" + (value < 0 ? Long.toString(value).substring(1) : Long.toString(value));
            }

            @Override
            public void visit(PlcOperand.AbstractValueOp plcOperand) {
                // Only constants can be written; they take the same typed encoding as Int
                // operands.
                assert (plcOperand.isConstant());
                String opStr = encodeConstant(plcOperand.asLong(), plcOperand.getElementaryType());
                resStack.push(opStr);
            }

            @Override
            public void visit(PlcOperand.StringOp stringOp) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Real real) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Structured structured) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Struct plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.FunctionBlock plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Array plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.VarRef plcOperand) {
                resStack.push(varName(plcOperand.getVar()));
            }

            @Override
            public void visit(PlcOperand.NegatedVar plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Reference plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Expression1 plcOperand) {
                plcOperand.getOperand().accept(this);
                String operandExpr = resStack.pop();
                switch (plcOperand.getOperator()) {
                    case LNOT -> {
                        // NuSMV's ! is logical negation of a boolean expression.
                        String res = "!(" + operandExpr + ")";
                        resStack.push(res);
                    }
                    default -> throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
            }

            @Override
            public void visit(PlcOperand.Expression2 plcOperand) {
                plcOperand.getLeftOperand().accept(this);
                String leftExpr = resStack.pop();
                plcOperand.getRightOperand().accept(this);
                String rightExpr = resStack.pop();
                String res;
                switch (plcOperand.getOperator()) {
                    // one of the four normal arithmetic operations
                    case ADD -> res = "(" + leftExpr + " + " + rightExpr + ")";
                    // operations on booleans
                    case AND -> res = "(" + leftExpr + " & " + rightExpr + ")";
                    // NuSMV writes boolean and and or as single & and |, and equality as a single
                    // =.
                    case OR -> res = "(" + leftExpr + " | " + rightExpr + ")";
                    // For boolean operands the inequality of the two negations equals xor: TRUE
                    // and FALSE give FALSE != TRUE, which is TRUE.
                    case XOR -> res = "(!" + leftExpr + " != !" + rightExpr + ")";
                    // equal to
                    case EQ -> res = "(" + leftExpr + " = " + rightExpr + ")";
                    // greater than
                    case GT -> res = "(" + leftExpr + " > " + rightExpr + ")";
                    // greater or equal to
                    case GE -> res = "(" + leftExpr + " >= " + rightExpr + ")";
                    default ->
                            throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
                resStack.push(res);
            }

            @Override
            public void visit(PlcOperand.IntCast plcOperand) {
                // The emitted cast depends on both types: the source's kind (boolean, signed or
                // unsigned) chooses how its bits are reinterpreted and the target's width sets the
                // resize.
                PlcOperand srcOperand = plcOperand.getOperand();
                PlcElementaryType srcType = srcOperand.getElementaryType();
                PlcElementaryType targetType = plcOperand.getElementaryType();
                // The source is encoded once up front; the BOOL target ignores that string and
                // encodes the source again inside its own comparison.
                srcOperand.accept(this);
                String operandExpr = resStack.pop();
                String res = null;
                switch (targetType) {
                    case SINT -> {
                        if (srcType.isBool()) {
                            // word1 turns the boolean into a one-bit word, resize widens that
                            // unsigned word with zeros, and signed reinterprets the result, so
                            // TRUE becomes 1 and FALSE 0 at the target width.
                            res = "signed(resize(word1(" + operandExpr + "),8))";
                        } else if (!srcType.isSigned()) {
                            // The unsigned source is resized first, which zero-extends it, and
                            // then reinterpreted as signed, as the SINT target requires. The other
                            // signed targets below follow the same scheme.
                            res = "signed(resize(" + operandExpr + ",8))";
                        } else {
                            // Signed to signed needs only resize; widening INT to DINT copies the
                            // sign bit into the new high bits, so -1 stays -1.
                            res = "resize(" + operandExpr + ",8)";
                        }
                    }
                    case INT -> {
                        if (srcType.isBool()) {
                            res = "signed(resize(word1(" + operandExpr + "),16))";
                        } else if (!srcType.isSigned()) {
                            res = "signed(resize(" + operandExpr + ",16))";
                        } else {
                            res = "resize(" + operandExpr + ",16)";
                        }
                    }
                    case DINT -> {
                        if (srcType.isBool()) {
                            res = "signed(resize(word1(" + operandExpr + "),32))";
                        } else if (!srcType.isSigned()) {
                            res = "signed(resize(" + operandExpr + ",32))";
                        } else {
                            res = "resize(" + operandExpr + ",32)";
                        }
                    }
                    case LINT -> {
                        if (srcType.isBool()) {
                            res = "signed(resize(word1(" + operandExpr + "),64))";
                        } else if (!srcType.isSigned()) {
                            res = "signed(resize(" + operandExpr + ",64))";
                        } else {
                            res = "resize(" + operandExpr + ",64)";
                        }
                    }
                    case BYTE, USINT -> {
                        if (srcType.isBool()) {
                            res = "resize(word1(" + operandExpr + "),8)";
                        } else if (srcType.isSigned()) {
                            // A signed source is first reinterpreted as unsigned at its own width
                            // and then resized to the target width.
                            res = "resize(unsigned(" + operandExpr + "),8)";
                        } else {
                            // Unsigned to unsigned needs only the width change.
                            res = "resize(" + operandExpr + ",8)";
                        }
                    }
                    case WORD, UINT -> {
                        if (srcType.isBool()) {
                            res = "resize(word1(" + operandExpr + "),16)";
                        } else if (srcType.isSigned()) {
                            // For example SINT -1 becomes 255 as an 8-bit unsigned word, and
                            // resizing to 16 bits pads zeros, so the result is 255.
                            res = "resize(unsigned(" + operandExpr + "),16)";
                        } else {
                            res = "resize(" + operandExpr + ",16)";
                        }
                    }
                    case TIME, DWORD, UDINT -> {
                        if (srcType.isBool()) {
                            res = "resize(word1(" + operandExpr + "),32)";
                        } else if (srcType.isSigned()) {
                            res = "resize(unsigned(" + operandExpr + "),32)";
                        } else {
                            res = "resize(" + operandExpr + ",32)";
                        }
                    }
                    case LWORD, ULINT -> {
                        if (srcType.isBool()) {
                            res = "resize(word1(" + operandExpr + "),64)";
                        } else if (srcType.isSigned()) {
                            res = "resize(unsigned(" + operandExpr + "),64)";
                        } else {
                            res = "resize(" + operandExpr + ",64)";
                        }
                    }
                    case BOOL -> {
                        // Builds the operand not (source = 0) with a zero of the source's type and
                        // encodes it with this visitor, so the zero gets the matching width; an
                        // INT source Main_x yields !((Main_x = 0sd16_0)).
                        PlcOperand neq0 = new PlcOperand.Expression2(srcOperand, AbstractOperation.OP2.EQ, new PlcOperand.Int(0L, srcOperand.getType())).LNOT();
                        neq0.accept(this);
                        res = resStack.pop();
                    }
                    default -> throw new NotImplementedError("Cast to " + targetType + " not implemented yet");
                }
                resStack.push(res);
            }

            @Override
            public void visit(PlcOperand.RefAddr refAddr) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Nullptr nullptr) {
                throw new NotImplementedError();
            }
        }
    }

    /**
     * Utility class for transforming a hardware representation to a program in NuXMV
     * using unbounded integers for all integer types.
     * Every nondeterministic assignment will be translated to a corresponding new
     * input variable with the suffix {@code _IN}.
     * Hence, possible name collisions must be considered.
     */
    private static class XmvExporter {
        /**
         * Dumps an XMV representation of the given hardware.
         * The result is exported as a string.
         *
         * @param plc      the hardware to translate
         * @param formula  the CTL safety property to check in each cycle
         * @param cycleBound the number of scan cycles to unwind
         * @return a string representing the generated SMV program
         */
        public static String dump(PlcCycleBmcHardware plc, CtlFormula formula, int cycleBound) {
            // Follows the same steps and output layout as the word-based SMV dump; only the type
            // declarations and the operand encoding differ.
            Cfg mainCfg = plc.getMainCfg();

            // determine input variables
            Set<PlcVariable> inputVars = new HashSet<>();
            plc.getMainProgramOrganizationInstance().forEachAbstractValueInput(input -> inputVars.add(input));

            String pcVarName = "loc";
            String endOfCyclePc = "EoC";
            String cycleCounterVarName = "ccntr";

            StringBuilder strBldr = new StringBuilder();
            strBldr.append("-- FORMULA: " + formula.getFormulaString() + "\n");
            strBldr.append("-- BOUND: " + cycleBound + "\n\n");

            strBldr.append("MODULE main" + "\n");

            // Input variables (both from input vars and nondeterministic assignments)
            strBldr.append("\tIVAR" + "\n");
            for (PlcVariable var : inputVars) {
                // Inputs are declared as integer or boolean, so an INT input may take any integer,
                // not only 16-bit values.
                strBldr.append("\t\t" + inputVarName(var) + " : " + typeToXmvType(var.getElementaryType()) + ";\n");
            }
            Set<CfgInstruction.AssignTop> nondetInstr = mainCfg.getInstructions().values().stream().filter(instr -> instr instanceof CfgInstruction.AssignTop).map(instr -> (CfgInstruction.AssignTop) instr).collect(Collectors.toSet());
            Set<PlcVariable> nondetVars = nondetInstr.stream().map(asgn -> ((PlcOperand.VarRef) asgn.getLhs()).getVar()).collect(Collectors.toSet());
            for (PlcVariable var : nondetVars) {
                strBldr.append("\t\t" + inputVarName(var) + " : " + typeToXmvType(var.getElementaryType()) + ";\n");
            }

            // Program State Variables
            strBldr.append("\tVAR" + "\n");

            //pc
            strBldr.append("\t\t" + pcVarName + " : {" + String.join(", ", mainCfg.getInstructions().keySet().stream().map(pc -> String.valueOf(pc)).collect(Collectors.toList())) + ", " + endOfCyclePc + "};\n");
            // cycle counter
            strBldr.append("\t\t" + cycleCounterVarName + " : 0.." + (cycleBound + 1) + ";\n");
            //others
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                // Every integer type is declared integer, so sums never wrap and variables have no
                // width bounds.
                strBldr.append("\t\t" + varName(var) + " : " + typeToXmvType(var.getElementaryType()) + ";\n");
            }

            strBldr.append("\tASSIGN" + "\n");
            // initial state
            strBldr.append("\t\t" + initStr(pcVarName) + " := " + mainCfg.getExit() + ";\n");
            strBldr.append("\t\t" + initStr(cycleCounterVarName) + " := 0;\n");
            // Uses the integer encoder, so constants and casts come out without word widths.
            XmvOperandEncoder opEnc = new XmvOperandEncoder();
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                var.makeRValue().accept(opEnc);
                // Initial values are plain decimals, e.g. an INT holding -5 gives -5.
                strBldr.append("\t\t" + initStr(varName(var)) + " := " + opEnc.getResult() + ";\n");
            }
            // state update
            // next pc
            strBldr.append("\n\t\t" + nextStr(pcVarName) + " := case" + "\n");
            // Location rules are the same as in the word-based dump: one guard per instruction,
            // both outcomes for branches, and the EoC loop for Return.
            for (CfgInstruction instr : mainCfg.getInstructions().values()) {
                if (instr instanceof CfgInstruction.BasicCfgInstruction) {
                    // define next program counter value
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + ((CfgInstruction.BasicCfgInstruction) instr).getDstPc() + ";\n");
                } else if (instr instanceof CfgInstruction.Branch) {
                    // define next program counter value
                    ((CfgInstruction.Branch) instr).getCondition().accept(opEnc);
                    String condStr = opEnc.getResult();
                    // must use case since "," is not available and logically encodes condition
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " & " + condStr + " : " + ((CfgInstruction.Branch) instr).getDstPcTrue() + ";\n");
                    ((CfgInstruction.Branch) instr).getCondition().LNOT().accept(opEnc);
                    String negCondStr = opEnc.getResult();
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " & " + negCondStr + " : " + ((CfgInstruction.Branch) instr).getDstPcFalse() + ";\n");
                } else if (instr instanceof CfgInstruction.Return) {
                    // go to eoc
                    strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + endOfCyclePc + ";\n");
                    // continue loop if cycle bound is not reached yet
                    strBldr.append("\t\t\t(" + pcVarName + " = " + endOfCyclePc + ") & (" + cycleCounterVarName + "<" + cycleBound + ") : " + mainCfg.getEntry() + ";\n");
                    // transition to eoc if cycle bound is reached to avoid infinite loop
                    strBldr.append("\t\t\t(" + pcVarName + " = " + endOfCyclePc + ") & !" + "(" + cycleCounterVarName + "<" + cycleBound + ") : " + endOfCyclePc + ";\n");
                } else {
                    throw new ShouldNotBeReachableError();
                }
            }
            strBldr.append("\t\t\t" + "TRUE : " + pcVarName + ";\n");
            strBldr.append("\t\t" + "esac;");

            // state update
            // cycle counter
            strBldr.append("\n\t\t" + nextStr(cycleCounterVarName) + " := case" + "\n");
            // Same counter rules as the word-based dump, one for each value from 0 to the bound.
            for (int i = 0; i <= cycleBound; ++i) {
                strBldr.append("\t\t\t" + pcVarName + " = " + endOfCyclePc + " & (" + cycleCounterVarName + " = " + i + ")" + ": " + (i + 1) + ";\n");
            }
            strBldr.append("\t\t\t" + "TRUE : " + cycleCounterVarName + ";\n");
            strBldr.append("\t\t" + "esac;");

            // next vars
            for (PlcVariable var : plc.getAddressMap()) {
                if (var == null) {
                    continue;
                }
                strBldr.append("\n\n\t\t" + nextStr(varName(var)) + " := case" + "\n");
                for (CfgInstruction instr : mainCfg.getInstructions().values()) {
                    if (instr instanceof CfgInstruction.Assign) {
                        CfgInstruction.Assign asgn = ((CfgInstruction.Assign) instr);
                        assert asgn.getLhs() instanceof PlcOperand.VarRef;
                        if (((PlcOperand.VarRef) asgn.getLhs()).getVar() != var) {
                            continue;
                        }
                        asgn.getRhs().accept(opEnc);
                        String rhsStr = opEnc.getResult();
                        // must use case since "," is not available and logically encodes condition
                        strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + rhsStr + ";\n");
                    } else if (instr instanceof CfgInstruction.AssignTop) {
                        CfgInstruction.AssignTop asgn = ((CfgInstruction.AssignTop) instr);
                        assert asgn.getLhs() instanceof PlcOperand.VarRef;
                        if (((PlcOperand.VarRef) asgn.getLhs()).getVar() != var) {
                            continue;
                        }
                        strBldr.append("\t\t\t" + pcVarName + " = " + instr.getSrcPc() + " : " + inputVarName(var) + ";\n");
                    }
                }
                // Note that NuSMV does not allow to assign the same input var in NEXT statements, i.e. the same variable
                // must not be assigned in multiple next state transition rules.
                // However, it is possible to assign a new value to the same IVAR in every next state transition rule
                // effectively breaking determinism, but allowing to assign a new unrelated value to an IVAR in every step.
                if (inputVars.contains(var)) {
                    strBldr.append("\t\t\t" + pcVarName + " = " + endOfCyclePc + " : " + inputVarName(var) + ";\n");
                }
                strBldr.append("\t\t\t" + "TRUE : " + varName(var) + ";\n");
                strBldr.append("\t\t" + "esac;");
            }

            // formula
            formula.toOperand().accept(opEnc);
            // The invariant again constrains only the end-of-cycle states.
            strBldr.append("\n\n" + "INVARSPEC (" + pcVarName + " = " + endOfCyclePc + ") -> " + opEnc.getResult());

            return strBldr.toString();
        }

        /**
         * Returns a more verbose variable name for the given variable compared
         * to {@link PlcVariable::toString}.
         * @param var the PLC variable object to get the name from
         * @return the varible name
         */
        static String varName(PlcVariable var) {
            return var.getFullyQualifiedName().replace(".","_");
        }

        private static String inputVarName(PlcVariable var) {
            return (varName(var) + "_IN").replace(".","_");
        }

        private static String initStr(String str) {
            return "init(" + str + ")";
        }

        private static String nextStr(String str) {
            return "next(" + str + ")";
        }


        /**
         * All integer-like PLC types, TIME included, become integer; only BOOL stays boolean.
         */
        private static String typeToXmvType(PlcElementaryType type) {
            switch (type) {
                // Use integer type for all integer types
                case SINT:
                case INT:
                case DINT:
                case LINT:
                case BYTE:
                case USINT:
                case WORD:
                case UINT:
                case DWORD:
                case UDINT:
                case LWORD:
                case ULINT:
                case TIME:
                    return "integer";
                case BOOL:
                    return "boolean";
                default:
                    throw new NotImplementedError("Type " + type + " not supported yet");
            }
        }

        /**
         * Visitor for creating XMV code string from a given operand
         */
        public static class XmvOperandEncoder implements PlcOperandVisitor {
            final Stack<String> resStack = new Stack<>();

            public String getResult() {
                assert (resStack.size() == 1);
                return resStack.pop();
            }

            @Override
            public void visit(PlcOperand.Void plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Namespace plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Label plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Int plcOperand) {
                String opStr = encodeConstant(plcOperand.asLong(), plcOperand.getElementaryType());
                resStack.push(opStr);
            }

            /**
             * Integers are printed as plain decimals without a width prefix, since every integer
             * type is declared integer here; BOOL again becomes FALSE for 0 and TRUE for anything
             * else.
             */
            private String encodeConstant(long value, PlcElementaryType type) {
                switch (type) {
                    case TIME:
                    case BYTE:
                    case WORD:
                    case DWORD:
                    case LWORD:
                    case SINT:
                    case INT:
                    case DINT:
                    case LINT:
                    case USINT:
                    case UINT:
                    case UDINT:
                    case ULINT:
                        return value + "";

                    case BOOL:
                        return (value == 0 ? "FALSE" : "TRUE");

                    default:
                        throw new NotImplementedError("Type " + type + " not supported yet");
                }
            }

            @Override
            public void visit(PlcOperand.AbstractValueOp plcOperand) {
                assert (plcOperand.isConstant());
                String opStr = encodeConstant(plcOperand.asLong(), plcOperand.getElementaryType());
                resStack.push(opStr);
            }

            @Override
            public void visit(PlcOperand.StringOp stringOp) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Real real) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Structured structured) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Struct plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.FunctionBlock plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Array plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.VarRef plcOperand) {
                resStack.push(varName(plcOperand.getVar()));
            }

            @Override
            public void visit(PlcOperand.NegatedVar plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Reference plcOperand) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Expression1 plcOperand) {
                plcOperand.getOperand().accept(this);
                String operandExpr = resStack.pop();
                switch (plcOperand.getOperator()) {
                    case LNOT -> {
                        String res = "!(" + operandExpr + ")";
                        resStack.push(res);
                    }
                    default -> throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
            }

            @Override
            public void visit(PlcOperand.Expression2 plcOperand) {
                plcOperand.getLeftOperand().accept(this);
                String leftExpr = resStack.pop();
                plcOperand.getRightOperand().accept(this);
                String rightExpr = resStack.pop();
                String res;
                switch (plcOperand.getOperator()) {
                    // one of the four normal arithmetic operations
                    case ADD -> res = "(" + leftExpr + " + " + rightExpr + ")";
                    // operations on booleans
                    case AND -> res = "(" + leftExpr + " & " + rightExpr + ")";
                    case OR -> res = "(" + leftExpr + " | " + rightExpr + ")";
                    case XOR -> res = "(!" + leftExpr + " != !" + rightExpr + ")";
                    // equal to
                    case EQ -> res = "(" + leftExpr + " = " + rightExpr + ")";
                    // greater than
                    case GT -> res = "(" + leftExpr + " > " + rightExpr + ")";
                    // greater or equal to
                    case GE -> res = "(" + leftExpr + " >= " + rightExpr + ")";
                    default ->
                            throw new NotImplementedError("Encoding of operator " + plcOperand.getOperator() + " not implemented yet");
                }
                resStack.push(res);
            }

            @Override
            public void visit(PlcOperand.IntCast plcOperand) {
                PlcOperand srcOperand = plcOperand.getOperand();
                PlcElementaryType srcType = srcOperand.getElementaryType();
                PlcElementaryType targetType = plcOperand.getElementaryType();
                srcOperand.accept(this);
                String operandExpr = resStack.pop();
                String res = null;
                switch (targetType) {
                    // Between integer types no conversion is needed because they share one integer
                    // domain; a boolean source goes through toint, which gives 1 for TRUE and 0
                    // for FALSE.
                    case SINT, INT, DINT, LINT, USINT, UINT, UDINT, ULINT, BYTE, WORD, DWORD, LWORD, TIME -> {
                        if (srcType.isBool()) {
                            res = "toint(" + operandExpr + ")";
                        } else {
                            res = operandExpr;
                        }
                    }
                    case BOOL -> {
                        // Same zero test as the word-based encoder, but the zero prints as plain
                        // 0, so an INT source Main_x gives !((Main_x = 0)).
                        PlcOperand neq0 = new PlcOperand.Expression2(srcOperand, AbstractOperation.OP2.EQ, new PlcOperand.Int(0L, srcOperand.getType())).LNOT();
                        neq0.accept(this);
                        res = resStack.pop();
                    }
                    default -> throw new NotImplementedError("Cast to " + targetType + " not implemented yet");
                }
                resStack.push(res);
            }

            @Override
            public void visit(PlcOperand.RefAddr refAddr) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(PlcOperand.Nullptr nullptr) {
                throw new NotImplementedError();
            }
        }
    }
}
