/*
 * Models a PLC program, function or function block as a structured type whose members sit in an
 * ordered vector with a case-insensitive name index, so a member's position is its index. Members
 * enter through addIO, which records the next index in memberIdx and grows byteSize; removeIO
 * takes one out and rebuilds the whole index so later positions shift down. The function
 * constructor first adds an output member named like the function to hold a non-VOID result. The
 * nested subclasses supply built-in timer and ND blocks that create their own variables, plus
 * inline functors and overrides whose createInstance throws and which, where they implement a
 * functor, turn a call into operand expressions.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.EntryPoint;
import arcade.simulator.Program;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.generic.PlcGenericHardware;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Every POU is a structured type built on the FUNCTIONBLOCK elementary type, whatever its pouType
 * is; pouType alone separates programs, functions and function blocks.
 */
public abstract class ProgramOrganizationUnit extends PlcType.StructuredType implements EntryPoint<PlcProgram> {
  private PlcProgram program;
  public Type pouType;
  /**
   * Member order defines the indices used by getMemberIndexByName, getMemberTypeByIndex and
   * getDefaultValue, so any change to this vector must keep memberIdx in step.
   */
  public Vector<POUMember> members;
  /**
   * Keys are upper-cased member names and values are positions in members; addIO and removeIO are
   * the methods here that keep it consistent.
   */
  public HashMap<String, Integer> memberIdx;

  protected java.lang.String pouRepresentation = null;

  protected java.lang.String bodyRepresentation = null;
  protected PlcSourcePosition bodyRange;

  protected Vector<String> programSource = null;

  Vector<arcade.parser.plc.st.Pragma.PreCondition> preconditions = new Vector<>();
  /**
   * addInvariant appends here and getInvariants hands back this same vector, so callers that
   * change the returned vector change this POU's invariants.
   */
  java.util.Vector<Invariant> invariants = new java.util.Vector<>();


  public enum Type {
    PROGRAM,
    FUNCTION,
    FUNCTION_BLOCK;

    /**
     * Create a POUType from a string.
     * Tries to match the string with the range [ PROGRAM, FUNCTION or FUNCTION_BLOCK ]
     * @param typeString String that indicates a POU Type. Must be one of the POUTypes names.
     * @return A POUType or null if the str did not match any of the POUTypes names.
     */
    public static Type fromString(java.lang.String typeString) {
      // Upper-casing makes the match case-insensitive, so "function_block" yields FUNCTION_BLOCK;
      // a null argument throws NullPointerException here.
      typeString = typeString.toUpperCase();

      for(Type type : Type.values()) {
        if(typeString.equals(type.toString())) return type;
      }
      return null;
    }
  }

  /**
   * Constructor for any POU kind; it adds no members, so a FUNCTION built this way has no result
   * output.
   */
  public ProgramOrganizationUnit(PlcProgram program, java.lang.String name, Type pouType, PlcSourcePosition sourcePosition){
    super(PlcElementaryType.FUNCTIONBLOCK, name, sourcePosition);
    this.program = program;
    this.pouType = pouType;
    this.members = new Vector<>();
    this.memberIdx = new HashMap<>();
  }

  /**
   * Function constructor: pouType is always FUNCTION, and a non-VOID result type becomes an output
   * member at index 0 positioned at the function name.
   */
  public ProgramOrganizationUnit(PlcProgram program, PlcType result, java.lang.String name, PlcSourcePosition namePos, PlcSourcePosition sourcePosition) {
    super(PlcElementaryType.FUNCTIONBLOCK, name, sourcePosition);
    this.program = program;
    this.pouType = Type.FUNCTION;
    this.members = new Vector<>();
    this.memberIdx = new HashMap<>();
    // the function result is an output member named like the function
    if(result.getElementaryType() != PlcElementaryType.VOID)
      addIO(StorageClass.OUTPUT, result, name, null, namePos, 32);
  }

  /**
   * Uses the whole source position as the name position as well.
   */
  public ProgramOrganizationUnit(PlcProgram program, PlcType result, java.lang.String name, PlcSourcePosition sourcePosition) { this(program, result, name, sourcePosition, sourcePosition);}

  public void setProgramSource(Vector<String> source) {
    this.programSource = source;
  }

  public String getBodyRepresentation() {
    return bodyRepresentation;
  }
  public void setBodyRepresentation(String bodyRepresentation) {
    this.bodyRepresentation = bodyRepresentation;
  }

  public java.lang.String getRepresentation() {
    return pouRepresentation;
  }
  public void setRepresentation(java.lang.String representation) {
    this.pouRepresentation = representation;
  }

  public PlcSourcePosition getBodyRange() { return bodyRange; }
  public void setBodyRange(PlcSourcePosition bodyRange) { this.bodyRange = bodyRange; }

  @Override
  public PlcProgram getProgram() {
    return program;
  }

  @Override
  public java.lang.String getEntryPointName() {
    // Entry points are named by the fully qualified name, not the bare identifier.
    return getFullyQualifiedName();
  }

  @Override
  public int getEntryPointAssemblyLine() {
    // Reports one less than the line of this POU's source position.
    return getSourcePosition().getLine()-1;
  }

  @Override
  public java.util.Map<java.lang.String, Program.IdentifierKind> getAllIdentifiers() {
    Map<String, Program.IdentifierKind> identifiers = new HashMap<>();
    for (POUMember member : members) {
      if (member.getType() instanceof StructuredType) {
        for (Map.Entry<String, Program.IdentifierKind> subIdentifier : ((StructuredType) member.getType()).getAllIdentifiers().entrySet()) {
          identifiers.put(member.getName() + "." + subIdentifier.getKey(),  subIdentifier.getValue());
        }
      }
      else {
        // Only the five listed storage classes produce entries; a member with any other storage
        // class is left out of the map entirely.
        switch (member.getStorage()) {
          case INPUT:
            identifiers.put(member.getName(), Program.IdentifierKind.INPUT_VARIABLE);
            break;
          case OUTPUT:
            identifiers.put(member.getName(), Program.IdentifierKind.OUTPUT_VARIABLE);
            break;
          case INOUT:
            identifiers.put(member.getName(), Program.IdentifierKind.INOUT_VARIABLE);
            break;
          case LOCAL:
            identifiers.put(member.getName(), Program.IdentifierKind.VARIABLE);
            break;
          case GLOBAL:
            identifiers.put(member.getName(), Program.IdentifierKind.GLOBAL_VARIABLE);
            break;
          default:
            break;
        }
      }
    }
    return identifiers;
  }

  /**
   * Appends a member and returns true, or returns false and changes nothing when a member of that
   * name already exists; an initial value selects a member that reports it, otherwise the member
   * reports its type's default.
   */
  public boolean addIO(StorageClass storageClass, PlcType type, java.lang.String name, PlcOperand.RValue initialValue, PlcSourcePosition sourcePosition, int attrs) {
    assert type != null;
    assert name != null;

    // The check is case-insensitive: adding "in" after "IN" returns false.
    if(getMemberIndexByName(name) >= 0) return false;

    // The new member's index is the current size, which is exactly the slot members.add fills
    // below; e.g. the third member added gets index 2.
    int idx = members.size();
    memberIdx.put(name.toUpperCase(), idx);

    POUMember member;
    if(initialValue != null)
      member = new POUMember.InitializedFromRValue(this, storageClass, type, name, initialValue, sourcePosition, attrs);
    else
      member = new POUMember.InitializedFromDefault(this, storageClass, type, name, sourcePosition, attrs);

    members.add(member);
    // The POU's size is the sum of its members' type sizes, kept in step with removeIO's
    // subtraction.
    byteSize += type.getByteSize();

    return true;
  }
  /**
   * Overload without initializer; with assertions enabled it also requires a source position.
   */
  public boolean addIO(StorageClass storageClass, PlcType type, java.lang.String name, PlcSourcePosition sourcePosition, int attrs) {
    assert sourcePosition != null;
    return addIO(storageClass, type, name, null, sourcePosition, attrs);
  }

  /**
   * Removes the named member, returning false if absent; later members shift down, so indices held
   * by callers from before the call can point at different members afterwards.
   */
  public boolean removeIO(java.lang.String name) {
    POUMember member = getPouMemberByName(name);
    if(member == null) return false;

    members.remove(member);
    byteSize -= member.getType().getByteSize();
    // Removing from the middle shifts positions (members A, B, C with B removed leaves C at index
    // 1, not 2), so the index is rebuilt from scratch rather than patched.
    memberIdx.clear();
    for(int i = 0; i < members.size(); i++)
      memberIdx.put(members.get(i).getName().toUpperCase(), i);

    return true;
  }

  @Override
  public int getMemberIndexByName(java.lang.String name) {
    Integer idx = memberIdx.get(name.toUpperCase());
    if(idx != null) return idx;
    return -1;
  }

  @Override
  public PlcIdentifier.IdentifierClass getIdentifierClass()
  {
    // Only functions report the FUNCTION identifier class; programs and function blocks use the
    // structured type's class.
    if (pouType == Type.FUNCTION)
      return PlcIdentifier.IdentifierClass.FUNCTION;
    return super.getIdentifierClass();
  }

  @Override
  public PlcType getMemberTypeByIndex(int memberIndex) {
    // Any out-of-range index, including -1 from a failed lookup, yields null.
    if(memberIndex >= 0 && memberIndex < members.size()){
      return members.get(memberIndex).getType();
    }
    return null;
  }

  public POUMember getPouMemberByIndex(int memberIndex){
    if(memberIndex >= 0 && memberIndex < members.size()){
      return members.get(memberIndex);
    }
    return null;
  }

  public POUMember getPouMemberByName(java.lang.String name){
    // A missing name gives index -1, which getPouMemberByIndex turns into null.
    return getPouMemberByIndex(getMemberIndexByName(name));
  }

  @Override
  public PlcOperand.RValue getDefaultValue() {
    Vector<PlcOperand.RValue> rvalues = new Vector<>();

    for(POUMember member : members) {
      rvalues.add(member.createInitialValue());
    }

    return new PlcOperand.FunctionBlock(this, rvalues);
  }

  @Override
  public PlcType createAlias(java.lang.String name, PlcSourcePosition sourcePosition) {
    // POU types cannot be aliased; the explicit throw fires whether or not assertions are enabled.
    throw new AssertionError();
  }

  @Override
  public PlcOperand.RValue parseLiteral(java.lang.String literal){
    // POU types have no literal form, so parsing one always throws.
    throw new AssertionError();
  }


  public Type getPouType(){
    return this.pouType;
  }

  public java.lang.String getLabel(){
    // Combines the enum constant name with the identifier name, such as FUNCTION_BLOCK followed by
    // a space and the block's name.
    return getPouType() + " " + getIdentifierName();
  }

  @Override
  public java.lang.String toString() {
    return getLabel();
  }

  @Override
  public void forEachMember(java.util.function.BiConsumer<PlcType, java.lang.String> consumer) {
    for(POUMember member : members) {
      consumer.accept(member.getType(), member.getName());
    }
  }

  public void addInvariant(Invariant newInvariant) {
    invariants.add(newInvariant);
  }

  public Vector<ProgramOrganizationUnit.Invariant> getInvariants() {
    return invariants;
  }

  /**
   * A pre- or postcondition attached to a POU, with a checked flag and its condition operand; all
   * fields are public and mutable.
   */
  public static class Invariant {
    public enum Type {
      PRECONDITION, POSTCONDITION;
    }
    public Invariant(Type type, boolean checked, PlcOperand condition) {
      this.type = type;
      this.checked = checked;
      this.condition = condition;
    }
    public Type type;
    public boolean checked;
    public PlcOperand condition;
  }

  /**
   * One declared variable of a POU; storage can be changed later through setStorage, while type,
   * name, position, attributes and parent stay as constructed.
   */
  public static abstract class POUMember {
    private PlcType type;
    private java.lang.String name;
    private StorageClass storage;
    private PlcSourcePosition position;
    private int attributes;
    private ProgramOrganizationUnit parent;

    protected POUMember(ProgramOrganizationUnit parent, StorageClass storageClass, PlcType type, java.lang.String name, PlcSourcePosition sourcePosition, int attrs) {
      assert type != null;
      assert name != null;
      this.type = type;
      this.name = name;
      this.storage = storageClass;
      this.position = sourcePosition;
      this.attributes = attrs;
      this.parent = parent;
    }

    public java.lang.String getName() {
      return name;
    }

    public PlcType getType() {
      return type;
    }

    public StorageClass getStorage() {
      return storage;
    }

    public ProgramOrganizationUnit getParent() { return parent; }

    public void setStorage(StorageClass newStorage){
      storage = newStorage;
    }

    public PlcSourcePosition getSourcePosition() {
      return position;
    }

    public int getAttributes() {
      return attributes;
    }

    /**
     * Supplies the value getDefaultValue places at this member's index.
     */
    public abstract PlcOperand.RValue createInitialValue();


    /**
     * Member without an explicit initializer; it asks its type for a default value on each call.
     */
    public static class InitializedFromDefault extends POUMember {

      public InitializedFromDefault(ProgramOrganizationUnit parent, StorageClass storageClass, PlcType type, java.lang.String name, PlcSourcePosition sourcePosition, int attrs) {
        super(parent, storageClass, type, name, sourcePosition, attrs);

        if(name.equals("ss")) System.out.println("");
      }

      @Override
      public PlcOperand.RValue createInitialValue() {
        return getType().getDefaultValue();
      }
    }

    /**
     * Member declared with an explicit initializer; its constructor sets the 0x10 bit in the
     * attributes on top of whatever bits the caller passed.
     */
    public static class InitializedFromRValue extends POUMember {
      private PlcOperand.RValue initialValue;

      public InitializedFromRValue(ProgramOrganizationUnit parent, StorageClass storageClass, PlcType type, java.lang.String name, PlcOperand.RValue initialValue, PlcSourcePosition sourcePosition, int attrs) {
        super(parent, storageClass, type, name, sourcePosition, attrs | 0x10);
        this.initialValue = initialValue;
      }

      @Override
      public PlcOperand.RValue createInitialValue() {
        // Returns the stored initializer itself on every call.
        return initialValue;
      }
    }
  }

  /**
   * Placeholder POU built through the function constructor, so its pouType is FUNCTION and a
   * non-VOID type adds an output member carrying the POU's name.
   */
  public static class UnknownValue extends ProgramOrganizationUnit {
    public UnknownValue(PlcProgram program, PlcType elementaryType, PlcSourcePosition sourcePosition) {
      // The default name is "UNKNOWN_" followed by the type's identifier name.
      super(program, elementaryType, "UNKNOWN_" + elementaryType.getIdentifierName(), sourcePosition);
    }

    public UnknownValue(PlcProgram program, PlcType type, PlcSourcePosition sourcePosition, java.lang.String name) {
      super(program, type, name, sourcePosition);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      return new PlcVariable.UnknownValue(harware, this,  instanceName);
    }
  }


  /**
   * Base for built-in blocks: always FUNCTION_BLOCK with the internal source position, and no
   * result member is added.
   */
  static abstract class BuildInFunctionBlock extends ProgramOrganizationUnit {
    public BuildInFunctionBlock(PlcProgram program, java.lang.String name) {
      super(program, name, Type.FUNCTION_BLOCK, PlcSourcePosition.internalSourcePosition);
    }
  }

  /**
   * Shared member layout for the TON and TOF timers; the addIO order fixes IN, PT, ET, running,
   * Qpre and Q at indices 0 through 5.
   */
  static abstract class TONTOF extends BuildInFunctionBlock {

    /**
     * BOOL-based type whose only difference is that instances are PlcVariable.TonQ, giving the
     * timer's Q output its own variable class.
     */
    private static class TonQType extends PlcType.IntegralType {
      static final java.lang.String __TONQ = "__TONQ";
      public TonQType() {
        super(PlcElementaryType.BOOL, "BOOL", PlcSourcePosition.internalSourcePosition);
      }

      @Override
      public PlcVariable.TonQ createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
        return new PlcVariable.TonQ(this, instanceName, pos);
      }
    }

    /**
     * BOOL-based type whose instances are PlcVariable.TonQpre, used for the timer's Qpre input.
     */
    private static class TonQpreType extends PlcType.IntegralType {
      static final java.lang.String __TONQPRE = "__TONQPRE";
      public TonQpreType() {
        super(PlcElementaryType.BOOL, "BOOL", PlcSourcePosition.internalSourcePosition);
      }

      @Override
      public PlcVariable.TonQpre createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
        return new PlcVariable.TonQpre(this, instanceName, pos);
      }
    }

    public TONTOF(java.lang.String name, PlcProgram program, PlcNamespace stdLib) {
      super(program, name);
      PlcSourcePosition pos = PlcSourcePosition.internalSourcePosition;

      // Look up first and register only when absent, so every timer built against the same
      // namespace shares one helper type object per name.
      PlcType tonQType = (PlcType) stdLib.lookupIdentifier(TonQType.__TONQ);
      if(tonQType == null) {
        tonQType = new TonQType();
        stdLib.addType(TonQType.__TONQ, tonQType);
      }
      PlcType tonQpreType = (PlcType) stdLib.lookupIdentifier(TonQpreType.__TONQPRE);
      if(tonQpreType == null) {
        tonQpreType = new TonQpreType();
        stdLib.addType(TonQpreType.__TONQPRE, tonQpreType);
      }
      // BOOL and TIME must already be registered in stdLib; a missing one gives a null type, which
      // addIO rejects through its assertion when assertions are enabled.
      PlcType boolType = (PlcType) stdLib.lookupIdentifier("BOOL");
      PlcType timeType = (PlcType) stdLib.lookupIdentifier("TIME");

      addIO(StorageClass.INPUT, boolType, "IN", pos, 0);
      addIO(StorageClass.INPUT, timeType, "PT", pos, 0);
      addIO(StorageClass.OUTPUT, timeType, "ET", pos, 0);
      addIO(StorageClass.LOCAL, boolType, "running", pos, 0);
      addIO(StorageClass.INPUT, tonQpreType, "Qpre", pos, 0);
      addIO(StorageClass.OUTPUT, tonQType, "Q", pos, 0);
    }
  }

  /**
   * TON and TOF share the layout and both create PlcVariable.TONTOF instances; here they differ
   * only in the name passed up.
   */
  static class TON extends TONTOF {
    public TON(PlcProgram program, PlcNamespace stdLib) {
      super("TON", program, stdLib);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      return new PlcVariable.TONTOF(harware, this, instanceName, pos);
    }
  }

  static class TOF extends TONTOF {
    public TOF(PlcProgram program, PlcNamespace stdLib) {
      super("TOF", program, stdLib);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      return new PlcVariable.TONTOF(harware, this, instanceName, pos);
    }
  }

  /**
   * Built-in block with a single BOOL input named Q; its instances are PlcVariable.ND.
   */
  static class ND extends BuildInFunctionBlock {
    public ND(PlcProgram program) {
      super(program, "ND");
      PlcType boolType = PlcType.fromElementaryType(PlcElementaryType.BOOL);
      addIO(StorageClass.INPUT, boolType, "Q", PlcSourcePosition.internalSourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      return new PlcVariable.ND(harware, this, instanceName, pos);
    }
  }

  /**
   * Marker for POUs that are expanded into operand expressions at the call site; the three
   * sub-interfaces split by arity: one, two, or a list of operands.
   */
  public static interface InlineFunctor {}
  public static interface InlineFunctor1 extends InlineFunctor {PlcOperand fun1(PlcOperand op);}
  public static interface InlineFunctor2 extends InlineFunctor {PlcOperand fun2(PlcOperand op1, PlcOperand op2);}
  public static interface InlineFunctorN extends InlineFunctor {PlcOperand funN(Vector<PlcOperand> ops);}

  /**
   * N-ary operator function; its members only describe the call signature, and funN builds the
   * expression.
   */
  static class InlineExpressionN extends ProgramOrganizationUnit implements InlineFunctorN {
    final AbstractOperation.OP2 op;

    public InlineExpressionN(PlcProgram program, PlcType type, java.lang.String name, AbstractOperation.OP2 op) {
      super(program, type, name, PlcSourcePosition.internalSourcePosition);
      this.op = op;
      // Declares exactly 32 inputs, IN0 through IN31, all of the result type.
      for(int i = 0; i < 32; i++)
        addIO(StorageClass.INPUT, type, "IN"+i, PlcSourcePosition.internalSourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      // Inline functions are expanded as expressions, so instantiating one always throws.
      throw new AssertionError();
    }

    @Override
    public PlcOperand funN(Vector<PlcOperand> ops) {
      Iterator<PlcOperand> i = ops.iterator();
      PlcOperand result = null;

      while (i.hasNext()) {
        PlcOperand next = i.next();
        if (result != null) {
          if (next != null)
            result = new PlcOperand.Expression2(result, op, next);
        } else
          result = next;
      }
      return result;
    }
  }

  static class InlineExpression2 extends ProgramOrganizationUnit implements InlineFunctor2 {
    final AbstractOperation.OP2 op;

    public InlineExpression2(PlcProgram program, PlcType type, java.lang.String name, AbstractOperation.OP2 op) {
      super(program, type, name, PlcSourcePosition.internalSourcePosition);
      this.op = op;
      addIO(StorageClass.INPUT, type, "IN1", PlcSourcePosition.internalSourcePosition, 0);
      addIO(StorageClass.INPUT, type, "IN2", PlcSourcePosition.internalSourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }

    @Override
    public PlcOperand fun2(PlcOperand op1, PlcOperand op2) {
      // Wraps both operands in a single binary expression with this function's operator.
      return new PlcOperand.Expression2(op1, op, op2);
    }
  }

  static class InlineExpression2Negated extends ProgramOrganizationUnit implements InlineFunctor2 {
    final AbstractOperation.OP2 op;

    public InlineExpression2Negated(PlcProgram program, PlcType type, java.lang.String name, AbstractOperation.OP2 op) {
      super(program, type, name, PlcSourcePosition.internalSourcePosition);
      this.op = op;
      addIO(StorageClass.INPUT, type, "IN1", PlcSourcePosition.internalSourcePosition, 0);
      addIO(StorageClass.INPUT, type, "IN2", PlcSourcePosition.internalSourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }

    @Override
    public PlcOperand fun2(PlcOperand op1, PlcOperand op2) {
      // Same binary expression, then logically negated as a whole.
      return new PlcOperand.Expression2(op1, op, op2).LNOT();
    }
  }

  static class InlineExpression1 extends ProgramOrganizationUnit implements InlineFunctor1 {
    final AbstractOperation.OP1 op;

    public InlineExpression1(PlcProgram program, PlcType type, java.lang.String name, AbstractOperation.OP1 op) {
      super(program, type, name, PlcSourcePosition.internalSourcePosition);
      this.op = op;
      addIO(StorageClass.INPUT, type, "IN", PlcSourcePosition.internalSourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }

    @Override
    public PlcOperand fun1(PlcOperand operand) {
      if(op == null)
        return operand;
      // Logical NOT on a non-BOOL operand is turned into bitwise NOT, so NOT applied to an INT
      // yields a BNOT expression.
      if(op == AbstractOperation.OP1.LNOT && operand.getElementaryType() != PlcElementaryType.BOOL)
        return new PlcOperand.Expression1(AbstractOperation.OP1.BNOT, operand);
      return new PlcOperand.Expression1(op, operand);
    }
  }

  /**
   * Conversion function named from the source type name, "_TO_", and the target name; the target
   * is the result type and the single input IN has the source type.
   */
  public static abstract class TYPE_TO_TYPE extends ProgramOrganizationUnit implements InlineFunctor1 {
    final PlcType to;

    public TYPE_TO_TYPE(PlcProgram program, PlcType from, PlcType to) {
      super(program, to, from.getIdentifierName() + "_TO_" + to.getIdentifierName(), PlcSourcePosition.internalSourcePosition);
      addIO(StorageClass.INPUT, from, "IN", PlcSourcePosition.internalSourcePosition, 0);
      this.to = to;
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }
  }

  static class TYPE1_TO_TYPE2 extends TYPE_TO_TYPE {
    public TYPE1_TO_TYPE2(PlcProgram program, PlcType type1, PlcType type2) {
      super(program, type1, type2);
    }

    @Override
    public PlcOperand fun1(PlcOperand operand) {
      // Conversion becomes an integer cast of the operand to the target type.
      return new PlcOperand.IntCast(operand, to);
    }
  }


  static class TYPE1_TO_REAL_TYPE2 extends TYPE_TO_TYPE {
    public TYPE1_TO_REAL_TYPE2(PlcProgram program, PlcType type1, PlcType type2) {
      super(program, type1, type2);
    }

    @Override
    public PlcOperand fun1(PlcOperand operand) {
      // Conversion becomes a unary INT_TO_REAL expression carrying the target type.
      return new PlcOperand.Expression1(AbstractOperation.OP1.INT_TO_REAL, operand, to);
    }
  }


  /**
   * Array bound query whose result is folded to an INT constant while the call is expanded.
   */
  static class LowerUpperBoundFunction extends ProgramOrganizationUnit implements InlineFunctor2 {
    enum Bound {LOWER_BOUND, UPPER_BOUND}
    Bound bound;
    public LowerUpperBoundFunction(PlcProgram program, Bound bound) {
      // The function is named after the enum constant, LOWER_BOUND or UPPER_BOUND, and both inputs
      // are declared with a VoidType.
      super(program, PlcType.fromElementaryType(PlcElementaryType.INT), bound.toString(), PlcSourcePosition.internalSourcePosition);
      addIO(StorageClass.INPUT, new PlcType.VoidType(), "IN1", PlcSourcePosition.internalSourcePosition, 0);
      addIO(StorageClass.INPUT, new PlcType.VoidType(), "IN2", PlcSourcePosition.internalSourcePosition, 0);
      this.bound = bound;
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }

    @Override
    public PlcOperand fun2(PlcOperand op1, PlcOperand op2) {

      // Folding needs an array first operand and a constant bit or integer second operand naming
      // the dimension; e.g. for a dimension declared 1..10 that getDimension resolves, LOWER_BOUND
      // gives Int(1) and UPPER_BOUND gives Int(10).
      if(op1.getElementaryType() == PlcElementaryType.ARRAY
          && op2.getElementaryType().isAnyBitOrInt()
          && op2.isConstant()) {
        PlcTypeArray array = (PlcTypeArray)op1.getType();
        int dim = (int)op2.asLong();
        PlcTypeArray.Range range = array.getDimension(dim);
        if(range != null) {
          if(bound == Bound.LOWER_BOUND) {
            return new PlcOperand.Int(range.from);
          }
          else {
            return new PlcOperand.Int(range.to);
          }
        }
      }

      // Any other case, including a dimension for which getDimension returns null, yields the
      // constant 0.
      return new PlcOperand.Int(0L);
    }
  }

  /**
   * TypeOverride with one named input whose prependName answers true.
   */
  public static class TypeOverridePrepend extends TypeOverride {
    public TypeOverridePrepend(PlcProgram program, PlcType type, java.lang.String name, java.lang.String in1, PlcSourcePosition sourcePosition) {
      super(program, type, name, in1, sourcePosition);
    }

    @Override
    public boolean prependName() {
      return true;
    }
  }

  /**
   * Function-kind POU with result type `type` and one or two inputs of that same type, either IN1
   * and IN2 or caller-chosen names; prependName answers false here and true in the Prepend
   * subclass.
   */
  public static class TypeOverride extends ProgramOrganizationUnit {
    public TypeOverride(PlcProgram program, PlcType type, java.lang.String name, PlcSourcePosition sourcePosition) {
      super(program, type, name, sourcePosition);
      addIO(StorageClass.INPUT, type, "IN1", sourcePosition, 0);
      addIO(StorageClass.INPUT, type, "IN2", sourcePosition, 0);
    }
    public TypeOverride(PlcProgram program, PlcType type, java.lang.String name, java.lang.String in1, PlcSourcePosition sourcePosition) {
      super(program, type, name, sourcePosition);
      addIO(StorageClass.INPUT, type, in1, sourcePosition, 0);
    }

    public TypeOverride(PlcProgram program, PlcType type, java.lang.String name, java.lang.String in1, java.lang.String in2, PlcSourcePosition sourcePosition) {
      super(program, type, name, sourcePosition);
      addIO(StorageClass.INPUT, type, in1, sourcePosition, 0);
      addIO(StorageClass.INPUT, type, in2, sourcePosition, 0);
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware harware, java.lang.String instanceName, PlcSourcePosition pos) {
      throw new AssertionError();
    }

    public boolean prependName() {
      return false;
    }
  }
}
