/*
 * Translates a PLC program, held as control flow automata with one representative CFA per block
 * type, into a Horn clause script in SMT-LIB text. The script asks whether a state that breaks the
 * given invariant can be reached. The constructor builds the whole script at once and keeps it in
 * output, and export only writes it to disk. Each non-function CFA becomes a ChcEncodedCFA: one
 * relation per node and one rule per edge. toFlatChc then wraps the main block in a cyclic
 * entry/exit loop that takes nondeterministic inputs, and appends the query. A single SSA counter
 * runs across all CFAs, so fresh names never clash between them.
 */
package arcade.simulator.plc.st.smt.export;

import arcade.errors.NotImplementedError;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.smt.cfa.CFA;
import arcade.simulator.plc.st.smt.cfa.CFAEdge;
import arcade.simulator.plc.st.smt.cfa.CFAInstruction.Call;
import arcade.simulator.plc.st.smt.cfa.CFANode;
import arcade.simulator.plc.st.smt.chc.ModeSpace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class ChcExporter
{
	/**
	 * Gives access to the CFAs, the function list and the mode space database. Both the script
	 * builder and getCallSummary use it.
	 */
	final PlcCfaHardware plc;
	final CtlFormula formula;
	/**
	 * When set, call edges and the main cycle get an extra conjunct that limits the callee's mode
	 * variable to its recorded mode transitions.
	 */
	final boolean useModeSpaces;
	/**
	 * Suffix that marks the current-value copy of a variable, as against its value at CFA entry,
	 * e.g. MAIN_x versus MAIN_x!.
	 */
	static char postChar = '!';
	
	public ChcExporter(PlcCfaHardware plc, CtlFormula formula, boolean useModeSpaces) {
		this.plc = plc;
		this.formula = formula;
		this.useModeSpaces = useModeSpaces;
		// The script is built here, so every later export call writes the same text without
		// building it again.
		this.output = toFlatChc();
	}
	
	void export(String filePath)
	{
		Path absPath 
		  = Paths.get(filePath.replaceFirst("^~", System.getProperty("user.home").replace("\\", "/")));
		try {
			if (absPath.getParent() != null)
				Files.createDirectories(absPath.getParent());
			// getBytes() without a charset argument uses the platform default encoding.
			Files.write(absPath, output.getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	

	private static String printableName(String name)
	{
		// Dots in qualified names are not wanted in SMT names, so they become underscores, e.g.
		// "MAIN.x" gives "MAIN_x".
		return name.replace(".", "_"); 
	}
	
	static String relName(CFA context, CFANode dstLoc)
	{

		// Every instance of a block type shares the relations of its type, because the name is
		// built from the type identifier and not from the instance name.
		return context.getOriginalFB().getType().getIdentifierName() + "_" + dstLoc;
	}
	
	static Map<PlcVariable, String> getVarMap(
			PlcVariable.FunctionBlock fb, PlcVariable[] funcVars, boolean dstVars)
	{
		// Maps each flat interface variable, with the function variables added, to its SMT name,
		// either in entry form or with postChar for current values.
		Map<PlcVariable, String> res = new HashMap<PlcVariable, String>();
		for (PlcVariable var : getFlatInterfaceWithFunctionVars(fb, funcVars)) {
			String varName = getNameWrtFb(var, fb);
			if (dstVars)
				res.put(var, varName + postChar);
			else
				res.put(var, varName);
		}
		return res;
	}
	
	private static PlcVariable[] getFlatInterface(PlcVariable.FunctionBlock fb)
	{
		List<PlcVariable> flatInterface = new ArrayList<PlcVariable>();
		// Nested function block instances are walked into but not kept themselves, so only their
		// leaf variables become relation arguments. The traversal order sets the argument
		// positions that every relation and rule depends on.
		fb.forEachRecursive((var) -> {
			if (var.getElementaryType() != PlcElementaryType.FUNCTIONBLOCK)
				flatInterface.add(var);
		});
		return flatInterface.toArray(new PlcVariable[flatInterface.size()]);
	}
	
	static PlcVariable[] getFlatInterfaceWithFunctionVars(
			PlcVariable.FunctionBlock fb, PlcVariable[] funcVars)
	{
		PlcVariable[] flatInterface = getFlatInterface(fb);
		PlcVariable[] res 
		  = new PlcVariable[flatInterface.length + funcVars.length];
		// The block's own variables come first and the function variables follow. Every argument
		// vector built from this array keeps that layout.
		System.arraycopy(flatInterface, 0, res, 0, flatInterface.length);
		System.arraycopy(funcVars, 0, res, flatInterface.length, funcVars.length);
		return res;
	}
	
	static String getSort(PlcElementaryType type)
	{
		if (type.isBool()) {
			return "Bool";
		} else if (type.isAnyBitOrInt() || type == PlcElementaryType.TIME) { 
			return "Int";
		} else { 
			throw new NotImplementedError("Type " + type + " not supported in current configuration yet");
		}
	}
	
	static String getNameWrtFb(PlcVariable var, PlcVariable.FunctionBlock fb)
	{
		String fbName = fb.getFullyQualifiedName();
		String varName = var.getFullyQualifiedName();
		
		// A variable inside the block is renamed relative to its type. For example, a block
		// "MAIN.t1" of type TON with a variable "MAIN.t1.Q" gives "TON_Q", so every instance of
		// TON uses the same names. Variables outside the block keep their full name.
		if (varName.startsWith(fbName)) {
			String varNameSuffix = varName.substring(fbName.length());
			String varNameContext = fb.getType().getIdentifierName();
			return printableName(varNameContext + varNameSuffix);
		}
		else {
			return printableName(varName);
		}
	}
	
	// We compute the separate CHC system for the current cfa
	class ChcEncodedCFA
	{
		private CFA cfa;
		final PlcVariable[] funcVars;
		
		// CFA local var declarations
		Vector<String> types = new Vector<String>();
		Vector<String> varDecls = new Vector<String>();
		/**
		 * Declarations whose name does not start with the block type name. Several CFAs can
		 * produce the same text here, and toFlatChc merges those duplicates.
		 */
		Vector<String> globalVarDecls = new Vector<String>();
		Vector<String> relDecls = new Vector<String>();
		Vector<String> rules = new Vector<String>();
		
		// Declarations of fresh variables in SSA form
		Vector<String> ssaVarDecls = new Vector<String>();

		public ChcEncodedCFA(CFA cfa, PlcVariable[] funcVars)
		{
			this.cfa = cfa;
			this.funcVars = funcVars;
			init();
		}
		
		String mkFresh(PlcVariable var) {
			return mkFresh(getNameWrtFb(var, cfa.getOriginalFB()), var.getElementaryType());
		}
		
		String mkFresh(String namePrefix, PlcElementaryType elemType)
		{
			// The counter belongs to the enclosing exporter, so suffixes keep rising across all
			// CFAs, e.g. MAIN_x_0 and then TON_Q_1. Each declaration goes into the ssaVarDecls of
			// the CFA that asked for it.
			String varName = namePrefix + "_" + boundVarCounter++;
			String varDecl = String.format("(declare-var %s %s)", varName, getSort(elemType));
			ssaVarDecls.add(varDecl);
			return varName;
		}
		
		private void init()
		{
			PlcVariable.FunctionBlock fb = cfa.getOriginalFB();
			PlcVariable[] flatInterface = getFlatInterfaceWithFunctionVars(fb, funcVars);

			Vector<String> preVars = new Vector<String>();
			for (PlcVariable var : flatInterface) {
				this.types.add(getSort(var.getElementaryType()));
				
				String varName = getNameWrtFb(var, fb);
				String varDecl 
					= String.format("(declare-var %s %s)", 
							varName, 
							getSort(var.getElementaryType())); 
				preVars.add(varDecl);
				// Each variable is declared twice in this method, in plain form and with postChar,
				// and both go to the local list or the global list by the same prefix test.
				if (varName.startsWith(fb.getType().getIdentifierName()))
					varDecls.add(varDecl);
				else
					globalVarDecls.add(varDecl);
			}
			
			Vector<String> postVars = new Vector<String>();
			for (PlcVariable var : flatInterface) {
				String varName = getNameWrtFb(var, fb) + postChar;
				String varDecl 
					= String.format("(declare-var %s %s)", 
							varName, 
							getSort(var.getElementaryType())); 
				postVars.add(varDecl);
				if (varName.startsWith(fb.getType().getIdentifierName()))
					varDecls.add(varDecl);
				else
					globalVarDecls.add(varDecl);
			}
			
			// relation declarations
			for (CFANode node : cfa.getNodes()) {
				// Each node relation has the form R(entry values, current values). It records that
				// this node is reachable from the CFA entry along with the state change so far.
				String relDecl 
					= String.format("(declare-rel %s (%s))", 
							relName(cfa, node), 
							String.join(" ", types) + " " + String.join(" ", types));
				relDecls.add(relDecl);
			}
			

			// rules
			// one rule for each edge
			Map<PlcVariable, String> srcMap = getVarMap(fb, funcVars, false);
			Map<PlcVariable, String> dstMap = getVarMap(fb, funcVars, true);
			
			CfaInstructionChcExporter instrExp 
				= new CfaInstructionChcExporter(this, getVarMap(fb, funcVars, true), plc);
			
			for (CFAEdge e : cfa.getEdges()) {
				
				Vector<String> X = new Vector<String>(flatInterface.length);
				Vector<String> X_prime = new Vector<String>(flatInterface.length);
				for (PlcVariable var : flatInterface) {
					X.add(srcMap.get(var));
					X_prime.add(dstMap.get(var));
				}
				
				// Source predicate: the edge starts where the source node relation holds, with
				// entry values X and current values X_prime.
				String srcPred 
				= String.format("(%s %s %s)", relName(cfa,  e.getSrc()), 
						String.join(" ", X), 
						String.join(" ", X_prime));
				
				// A call edge gets an extra rule. This rule makes the callee's entry relation
				// reachable, and its entry values and current values are both the caller's current
				// values at the call.
				if (e.getInstr() instanceof Call) {
					CFA reprCallee = plc.getTypeRepresentativeCFA(((Call)e.getInstr()).getCallee());
					String calleeEntry = relName(reprCallee, reprCallee.getEntryNode());
	  	
					CFA callee = ((Call)e.getInstr()).getCallee();
					
					// map function/FB inputs
					Vector<String> X_prime_callee = new Vector<String>(flatInterface.length);
					// Callee variables are looked up in the caller's map. This depends on nested
					// instance leaves being part of the caller's flat interface, which the
					// assertion checks.
					for (PlcVariable var : getFlatInterfaceWithFunctionVars(callee.getOriginalFB(), funcVars)) {
						assert (dstMap.containsKey(var));
						X_prime_callee.add(dstMap.get(var));
					}
					String head
						= String.format("(%s %s %s)",
								calleeEntry, 
								String.join(" ", X_prime_callee),
								String.join(" ", X_prime_callee));
					
					String rule
						= String.format("(rule (=>\n  %s\n  %s\n))",
							srcPred,
							head);
					String comment 
						= String.format("; %s -[call %s]-> %s", 
								e.getSrc(), 
								callee.getOriginalFB().getType().getIdentifierName(),
								e.getDst());
					
					rules.add(comment + "\n" + rule);
					
					assert (!rule.contains("null")) : rule;
				} 
				

				// Every edge, call edges included, also gets a transition rule from the encoded
				// instruction.
				CfaInstructionChcExporter.InstrExpRes res = instrExp.encodeInstr(e.getInstr());
				
				Vector<String> X_prime2 = new Vector<String>(flatInterface.length);
				for (PlcVariable var : flatInterface) {
					X_prime2.add(res.varMap.get(var));
				}
				
				
				// destination reachability predicates
				String body 
					= String.format("(and\n    %s\n    %s\n  )",
							srcPred, res.encoding);
				
				if (useModeSpaces && e.getInstr() instanceof Call) {
					CFA callee = ((Call)e.getInstr()).getCallee();
					String calleeTypeName = callee.getOriginalFB().getType().getIdentifierName();
					// The summary is added only for callee types that have a determined mode
					// space. Other calls keep the plain body.
					if (plc.getDeterminedModeSpaces().containsKey(calleeTypeName)) {
						String callSummary = getCallSummary(callee, dstMap, res.varMap);
						body = String.format("(and\n"
								+ "    %s\n"
								+ "    %s\n"
								+ "    %s\n"
								+ "  )",
								srcPred, res.encoding, callSummary);
					}
				}
				
				String head = String.format("(%s %s %s)",
						relName(cfa,  e.getDst()), 
						String.join(" ", X), 
						String.join(" ", X_prime2));
				String rule =  String.format("(rule (=>\n  %s\n  %s\n))", body, head);
				rules.add(rule);
				assert(!rule.contains("null")) : rule;
			}
		}
	}
	
	private String toFlatChc()
	{
		// All argument vectors in this method are built from main's flat interface, so CYCLE_entry
		// and CYCLE_exit use the same arity as main's node relations.
		CFA mainCfa = plc.getTypeRepresentativeCFA(plc.getMain());
		PlcVariable.FunctionBlock mainFb = mainCfa.getOriginalFB();
		
		List<PlcVariable> funcVarsList = new LinkedList<PlcVariable>();
		for (PlcVariable.FunctionBlock func : plc.getFunctions()) {
			for (PlcVariable var : getFlatInterface(func)) {
				// Function variables are added to every CFA's state. A LOCAL variable would carry
				// state between calls, so it is ruled out here, but only when assertions are
				// enabled.
				assert var.getStorageType() != StorageClass.LOCAL
					 : "Functions must be stateless but " + func + " contains " + var;
				funcVarsList.add(var);
			}
		}
		PlcVariable [] funcVars = funcVarsList.toArray(new PlcVariable[funcVarsList.size()]);
		StringBuilder bldr = new StringBuilder();
		
		Map<PlcVariable, String> varMap0 = getVarMap(mainFb, funcVars, false);
		Map<PlcVariable, String> varMap1 = getVarMap(mainFb, funcVars, true);
		PlcVariable[] flatInterface = getFlatInterfaceWithFunctionVars(mainFb, funcVars);

		Vector<String> X = new Vector<String>();
		Vector<String> X_prime = new Vector<String>();
		Vector<String> X_nd = new Vector<String>(); // non-deterministic inputs
		Vector<String> ndInputVarDecls = new Vector<String>();
		
		for (PlcVariable var : flatInterface) {
			X.add(varMap0.get(var));
			X_prime.add(varMap1.get(var));
			
			// Only inputs declared directly on main get a fresh "_nd" variable. Inputs of nested
			// blocks and all other variables carry their value into the next cycle.
			if (var.getParent() == mainFb 
					&& StorageClass.isInput(var.getStorageType())) {
				String varName = varMap0.get(var) + "_nd";
				X_nd.add(varName);
				
				String varDecl 
					= String.format("(declare-var %s %s)", 
							varName, 
							getSort(var.getElementaryType())); 
				
				ndInputVarDecls.add(varDecl);
			}
			else {
				// all other variables keep their values
				X_nd.add(varMap0.get(var));
			}
		}
		
		String logic = "(set-logic HORN)";
		// Selects z3's Spacer engine for the HORN logic.
		String engine = "(set-option :fixedpoint.engine spacer)";
		bldr.append(String.format("%s\n%s\n\n", logic, engine));
		
		bldr.append("; Main input variables\n");
		// The ";" separator starts an SMT-LIB line comment. Each declaration still sits alone on
		// its line, with nothing after it.
		bldr.append(String.join("\n", ndInputVarDecls) + "\n\n");
		
		Map<CFA, ChcEncodedCFA> chcEncodings = new HashMap<CFA, ChcEncodedCFA>();
		Set<String> globalDecls = new HashSet<String>();
		// The order of HashMap and HashSet iteration is not fixed, so the order of sections can
		// differ from run to run. The rules themselves do not change.
		for (Entry<String, CFA> e : plc.getTypeRepresentativeCFAs().entrySet()) {
			String typeName = e.getKey();
			CFA cfa = e.getValue();
			
			// functions are inlined to CFAs
			if (plc.getFunctions().contains(cfa.getOriginalFB()))
				continue;
			
			ChcEncodedCFA cfaEnc = new ChcEncodedCFA(cfa, funcVars);
			chcEncodings.put(cfa, cfaEnc);
			
			bldr.append("; Variables of " + typeName + "\n");
			bldr.append(String.join(";\n", cfaEnc.varDecls) + "\n\n");
			// The set drops identical global declarations that come from several CFAs, so each is
			// declared once.
			globalDecls.addAll(cfaEnc.globalVarDecls);
			
			bldr.append("; SSA variables of " + typeName + "\n");
			bldr.append(String.join(";\n", cfaEnc.ssaVarDecls) + "\n\n");
			
			bldr.append("; Transitive reachability predicates of " + typeName + "\n");
			bldr.append(String.join(";\n", cfaEnc.relDecls) + "\n\n");
		}
		

		bldr.append("; Global variables\n");
		bldr.append(String.join(";\n", globalDecls) + "\n\n");
		
		for (ChcEncodedCFA cfaEnc : chcEncodings.values()) {
			bldr.append("; Rules of " + cfaEnc.cfa.getOriginalFB().getType().getIdentifierName() + "\n");
			bldr.append(String.join(";\n", cfaEnc.rules) + "\n\n");
		}
		
		
		String cycleEntry = "CYCLE_entry";
		String cycleExit = "CYCLE_exit";

		// We wrap main function block in the PLC cycle in four steps:
		//  1. CYCLE_entry(x) -> main_entry(x, x)
		//  2. CYCLE_entry(x) & main_exit(x,x') -> CYCLE_exit(x')
		//  3. CYCLE_exit(x) -> CYCLE_entry(x_nd)
		//  4. true -> CYCLE_exit(x_init)
		
		String cycleEntryRelDecl
			= String.format("(declare-rel %s (%s))", 
						cycleEntry, 
						String.join(" ", chcEncodings.get(mainCfa).types)); 
	
		String cycleExitRelDecl 
			= String.format("(declare-rel %s (%s))", 
					cycleExit, 
					String.join(" ", chcEncodings.get(mainCfa).types));
				
		bldr.append("; Wrap main function block in the PLC cycle in 4 steps,"
				+ " i.e. call main FB with non-deterministic inputs repeatedly\n");
		bldr.append(cycleEntryRelDecl + "\n");
		bldr.append(cycleExitRelDecl + "\n");

		bldr.append("; 1. CYCLE_entry(x) -> main_entry(x, x)\n");

		String mainEntry = relName(mainCfa, mainCfa.getEntryNode());
		// Rule 1: the entry values and current values of main both start as the cycle's state.
		String r1 = String.format("(rule (=>\n  (%s %s)\n  (%s %s %s)\n))",
					cycleEntry, String.join(" ", X),
					mainEntry,
					String.join(" ", X), String.join(" ", X));

		bldr.append(r1 + "\n\n");


		bldr.append("; 2. CYCLE_entry(x) & main_exit(x,x') -> CYCLE_exit(x')\n");

		String mainExit = relName(mainCfa, mainCfa.getExitNode());
		String body = String.format("(and\n    (%s %s)\n    (%s %s %s)\n  )", 
					cycleEntry, String.join(" ", X),
					mainExit,
					String.join(" ", X), String.join(" ", X_prime));
		
		// Main's mode space, if there is one, limits the mode variable between the start and the
		// end of the cycle, in the same way as for inner calls.
		if (useModeSpaces) {
			String calleeTypeName = mainCfa.getOriginalFB().getType().getIdentifierName();
			if (plc.getDeterminedModeSpaces().containsKey(calleeTypeName)) {
				String callSummary = getCallSummary(mainCfa, getVarMap(mainCfa.getOriginalFB(), funcVars, false),
							getVarMap(mainCfa.getOriginalFB(), funcVars, true));
				body = String.format("(and\n"
						+ "    (%s %s)\n"
						+ "    (%s %s %s)\n"
						+ "    %s\n"
						+ "  )", 
						cycleEntry, String.join(" ", X),
						mainExit,
						String.join(" ", X), String.join(" ", X_prime),
						callSummary);
			}
		}
		
		String r2 = String.format("(rule (=>\n  %s\n (%s %s)\n))",
  				body,
  				cycleExit, String.join(" ", X_prime));

		bldr.append(r2 + "\n\n");
		

		bldr.append("; 3. CYCLE_exit(x) -> CYCLE_entry(x_nd)\n");

		// Rule 3: main's inputs are replaced with unconstrained variables, so the next cycle can
		// see any input value.
		String r3 = String.format("(rule (=>\n  (%s %s)\n  (%s %s)\n))",
	              cycleExit, String.join(" ", X),
	              cycleEntry, String.join(" ", X_nd));

		bldr.append(r3 + "\n\n");


		bldr.append("; 4. true -> CYCLE_exit(x_init)\n");

		PlcOperandExporter opExp = new PlcOperandExporter();
		Vector<String> X_init = new Vector<String>();
		for (PlcVariable var : flatInterface) {
			// The CYCLE_exit fact is built from each variable's makeRValue() operand, exported in
			// flat interface order.
			String initVal = opExp.exportOperand(var.makeRValue(), varMap0);
			X_init.add(initVal);
		}

		String r4 = String.format("(rule (%s %s))", cycleExit, String.join(" ", X_init));
		bldr.append(r4 + "\n\n");
	
		// query reachability of not(property)
		assert(formula.isInvariant());
		PlcOperand invar = formula.toOperand();
		// The negated invariant marks the bad states. The invariant is checked only at cycle exit,
		// not at inner CFA nodes.
		PlcOperand bad = invar.LNOT();
		
		bldr.append("; Check reachability of " + bad + "\n");		
		bldr.append("(declare-rel q ())\n");
		String badExpr = opExp.exportOperand(bad, varMap0);
		// q can be derived exactly when some reachable CYCLE_exit state satisfies the bad
		// expression, so (query q) answers whether the property can be violated.
		String rq = String.format("(rule (=>\n  (and\n    (%s %s)\n    %s\n  )\n  q\n))", 
				cycleExit,
				String.join(" ", X),
				badExpr);
		bldr.append(rq + "\n");
		bldr.append("(query q)");
		
		return bldr.toString();
	}
	
	/** Exports mode space DB for the given CFA. CFA type must
	 * have a mode space associated with it.
	 * 
	 * @param cfa Callee CFA.
	 * @param srcVarMap Maps source var to encoding.
	 * @param dstVarMap Maps destination var to encoding.
	 * @return SMTLib formula encoding of the mode space transition.
	 */
	String getCallSummary(
			CFA cfa, 
			Map<PlcVariable, String> srcVarMap, 
			Map<PlcVariable, String> dstVarMap)
	{
		Map<String, ModeSpace> modeSpaceDb = plc.getDeterminedModeSpaces();
		assert(modeSpaceDb.containsKey(
				cfa.getOriginalFB().getType().getIdentifierName()));
		ModeSpace modeSpace 
			= modeSpaceDb.get(cfa.getOriginalFB().getType().getIdentifierName());
		
		// The mode variable is looked up by name in the callee block. Its entry form and exit form
		// come from the two maps the caller passes in.
		PlcVariable modeVar =  cfa.getOriginalFB().getMemberByName(modeSpace.modeVar);
		String modeVarSrc =  srcVarMap.get(modeVar);
		String modeVarDst =  dstVarMap.get(modeVar);
		
		List<String> modeTransitions = new ArrayList<String>(modeSpace.modeTransitions.size());
		PlcOperandExporter opEnc = new PlcOperandExporter();
		
		// Each source mode gives one disjunct. For example, transitions {A -> {A, B}} give (and (=
		// m A) (or (= m! A) (= m! B))). The disjuncts are then joined with an outer or.
		for (Entry<PlcOperand, Set<PlcOperand>> e : modeSpace.modeTransitions.entrySet()) {
			String srcVal = opEnc.exportOperand(e.getKey(), srcVarMap);
			String srcEq = String.format("(= %s %s)", modeVarSrc, srcVal);
			
			String [] dstEqs = e.getValue().stream()
				.map(expr 
						-> String.format("(= %s %s)", 
							modeVarDst, 
							opEnc.exportOperand(expr, dstVarMap)))
				.toArray((i) -> new String[i]);
			
			modeTransitions.add(String.format("(and %s %s)", 
							srcEq, 
							String.format("(or %s)", 
								String.join(" ", dstEqs))));
		}
		
		return String.format("(or\n       %s\n    )", 
				String.join("\n       ", modeTransitions));
	}

	/**
	 * Filled once by the constructor and returned unchanged by export.
	 */
	final String output;
	/**
	 * Counter shared by all ChcEncodedCFA instances of this exporter. It starts at zero and is
	 * only ever incremented.
	 */
	private int boundVarCounter;
}
