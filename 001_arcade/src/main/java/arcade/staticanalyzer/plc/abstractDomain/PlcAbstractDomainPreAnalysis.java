package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.PlcActionListBuilder;
import arcade.staticanalyzer.plc.PlcProgramWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Finds the variables of a program that hold a constant value and are never written.
 *
 */
public class PlcAbstractDomainPreAnalysis extends Analysis implements PlcActionListBuilder.PLCActionListVisitor {
	

	/**
	 * Stores the final set of constant unwritten variables
	 */
	protected Map<Integer, AbstractValue> constantUnwrittenVariables;
	/**
	 * Read-only view over constantUnwrittenVariables, created on first request; perform() sets it
	 * back to null at the start of each run.
	 */
	private Map<Integer, AbstractValue> unmodifiableConstantUnwrittenVariables;
	
	/**
	 * Stores the abstract domain used by this analysis
	 */
	protected final AbstractValue domain;
	
	/**
	 * Constructs this pre-analysis.
	 * @param program the program to analyze
	 * @param domain the domain to use
	 */
	public PlcAbstractDomainPreAnalysis(PlcStaticAnalyzedProgram program, AbstractValue domain) {
		super(program);
		this.domain = domain;
		this.constantUnwrittenVariables = new HashMap<>();
	}
	
	/**
	 * Returns a map of the constant unwritten variables found in this program's pre-analysis. Must
	 * have .perform() called before hand to function correctly.
	 * @return a reference to the contained map of variable addresses to their values.
	 */
	public Map<Integer, AbstractValue> getConstantUnwrittenVariables() {
		if (this.unmodifiableConstantUnwrittenVariables == null) {
			this.unmodifiableConstantUnwrittenVariables = Collections.unmodifiableMap(this.constantUnwrittenVariables);
		}
		return this.constantUnwrittenVariables;
	}
	
	@Override
	protected String getName() {
		return "Plc Abstract Domain Analysis - Pre Analysis";
	}

	
	/**
	 * For each member variable and/or array member, looks for variables with a constant initial value.
	 * Then removes inputs, hardware globals and every variable written anywhere in the program
	 * from the set of constant variables.
	 */
	@Override
	protected void perform() {
		// reset the unmodifiable variant
		this.unmodifiableConstantUnwrittenVariables = null;
		// Clearing first makes perform() repeatable, so entries from an earlier run never carry
		// into this one.
		this.constantUnwrittenVariables.clear();
		
		// sets the domain of each defined variable
		for (final PlcVariable v : ((PlcProgramWrapper)this.program.program).addressToVariableMap) {
			// Only leaf value variables take a domain here; arrays and composites reach theirs
			// through the leaf walk that follows.
			if (v instanceof PlcVariable.AbstractValueVariable) {
				((PlcVariable.AbstractValueVariable) v).assignDomain(this.domain);
			}
		}
		
		// assigns a domain to all leaves of abstract value variables
		((PlcProgramWrapper)this.program.program).main.forEachAbstractValueLeaf((leaf) -> {
			leaf.assignDomain(this.domain);
		});
		
		// looks through all inline-assigned constant variables, and fills in the map
			final Consumer<PlcVariable> variableInitializer = new Consumer<PlcVariable>() {
				// helper for arrays
				int arrayDepth = 0;
				
				@Override
				public void accept(final PlcVariable var) {
					// Leaves are registered only at arrayDepth zero. Only the chain through member
					// 0 of each array produces entries, and that entry stands for every element.
					if (var instanceof PlcVariable.ArrayVariable) {
						PlcVariable.ArrayVariable aVar = (PlcVariable.ArrayVariable) var;
						
						// the first member stands for the whole array
						PlcVariable v = aVar.getMemberByIndex(0);
						// An array without a member 0 contributes no entries.
						if (v == null) {
							return;
						}
						
						// inline the first
						this.accept(v);
						
						// do the rest one array level deeper
						arrayDepth++;
						
						for (int i = 1; i < aVar.getNumberOfMembers(); i++) {
							this.accept(aVar.getMemberByIndex(i));
						}
						
						//return to the previous depth
						arrayDepth--;
						return;
					} else if (var instanceof PlcVariable.CompositeVariable) {
						PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) var;
						
						// we need to register each leaf here
						cVar.forEach(this);
						return;
					} else if (var instanceof PlcVariable.AbstractValueVariable) {
						PlcVariable.AbstractValueVariable valueVar = (PlcVariable.AbstractValueVariable) var;
						
						// if nested inside an array, skip
						if (arrayDepth > 0) {
							return;
						}
							
						// if the value isn't constant, just return
						AbstractValue v = valueVar.makeRValue().asAbstractValue(domain);
						// Only a single integer or a single float counts as constant; any range or
						// wider value is left out.
						if (!(v.isSingleInteger() || v.isSingleFloat())) {
							return;
						}
						
						// otherwise, register IFF it is a single leaf value
						v = enforceType(v, valueVar.getType());
						// The value is narrowed to the declared type before it is stored, so it
						// matches the variable's signedness and bit size.
						constantUnwrittenVariables.put(valueVar.getAddress(), v);
						return;
					}
				}};
			((PlcProgramWrapper)this.program.program).main.forEach(variableInitializer);
			
			// we now go through again, keeping an array's stored values only IFF every other
			// member of the array fits into the same partition as the first one
			((PlcProgramWrapper)this.program.program).main.forEach(new Consumer<PlcVariable>() {
				// Walks toCheck and other in lockstep. The cast below assumes other has the same
				// member layout, as elements of one array do.
				private void check(PlcVariable toCheck, PlcVariable other) {
					if (toCheck instanceof PlcVariable.CompositeVariable) {
						final PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) toCheck;
						final PlcVariable.CompositeVariable cVar2 = (PlcVariable.CompositeVariable) other;
						
						// simple recursive case
						for (int i = 0; i < cVar.getNumberOfMembers(); i++) {
							this.check(cVar.getMemberByIndex(i), cVar2.getMemberByIndex(i));
						}
						return;
					} else if (toCheck instanceof PlcVariable.AbstractValueVariable) {
						// take the stored value, and see if a new evaluation can fit within the partition
						if (!constantUnwrittenVariables.containsKey(toCheck.getAddress())) {
							return;
						}
						final AbstractValue storedValue = constantUnwrittenVariables.get(toCheck.getAddress());
						
						// cast it to get its new value
						final PlcVariable.AbstractValueVariable aVar = (PlcVariable.AbstractValueVariable) other;
						// The entry for member 0 survives only if every other element's value is
						// surely inside it. For example, element 0 = 5 and element 1 = 7 gives 7 ⊆
						// {5} as possibly false, so the entry is dropped.
						if (aVar.makeRValue().asAbstractValue(domain).binary_operation(
								AbstractOperation.OP2.SUBSETEQ, storedValue).toTernary().couldBeFalse())  
						{
							constantUnwrittenVariables.remove(toCheck.getAddress());
						}
						
						return;
					}
				}
								
				
				@Override
				public void accept(final PlcVariable t) {
					
					if (t instanceof PlcVariable.ArrayVariable) {
						PlcVariable.ArrayVariable aVar = (PlcVariable.ArrayVariable) t;
						
						// the first member stands for the whole array
						PlcVariable v = aVar.getMemberByIndex(0);
						if (v == null) {
							return;
						}
						
						// check the rest of the array
						for (int i = 1; i < aVar.getNumberOfMembers(); i++) {
							// Siblings are compared against v before v's own children are visited,
							// so nested arrays inside v are checked afterwards.
							this.check(v, aVar.getMemberByIndex(i));
						}
						
						// now check v's children
						this.accept(v);
						return;
					} else if (t instanceof PlcVariable.CompositeVariable) {
						PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) t;
						
						// we need to check each leaf here
						cVar.forEach(this);
						return;
					}
				}});
				
		
		// first clear any input and in-out variables of the main POU
		final Map<Integer, ?> unwrittenConstants = this.constantUnwrittenVariables;
		// Removal runs in this order: inputs and in-outs, integral hardware globals, variables
		// written on any edge. Attribute-2 entries are then added, and coverage variables are
		// removed last. Because the attribute-2 step runs after the write removal, those variables
		// are added back even when written.
		Set<PlcVariable> vars = ((PlcProgramWrapper)this.program.program).getMainPouVariablesByType(StorageClass.INPUT, StorageClass.INOUT);
		
		for (final PlcVariable var : vars) {
			if (var instanceof PlcVariable.CompositeVariable) {
				PlcVariable.CompositeVariable cvar = (PlcVariable.CompositeVariable) var;
				cvar.visitDepthFirst(new PlcVariable.CompositeVariable.AbstractVariableVisitor() {
					@Override
					public void visit(final PlcVariable.AbstractValueVariable var) {
						PlcVariable.AbstractValueVariable target = var;
						unwrittenConstants.remove(target.getAddress());
					}});
			} else if (var instanceof PlcVariable.AbstractValueVariable) {
				PlcVariable.AbstractValueVariable valueVar = (PlcVariable.AbstractValueVariable) var;
				this.constantUnwrittenVariables.remove(valueVar.getAddress());
			}
		}
		
		// also clear out any integral hardware global variable
		((PlcProgramWrapper)this.program.program).hardware.visitGlobalVariablesDepthFirst((globalVar) -> {
			// Only integral-typed leaf hardware globals lose their entry and receive the domain;
			// other globals keep any entry they have.
			if (!(globalVar instanceof PlcVariable.AbstractValueVariable 
				&& globalVar.getType() instanceof PlcType.IntegralType)) {
				return;
			}
			
			// assign the domain
			final PlcVariable.AbstractValueVariable valueVar =  (PlcVariable.AbstractValueVariable) globalVar;
			valueVar.assignDomain(domain);
			
			// and kill any remaining constants
			unwrittenConstants.remove(valueVar.getAddress());
		});
		
		
		// then, go through all program lines and do the same for any written variables
		for (SAEdge e : program.getGraph().getEdges()) {
			List<Action> actionList = this.program.edgeResult.getActionList(e);
			// An edge without an action list has no writes to remove.
			if (actionList == null) {
				continue;
			}
			
			for (final Action action : actionList) {
				// Each action dispatches to one of the visit methods below; only writes change the
				// map.
				action.accept(this);
			}
		}
		
		// register all variables carrying attribute 2 that are not yet in the constant variables map
		for (PlcVariable v : ((PlcProgramWrapper)this.program.program).addressToVariableMap) {
			if (v == null) {
				continue;
			}
			if (v instanceof PlcVariable.AbstractValueVariable && v.testAttribute(PlcIdentifier.ATTR_CONSTANT)) {
				if (!constantUnwrittenVariables.containsKey(v.getAddress())) {
					// Unlike the first pass, this value is not required to be a single integer or
					// float.
					AbstractValue value = v.makeRValue().asAbstractValue(domain);
					value = enforceType(value, v.getType());
					
					this.constantUnwrittenVariables.put(v.getAddress(), value);
				}
			}
		}
		
		// now, lastly remove any coverage variable constancies
		final Iterator<Map.Entry<Integer, AbstractValue>> it = this.constantUnwrittenVariables.entrySet().iterator();
		final PlcVariable[] mainVars = ((PlcProgramWrapper)this.program.program).addressToVariableMap;
		
		// Entries are removed through the iterator, which keeps the loop free of
		// ConcurrentModificationException.
		while (it.hasNext()) {
			final Map.Entry<Integer, AbstractValue> e = it.next();
			final PlcVariable var = mainVars[e.getKey()];
			if (var.isCoverageVariable()) {
				it.remove();
			}
		}
	}	
		
	/**
	 * Updates the given abstract value such that it has been restricted
	 * to the given PLC type. This will take care of proper conversions
	 * between diffent abstract value types.
	 */
	protected AbstractValue enforceType(AbstractValue v, PlcType toType) {
		// An UNKNOWN elementary type is resolved to a concrete type first. The cast assumes every
		// such type is a PlcUnknownType.
		if (toType.getElementaryType() == PlcElementaryType.UNKNOWN) {
			final PlcUnknownType unknownType = (PlcUnknownType) toType;
			toType = unknownType.selectBestType();
		}
		
		PlcElementaryType elementaryType = toType.getElementaryType();
		
		// Integer targets convert real values to int and real targets convert int values to real.
		// Both branches are tested, in that order.
		if (elementaryType.isAnyInt()) {
			v = v.unary_operation(AbstractOperation.OP1.REAL_TO_INT);
		}
		if (elementaryType.isAnyReal()) {
			v = v.unary_operation(AbstractOperation.OP1.INT_TO_REAL);
		}

		// This uses toType after any replacement, so an unknown type is restricted to the selected
		// type's signedness and bit size.
		v = v.restrict(
				toType.getElementaryType().isSigned(),
				toType.getBitSize()
			);		
		return v;		
	}
		
	

	@Override
	public void visit(final PlcActionListBuilder.PlcVariableWrite action) {
		// A single write anywhere in the program, on any path, removes the variable.
		this.constantUnwrittenVariables.remove(action.var.getAddress());
	}

	/**
	 * Reads and calls do not affect constancy.
	 */
	@Override
	public void visit(final PlcActionListBuilder.PlcVariableRead action) {
		
	}

	@Override
	public void visit(final PlcActionListBuilder.PlcCall action) {
		
	}
	
}
