/*
 * Analyzes one counterexample path by turning it into an SMT trace formula and finding, for each
 * sequence interpolant, the positions where it holds. conduct follows the first successor of every
 * state and works cycle by cycle. It builds a precondition from initial values and per-cycle input
 * values, one SSA equation per kept assignment, and a postcondition from phi, all in SMTInterpol
 * over QF_LIA. The counters globVarCount and the per-cycle locVarCount give each write a fresh
 * versioned name. varCounterList and tracePosToCycleMapping record these counters per trace
 * position, so interpolants can be rewritten for each position. Each interpolant's longest run of
 * positions is then printed as a matrix to a file.
 */
package arcade.simulator.plc.errorlocalizationRef.deprecated_tech.invariants;

import arcade.core.MessageService;
import arcade.modelchecker.atomics.Atomic;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.deprecated_tech.CTLErrorLocalizationJob;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.FormulaTypeNotSupportedException;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;
import arcade.staticanalyzer.plc.core.PlcCompactOperandVisitor;

import de.uni_freiburg.informatik.ultimate.logic.Annotation;
import de.uni_freiburg.informatik.ultimate.logic.Logics;
import de.uni_freiburg.informatik.ultimate.logic.SMTLIBException;
import de.uni_freiburg.informatik.ultimate.logic.Script;
import de.uni_freiburg.informatik.ultimate.logic.Sort;
import de.uni_freiburg.informatik.ultimate.logic.Term;
import de.uni_freiburg.informatik.ultimate.smtinterpol.smtlib2.SMTInterpol;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class CompleteTraceInvariantJob extends CTLErrorLocalizationJob {
    /**
     * Separates the parts of SSA names. LOCAL and OUTPUT variables are named name?version, all
     * others name?cycle?version. For example, x after its second write is x?2, and input i at the
     * start of cycle 3 is i?3?0.
     */
    final public static String SEP = "?";
    private PlcGenericSimulator simulator;
    private CtlFormula p;
    /**
     * Relative output directory prefix for printMatrix; the file name appended to it is this
     * object's toString().
     */
    private static final String PATH = "invar_tables\\";

    /**
     * Conjunction of the initial global values and of the constant input values of every cycle; it
     * is the first partition handed to getInterpolants.
     */
    private Term precondition;
    /**
     * One equation per kept assignment, in path order; index k is trace position k.
     */
    private List<Term> traceformula;
    private Script interpolScript;
    /**
     * Holds one interpolant more than the trace formula has terms; interpolant k separates
     * precondition plus tf[0..k-1] from the remaining parts.
     */
    private List<Term> interpolants;
    /**
     * Term for phi over the last versions; together with precondition and trace formula it must be
     * unsatisfiable for interpolants to exist.
     */
    private Term postCondition;
    /**
     * Current version for each LOCAL and OUTPUT variable, carried across all cycles.
     */
    private Map<PlcVariable, Integer> globVarCount;
    /**
     * Every declared SSA name mapped back to its variable, so RecursiveTransformer can resolve
     * names inside interpolants.
     */
    private Map<String, PlcVariable> nameToVarMapping;
    /**
     * Trace position to the cycle its term came from; also holds position n, one past the last
     * term, mapped to the last cycle.
     */
    private Map<Integer, Integer> tracePosToCycleMapping;
    /**
     * Counter snapshots: entry 0 is taken before any term and entry k+1 after term k, so entry k
     * describes position k.
     */
    private List<Map<PlcVariable, Integer>> varCounterList;
    /**
     * Instruction text of each kept trace position, printed below the matrix.
     */
    private List<String> locationNames;

    /**
     * p is the whole CTL formula; makeTermFromFormula uses its atomics, indexed by each leaf's
     * atomicID.
     */
    public CompleteTraceInvariantJob(CounterExampleStateSpace stateSpace, CtlSubformula formula, PlcGenericSimulator sim, CtlFormula p) {
        super(stateSpace, formula);
        this.p = p;
        this.simulator = sim;
        nameToVarMapping = new HashMap<>();
        tracePosToCycleMapping = new HashMap<>();
        varCounterList = new ArrayList<>();
        locationNames = new ArrayList<>();
    }

    /**
     * Add mapping: SSA name to variable
     * @param name
     * @param var
     */
    void addToNameMapping(String name, PlcVariable var){
        // Called on every declaration of an SSA name, so each name an interpolant may contain can
        // be traced back to its variable.
        nameToVarMapping.put(name, var);
    }

    @Override
    public ErrorLocResult conduct() throws ErrorLocException {
        // Only works for quantifier free formulas
        if (!phi.isQuantifierFreeSubtree) {
            throw new FormulaTypeNotSupportedException(phi.toString());
        }

        // Builds the trace formula and determines the post condition
        interpolScript = new SMTInterpol();
        // SMTInterpol needs produce-proofs to compute interpolants; under QF_LIA every SSA
        // variable is declared with sort Int.
        interpolScript.setOption(":produce-proofs", true);
        interpolScript.setOption(":interactive-mode", true);
        interpolScript.setLogic(Logics.QF_LIA);

        State cur = states.getInitialState();
        // With the initial state restored, makeRValue yields initial values while the global
        // precondition is built.
        simulator.restore(cur);
        // has to be called before generateGlobal precondition
        initializeGlobalVariables();

        generateGlobalPreCondition();

        traceformula = new ArrayList<>();
        // cycle counts simulator cycles along the path; positions counts kept terms over all
        // cycles so far.
        int cycle = 0;
        Map<PlcVariable, Integer> locVarCount = null;
        int positions = 0;

        // Start precond
        Map<PlcVariable, Integer> curMap = new HashMap<>();
        // First snapshot in varCounterList: all globals at version 0, describing position 0 before
        // any term.
        curMap.putAll(globVarCount);
        this.varCounterList.add(curMap);
        // end precond
        while(cur.getSuccessors().length > 0){

            List<IntermediateState> trace = new ArrayList<>();
            // The intermediate states between cur and its first successor, one per executed IR
            // instruction.
            trace.addAll(((CounterExampleState)cur).getIntermediateTraceTo(states.getState(cur.getSuccessors()[0])));
            //for each simulator step
            locVarCount = initializeLocalVariables(cycle);

            // Add to precond
            IntermediateState localPreCondStates = trace.get(0);
            // Input values are read at the cycle's first intermediate state; restoring cur
            // afterwards puts the simulator back at the cycle boundary.
            simulator.restore(localPreCondStates);
            generateLocalPrecondition(locVarCount, cycle);
            simulator.restore(cur);

            // Filter behaviorless declarations
            trace.removeIf(s -> {
                if(!(s.getInstr() instanceof PlcIRInstruction.Assign)){
                    // Not a writer instr
                    return true;
                }
                if(!(((PlcIRInstruction.Assign) s.getInstr()).getLhs() instanceof PlcOperand.VarRef)){
                    // No conjunct is produced for this target
                    return true;
                }
                if(!isCaseStatement(s)){
                    // Assignment, keep it
                    return false;
                }
                return true;
            });

            // Add the print string
            trace.forEach(s -> {
                locationNames.add(s.getInstr().toString());
            });


            // For the memory mapper
            for(int j = positions; j < (positions + trace.size()); j++){
                this.tracePosToCycleMapping.put(j, cycle);
            }
            positions+= trace.size();

            // parseTrace advances the counter maps and appends one snapshot per term, keeping
            // varCounterList aligned with positions.
            this.traceformula.addAll(parseTrace(trace, cycle, locVarCount));
            cur = states.getState(cur.getSuccessors()[0]);
            cycle++;
        }
        // Uses the last cycle's input counters and the final global counters, so atomics refer to
        // the values at the end of the path. If the loop never ran, locVarCount is still null and
        // the cycle is -1.
        this.postCondition = makeTermFromFormula(phi, locVarCount, cycle-1);

        // Position n is checked last by getMaximalIntervals, and shiftInterpolant needs a cycle
        // for it.
        this.tracePosToCycleMapping.put(positions, cycle -1);

        // Contains all interpolants
        Term[] interpolants = getInterpolants();
        this.interpolants = new ArrayList<>(Arrays.asList(interpolants));

        // One inclusive interval of positions per interpolant; results go only to the file, and
        // the method returns null.
        IntPair[] intervals = getMaximalIntervals();
        printMatrix(intervals);
        return null;
    }

    /**
     * Each input with a constant current value gets the name name?cycle?0, since the counter map
     * is fresh, and an equation with that value. A failing declaration, e.g. a duplicate name, is
     * reported and its conjunct dropped.
     */
    private void generateLocalPrecondition(Map<PlcVariable, Integer> locVarCount, int cycleNum) {
        List<Term> result = new ArrayList<>();
        for(Map.Entry<PlcVariable, Integer> var: locVarCount.entrySet()){

            if(var.getKey().makeRValue().isConstant()) {
                String name = var.getKey().getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(var.getKey());
                try {
                    interpolScript.declareFun(name, new Sort[]{}, interpolScript.sort("Int", new Sort[]{}));
                    Term t = interpolScript.term("=", interpolScript.term(name, new Term[]{}), interpolScript.numeral(String.valueOf(var.getKey().makeRValue().asLong())));
                    addToNameMapping(name, var.getKey());
                    result.add(t);
                } catch (Exception e) {
                    MessageService.println("encountered redefinition");
                }
            }

        }
        for(int i = 0; i < result.size(); i++){
            // The conjunct is ANDed onto the existing precondition, which
            // generateGlobalPreCondition has set to a term, at least true.
            this.precondition = interpolScript.term("and", this.precondition, result.get(i));
        }
    }

    /**
     * Only INPUT and INOUT variables get per-cycle counters, all at 0; null slots of the variable
     * map are skipped.
     */
    private Map<PlcVariable, Integer> initializeLocalVariables(int cycle) {// for each simulation cycle
        PlcVariable[]  variables = simulator.getHardware().getVariableMap();
        Map<PlcVariable, Integer> result = new HashMap<>();
        for (PlcVariable variable : variables) {
            if (variable != null && (variable.getStorageType().equals(StorageClass.INPUT) || variable.getStorageType().equals(StorageClass.INOUT))) {
                result.put(variable, 0);
            }
        }
        return result;
    }

    /**
     * E.g. is case statement or %tmp
     * @param s
     * @return
     */
    private boolean isCaseStatement(IntermediateState s) {
        // Always false, so the filter in conduct never drops an assignment on this account.
        return false;
    }

    private Term shiftInterpolant(int pos, Term interpolant){
        // The transformer gets the name map, the counter snapshots, pos and its cycle;
        // tracePosToCycleMapping must contain pos, which holds for 0..n.
        RecursiveTransformer rt = new RecursiveTransformer(this.nameToVarMapping, this.varCounterList, pos, this.tracePosToCycleMapping.get(pos), this.interpolScript);
        return rt.transform(interpolant);
    }

    /**
     * Column padding grows with the interpolant count: two spaces below 10, three below 100,
     * otherwise four. Row I_i gets an x in column j when j lies inside interval i. The
     * interpolants and then the instruction texts follow, one per line.
     */
    private void printMatrix(IntPair[] maxIntervals){
        String whitespace = "";
        if(maxIntervals.length < 10){
            whitespace = "  ";
        }else if(maxIntervals.length < 100){
            whitespace = "   ";
        }else{
            whitespace = "    ";
        }
        String out = "  " + whitespace;
        for(int i = 0; i < maxIntervals.length; i++){
            // There are n+1 intervals, so the columns are positions 0..n.
            out+="L_" + i + " ";
        }
        out = out + '\n';
        for(int i = 0; i < maxIntervals.length; i++){
            out+="I_" + i + " ";
            for(int j = 0; j < maxIntervals.length; j++){
                if(j >= maxIntervals[i].a && j <= maxIntervals[i].b){
                    out = out + "x " + whitespace;
                }else{
                    out = out + "  " + whitespace;
                }
            }
            out = out + '\n';
        }
        out = out + '\n';
        for(int i = 0; i < this.interpolants.size();i++){
            out =  out + this.interpolants.get(i) + '\n';
        }
        out = out + '\n';
        for(int i = 0; i < this.locationNames.size(); i++){
            out = out + this.locationNames.get(i) + '\n';
        }
        Writer writer = null;

        try {
            // Encoded as UTF-8. If the directory is missing, FileOutputStream throws and only the
            // message is printed; the finally block closes the writer if it was opened.
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(PATH + this.toString()), "utf-8"));
            writer.write(out);
        } catch (IOException ex) {
            MessageService.println("Error occured: " + ex.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {System.out.println("Error occured");}
        }

    }

    /**
     * Inclusive bounds a and b of a run of trace positions.
     */
    class IntPair{
        int a, b;

        public IntPair(int a, int b){
            this.a = a;
            this.b = b;
        }

        @Override
        public String toString(){
            return "<" + a + ", " + b + ">";
        }
    }


    /**
     * Positions 0..n are scanned and the longest run where checkIfInvariant holds is kept; a later
     * run of equal length replaces an earlier one. If no position holds, the result stays <0, 0>.
     * Example with n = 3 and holds only at 1 and 2: the run starts at 1, fails at i = 3, 0 < 2, so
     * the best run becomes <1, 2>.
     */
    private IntPair[] getMaximalIntervals(){
        IntPair[] result = new IntPair[this.interpolants.size()];
        assert this.precondition != null;
        for(int j = 0; j < this.interpolants.size(); j++ ) {
            int lBestL = 0;
            int lBestR = 0;
            int lCur = 0;
            boolean inTrue = false;

            // Goes up to size inclusive, because position n lies after the last term.
            for (int i = 0; i < this.traceformula.size() + 1; i++) {
                boolean isInvariant = checkIfInvariant(i, this.interpolants.get(j));
                if (isInvariant) {
                    // start line
                    if (!inTrue) {
                        // init state
                        lCur = i;
                        inTrue = true;
                    }
                    // A run still open at the last position has no failing index to close it, so
                    // it is compared here with the right end at i.
                    if(i == this.traceformula.size()){
                        // Since the implication for i + 1 is not checked, we check it via hand
                        if((lBestR - lBestL) <= (i - lCur)){
                            lBestL = lCur;
                            lBestR = i;
                        }
                    }
                } else {
                    // interval end; store in array
                    // has to be greater than, since it is exclusive
                    if (inTrue && (lBestR - lBestL) < (i - lCur)){
                        lBestL = lCur;
                        lBestR = i - 1;
                    }
                    inTrue = false;
                }
            }
            result[j]=new IntPair(lBestL,lBestR);
        }
        return result;
    }

    /**
     * The interpolant holds at pos when precondition and tf[0..pos-1] imply it, or are
     * unsatisfiable, and it contradicts postCondition together with tf[pos..n-1]. At pos 0 the
     * left side is the precondition alone; at pos n tf_j stays null.
     */
    private boolean checkIfInvariant(int pos, Term interpolant){
        // need to check if (precond and tf[0..pos-1]) -> interpolant
        // result: bool
        Term lhs = this.precondition;
        if(pos > 0){
            for(int j =  0; j < pos; j++ ){
                // Builds a left-growing nest of and; conjunct order does not affect
                // satisfiability.
                lhs = interpolScript.term("and", this.traceformula.get(j),lhs);
            }
        }
        Term candidate = shiftInterpolant(pos, interpolant );
        boolean res = checkLhs(lhs, candidate);
        if(!res){
            return false;
        }
        // need to check if interpolant and tf[pos...n-1] and not postcond is unsat
        Term tf_j = null;
        if(pos < this.traceformula.size()) {
            tf_j = this.traceformula.get(pos);
            for (int j = pos + 1; j < this.traceformula.size(); j++) {
                tf_j = interpolScript.term("and", tf_j, this.traceformula.get(j));
            }
        }
        candidate = shiftInterpolant(pos, interpolant);
        // The second check only runs when the first held, because a failure returned earlier.
        res &= checkRhs(tf_j, candidate);

        return res;
    }

    /**
     * Checks whether tf is unsatisfiable or implies candidate.
     * @param tf
     * @param candidate
     * @return
     */
    private boolean checkLhs(Term tf, Term candidate) {
        // push and pop keep each query's assertions out of the shared script. An unsatisfiable tf
        // counts as implying anything. Otherwise the implication is valid exactly when not(tf =>
        // candidate) is unsatisfiable.
        this.interpolScript.push(1);
        this.interpolScript.assertTerm(tf);
        boolean result = this.interpolScript.checkSat().equals(Script.LBool.UNSAT);
        this.interpolScript.pop(1);
        if(result){
            return true;
        }
        this.interpolScript.push(1);
        Term formula = this.interpolScript.term("=>", tf, candidate);
        formula = this.interpolScript.term("not", formula);
        this.interpolScript.assertTerm(formula);

        Script.LBool b = this.interpolScript.checkSat();
        this.interpolScript.pop(1);
        if(b.equals(Script.LBool.UNSAT)){
            return true;
        }
        return false;
    }


    /**
     * Holds when candidate, tfpart and postCondition together are unsatisfiable.
     */
    private boolean checkRhs(Term tfpart, Term candidate){
        this.interpolScript.push(1);
        // tfpart could be bottom e.g. null
        Term lhs;
        // A null tfpart means no terms remain after pos, so only the candidate is used.
        if(tfpart == null){
            lhs = candidate;
        }else{
            lhs = this.interpolScript.term("and", candidate, tfpart);
        }
        Term comp = this.interpolScript.term("and", this.postCondition, lhs);
        this.interpolScript.assertTerm(comp);
        Script.LBool b = this.interpolScript.checkSat();
        this.interpolScript.pop(1);
        return b.equals(Script.LBool.UNSAT);
    }

    /**
     * Builds each name as a nullary term and prints its direct string form; every name must
     * already be declared or named in the script, or term throws SMTLIBException.
     */
    private void dump(List<String> preCondIdents, List<String> tfIdents, String postCondIdent, Script interpolScript) {
        for (int i = 0; i < preCondIdents.size(); i++) {
            interpolScript.term(preCondIdents.get(i), new Term[]{});
            System.out.println(interpolScript.term(preCondIdents.get(i), new Term[]{}).toStringDirect());
        }
        for (int i = 0; i < tfIdents.size(); i++) {
            interpolScript.term(tfIdents.get(i), new Term[]{});
            System.out.println(interpolScript.term(tfIdents.get(i), new Term[]{}).toStringDirect());
        }
        System.out.println(interpolScript.term(postCondIdent, new Term[]{}).toStringDirect());

    }

    /**
     * All parts are asserted under :named labels in one pushed scope and then referenced by name
     * in order: precond, tf0..tf(n-1), postCond. For these n+2 parts SMTInterpol returns n+1
     * interpolants. Interpolant k follows from the first k+1 parts and is unsatisfiable together
     * with the rest.
     */
    private Term[] getInterpolants(){
        assert this.precondition != null;
        this.interpolScript.push(1);
        this.interpolScript.assertTerm(this.interpolScript.annotate(this.precondition, new Annotation(":named", "precond")));
        for(int i = 0; i < this.traceformula.size(); i++){
            this.interpolScript.assertTerm(this.interpolScript.annotate(this.traceformula.get(i), new Annotation(":named", "tf" +i)));
        }
        this.interpolScript.assertTerm(this.interpolScript.annotate(this.postCondition, new Annotation(":named", "postCond")));

        Term[] allTerms = new Term[this.traceformula.size() + 2];
        allTerms[0] = this.interpolScript.term("precond", new Term[]{});
        for(int i = 0; i < traceformula.size(); i++){
            allTerms[i + 1] = this.interpolScript.term("tf" + i, new Term[]{});
        }
        allTerms[traceformula.size()+1]= this.interpolScript.term("postCond", new Term[]{});

        if(Script.LBool.UNSAT == this.interpolScript.checkSat()){
            Term[] res = this.interpolScript.getInterpolants(allTerms);
            this.interpolScript.pop(1);
            return res;
        }
        // If the conjunction is satisfiable, no interpolants exist; the scope is still popped
        // before returning.
        this.interpolScript.pop(1);
        assert false: "this should not be reachable";
        return null;
    }

    /**
     * Parameter p shadows the field, so atomics come from this.p. A node with two children becomes
     * and, one with only a left child becomes not, and a leaf becomes its atomic's operand. For
     * example, not(a and b) becomes (not (and A B)). numCycles is used as the cycle number in
     * input names.
     */
    private Term makeTermFromFormula(CtlSubformula p, Map<PlcVariable, Integer> locVarCount, int numCycles) throws FormulaTypeNotSupportedException, UnsupportedOperandException {
        assert p.isQuantifierFreeSubtree : "we can not generate a formula from a non-quantifierfree ctl formula";

        assert locVarCount != null;
        if(p.leftChild == null && p.rightChild == null){
            Atomic atomic = this.p.getAtomics()[p.atomicID];
            PlcOperand op = atomic.toOperand();
            return makeTermFromOperand(op,locVarCount, numCycles);
        }else if(p.rightChild == null){
            Term subTerm = makeTermFromFormula(p.leftChild, locVarCount, numCycles);
            return this.interpolScript.term("not", subTerm);
        }else{
            Term subTermLeft = makeTermFromFormula(p.leftChild, locVarCount, numCycles);
            Term subTermRight = makeTermFromFormula(p.rightChild, locVarCount, numCycles);
            return this.interpolScript.term("and", subTermLeft, subTermRight);
        }
    }

    private List<Term> parseTrace(List<IntermediateState> trace, int cycleNum, Map<PlcVariable, Integer> locVarCount) throws ErrorLocException {
        List<Term> tf = new ArrayList<>();

        for (int i = 0; i < trace.size(); i++) {
            PlcIRInstruction ins = trace.get(i).getInstr();
            Term lhsTerm;
            Term rhsTerm;
            PlcVariable lhs;
            if (ins instanceof PlcIRInstruction.Assign) {
                // The right side is translated before the target's counter rises, so x := x + 1
                // with x at version 0 becomes x?1 = x?0 + 1.
                rhsTerm = makeTermFromOperand(((PlcIRInstruction.Assign)ins).getRhs(), locVarCount, cycleNum);

                if(((PlcIRInstruction.Assign) ins).getLhs() instanceof PlcOperand.VarRef){
                    lhs = ((PlcOperand.VarRef)((PlcIRInstruction.Assign)ins).getLhs()).getVar();
                    // LOCAL and OUTPUT targets take the else branch, with the global counter and
                    // no cycle; all other targets use locVarCount, which only holds INPUT and
                    // INOUT variables. For input i at version 0 in cycle 2, the new name is i?2?1.
                    if(!lhs.getStorageType().equals(StorageClass.LOCAL) && !lhs.getStorageType().equals(StorageClass.OUTPUT)){
                        locVarCount.replace(lhs, locVarCount.get(lhs) + 1);

                        this.interpolScript.declareFun(lhs.getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(lhs), new Sort[]{}, this.interpolScript.sort("Int", new Sort[]{}));
                        lhsTerm = this.interpolScript.term(lhs.getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(lhs), new Term[]{});

                        Term t = this.interpolScript.term("=", lhsTerm, rhsTerm);
                        tf.add(t);
                        addToNameMapping(lhs.getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(lhs), lhs);
                    }else{
                        globVarCount.replace(lhs,globVarCount.get(lhs) + 1);

                        this.interpolScript.declareFun(lhs.getIdentifierName()  + SEP + globVarCount.get(lhs),new Sort[]{}, this.interpolScript.sort("Int", new Sort[]{}));
                        lhsTerm = this.interpolScript.term(lhs.getIdentifierName()+ SEP + globVarCount.get(lhs), new Term[]{});

                        Term t = this.interpolScript.term("=", lhsTerm, rhsTerm);
                        tf.add(t);
                        addToNameMapping(lhs.getIdentifierName()+ SEP + globVarCount.get(lhs), lhs);
                    }
                    // Add <pos, var> to list
                    Map<PlcVariable, Integer> curMap = new HashMap<>();
                    // Global counters are put last, so they win if a variable appears in both
                    // maps.
                    curMap.putAll(locVarCount);
                    curMap.putAll(globVarCount);
                    // One snapshot per emitted term keeps varCounterList one entry ahead of the
                    // term count.
                    this.varCounterList.add(curMap);
                }
            }
        }
        return tf;
    }

    private void initializeGlobalVariables() {
        globVarCount = new HashMap<>();
        PlcVariable[] variables = this.simulator.getHardware().getVariableMap();
        for(PlcVariable variable : variables){
            // Only LOCAL and OUTPUT variables count as globals and start at version 0; null slots
            // are skipped.
            if(variable != null && (variable.getStorageType().equals(StorageClass.LOCAL) || variable.getStorageType().equals(StorageClass.OUTPUT))){
                globVarCount.put(variable, 0);
            }
        }
    }

    /**
     * Works on the global variable names assuming only
     * one local variable is initialized at a given time
     */
    private void generateGlobalPreCondition() {
        List<Term> result = new ArrayList<>();
        for (Map.Entry <PlcVariable, Integer> var : globVarCount.entrySet()){
            if(var.getKey().makeRValue().isConstant()) {
                try {
                    // Each global gets the name name?0 and an equation with its current value,
                    // which is the initial state's value, because conduct restored that state. A
                    // redefinition is reported and its conjunct dropped.
                    this.interpolScript.declareFun(var.getKey().getIdentifierName() + SEP + globVarCount.get(var.getKey()), new Sort[]{}, this.interpolScript.sort("Int", new Sort[]{}));
                    Term t = this.interpolScript.term("=", this.interpolScript.term(var.getKey().getIdentifierName() + SEP + globVarCount.get(var.getKey()), new Term[]{}), this.interpolScript.numeral(String.valueOf(var.getKey().makeRValue().asLong())));
                    result.add(t);
                    addToNameMapping(var.getKey().getIdentifierName() + SEP + globVarCount.get(var.getKey()), var.getKey());
                } catch (Exception e) {
                    MessageService.println("encountered redefinition");
                }
            }else{
                // A non-constant global adds no conjunct; with assertions enabled it stops here.
                assert false;
            }
        }
        // With no conjuncts the precondition is true; otherwise the conjuncts form a left-nested
        // and.
        this.precondition = result.isEmpty() ? this.interpolScript.term("true") : result.get(0);
        for(int i = 1; i < result.size(); i++){
            this.precondition =this.interpolScript.term("and", this.precondition, result.get(i));
        }

    }

    /**
     * Unsupported operand kinds fail with an AssertionError inside the visitor. That failure is
     * turned into UnsupportedOperandException here.
     */
    private Term makeTermFromOperand(PlcOperand op, Map<PlcVariable, Integer> locVarCount, int cycleNum) throws UnsupportedOperandException {
        // A fresh visitor shares the live counter maps, so names use the versions current at the
        // time of the call.
        SmtTermParser parser = new SmtTermParser(globVarCount, locVarCount, interpolScript, cycleNum);
        try {
            op.accept(parser);
        }catch (AssertionError e){
            throw new UnsupportedOperandException("");
        }
        return parser.lastTerm;

    }

    /**
     * Translates an operand tree into a Term bottom-up; each visit leaves its result in lastTerm,
     * which a parent reads right after visiting a child. Real, Array and NegatedVar throw
     * AssertionError, which makeTermFromOperand converts.
     */
    class SmtTermParser extends PlcCompactOperandVisitor {
        private Script script;
        private Map<PlcVariable, Integer> globVariableCount1;
        private int cycleNum;
        private Map<PlcVariable, Integer> locVarCount;
        Term lastTerm;

        public SmtTermParser(Map<PlcVariable, Integer> globVarCount, Map<PlcVariable, Integer> locVarCount, Script s, int cycleNum) {
            this.script = s;
            this.globVariableCount1 = globVarCount;
            this.locVarCount = locVarCount;
            this.cycleNum = cycleNum;
        }

        /**
         * Returns null for a name the script does not know yet, which tells the caller to declare
         * it.
         */
        private Term lookup(String name) {
            try {
                return this.script.term(name, new Term[]{});
            } catch (SMTLIBException e) {
                return null;
            }
        }

        @Override
        public void visit(PlcOperand.Int operand) {
            lastTerm = this.script.numeral((String.valueOf(operand.getValue())));
        }

        @Override
        public void visit(PlcOperand.Real operand) {
            throw new AssertionError();
        }

        @Override
        public void visit(PlcOperand.Array operand) {
            throw new AssertionError();
        }

        @Override
        public void visit(PlcOperand.VarRef operand) {
            Term t;
            if(operand.getVar().getStorageType().equals(StorageClass.LOCAL) || operand.getVar().getStorageType().equals(StorageClass.OUTPUT)){
                // A name first met in a read is declared as Int here and mapped; e.g. reading
                // OUTPUT y before any write and without a precondition entry yields a new y?0.
                t = lookup(operand.getVar().getIdentifierName() + SEP+  this.globVariableCount1.get(operand.getVar()));
                if (t != null) {
                    lastTerm = t;
                } else {
                    this.script.declareFun(operand.getVar().getIdentifierName() + SEP + this.globVariableCount1.get(operand.getVar())
                            , new Sort[]{}, this.script.sort("Int", new Sort[]{}));
                    lastTerm = this.script.term(operand.getVar().getIdentifierName() + SEP + this.globVariableCount1.get(operand.getVar())
                            , new Term[]{});
                    addToNameMapping(operand.getVar().getIdentifierName() + SEP + globVariableCount1.get(operand.getVar()), operand.getVar());
                }
            }else{
                // Inputs carry the cycle, so the same input read in two cycles gives two different
                // names.
                t = lookup(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar()));
                if (t != null) {
                    lastTerm = t;
                } else {
                    this.script.declareFun(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar())
                            , new Sort[]{}, this.script.sort("Int", new Sort[]{}));
                    lastTerm = this.script.term(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar())
                            , new Term[]{});
                    addToNameMapping(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(operand.getVar()), operand.getVar());
                }
            }
        }

        @Override
        public void visit(PlcOperand.NegatedVar operand) {
            throw new AssertionError();
        }

        @Override
        public void visit(PlcOperand.Reference operand) {
            Term t;
            // Reference is translated exactly like VarRef.
            if(operand.getVar().getStorageType().equals(StorageClass.LOCAL) || operand.getVar().getStorageType().equals(StorageClass.OUTPUT)) {
                t = lookup(operand.getVar().getIdentifierName() + SEP + globVariableCount1.get(operand.getVar()));
                if (t != null) {
                    lastTerm = t;
                } else {
                    this.script.declareFun(operand.getVar().getIdentifierName() + SEP + this.globVariableCount1.get(operand.getVar())
                            , new Sort[]{}, this.script.sort("Int", new Sort[]{}));
                    lastTerm = this.script.term(operand.getVar().getIdentifierName() + SEP + this.globVariableCount1.get(operand.getVar())
                            , new Term[]{});
                    addToNameMapping(operand.getVar().getIdentifierName() + SEP + globVariableCount1.get(operand.getVar()), operand.getVar());
                }
            } else {
                t = lookup(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar()));
                if (t != null) {
                    lastTerm = t;
                } else {
                    this.script.declareFun(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar())
                            , new Sort[]{}, this.script.sort("Int", new Sort[]{}));
                    lastTerm = this.script.term(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + this.locVarCount.get(operand.getVar())
                            , new Term[]{});
                    addToNameMapping(operand.getVar().getIdentifierName() + SEP + cycleNum + SEP + locVarCount.get(operand.getVar()), operand.getVar());
                }
            }
        }

        @Override
        public void visit(PlcOperand.Expression1 operand) {
            operand.getOperand().accept(this);
            // "!" maps to SMT not; the text of any other unary operator is used directly as the
            // SMT function name.
            if(operand.getOperator().toString().equals("!")){
                lastTerm = this.script.term("not", lastTerm);
            }else {
                lastTerm = this.script.term(operand.getOperator().toString(), lastTerm);
            }
        }

        @Override
        public void visit(PlcOperand.Expression2 operand) {
            operand.getLeftOperand().accept(this);
            // The left result is saved because visiting the right operand overwrites lastTerm.
            Term leftTerm = lastTerm;
            operand.getRightOperand().accept(this);
            lastTerm = this.script.term(operand.getOperator().toString(), leftTerm, lastTerm);
        }

        @Override
        public void visit(PlcOperand.IntCast intCast) {
            // The cast is evaluated at translation time and becomes a constant numeral.
            lastTerm = this.script.numeral((String.valueOf(intCast.makeRValue().asLong())));
        }

    }
}
