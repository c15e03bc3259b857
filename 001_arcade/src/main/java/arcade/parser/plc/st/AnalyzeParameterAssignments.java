/*
 * Walks the parameter assignments of one call and builds a vector of operands in which slot i
 * holds the argument for the callee's member i. Positional arguments are appended at a counter
 * that starts at paramOffset, while named input and output arguments are stored at the index of
 * the named member. The first kind seen fixes the style, so a later assignment of the other kind
 * adds a MixedParameters error and is skipped. Members the callee lacks are added to it with an
 * unknown type, with an error only when unknownFb is null, and argument and member types are
 * unified depending on the callee's kind.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AExprParamAssignment;
import arcade.parser.plc.st.node.AExtensibleInParamAssignment;
import arcade.parser.plc.st.node.AInParamAssignment;
import arcade.parser.plc.st.node.AOutParamAssignment;
import arcade.parser.plc.st.node.Node;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.SourceDescriptor;

import java.util.Collection;
import java.util.Vector;

public class AnalyzeParameterAssignments extends DepthFirstAdapter {
	ProgramOrganizationUnitWithScope caller;
	ProgramOrganizationUnit callee;
	PlcUnknownType unknownFb;
	SemanticAnalyzer analyzer;
	
	/**
	 * Index of the callee member that the next positional argument binds to; it starts at
	 * paramOffset and grows by one per accepted positional argument.
	 */
	int currentParam;
	/**
	 * Slot i holds the operand for callee member i; offset slots and members that were never
	 * assigned stay null.
	 */
	Vector<PlcOperand> currentParamsAssignment;
	/**
	 * These two flags are set by the first named or positional assignment, and once one is set the
	 * other kind is rejected.
	 */
	boolean formalParameters;
	boolean nonformalParameters;

	private SourceDescriptor sourceDescription;
	private Collection<ParserError> errors;
	
	PlcNamespace.Scope lookupNamespace;
	PlcNamespace rootNamespace;
	
	public AnalyzeParameterAssignments(Collection<ParserError> errors,
			ProgramOrganizationUnitWithScope caller,
			ProgramOrganizationUnit callee,
			PlcUnknownType unknownFb,
			SemanticAnalyzer analyzer,
			int paramOffset,
			SourceDescriptor sourceDescription,
			PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace) {
		this.caller = caller;
		this.callee = callee;
		this.unknownFb = unknownFb;
		this.analyzer = analyzer;
		this.sourceDescription = sourceDescription;
		this.errors = errors;
		this.lookupNamespace = lookupNamespace;
		this.rootNamespace = rootNamespace;
		currentParam = paramOffset;
		formalParameters = false;
		nonformalParameters = false;
		currentParamsAssignment = new Vector<PlcOperand>();
		// Pre-filling paramOffset nulls keeps the vector size equal to currentParam, so add() in
		// the positional case lands at the right index: with offset 1, slot 0 is null and the
		// first argument goes to slot 1.
		for (int i=0; i<paramOffset; i++)
			currentParamsAssignment.add(null);
	}
	
	/**
	 * Returns the live vector, so it reflects every assignment visited so far.
	 */
	public Vector<PlcOperand> getParamsAssignment() {
		return currentParamsAssignment;
	}
	
	/**
	 * With an analyzer, parsing goes through it; without one, the caller, error list and
	 * namespaces given to the constructor are used.
	 */
	private PlcOperand parseExpression(Node expression) {
		if (analyzer == null) {
			return AnalyzeExpression.parseExpression(caller, errors, sourceDescription,
					lookupNamespace, rootNamespace, expression);
		}
		return AnalyzeExpression.parseExpression(analyzer, expression);
	}
	
	@Override
	public void caseAExprParamAssignment(AExprParamAssignment node) {
		// The expression is parsed before the mixing check, so errors inside it are still reported
		// when the argument itself is rejected.
		PlcOperand op = parseExpression(node.getExpression());
		
		if (formalParameters) {
			errors.add(new ParserError.MixedParameters(
					new PlcSourcePosition(sourceDescription, node)));
			return;
		}
		nonformalParameters = true;
		
		PlcType memberType = callee.getMemberTypeByIndex(currentParam);
		// No member exists at this index, so an INPUT of unknown type named "in" plus the index is
		// added (the third argument after offset 0 gives "in2"); its type is then read again so
		// unification has a target.
		if (memberType == null) {
			if (unknownFb == null) {
				errors.add(new ParserError.TooManyParameters(PlcSourcePosition.fromTree(sourceDescription, node)));
			}
			callee.addIO(StorageClass.INPUT, new PlcUnknownType(), "in"+currentParam,
					PlcSourcePosition.internalSourcePosition, 0);
			memberType = callee.getMemberTypeByIndex(currentParam);
		}
		
		// For a TYPE_TO_TYPE callee only the argument's unknown type is narrowed toward the
		// member, an InlineFunctor gets no unification, and any other callee unifies in both
		// directions.
		if (callee instanceof ProgramOrganizationUnit.TYPE_TO_TYPE) {
			if (op.getType() instanceof PlcUnknownType) {
				((PlcUnknownType)op.getType()).unifyWith(callee.getMemberTypeByIndex(currentParam));
			}
		} else if (callee instanceof ProgramOrganizationUnit.InlineFunctor) {
			
		} else {
			if (op.getType() instanceof PlcUnknownType) {
				((PlcUnknownType)op.getType()).unifyWith(callee.getMemberTypeByIndex(currentParam));
			}
			
			if (memberType instanceof PlcUnknownType) {
				((PlcUnknownType)memberType).unifyWith(op.getType());
			}
		}

		// Incrementing before add() still stores op at the old currentParam, because the vector
		// size equaled that old value.
		currentParam++;
		currentParamsAssignment.add(op);
	}

	@Override
	public void caseAInParamAssignment(AInParamAssignment node) {
		// op stays null when the named assignment has no expression; the member is still resolved
		// or created and its storage checked, but nothing is stored.
		PlcOperand op = null;
		if (node.getExpression() != null) {
			op = parseExpression(node.getExpression());
		}
		
		if (nonformalParameters) {
			errors.add(new ParserError.MixedParameters(
					new PlcSourcePosition(sourceDescription, node)));
			return;
		}
		formalParameters = true;
		
		int i = callee.getMemberIndexByName(node.getIdentifier().getText());
		if (i < 0) {
			if (unknownFb == null) {
				errors.add(new ParserError.UnknownIdentifier(
						"unknown input identifier '%s' of '"+callee+"'", node.getIdentifier(), sourceDescription));
			}
			callee.addIO(StorageClass.INPUT, new PlcUnknownType(), node.getIdentifier().getText(),
					PlcSourcePosition.internalSourcePosition, 0);
			i = callee.getMemberIndexByName(node.getIdentifier().getText());
		} else {
			// An existing member must be INPUT or INOUT; otherwise an IncorrectStorage error is
			// added, but the operand is still unified and stored.
			StorageClass storage = callee.getPouMemberByName(node.getIdentifier().getText()).getStorage();
			if (storage != StorageClass.INPUT && storage != StorageClass.INOUT) {
				errors.add(new ParserError.IncorrectStorage(node.getIdentifier(), "VAR_INPUT",
						sourceDescription));
			}
		}
		PlcType memberType = callee.getMemberTypeByName(node.getIdentifier().getText());

		if (op == null)
			return;
		
		if (callee instanceof ProgramOrganizationUnit.TYPE_TO_TYPE) {
			if (op.getType() instanceof PlcUnknownType) {
				((PlcUnknownType)op.getType()).unifyWith(memberType);
			}
		} else if (callee instanceof ProgramOrganizationUnit.InlineFunctor) {
			
		} else {
			if (op.getType() instanceof PlcUnknownType) {
				((PlcUnknownType)op.getType()).unifyWith(memberType);
			}
			
			if (memberType instanceof PlcUnknownType) {
				((PlcUnknownType)memberType).unifyWith(op.getType());
			}
		}
		
		// Named arguments may come in any order, so the vector grows with null gaps: size 2 and i
		// = 4 gives size 5, with slots 2 and 3 null.
		if (i >= currentParamsAssignment.size()) {
			currentParamsAssignment.setSize(i+1);
		}
		currentParamsAssignment.set(i, op);
	}
	
	@Override
	public void caseAExtensibleInParamAssignment(AExtensibleInParamAssignment node) {
		System.out.println("unimplmented caseAExtensibleInParamAssignment");
	}

	@Override
	public void caseAOutParamAssignment(AOutParamAssignment node) {
		// The output target is parsed with the same expression parser as inputs.
		PlcOperand op = null;
		if (node.getVariable() != null) {
			op = parseExpression(node.getVariable());
		}
		if (nonformalParameters) {
			errors.add(new ParserError.MixedParameters(
					new PlcSourcePosition(sourceDescription, node)));
			return;
		}
		formalParameters = true;
		
		int i = callee.getMemberIndexByName(node.getIdentifier().getText());
		if (i < 0) {
			if (unknownFb == null) {
				errors.add(new ParserError.UnknownIdentifier(
						"unknown output identifier '%s' of '"+callee+"'", node.getIdentifier(), sourceDescription));
			}
			callee.addIO(StorageClass.OUTPUT, new PlcUnknownType(), node.getIdentifier().getText(),
					PlcSourcePosition.internalSourcePosition, 0);
			i = callee.getMemberIndexByName(node.getIdentifier().getText());
		}

		if (op == null)
			return;
		
		// Unlike the input case, storage is checked only when a target variable is present, and it
		// must be exactly OUTPUT.
		StorageClass storage = callee.getPouMemberByName(node.getIdentifier().getText()).getStorage();
		if (storage != StorageClass.OUTPUT) {
			errors.add(new ParserError.IncorrectStorage(
					FirstTokenFromTree.apply(node.getIdentifier()), "VAR_OUTPUT",
					sourceDescription));
		}
		PlcType memberType = callee.getMemberTypeByName(node.getIdentifier().getText());

		// Only an InlineFunctor1 callee skips unification; every other callee kind, including
		// TYPE_TO_TYPE, unifies both ways here.
		if (callee instanceof ProgramOrganizationUnit.InlineFunctor1) {
			
		} else {
			if (op.getType() instanceof PlcUnknownType) {
				((PlcUnknownType)op.getType()).unifyWith(memberType);
			}
			
			if (memberType instanceof PlcUnknownType) {
				((PlcUnknownType)memberType).unifyWith(op.getType());
			}
		}
		
		if (i >= currentParamsAssignment.size()) {
			currentParamsAssignment.setSize(i+1);
		}
		currentParamsAssignment.set(i, op);
	}

}
