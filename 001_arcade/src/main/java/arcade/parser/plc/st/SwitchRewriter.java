/*
 * Rewrites each CASE statement, whose body comes as a flat statement list with case labels mixed
 * in, into an ACase2Statement that holds one rewritten case element per label, each with its own
 * statement body. During the depth-first walk, the stack of enclosing compound statements decides
 * whether a statement sits directly in a CASE body. If it does, a clone goes onto the pending list
 * in currentStatements, and each new label flushes that list into the previous label's body. On
 * leaving a CASE, the built node replaces it in the tree, so inner CASE statements are rewritten
 * before outer ones copy them.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AAssignStatement;
import arcade.parser.plc.st.node.AAssignbitStatement;
import arcade.parser.plc.st.node.AAssumeStatement;
import arcade.parser.plc.st.node.ACallStatement;
import arcade.parser.plc.st.node.ACase2Statement;
import arcade.parser.plc.st.node.ACaseElement;
import arcade.parser.plc.st.node.ACaseElementRewritten;
import arcade.parser.plc.st.node.ACaseElse;
import arcade.parser.plc.st.node.ACaseStatement;
import arcade.parser.plc.st.node.ACaselabelStatement;
import arcade.parser.plc.st.node.AContinueStatement;
import arcade.parser.plc.st.node.AEmptyStatement;
import arcade.parser.plc.st.node.AExitStatement;
import arcade.parser.plc.st.node.AForStatement;
import arcade.parser.plc.st.node.AGotoStatement;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AIfStatement;
import arcade.parser.plc.st.node.ALabelStatement;
import arcade.parser.plc.st.node.ARepeatStatement;
import arcade.parser.plc.st.node.AReturnStatement;
import arcade.parser.plc.st.node.AStatementList;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.AWhileStatement;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PCaseElse;
import arcade.parser.plc.st.node.PCaseListElement;
import arcade.parser.plc.st.node.PExpression;
import arcade.parser.plc.st.node.PStatement;
import arcade.parser.plc.st.node.PVariable;
import arcade.parser.plc.st.node.TEndcase;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.TOf;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/*
 * Rewrites CASE statements into ACase2Statement nodes, grouping the
 * statements that follow each case label into that label's body.
 */

public class SwitchRewriter extends DepthFirstAdapter {
	/**
	 * Enclosing IF, FOR, WHILE, REPEAT, CASE and case-else nodes, innermost on top; after a
	 * compound ends, the new top decides whether statements go to the current CASE body.
	 */
	Stack<Node> stack;
	/**
	 * One ACase2Statement under construction per open CASE, innermost on top; labels append case
	 * elements to the top one.
	 */
	Stack<ACase2Statement> newCaseStack;
	/**
	 * Per open CASE, the statements seen since its last label, waiting to become that label's
	 * body; pushed and popped in step with newCaseStack.
	 */
	Stack<LinkedList<PStatement>> currentStatements;
	private Collection<ParserError> errors;
	private final boolean supportLabels;

	/**
	 * When set, each step dumps the affected tree to standard output.
	 */
	public static boolean debug = false;

	/**
	 * True only while the visited node sits directly in a CASE body, not inside a nested compound
	 * statement or the else part.
	 */
	boolean inSwitch;

	private SourceDescriptor sourceDescription;

	public SwitchRewriter(Collection<ParserError> errors,
	                      boolean supportLabels,
	                      SourceDescriptor sourceDescription) {
		this.sourceDescription = sourceDescription;
		stack = new Stack<Node>();
		newCaseStack = new Stack<ACase2Statement>();
		currentStatements = new Stack<LinkedList<PStatement>>();
		inSwitch = false;
		this.errors = errors;
		this.supportLabels = supportLabels;
	}

	/**
	 * Adds a clone rather than the node itself, so the original tree keeps its structure while the
	 * walk is still running; outside a CASE body the statement is left alone.
	 */
	private void caseRegularNode(PStatement node) {
		if (inSwitch) {
			if (debug) {
				System.out.println("*** adding: *** " + currentStatements.peek().size());
				node.apply(new TreeDumper(new PrintWriter(System.out)));
			}
			currentStatements.peek().add((PStatement) node.clone());
		}
	}

	/**
	 * Entering a compound statement: its inner statements belong to it, not to any enclosing CASE,
	 * so collection pauses until outRegularNode.
	 */
	private void inRegularNode(PStatement node) {
		stack.push(node);
		inSwitch = false;
	}

	/**
	 * Pops the compound, restores inSwitch from the new top, then collects the finished compound
	 * into the enclosing CASE body if there is one; any CASE inside it has already been replaced
	 * by then.
	 */
	private void outRegularNode(PStatement node) {
		stack.pop();
		if (!stack.empty()) {
			// For example, after a FOR directly in a CASE body collection resumes, but after a FOR
			// inside an IF inside a CASE it stays off.
			inSwitch = stack.peek() instanceof ACaseStatement;
		} else
			inSwitch = false;
		caseRegularNode(node);
	}

	/*
	 * Statement
	 */

	public void caseAEmptyStatement(AEmptyStatement node) {caseRegularNode(node);}

	/**
	 * Simple statements have no nested statements, so these overrides collect them without
	 * descending into their children.
	 */
	public void caseAAssignStatement(AAssignStatement node) {caseRegularNode(node);}

	public void caseAAssignbitStatement(AAssignbitStatement node) {caseRegularNode(node);}

	public void caseACallStatement(ACallStatement node) {caseRegularNode(node);}

	public void caseAReturnStatement(AReturnStatement node) {caseRegularNode(node);}

	

	public void inAIfStatement(AIfStatement node) {
		if (debug) {
			System.out.println("begin IF ======================================");
			node.apply(new TreeDumper(new PrintWriter(System.out)));
		}
		inRegularNode(node);
	}

	public void outAIfStatement(AIfStatement node) {
		if (debug) {
			System.out.println("end IF ======================================");
			node.apply(new TreeDumper(new PrintWriter(System.out)));
		}
		outRegularNode(node);
	}

	/**
	 * Opens a new CASE level whose ACase2Statement starts with no case elements and whose pending
	 * list starts empty.
	 */
	public void inACaseStatement(ACaseStatement node) {
		if (debug) {
			System.out.println("in1======================================");
			node.apply(new TreeDumper(new PrintWriter(System.out)));
		}
		inSwitch = true;
		stack.push(node);
		// The else clone goes to a fresh rewriter whose inSwitch starts false, so nested CASE
		// statements and labels inside it are rewritten but its statements are not regrouped.
		PCaseElse caseElse = (node.getCaseElse() != null ? (PCaseElse) node.getCaseElse().clone() : null);
		if (caseElse != null)
			caseElse.apply(new SwitchRewriter(errors, supportLabels, sourceDescription));

		// Condition, OF and END_CASE are cloned, leaving the original CASE's children in place
		// while the walk still visits them.
		newCaseStack.push(new ACase2Statement((PExpression) node.getCond().clone(),
		                                      (TOf) node.getOf().clone(),
		                                      new LinkedList(),
		                                      caseElse,
		                                      (TEndcase) node.getEndcase().clone()));
		currentStatements.push(new LinkedList<PStatement>());
	}

	public void outACaseStatement(ACaseStatement node) {
		// Captured before replaceBy, for the debug dump of the surrounding tree.
		Node parent = node.parent();

		if (debug) {
			System.out.println("out1======================================");
			newCaseStack.peek().apply(new TreeDumper(new PrintWriter(System.out)));
		}
		// Flushes the statements after the last label into its body; when an else part was
		// visited, inSwitch is already false and inACaseElse has done this flush.
		endCaseElement();

		currentStatements.pop();
		// The popped case node is cloned, and the clone is what goes into the tree.
		ACase2Statement newnode = (ACase2Statement) newCaseStack.pop().clone();

		node.replaceBy(newnode);
		// Pops the CASE entry pushed in inACaseStatement and, inside an enclosing CASE body,
		// collects the rewritten node there.
		outRegularNode(newnode);
		if (debug) {
			System.out.println("out2======================================");
			parent.apply(new TreeDumper(new PrintWriter(System.out)));
		}
	}

	/**
	 * The else part ends the last label's body, so pending statements are flushed first; else
	 * statements are not collected because inACaseStatement already rewrote a clone of the else.
	 */
	public void inACaseElse(ACaseElse node) {
		endCaseElement();
		stack.push(node);
		inSwitch = false;
	}

	/**
	 * Collection stays off until outACaseStatement pops the CASE itself.
	 */
	public void outACaseElse(ACaseElse node) {
		stack.pop();
		inSwitch = false;
	}

	public void inAForStatement(AForStatement node) {
		inRegularNode(node);
	}

	public void outAForStatement(AForStatement node) {
		outRegularNode(node);
	}

	public void inAWhileStatement(AWhileStatement node) {
		inRegularNode(node);
	}

	public void outAWhileStatement(AWhileStatement node) {
		outRegularNode(node);
	}


	public void inARepeatStatement(ARepeatStatement node) {
		inRegularNode(node);
	}

	public void outARepeatStatement(ARepeatStatement node) {
		outRegularNode(node);
	}

	/**
	 * GOTO, EXIT and CONTINUE are collected like any simple statement; their control flow is not
	 * examined here.
	 */
	public void caseAGotoStatement(AGotoStatement node) {caseRegularNode(node);}
	public void caseAExitStatement(AExitStatement node) {caseRegularNode(node);}
	public void caseAContinueStatement(AContinueStatement node) {caseRegularNode(node);}

	public void caseAAssumeStatement(AAssumeStatement node)
	{
		caseRegularNode(node);
	}

	/**
	 * Labels are never collected as statements: inside a CASE body they open a new case element,
	 * and outside one they may stand for a goto label.
	 */
	public void caseACaselabelStatement(ACaselabelStatement node)
	{
		if (!inSwitch) {
			// Only the form name: qualifies; for example a label start: with a single identifier
			// becomes ALabelStatement start at the same line and position, while 1: or a, b: fall
			// through to the error.
			if (supportLabels) {
				ACaseElement ce = (ACaseElement)node.getCaseElement();
				LinkedList<PCaseListElement> list = ce.getList();
				if (list.size() == 1) {
					PCaseListElement cle = list.getFirst();
					if (cle instanceof AVariableCaseListElement) {
						AVariableCaseListElement vcle = (AVariableCaseListElement)cle;
						PVariable pv = vcle.getValue();
						if (pv instanceof AIdentifierVariable) {
							AIdentifierVariable iv = (AIdentifierVariable) pv;
							String labelName = iv.getName().getText();
							node.replaceBy(new ALabelStatement(new TIdentifier(labelName,
							                                                   iv.getName().getLine(),
							                                                   iv.getName().getPos())));
							return;
						}
					}
				}
			}
			// Reached when labels are unsupported or the label is not a single identifier; the
			// node itself stays in the tree.
			errors.add(new ParserError.SyntaxError.SwitchSyntaxError("case label outside CASE statement",
			                                                         new PlcSourcePosition(sourceDescription, node)));
		} else {
			// Closes the previous label's body before the new element is added; the new element's
			// body stays null until the next label, the else part or the end of the CASE.
			endCaseElement();
			ACaseElement ce = (ACaseElement)node.getCaseElement();
			// LinkedList.clone is a shallow copy: the new element gets a new list holding the same
			// case list element nodes.
			newCaseStack.peek().getCases().add(new ACaseElementRewritten((List)ce.getList().clone(), null));
		}
	}

	/**
	 * Moves the pending statements into the body of the newest case element and starts an empty
	 * pending list. It is skipped outside a CASE body and while no label exists yet, and in that
	 * case the pending list is kept rather than cleared.
	 */
	private void endCaseElement() {
		if (inSwitch && !newCaseStack.peek().getCases().isEmpty()) {
			LinkedList<PStatement> list = currentStatements.pop();
			AStatementList body = new AStatementList(list);
			if (debug) {
				System.out.println("endCaseElement");
				body.apply(new TreeDumper(new PrintWriter(System.out)));
			}
			((ACaseElementRewritten)(newCaseStack.peek().getCases().getLast())).setBody(body);
			currentStatements.push(new LinkedList<PStatement>());
		}
	}
}
