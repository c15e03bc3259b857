/*
 * Walks one IR instruction and sorts the variables it touches into definite and possible reads,
 * definite and possible writes, and definite and possible writes made through call parameters.
 * Each visit method wraps a pair of sets (definite, maybe) in a VariableCollector and sends the
 * instruction's operands into it. The collector resolves references through the program wrapper.
 * Calls go through genericCallHandling, which pairs actual parameters with callee members by
 * position. Afterwards the getters read the sets, and getVars also merges them in place.
 */
package arcade.simulator.plc.st;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.core.PlcCompactInstructionVisitor;
import arcade.staticanalyzer.plc.core.PlcDFSOperandVisitor;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PlcIRInstructionInspector extends PlcCompactInstructionVisitor
{
  private HashSet<PlcVariable> readvars;
  private HashSet<PlcVariable> writevars;
  private HashSet<PlcVariable> mayBeWrittenVars;
  private HashSet<PlcVariable> mayBeReadVars;
  protected PlcStaticAnalyzedProgram program;
  private HashSet<PlcVariable> writeAsParamvars;
  private HashSet<PlcVariable> mayBeWrittenAsParamVars;
  /**
   * Set to true by genericCallHandling and never cleared, so it reports whether any Call or
   * CallIndirect has been visited by this instance.
   */
  private boolean              isCall = false;

  /**
   * Traverses a PlcIRInstruction and collects all its inputs and outputs in sets of Variables
   */
  public PlcIRInstructionInspector(PlcStaticAnalyzedProgram program)
  {
    this.program = program;

    //These sets are filled by the visitor
    readvars = new HashSet<PlcVariable>();
    writevars = new HashSet<PlcVariable>();
    mayBeReadVars = new HashSet<PlcVariable>();
    mayBeWrittenVars = new HashSet<PlcVariable>();
    writeAsParamvars = new HashSet<PlcVariable>();
    mayBeWrittenAsParamVars = new HashSet<PlcVariable>();
  }

  @Override
  public void visit(PlcIRInstruction.Assign instr)
  {
    // The left side's variables count as written and the right side's as read; each collector
    // writes straight into the inspector's own sets.
    VariableCollector vcWrite = new VariableCollector(writevars, mayBeWrittenVars);
    VariableCollector vcRead = new VariableCollector(readvars, mayBeReadVars);
    instr.getLhs().accept(vcWrite);
    instr.getRhs().accept(vcRead);

  }

  @Override
  public void visit(PlcIRInstruction.AssignTop instr)
  {
    VariableCollector vcWrite = new VariableCollector(writevars, mayBeWrittenVars);
    instr.getLhs().accept(vcWrite);

  }

  @Override
  public void visit(PlcIRInstruction.Alias instr)
  {
    writevars.add(instr.getP().getRef());
  }

  @Override
  public void visit(PlcIRInstruction.ArrayIndex instr)
  {
    VariableCollector vcRead = new VariableCollector(readvars, mayBeReadVars);
    instr.getIndex().accept(vcRead);

    // The cast below depends on the array operand being a Reference; with assertions disabled, any
    // other operand ends in a ClassCastException instead.
    assert (instr.getArr() instanceof PlcOperand.Reference);

    PlcOperand.Reference r = (PlcOperand.Reference) instr.getArr();
    // The array variable is read and the result pointer P is written, in addition to whatever the
    // index expression reads.
    readvars.add(r.getRef());
    writevars.add(instr.getP().getRef());

  }

  @Override
  public void visit(PlcIRInstruction.Member instr)
  {
    assert (instr.getStruct() instanceof PlcOperand.Reference);
    PlcOperand.Reference r = (PlcOperand.Reference) instr.getStruct();
    readvars.add(r.getRef());
    writevars.add(instr.getP().getRef());
  }

  @Override
  public void visit(PlcIRInstruction.TransferFunction instr)
  {
    // A transfer function flagged as a widening hint records no writes at all.
    if (instr.isWideningHint()) { return; }

    VariableCollector vcWrite = new VariableCollector(writevars, mayBeWrittenVars);
    instr.getLhs().accept(vcWrite);
  }

  @Override
  public void visit(PlcIRInstruction.BranchUnless instr)
  {
    VariableCollector vcRead = new VariableCollector(readvars, mayBeReadVars);
    instr.getCondition().accept(vcRead);
  }

  @Override
  public void visit(PlcIRInstruction.CallIndirect instruction)
  {
    // program.program must be a PlcProgramWrapper or this cast throws.
    PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;

    //Resolve all possible targets of the indirect call
    Set<PlcVariable> possibleTargets = ppw.getReferences(instruction.getCallee().getRef());
    Set<PlcVariable.StructuredVariable> realTargets = new HashSet<PlcVariable.StructuredVariable>();
    // Only structured variables can receive parameters, so other resolved targets are dropped; if
    // none remain, the parameter loop runs zero times but isCall is still set.
    for (PlcVariable v : possibleTargets)
    {
      if (v instanceof PlcVariable.StructuredVariable)
      {
        realTargets.add((PlcVariable.StructuredVariable) v);
      }
    }

    genericCallHandling(realTargets, instruction.getParams());

    //Collect the callee
    readvars.add(instruction.getCallee().getRef());
  }

  @Override
  public void visit(PlcIRInstruction.Call instr)
  {
    PlcVariable.StructuredVariable callee = (PlcVariable.StructuredVariable) instr.getCallee().getVar();

    Set<PlcVariable.StructuredVariable> s = new HashSet<PlcVariable.StructuredVariable>();
    s.add(callee);

    genericCallHandling(s, instr.getParams());
  }

  /**
   * Handles the calls in a generic way
   * 
   * @param targets
   *          Set of all possible targets of the call
   * @param params
   *          Parameters of the call
   */
  private void genericCallHandling(Set<PlcVariable.StructuredVariable> targets, Vector<PlcOperand> params)
  {
    // The actual-parameter operands are the same for every target, so they are collected only on
    // the first pass; the formal members are recorded for every target.
    boolean first = true;
    for (PlcVariable.StructuredVariable target : targets)
    {
      for (int i = 0; i < params.size(); i++)
      {
        // Parameters are matched to callee members by index; a null actual or a missing member at
        // that index is skipped.
        if (params.get(i) == null) //Skip vacant parameters
        {
          continue;
        }
        PlcVariable member = target.getMemberByIndex(i);
        if (member == null) //Skip blank function parameter
        {
          continue;
        }
        // Example: actuals [x, null, y] against members INPUT a, OUTPUT b, OUTPUT c gives a
        // written and x read, skips index 1, then c read and y collected into writeAsParamvars;
        // other storage types add nothing.
        switch (member.getStorageType())
        {
        case INPUT:
          writevars.add(member);
          if (first)
          {
            doCollect(readvars, mayBeReadVars, params.get(i));
          }
          break;
        case OUTPUT:
          readvars.add(member);
          if (first)
          {
            doCollect(writeAsParamvars, mayBeWrittenAsParamVars, params.get(i));
          }
          break;
        case INOUT:
          writevars.add(member);
          readvars.add(member);
          if (first)
          {
            doCollect(readvars, mayBeReadVars, params.get(i));
            doCollect(writeAsParamvars, mayBeWrittenAsParamVars, params.get(i));
          }
          break;
        default:
          break;
        }
      }
      first = false;
    }
    isCall = true;
  }

  public HashSet<PlcVariable> getReadVars()
  {
    // Returns a fresh union, so changes to the result do not reach the inspector.
    HashSet<PlcVariable> allRead = new HashSet<PlcVariable>();
    allRead.addAll(readvars);
    allRead.addAll(mayBeReadVars);
    return allRead;
  }

  public HashSet<PlcVariable> getAllWriteAsParamVars()
  {
    HashSet<PlcVariable> allWAP = new HashSet<PlcVariable>();
    allWAP.addAll(writeAsParamvars);
    allWAP.addAll(mayBeWrittenAsParamVars);
    return allWAP;
  }

  public HashSet<PlcVariable> getWriteVars()
  {
    // Unlike getReadVars and getAllWriteAsParamVars, this and the next three getters return the
    // live internal sets.
    return writevars;
  }

  public HashSet<PlcVariable> getMayBeWrittenVars()
  {
    return mayBeWrittenVars;
  }

  public HashSet<PlcVariable> getWriteAsParamVars()
  {
    return writeAsParamvars;
  }

  public HashSet<PlcVariable> getMayBeWrittenAsParamVars()
  {
    return mayBeWrittenAsParamVars;
  }

  public HashSet<PlcVariable> getVars()
  {
    // Merges every other set into readvars itself, so after this call getReadVars also includes
    // all writes; the returned set is that live field.
    readvars.addAll(mayBeReadVars);
    readvars.addAll(writevars);
    readvars.addAll(mayBeWrittenVars);
    readvars.addAll(writeAsParamvars);
    readvars.addAll(mayBeWrittenAsParamVars);
    return readvars;
  }

  public boolean isCall()
  {
    return isCall;
  }

  /**
   * Collects the Variables in PlcOperand operand and adds them to vars
   * @param vars  Set of variables that are definitely accessed
   * @param maybeVars Set of variables that might be accessed
   * @param operand Operand to be analyzed
   * @return Set of collected variables
   */
  public HashSet<PlcVariable> doCollect(HashSet<PlcVariable> vars, HashSet<PlcVariable> maybeVars,
      PlcOperand operand)
  {
    // Returns the vars argument itself, now also holding the operand's definite variables.
    VariableCollector vcRead = new VariableCollector(vars, maybeVars);
    operand.accept(vcRead);
    return vars;
  }

  /**
   * Collects all the Variables inside an operand 
   */
  private class VariableCollector extends PlcDFSOperandVisitor
  {
    /**
     * Both sets are the caller's sets, not copies, so everything collected lands directly in the
     * inspector's fields.
     */
    Set<PlcVariable> vars;
    Set<PlcVariable> maybeVars;

    public VariableCollector(HashSet<PlcVariable> vars, HashSet<PlcVariable> maybeVars)
    {
      this.vars = vars;
      this.maybeVars = maybeVars;
    }

    @Override
    public void visitVariable(PlcVariable var)
    {
      // Every variable reached by the depth-first operand traversal counts as definitely accessed.
      vars.add(var);
    }

    @Override
    public void visit(PlcOperand.Reference operand)
    {
      //Get all possible targets of a Reference and add them into 'maybeVars'
      PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
      Set<PlcVariable> targets = ppw.getReferences(operand.getRef());
      // Example: if pointer p may target a or b, both go into maybeVars; if it targets only a, a
      // is definite; zero targets adds nothing here.
      if (targets.size() != 1) //Overapproximation
      {
        for (PlcVariable v : targets)
        {
          maybeVars.add(v);
        }
      }
      else
      {
        vars.add(targets.iterator().next());
      }
      // The reference variable itself is always a definite access, whatever its targets.
      vars.add(operand.getRef());
    }
  }
}
