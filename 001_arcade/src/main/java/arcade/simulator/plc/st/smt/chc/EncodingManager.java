/*
 * Translates PLC control-flow automata into constrained Horn clauses over Z3, with one Boolean
 * relation per function-block type whose arguments are an entry location, the state at entry, a
 * current location and the current state. encodeCFA turns each CFA edge into a clause that moves
 * the relation from the edge's source location to its destination, and ties each call edge to the
 * callee's relation at its entry; these clauses are collected in an internal list. wrapInCycle
 * adds a _CYCLE relation to a Fixedpoint that repeats the main program's entry-to-exit run,
 * reassigning inputs between scans, and getBadExpr builds the query over that relation. All
 * clauses share one set of bound variables: loc0 plus two per-variable maps for the previous and
 * current state, all created in the constructor. Callees must be encoded before their callers, and
 * a mode-space map must be supplied before encoding for it to affect any clause.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAEdge;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Fixedpoint;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the encoding from PlcBlocks to a CHC system.
 */
public class EncodingManager {
    /**
     * When true, encodeCFA and wrapInCycle conjoin mode-transition summaries from modeSpaceDB onto
     * call and cycle clauses.
     */
    final boolean useModeSpace;

    public final Context ctx;
    /**
     * Next de Bruijn index handed out by mkBound; it only grows, so every bound variable created
     * here has a distinct index.
     */
    private int boundVarCounter;

    /**
     * Keyed by type name, so all instances of one function-block type share a single relation.
     */
    private Map<String, FuncDecl> cfaIoRelations; // CFA name -> IO-relation
    private Map<String, CFA> cfas; // CFA name -> CFA (same data as `cfaIoRelations`)
    /**
     * Bound Int variable filling the entry-location slot of every edge clause; it is passed
     * unchanged from body to head, so that slot is never constrained by an edge.
     */
    public final Expr loc0;
    /**
     * Bound variables for the state at entry, keyed by every variable of the main program's flat
     * layout including function variables; like loc0, they are copied unchanged through each
     * clause.
     */
    private final Map<PlcVariable, Expr> oldVarMap;
    /**
     * Bound variables for the current state before an edge; CfaInstructionChcEncoder starts from
     * this map and returns var2Map for the state after the edge.
     */
    private final Map<PlcVariable, Expr> newVarMap;
    /**
     * Flattened variables of all functions; they are appended to every relation's signature by
     * getFlatInterfaceWithFunctionVars.
     */
    private final PlcVariable[] funcVars;

    /**
     * Clauses produced by encodeCFA; they are not added to any Fixedpoint here, unlike the clauses
     * made in wrapInCycle.
     */
    private List<BoolExpr> rules;

    /**
     * Empty unless useModeSpaceDb replaces it; a missing entry only prints a warning and leaves
     * the summary as true.
     */
    private Map<String, ModeSpace> modeSpaceDB;  // Block name -> Model



    public EncodingManager(PlcChcHardware plc, boolean useModeSpace) {

        this.useModeSpace = useModeSpace;
        System.out.println("\nEncoding does" + (useModeSpace ? " " : " NOT ") + "use mode space");
        ctx = new Context();

        cfaIoRelations = new HashMap<>();
        cfas = new HashMap<>();

        // getFlatInterface is required here because funcVars is still null at this point, and
        // getFlatInterfaceWithFunctionVars would copy from it.
        List<PlcVariable> funcVarsList = new LinkedList<>();
        for (PlcVariable.FunctionBlock func : plc.getFunctions()) {
            PlcVariable[] flatInterface = getFlatInterface(func); // Important: do NOT use 'WithFunctionVars' here!!
            for (PlcVariable var : flatInterface) {
                funcVarsList.add(var);
            }
        }
        funcVars = funcVarsList.toArray(new PlcVariable[funcVarsList.size()]);

        // Created after funcVars is computed but before any other bound variable, so loc0 takes de
        // Bruijn index 0.
        loc0 = mkBound(ctx.getIntSort());

        oldVarMap = new HashMap<>();
        newVarMap = new HashMap<>();
        // Old and new maps get separate bound variables of the same sort for each variable, so a
        // clause can relate two different states.
        PlcVariable[] flatVarLayout = getFlatInterfaceWithFunctionVars(plc.getMainProgramOrganizationInstance());
        for (PlcVariable var : flatVarLayout) {
            oldVarMap.put(var, mkBound(getSort(var.getElementaryType())));
            newVarMap.put(var, mkBound(getSort(var.getElementaryType())));
        }


        rules = new LinkedList<>();

        modeSpaceDB = new HashMap<>();
    }

    /**
     * Replaces rather than merges the map; it has to be called before encodeCFA and wrapInCycle,
     * since summaries are built while clauses are created.
     */
    public void useModeSpaceDb(Map<String, ModeSpace> modeSpaceDb) {
        this.modeSpaceDB = modeSpaceDb;
    }

    /**
     * Returns the live values view, so relations encoded later also appear in it.
     */
    public Collection<FuncDecl> getRelations() {
        return this.cfaIoRelations.values();
    }

    /**
     * Lookup is by type name, so any CFA of the same function-block type yields the same relation.
     */
    public FuncDecl getDecl(CFA cfa) {
        assert(this.cfaIoRelations.containsKey(cfa.getOriginalFB().getType().getIdentifierName()));
        return this.cfaIoRelations.get(cfa.getOriginalFB().getType().getIdentifierName());
    }

    /**
     * Because encodeCFA returns early for an already-known type, this is the first CFA that was
     * encoded for the type name.
     */
    public CFA getTypeRepresentativeCFA(CFA cfa) {
        assert(this.cfas.containsKey(cfa.getOriginalFB().getType().getIdentifierName()));
        return this.cfas.get(cfa.getOriginalFB().getType().getIdentifierName());
    }

    public Expr getVar1(PlcVariable var) {
        assert(this.oldVarMap.containsKey(var));
        return this.oldVarMap.get(var);
    }


    public List<BoolExpr> getRules() {
        return this.rules;
    }

    /**
     * Each call consumes a new index; bound variables made for one clause therefore never collide
     * with the shared ones.
     */
    public Expr mkBound(Sort sort) {
        return this.ctx.mkBound(boundVarCounter++, sort);
    }

    public FuncDecl getIoRelation(CFA cfa) {
        assert(this.cfaIoRelations.containsKey(cfa.getOriginalFB().getType().getIdentifierName()));

        return this.cfaIoRelations.get(cfa.getOriginalFB().getType().getIdentifierName());
    }

    /**
     * Bool maps to the Bool sort; any bit or integer type and TIME map to unbounded Int; every
     * other type throws NotImplementedError.
     */
    public Sort getSort(PlcElementaryType type)  {

        if (type.isBool()) {
            return this.ctx.getBoolSort();
        } else if (!type.isAnyBitOrInt() && type != PlcElementaryType.TIME) {
            throw new NotImplementedError("Type " + type + " not supported (in current configuration) yet");
        }

        return this.ctx.getIntSort();
    }



    public void encodeCFA(CFA cfa) {
        // Encoding is per type, so a second CFA with an already-encoded type name adds no relation
        // and no clauses.
        if (this.cfaIoRelations.containsKey(cfa.getOriginalFB().getType().getIdentifierName())) {
            return;
        }

        PlcVariable.FunctionBlock fb = cfa.getOriginalFB();
        PlcVariable[] flatInterface = getFlatInterfaceWithFunctionVars(fb);

        Sort[] relSort = getIoRelationSort(flatInterface);

        FuncDecl cfaIoRelation;
        // The relation has signature (Int, vars..., Int, vars...) from getIoRelationSort and is
        // named after the type.
        cfaIoRelation = ctx.mkFuncDecl(cfa.getOriginalFB().getType().getIdentifierName(), relSort, ctx.mkBoolSort());

        this.cfaIoRelations.put(fb.getType().getIdentifierName(), cfaIoRelation);
        this.cfas.put(fb.getType().getIdentifierName(), cfa);

        // Instructions are encoded against newVarMap, so their result describes the step from the
        // current-state variables to res.var2Map.
        CfaInstructionChcEncoder instrEnc = new CfaInstructionChcEncoder(this, this.newVarMap);
        for (CFAEdge e : cfa.getEdges()) {
            // Make pre-edge boolean
            Expr[] pParamsInBody = new Expr[relSort.length];
            // Slot layout: 0 is the entry location, 1..n the entry state, n+1 the current
            // location, n+2..2n+1 the current state; with two variables the array holds six
            // entries.
            pParamsInBody[0] = this.loc0;
            int i = 1;
            for (PlcVariable var : flatInterface) {
                pParamsInBody[i++] = this.oldVarMap.get(var);
            }
            // The body pins the current location to the edge's source node id; the head below uses
            // the destination id.
            pParamsInBody[i++] = ctx.mkInt(e.getSrc().getId());
            for (PlcVariable var : flatInterface) {
                pParamsInBody[i++] = this.newVarMap.get(var);
            }
            BoolExpr pInBody = (BoolExpr) cfaIoRelation.apply(pParamsInBody);

            // Encode instruction
            CfaInstructionChcEncoder.InstrEncRes res = instrEnc.encodeInstr(e.getInstr());

            // If Mode Space is enabled, refine encoding according to ModeSpace
            BoolExpr callSummary = ctx.mkTrue();
            // The summary relates the mode variable before the call (newVarMap) to its value after
            // the call (res.var2Map); without a mode space it stays true, leaving the body
            // unchanged.
            if (this.useModeSpace && e.getInstr() instanceof CFAInstruction.Call) {
                CFA callee = ((CFAInstruction.Call) e.getInstr()).getCallee();
                ModeSpace modeSpace = this.modeSpaceDB.get(callee.getOriginalFB().getType().getIdentifierName());
                if (modeSpace != null) {
                    callSummary = getCallSummary(callee, this.newVarMap, res.var2Map);
                } else {
                    System.err.println("No mode space found for " + callee.getOriginalFB().getType().getIdentifierName());
                }
            }

            // Source relation, instruction effect and optional mode summary together form the
            // clause body.
            BoolExpr body = ctx.mkAnd(pInBody, res.encoding, callSummary);

            // Make post-edge boolean
            Expr[] pParamsInHead = new Expr[relSort.length];
            pParamsInHead[0] = this.loc0;
            i = 1;
            for (PlcVariable var : flatInterface) {
                pParamsInHead[i++] = this.oldVarMap.get(var);
            }
            pParamsInHead[i++] = ctx.mkInt(e.getDst().getId());
            for (PlcVariable var : flatInterface) {
                // Only the current-state slots change; entry location and entry state are copied
                // from the body, so the relation keeps its entry-state link.
                pParamsInHead[i++] = res.var2Map.get(var);
            }
            BoolExpr pInHead = (BoolExpr) cfaIoRelation.apply(pParamsInHead);

            // Clause: P(loc0, old, src, new) and the instruction's constraints imply P(loc0, old,
            // dst, post).
            BoolExpr chc = ctx.mkImplies(body, pInHead);
            this.rules.add(chc);

            // If the instruction is a call, we need to initialize the IO-Relation of the callee with:
            //     - (entry, pre-state, entry, pre-state)
            if (e.getInstr() instanceof CFAInstruction.Call) {
                // The lookups below read cfaIoRelations and cfas by the callee's type name, so the
                // callee must already have been encoded by an earlier encodeCFA call.
                CFA callee = ((CFAInstruction.Call) e.getInstr()).getCallee();
                FuncDecl calleeDecl = cfaIoRelations.get(callee.getOriginalFB().getType().getIdentifierName());
                PlcVariable[] calleeFlatInterface = getFlatInterfaceWithFunctionVars(callee.getOriginalFB());
                // The callee's own flat interface sets the arity; entry location and state are
                // written twice so that the fact starts the callee at its entry with an identical
                // entry and current state.
                Expr[] callParams = new Expr[2 * calleeFlatInterface.length + 2];
                callParams[0] = ctx.mkInt(cfas.get(callee.getOriginalFB().getType().getIdentifierName()).getEntryNode().getId());
                callParams[1 + calleeFlatInterface.length] = callParams[0];

                for (int j = 0; j < calleeFlatInterface.length; ++j) {
                    callParams[j + 1] = newVarMap.get(calleeFlatInterface[j]);
                    callParams[j + 2 + calleeFlatInterface.length] = callParams[j + 1];
                }
                BoolExpr callPred = (BoolExpr) calleeDecl.apply(callParams);

                // Reaching the call's source location makes the callee's entry reachable with the
                // caller's current values for the callee's variables.
                BoolExpr callInitChc = ctx.mkImplies(pInBody, callPred);
                this.rules.add(callInitChc);
            }
        }
    }


    /**
     * Must be called after encodeCFA has encoded mainCfa, since its relation and entry and exit
     * nodes are read from the maps; the clauses built here go straight into fp, and none go into
     * the rules list.
     */
    public void wrapInCycle(CFA mainCfa, Fixedpoint fp) {
        PlcVariable[] flatInterface = getFlatInterfaceWithFunctionVars(mainCfa.getOriginalFB());
        Sort[] relSort = getIoRelationSort(flatInterface);

        //
        // Encode the cycle as a relation wrapping the main program's IO-relation
        //
        {
            FuncDecl cycIoRelation;
            // Same signature as the main relation; the current-location slot uses 0 for the cycle
            // start and 1 for the cycle end rather than CFA node ids.
            cycIoRelation = ctx.mkFuncDecl("_CYCLE", relSort, ctx.mkBoolSort());
            fp.registerRelation(cycIoRelation);

            FuncDecl mainIoRel = this.cfaIoRelations.get(mainCfa.getOriginalFB().getType().getIdentifierName());

            // Declare vars for the post-state of the main program
            Map<PlcVariable, Expr> var2Map = new HashMap<>();
            // Fresh variables for the state after a full main run, kept apart from the shared maps
            // so the clause can relate pre-scan and post-scan values.
            for (PlcVariable var : this.newVarMap.keySet()) {
                var2Map.put(var, mkBound(getSort(var.getElementaryType())));
            }

            // Cycle(0, state) ^ Main(entry, state, exit, post-state) --> Cycle(1, post-state)
            {
                // Create Cycle(_, 0, state)
                Expr[] params = new Expr[2 * flatInterface.length + 2];
                params[0] = this.loc0;
                int i = 1;
                for (PlcVariable var : flatInterface) {
                    params[i++] = this.oldVarMap.get(var);
                }
                params[i++] = ctx.mkInt(0); // TODO: 0 is the magic number of the cycle-start location, in fact the ID can be arbitrary
                for (PlcVariable var : flatInterface) {
                    params[i++] = this.newVarMap.get(var);
                }

                BoolExpr cycInBody = (BoolExpr) cycIoRelation.apply(params);

                // Create Main(entry, state, exit, post-state)
                params = new Expr[2 * flatInterface.length + 2];
                // Main is entered at its entry node with the cycle's current state and must reach
                // its exit node, so only complete scans take part in this clause.
                params[0] = ctx.mkInt(cfas.get(mainCfa.getOriginalFB().getType().getIdentifierName()).getEntryNode().getId());
                i = 1;
                for (PlcVariable var : flatInterface) {
                    params[i++] = newVarMap.get(var);
                }
                params[i++] = ctx.mkInt(cfas.get(mainCfa.getOriginalFB().getType().getIdentifierName()).getExitNode().getId());
                for (PlcVariable var : flatInterface) {
                    params[i++] = var2Map.get(var);
                }

                BoolExpr mainInBody = (BoolExpr) mainIoRel.apply(params);


                // In case we use the mode space, we need to add the effect of Main to the transitions of the mode space
                BoolExpr callSummary = ctx.mkTrue();
                // With a mode space, the main program's mode variable is restricted to the listed
                // transitions between pre-scan and post-scan values.
                if (this.useModeSpace) {
                    if (modeSpaceDB.containsKey(mainCfa.getOriginalFB().getType().getIdentifierName())) {
                        callSummary = getCallSummary(mainCfa, this.newVarMap, var2Map);
                    } else {
                        System.err.println("No mode space found for " + mainCfa.getOriginalFB().getType().getIdentifierName());
                    }
                }


                // Create Cycle(_, 1, post-state)
                params = new Expr[2 * flatInterface.length + 2];
                params[0] = this.loc0;
                i = 1;
                for (PlcVariable var : flatInterface) {
                    params[i++] = oldVarMap.get(var);
                }
                params[i++] = ctx.mkInt(1); // TODO: 1 is the magic number of the cycle-end location, in fact the ID can be arbitrary
                for (PlcVariable var : flatInterface) {
                    params[i++] = var2Map.get(var);
                }

                BoolExpr cycInHead = (BoolExpr) cycIoRelation.apply(params);

                // Clause: Cycle at start with state s, Main from entry(s) to exit(s'), and the
                // summary imply Cycle at end with state s'.
                BoolExpr chc = ctx.mkImplies(ctx.mkAnd(cycInBody, mainInBody, callSummary), cycInHead);
                fp.addRule(chc, null);
            }


            // P(0, _, 0, _) -> Main(entrypc, _, entrypc, _)
            {
                Expr[] pParams = new Expr[2 * flatInterface.length + 2];
                pParams[0] = this.loc0;
                int j = 1;
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.oldVarMap.get(var);
                }
                pParams[j++] = ctx.mkInt(0); // TODO: 0 is the magic number of the cycle-start location, in fact the ID can be arbitrary
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.newVarMap.get(var);
                }

                BoolExpr pInBody = (BoolExpr) cycIoRelation.apply(pParams);


                pParams = new Expr[2 * flatInterface.length + 2];
                // Start fact for Main: entry and current location are both the entry node and both
                // states equal the cycle's current state, matching the fact encodeCFA makes for
                // callees.
                pParams[0] = ctx.mkInt(cfas.get(mainCfa.getOriginalFB().getType().getIdentifierName()).getEntryNode().getId());
                j = 1;
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.newVarMap.get(var);
                }
                pParams[j++] = ctx.mkInt(cfas.get(mainCfa.getOriginalFB().getType().getIdentifierName()).getEntryNode().getId());
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.newVarMap.get(var);
                }

                BoolExpr mainInHead = (BoolExpr) mainIoRel.apply(pParams);
                BoolExpr chc = ctx.mkImplies(pInBody, mainInHead);
                fp.addRule(chc, null);
            }

            // P(1, _, 1, _) -> RESET_INS
            {
                Expr[] pParams = new Expr[2 * flatInterface.length + 2];
                pParams[0] = this.loc0;
                int j = 1;
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.oldVarMap.get(var);
                }
                pParams[j++] = ctx.mkInt(1); // TODO: 1 is the magic number of the cycle-end location, in fact the ID can be arbitrary
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.newVarMap.get(var);
                }

                BoolExpr pInBody = (BoolExpr) cycIoRelation.apply(pParams);


                // forEach visits only the main block's direct members, so only its own
                // input-storage variables are reassigned, each through an AssignTop instruction.
                List<CFAInstruction> resetInstructions = new ArrayList<>();
                mainCfa.getOriginalFB().forEach(var -> {

                    if (var.getStorageType().isInput()) {
                        CFAInstruction.AssignTop assignTop = new CFAInstruction.AssignTop(new PlcOperand.VarRef(var));
                        resetInstructions.add(assignTop);
                    }
                });

                // The assignments are encoded as one Sequence, so var2Map holds the state after
                // all inputs are reassigned and other variables follow whatever the encoder
                // produces for them.
                CFAInstruction resetInputs = new CFAInstruction.Sequence(resetInstructions);
                CfaInstructionChcEncoder instrEnc = new CfaInstructionChcEncoder(this, this.newVarMap);
                CfaInstructionChcEncoder.InstrEncRes encRes = instrEnc.encodeInstr(resetInputs);

                BoolExpr body = this.ctx.mkAnd(pInBody, encRes.encoding);

                pParams = new Expr[2 * flatInterface.length + 2];
                pParams[0] = this.loc0;
                j = 1;
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = this.oldVarMap.get(var);
                }
                pParams[j++] = ctx.mkInt(0); // TODO: 0 is the magic number of the cycle-start location, in fact the ID can be arbitrary
                for (PlcVariable var : flatInterface) {
                    pParams[j++] = encRes.var2Map.get(var);
                }

                BoolExpr pInHead = (BoolExpr) cycIoRelation.apply(pParams);
                // Clause: Cycle at end with state s, plus the reset, imply Cycle at start with the
                // reset state, which closes the scan loop.
                BoolExpr chc = ctx.mkImplies(body, pInHead);
                fp.addRule(chc, null);
            }

            // Initial fact: Cycle(1, init-values, 1, init-values)
            {
                // Both state halves of the fact use the same encoded values, making this the only
                // clause with no body.
                PlcOperandEncoder opEnc = new PlcOperandEncoder(this);

                Expr[] params = new Expr[2 * flatInterface.length + 2];

                // The fact sits at cycle-end location 1, so the first scan begins only after the
                // reset clause reassigns the inputs.
                params[0] = ctx.mkInt(1);
                params[flatInterface.length + 1] = params[0];
                for (int i = 0; i < flatInterface.length; ++i) {
                    PlcOperand op = flatInterface[i].makeRValue();
                    // Each variable's makeRValue operand is encoded against oldVarMap; the values
                    // go into both the entry-state and current-state slots.
                    params[i + 1] = opEnc.encodeOperand(op, this.oldVarMap);
                    params[i + 2 + flatInterface.length] = params[i + 1];
                }

                BoolExpr chc = (BoolExpr) cycIoRelation.apply(params);

                fp.addRule(chc, null);
            }
        }
    }

    /**
     * Encodes the main CFA if it is not yet encoded. The result holds when _CYCLE reaches its
     * cycle-end location 1, i.e. in the initial state or after a scan, and bad is true in that
     * state. bad must encode to a Bool expression.
     */
    public BoolExpr getBadExpr(CFA mainCfa, PlcOperand bad) {

        // Runs only the early-return check if mainCfa's type was already encoded.
        this.encodeCFA(mainCfa);

        PlcVariable[] flatInterface = getFlatInterfaceWithFunctionVars(mainCfa.getOriginalFB());
        // Declared again under the same name and signature as in wrapInCycle, so it denotes the
        // relation registered there.
        FuncDecl mainDecl = ctx.mkFuncDecl("_CYCLE", getIoRelationSort(flatInterface), ctx.mkBoolSort());
        Expr[] params = new Expr[2 * flatInterface.length + 2];
        params[0] = this.loc0;
        int i = 1;
        for (PlcVariable var : flatInterface) {
            params[i++] = this.oldVarMap.get(var);
        }
        // Location 1 is reached by the initial fact and after every completed scan, so the query
        // checks those states only.
        params[i++] = ctx.mkInt(1); // the cycle-end location of _CYCLE, see wrapInCycle
        for (PlcVariable var : flatInterface) {
            params[i++] = this.newVarMap.get(var);
        }

        BoolExpr mainPred = (BoolExpr)mainDecl.apply(params);


        PlcOperandEncoder opEnc = new PlcOperandEncoder(this);

        // bad is encoded over newVarMap, the current-state slots of the _CYCLE application, so it
        // constrains the state at cycle end.
        BoolExpr badExpr = (BoolExpr)opEnc.encodeOperand(bad, this.newVarMap);

        return ctx.mkAnd(badExpr, mainPred);
    }




    /**
     * Walks the block recursively and keeps leaf variables only; entries of type FUNCTIONBLOCK are
     * dropped while their members are kept, in visiting order, which fixes the slot order of every
     * relation.
     */
    public PlcVariable[] getFlatInterface(PlcVariable.FunctionBlock fb) {
        List<PlcVariable> flatInterface = new ArrayList<>();
        fb.forEachRecursive(var -> {
            if (var.getElementaryType() != PlcElementaryType.FUNCTIONBLOCK) {
                flatInterface.add(var);
            }
        });

        return flatInterface.toArray(new PlcVariable[flatInterface.size()]);
    }

    /**
     * Result is the block's own variables followed by funcVars; with three block variables and two
     * function variables the array has five entries, the function variables at indices 3 and 4.
     */
    public PlcVariable[] getFlatInterfaceWithFunctionVars(PlcVariable.FunctionBlock fb) {
        PlcVariable[] flatInterface = getFlatInterface(fb);

        PlcVariable[] res = new PlcVariable[flatInterface.length + funcVars.length];
        System.arraycopy(flatInterface, 0, res, 0, flatInterface.length);
        System.arraycopy(funcVars, 0, res, flatInterface.length, funcVars.length);

        return res;
    }

    /**
     * Builds the sort array of 2*(n+1) entries: Int at index 0 and n+1 for the two locations, and
     * each variable's sort at i+1 and i+2+n; for n=2 (BOOL, INT) it yields Int, Bool, Int, Int,
     * Bool, Int.
     */
    public Sort[] getIoRelationSort(PlcVariable[] visibleInterface) {
        int varCount = visibleInterface.length;
        Sort[] res = new Sort[2*(varCount + 1)];
        res[0] = ctx.getIntSort();
        res[1+varCount] = ctx.getIntSort();
        for (int i = 0 ; i < varCount ; ++i) {
            PlcVariable var = visibleInterface[i];
            Sort sort = getSort(var.getElementaryType());
            res[i+1] = sort;
            res[i+2+varCount] = sort;
        }
        return res;
    }

    /**
     * Create a formula that represents the mode transitions of the mode space of 'cfa'.
     * @param cfa The CFA to get the mode space of (if any)
     * @param srcVarMap The variable map for the source state
     * @param dstVarMap The variable map for the destination state
     * @return A boolean encoding the mode transitions of the mode space of 'cfa'
     */
    private BoolExpr getCallSummary(CFA cfa, Map<PlcVariable, Expr> srcVarMap, Map<PlcVariable, Expr> dstVarMap) {
        // Callers check modeSpaceDB before calling; the assertion only repeats that precondition.
        assert(this.modeSpaceDB.containsKey(cfa.getOriginalFB().getType().getIdentifierName()));


        ModeSpace modeSpace = this.modeSpaceDB.get(cfa.getOriginalFB().getType().getIdentifierName());
        // The mode variable is found by name among the block's members and then looked up in both
        // maps, so it must also be a key in srcVarMap and dstVarMap.
        PlcVariable modeVar = cfa.getOriginalFB().getMemberByName(modeSpace.modeVar);
        Expr modeVarSrc = srcVarMap.get(modeVar);
        Expr modeVarDst = dstVarMap.get(modeVar);

        List<BoolExpr> modeTransitions = new ArrayList<>(modeSpace.modeTransitions.size());
        PlcOperandEncoder opEnc = new PlcOperandEncoder(this);
        // Each entry maps one source mode value to its allowed successor values; the operands are
        // encoded against the matching state map.
        for (Map.Entry<PlcOperand, Set<PlcOperand>> e : modeSpace.modeTransitions.entrySet()) {
            Expr srcVal = (opEnc.encodeOperand(e.getKey(), srcVarMap));
            BoolExpr srcEq = ctx.mkEq(modeVarSrc, srcVal);

            // An empty successor set gives an empty disjunction, which is false, so that source
            // mode then allows no transition.
            BoolExpr[] dstEqs = e.getValue().stream().map(expr -> ctx.mkEq(modeVarDst, opEnc.encodeOperand(expr, dstVarMap))).toArray(BoolExpr[]::new);

            modeTransitions.add(ctx.mkAnd(srcEq, ctx.mkOr(dstEqs)));
        }

        // Any listed transition may hold; with modes {A->{B,C}} this gives (src=A and (dst=B or
        // dst=C)), and an empty map gives false.
        return ctx.mkOr(modeTransitions.toArray(new BoolExpr[modeTransitions.size()]));
    }
}
