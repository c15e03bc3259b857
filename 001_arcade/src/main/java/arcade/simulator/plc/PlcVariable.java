/*
 * Models PLC variables at run time as a tree: composite nodes (arrays, structs, function blocks)
 * hold member variables, and leaves hold abstract values, voids, pointers or strings. setAddress
 * lays the tree out depth-first, each leaf advancing the address by its byte size, and save and
 * restore walk the members in that same order over one byte array, so the two walks must stay in
 * step. Entailment and join recurse pairwise by member index and assume both sides have the same
 * shape. A function block call copies operands into input members, runs the body, then writes
 * OUTPUT and INOUT members back into the operands. Whenever a value is not deterministic enough to
 * continue, the call returns a PlcSplitter instead.
 */
package arcade.simulator.plc;

import arcade.core.Ternary;
import arcade.exceptions.SimulatorException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.Saveable;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcOperand.AbstractValueOp;
import arcade.simulator.plc.PlcOperand.Array;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcOperand.RValue;
import arcade.simulator.plc.PlcOperand.Structured;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcOperand.Void;
import arcade.simulator.plc.ProgramOrganizationUnit.POUMember;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;
import arcade.simulator.plc.st.PlcIRGenericInstructionVisitor;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Data structure for the runtime representation of a variable.
 *
 */
public abstract class PlcVariable extends PlcIdentifier implements Saveable {

  /**
   * The type of this Variable.
   */
  protected final PlcType type;

  /**
   * An "address" to be used for storing abstract state (hash map index).
   */
  protected int address;

  /**
   * The storage class, e.g.:
   *
   * in, out, inout
   */
  private StorageClass storageType;

  /**
   * Whether this variable is used for branch coverage.
   */
  private boolean isCoverageVariable;

  /**
   * General constructor for a PlcVariable.
   *
   * @param name
   *          Name of the variable.
   *
   * @param type
   *          Type of the variable.
   */
  protected PlcVariable(String name, PlcType type,
      PlcSourcePosition position) {
    // Storage defaults to LOCAL, and -1 marks "no address yet"; hasAddress and getAddress test for
    // that value.
    super(name, position);
    this.type = type;
    this.storageType = StorageClass.LOCAL;
    this.address = -1;
  }

  /**
   * General constructor for a PlcVariable.
   *
   * @param name
   *          Name of the variable.
   *
   * @param type
   *          Type of the variable.
   */
  protected PlcVariable(String name, PlcType type, StorageClass storageType,
      PlcSourcePosition position) {
    // Same as the other constructor, but with the storage class given by the caller instead of
    // LOCAL.
    super(name, position);
    this.type = type;
    this.storageType = storageType;
    this.address = -1;
  }

  /**
   * The hash is the address, so every variable hashes to -1 before setAddress runs and its hash
   * changes when setAddress runs. Hashed collections such as usedGlobalVariables depend on this.
   */
  @Override
  public int hashCode() {
    return this.address;
  }

  @Override
  public IdentifierClass getIdentifierClass() {
    return IdentifierClass.VARIABLE;
  }

  public final PlcType getType() {
    return this.type;
  }

  public final PlcElementaryType getElementaryType() {
    return this.type.getElementaryType();
  }

  /**
   * The type's byte size is what the base setAddress adds to find where the next variable starts.
   */
  public int getByteSize() {
    return getType().getByteSize();
  }

  public int getBitSize() {
    return getType().getBitSize();
  }

  public final int getAddress() {
    // The assert only fires when assertions are enabled; otherwise an unaddressed variable returns
    // -1.
    assert this.address != -1 : ""+this.toString()+" has no adress, but getAddress() is called";
    return this.address;
  }

  public final boolean hasAddress() {
    if (this.address != -1) {
      return true;
    }
    return false;
  }

  public StorageClass getStorageType() {
    return this.storageType;
  }

  @Override
  public String toString() {
    return getType() + " " + getIdentifierName();
  }


  /**
   * Sets the address of this variable to address. Returns the address where
   * the next element should be put (address + byte size of this variable).
   */
  public int setAddress(int address) {
    // Example: a 4-byte variable placed at 10 stores 10 and returns 14 for its neighbour.
    this.address = address;
    return address + getByteSize();
  }

  /**
   * Returns a printable string representation of this variables.
   */
  public abstract String returnValueAsString();

  /**
   * Assigns a value to this variable. Has to be overwritten to make the call
   * effective.
   */
  public void assignValue(RValue value) {
    // The base version throws, so only subclasses that override it can take a value.
    throw new AssertionError(
        "assignValue not implemented for " + this.getClass());
  }

  /**
   * Reverses the above assign. Calling makeRValue after assignValue should set the variables entire content to that of the argument. Has to be overwritten to
   * make the call effective.
   */
  public RValue makeRValue() {
    // The base version throws; subclasses that hold values build an RValue that round-trips
    // through assignValue.
    throw new AssertionError("makeRValue not implemented for " + this.getClass());
  }

  /**
   * @return true if this variable can take two or more different values in one
   *         scan.
   */
  public boolean isNonDeterministic() {
    // Only TonQpre returns true among the types shown here.
    return false;
  }

  /**
   * Sets the storage type, i.e., description, implementation, input, output
   * variable, etc.
   */
  public void setStorageType(StorageClass storageType) {
    this.storageType = storageType;
  }

  /**
   * Whether this value is entailed by "other".
   */
  public boolean isEntailedBy(PlcVariable other) {
    // Base version throws; AbstractValueVariable and CompositeVariable override it.
    throw new AssertionError("isEntailedBy not implemented for " + this.getClass());
  }

  /**
   * Joins this with "other " (assumes they're from the same hierarchy)
   */
  public void join(PlcVariable other) {
    // Base version throws; leaves join their abstract values and composites join member by member.
    throw new AssertionError("join not implemented for " + this.getClass());
  }


  /**
   * Visitor that visits all abstract values of the hierarchy of values below this variable.
   */
  public void forEachAbstractValueLeaf(
      Consumer<? super AbstractValueVariable> action) {
    // Filters the leaves that forEachLeaf yields. A plain AbstractValueVariable therefore reports
    // itself, and composites report their abstract-value leaves at any depth.
    forEachLeaf(var -> {
      if (var instanceof PlcVariable.AbstractValueVariable) {
        AbstractValueVariable aVar = (PlcVariable.AbstractValueVariable) var;
        action.accept(aVar);
      }
    });
  }


  /**
   * visits all variables of the hierarchy including branch and instructions
   * variables.
   */
  public void forEachRecursive(Consumer<? super PlcVariable> action) {
    // A non-composite variable has no children, so only the variable itself is visited; composites
    // override this to descend.
    action.accept(this);
  }

  /**
   * visits all leaves of the hierarchy of values below this variable
   */
  @SuppressWarnings("unlikely-arg-type")
  public void forEachLeaf(Consumer<? super PlcVariable> action) {
    // A non-composite variable is its own only leaf.
    action.accept(this);
  }

  /**
   * Variable for void.
   */
  public static class VoidVariable extends PlcVariable {

    /**
     * A void variable holds no state: it uses zero storage bytes, ignores assignments, and save
     * and restore leave the index unchanged.
     */
    protected VoidVariable(String name, PlcType type, PlcSourcePosition position) {
      super(name, type, position);
    }

    @Override
    public int getStorageByteCount() {
      return 0;
    }

    @Override
    public void assignValue(RValue value) {
    }

    /**
     * The Void result carries this variable, unlike Pointer.makeRValue.
     */
    public RValue makeRValue() {
      return new Void(this);
    }

    @Override
    public int restore(byte[] array, int index) {
      return index;
    }

    @Override
    public int save(byte[] array, int index) {
      return index;
    }

    @Override
    public String returnValueAsString() {
      return "";
    }
  }

  /**
   * Variable for pointers.
   */
  public static class Pointer extends PlcVariable {

    /**
     * pointee is null until set() is called. It is the only way the pointer changes, since
     * assignValue ignores its argument.
     */
    PlcVariable pointee;
    PlcType pointeeType;

    protected Pointer(String name, PlcTypePointer type, PlcSourcePosition position) {
      super(name, type, position);
      // The pointee type is read once from the pointer type at construction.
      this.pointeeType = type.getPointeeType();
    }
    
    
    public PlcType getPointeeType() {
      return pointeeType;
    }


    @Override
    public void assignValue(RValue value) {
    }


    @Override
    public RValue makeRValue() {
      // Reading a pointer yields a Void with no variable attached, so the pointee cannot be read
      // through an RValue.
      return new Void();
    }

    @Override
    public int getStorageByteCount() {
      // The storage, save and restore methods all throw, so saving or sizing any hierarchy that
      // contains a Pointer fails.
      throw new AssertionError();
    }

    @Override
    public int restore(byte[] array, int index) {
      throw new AssertionError();
    }

    @Override
    public int save(byte[] array, int index) {
      throw new AssertionError();
    }


    @Override
    public String returnValueAsString() {
      return "pointer";
    }


    public void set(PlcVariable pointee) {
      this.pointee = pointee;
    }

    public PlcVariable deref() {
      return pointee;
    }
  }


  /**
   * Variable for abstract values.
   */
  public static class AbstractValueVariable extends PlcVariable {

    /**
     * The abstract-domain element for this leaf. Assignments, joins and restores replace the
     * reference rather than changing the object.
     */
    protected AbstractValue value;

    public AbstractValueVariable(String name, PlcType type, StorageClass storage, 
        AbstractValue value, PlcSourcePosition position) {
      super(name, type, storage, position);
      this.value = value;
    }

    @Override
    public String returnValueAsString() {
      return value.prettyPrintValue(getType());
    }

    @Override
    public void assignValue(RValue rvalue) {
      // The current value is passed to asAbstractValue, and whatever that call returns becomes the
      // new value.
      value = rvalue.asAbstractValue(value);
    }
    
    /**
     * Moves the value into another abstract domain. A single integer goes through long, so 5
     * becomes domain.fromLong(5); anything else goes through a double.
     */
    public void assignDomain (AbstractValue domain) {
      if (value.isSingleInteger())
        value = domain.fromLong(value.toLong());
      else
        value = domain.fromDouble(value.toDouble());
    }

    @Override
    public RValue makeRValue() {
      return new AbstractValueOp(value, getType());
    }

    public AbstractValue restrictToType(AbstractValue av) {
      // Clips to the elementary type's signedness and bit width; for a signed 16-bit type this is
      // restrict(true, 16).
      return av.restrict(getElementaryType().isSigned(), getBitSize());
    }

    @Override
    public boolean isEntailedBy(PlcVariable other) {
      // Both sides are clipped to this variable's type before comparing. A
      // non-AbstractValueVariable argument fails the cast with ClassCastException.
      AbstractValue that = restrictToType(((AbstractValueVariable) other).value);
      // Counts as entailed when "this is a subset of or equal to other" is TRUE or MAYBE, not only
      // when it is certainly true.
      return (restrictToType(value)
          .binary_operation(OP2.SUBSETEQ, that).toTernary().couldBeTrue());
    }

    @Override
    public void join(PlcVariable other) {
      assert(other instanceof AbstractValueVariable);
      // Both values must come from the same abstract domain for the JOIN operation to apply.
      value = value.binary_operation(OP2.JOIN, ((AbstractValueVariable) other).value);
    }

    @Override
    public int getStorageByteCount() {
      // The size comes from the current value, so it can differ between domains.
      return value.getStorageByteCount();
    }

    @Override
    public int restore(byte[] array, int index) {
      // load receives this variable, and the index advances by the storage size of the freshly
      // loaded value.
      value = value.load(array, index, this);
      return index + value.getStorageByteCount();
    }


    @Override
    public int save(byte[] array, int index) {
      // store reports the next free index itself.
      return value.store(array, index);
    }
    
    public void setValue (AbstractValue value) {
      this.value = value;
    }

  }

  /**
   * Variable for strings.
   */
  public static class StringVariable extends PlcVariable {


    /**
     * Strings carry no content here: assignments are printed and dropped, reads yield the integer
     * 0, and printing shows a placeholder.
     */
    public StringVariable(PlcType.StringType type, String name, StorageClass storage, PlcSourcePosition position) {
      super(name, type, storage, position);
    }

    @Override
    public void assignValue(RValue value) {
      System.out.println("assignValue ignored for StringVariable");
    }

    @Override
    public RValue makeRValue() {
      return new Int(0L);
    }

    @Override
    public String returnValueAsString() {
      return "<string>";
    }

    @Override
    public int getStorageByteCount() {
      // The byte count reports the type's byte size, while save and restore write and read nothing
      // and only advance the index by one.
      return getByteSize();
    }


    @Override
    public int restore(byte[] array, int index) {
      return (index + 1);
    }

    @Override
    public int save(byte[] array, int index) {
      return (index + 1);
    }
  }

  /**
   * PlcVariable for complex data types.
   */
  public static abstract class CompositeVariable extends PlcVariable {

    /**
     * Left null by this constructor and filled by subclass constructors. The order of this vector
     * fixes member indices, address layout and save/restore order.
     */
    protected Vector<PlcVariable> members;

    public CompositeVariable(String name, PlcType type,
        PlcSourcePosition position) {
      super(name, type, position);
    }

    /**
     * Returns a member of this variables by index of the member.
     */
    public PlcVariable getMemberByIndex(int index) {
      // Any index outside the vector, including the -1 from a failed name lookup, yields null
      // rather than an exception.
      if (index >= 0 && index < members.size()) {
        return members.get(index);
      }
      return null;
    }

    /**
     * @return the number of members of this variable.
     */
    public int getNumberOfMembers() {
      return members.size();
    }

    /**
     * Visits all members of this variable depth-first.
     */
    public void visitDepthFirst(Visitor visitor) {
      // Pre-order walk: each composite is visited before its members, and nested composites visit
      // themselves on entry to their own recursive call.
      visitor.visit(this);
      for (PlcVariable var : members) {
        if (var instanceof CompositeVariable) {
          CompositeVariable svar = (CompositeVariable) var;
          svar.visitDepthFirst(visitor);
        } else {
          visitor.visit(var);
        }
      }
    }

    /**
     * Composites themselves are not visited, and leaves that are not AbstractValueVariable are
     * skipped.
     */
    public void visitDepthFirst(AbstractVariableVisitor visitor) {
      for (PlcVariable var : members) {
        if (var instanceof CompositeVariable) {
          CompositeVariable svar = (CompositeVariable) var;
          svar.visitDepthFirst(visitor);
        } else if (var instanceof AbstractValueVariable) {
          visitor.visit((AbstractValueVariable) var);
        }
      }
    }

    /**
     * levelUp and levelDown wrap each nested composite's subtree. The composite this starts on
     * gets neither, only visit.
     */
    public void visitDepthFirst(Visitor2 visitor) {
      visitor.visit(this);
      for (PlcVariable var : members) {
        if (var instanceof CompositeVariable) {
          CompositeVariable svar = (CompositeVariable) var;
          visitor.levelUp(svar);
          svar.visitDepthFirst(visitor);
          visitor.levelDown(svar);
        } else {
          visitor.visit(var);
        }
      }
    }

    /**
     * Every node gets a matching visit/leave pair: a leaf's leave follows its visit at once, and a
     * composite's leave comes after all its members.
     */
    public void visitTree(Visitor3 visitor) {
      visitor.visit(this);
      for (PlcVariable var : members) {
        if (var instanceof CompositeVariable) {
          CompositeVariable svar = (CompositeVariable) var;
          svar.visitTree(visitor);
        } else {
          visitor.visit(var);
          visitor.leave(var);
        }
      }
      visitor.leave(this);
    }

    @SuppressWarnings("unlikely-arg-type")
    @Override
    public void forEachRecursive(Consumer<? super PlcVariable> action) {
      // Unlike forEachLeaf, the composite nodes themselves are passed to the action, in pre-order.
      action.accept(this);
      members.forEach(var -> var.forEachRecursive(action));
    }

    /**
     * Applies an action to each member of a composite variable.
     */
    public void forEach(Consumer<? super PlcVariable> action) {
      // Only direct members are visited, with no recursion.
      members.forEach(action);
    }

    /**
     * visits all leafs of the hierarchy below this variable.
     */
    public void forEachLeaf(Consumer<? super PlcVariable> action) {
      // The composite itself is not passed on, so a composite with no members visits nothing.
      members.forEach(var -> {
        var.forEachLeaf(action);
      });
    }

    /**
     * Assigns addresses for  all members of the variable.
     */
    public int setAddress(int address) {
      // The composite starts at the given address and its members follow one after another.
      // Example: at 100 with members of 2 and 4 bytes, they get 100 and 102 and 106 is returned.
      this.address = address;
      for (PlcVariable var : members) {
        address = var.setAddress(address);
      }
      return address;
    }

    @Override
    public boolean isEntailedBy(PlcVariable other) {
      assert(other instanceof CompositeVariable);
      boolean result = true;
      // Compares members pairwise by index, and other must have at least as many members. The &=
      // keeps checking after a false, so every member is evaluated.
      for (int i=0; i<members.size(); i++) {
        PlcVariable superSet = ((CompositeVariable) other).members.get(i);
        PlcVariable subSet = members.get(i);
        result &= subSet.isEntailedBy(superSet);
      }
      return result;
    }

    @Override
    public void join(PlcVariable other) {
      assert(other instanceof CompositeVariable);
      // Joins member i of this with member i of other, so both must share the member layout.
      for (int i=0; i<members.size(); i++) {
        PlcVariable var = members.get(i);
        var.join(((CompositeVariable) other).members.get(i));
      }
    }

    @Override
    public int getStorageByteCount() {
      // The sum over members gives the size of the record that save writes.
      int bytes = 0;

      for (PlcVariable var : members) {
        bytes += var.getStorageByteCount();
      }
      return bytes;
    }

    @Override
    public int restore(byte[] array, int index) {
      // Each member returns the index where the next one starts, which keeps restore aligned with
      // save.
      for (Saveable s : members) {
        index = s.restore(array, index);
      }
      return index;
    }

    @Override
    public int save(byte[] array, int index) {
      for (Saveable s : members) {
        index = s.save(array, index);
      }
      return index;
    }

    public boolean hasMember() {
      // Covers a composite whose members were never created (null) as well as an empty one.
      if (members == null || members.isEmpty()) {
        return false;
      }
      return true;
    }

    
    public static interface AbstractVariableVisitor extends TemplateVisitor<PlcVariable.AbstractValueVariable> {}

    public static interface Visitor extends TemplateVisitor<PlcVariable> {

    }

    public static interface Visitor2 extends TemplateVisitor<PlcVariable> {
      public void levelUp(CompositeVariable svar);

      public void levelDown(CompositeVariable svar);
    }

    public static interface Visitor3 extends TemplateVisitor<PlcVariable> {
      public void leave(PlcVariable var);

    }

    /**
     * Base of the visitor interfaces above, with a single visit method for the element type.
     */
    private static interface TemplateVisitor<V extends PlcVariable> {
      public void visit(V variable);

    }
  }

  /**
   * Variable for arrays.
   * Simply consists of the variables for the elements.
   */
  public static class ArrayVariable extends CompositeVariable {

    /**
     * Creates one member per linear element of the array type, each named by its bracketed
     * pretty-printed offset and parented to this array.
     */
    public ArrayVariable(PlcGenericHardware hardware, String name, PlcTypeArray type,
        PlcSourcePosition position) {
      super(name, type, position);
      members = new Vector<PlcVariable>(type.getLinearSize()); //TODO: don't add possibly 2^31 elements
      PlcType ofType = type.getTypeOfElements();
      for (int i = 0; i < type.getLinearSize(); i++) {
        PlcVariable var = ofType.createInstance(hardware, "[" + type.prettyPrintLinearOffset(i) + "]", position);
        var.setParent(this);
        members.add(var);
      }
    }
    
    
    /**
     * Pushes the storage class down to every element. Nested arrays pass it on further through
     * this same override.
     */
    public void setStorageType(StorageClass storageType) {
      super.setStorageType(storageType);
      
      for (PlcVariable var : members) {
        var.setStorageType(storageType);
      }
    }

    public boolean isValidIndex(Vector<Long> index) {
      // Delegates the check to the array type.
      return ((PlcTypeArray) this.type).isValidIndex(index);
    }

    public int indexToLinearOffset(Vector<Long> index) {
      // Delegates to the array type to turn a multi-dimensional index into a position in members.
      return ((PlcTypeArray) this.type).indexToLinearOffset(index);
    }

    /**
     * An Array value is assigned element by element and stops at the first null from arr.get.
     * Example: five elements and two values assign elements 0 and 1 and leave 2 to 4 as they were.
     * Any other value goes to element 0 only, and an empty array ignores it.
     */
    @Override
    public void assignValue(RValue rvalue) {
      // If we have assignment of cons values
      if (rvalue instanceof Array) {
        Array arr = (Array) rvalue;
        int i = 0;
        for (PlcVariable member : members) {
          RValue v = arr.get(i++);
          if (v != null)
            member.assignValue(v);
          else
            return;
        }
      } else if (members.size() > 0) {
        // Otherwise the value is assigned to the first element only.
        members.get(0).assignValue(rvalue);
      }
    }

    @Override
    public RValue makeRValue() {
      // Collects each element's RValue in member order, so assignValue with an Array can rebuild
      // the same content.
      Vector<RValue> rvalues = new Vector<RValue>();
      members.forEach(member -> rvalues.add(member.makeRValue()));
      return new Array(getType(), rvalues);
    }

    @Override
    public String returnValueAsString() {
      return "";
    }

  }

  /**
   * Abstract variable for structured types whose members can be looked up by name.
   */
  public static abstract class StructuredVariable extends CompositeVariable {

    public StructuredVariable(String name, PlcType type,
        PlcSourcePosition position) {
      super(name, type, position);
    }

    /**
     * Member index needs to be implemented.
     */
    public PlcVariable getMemberByName(String memberName) {
      // The name is upper-cased to match the upper-cased keys, and an unknown name ends as null
      // through index -1.
      return getMemberByIndex(getMemberIndexByName(memberName.toUpperCase()));
    }

    public abstract int getMemberIndexByName(String memberName);

    @Override
    public void assignValue(RValue rvalue) {
      // The i-th value goes to the i-th member. More values than members makes getMemberByIndex
      // return null, which fails with NullPointerException.
      assert (rvalue instanceof Structured);
      Structured struct = (Structured) rvalue;
      int i = 0;
      for (RValue value : struct.getRvalues()) {
        getMemberByIndex(i++).assignValue(value);
      }
    }

    @Override
    public RValue makeRValue() {
      // Builds a Structured value from the members in index order, matching what assignValue
      // expects.
      Vector<RValue> rvalues = new Vector<RValue>();
      for (PlcVariable member : members) {
        rvalues.add(member.makeRValue());
      }
      return new Structured(getType(), rvalues);
    }

  }

  /**
   * Implements the looking for member (HashMap).
   */
  public static abstract class StructuredVariableImpl extends StructuredVariable {

    /**
     * Hashmap of the Member index.
     */
    public HashMap<String, Integer> memberIndex;

    /**
     * Starts with an empty name map and member vector. Subclasses fill both together so that each
     * map entry equals that member's position in the vector.
     */
    public StructuredVariableImpl(PlcType type,
        String name, PlcSourcePosition position) {
      super(name, type, position);
      this.memberIndex = new HashMap<String, Integer>();
      this.members = new Vector<PlcVariable>();
    }

    /**
     * Ask the member index list for member index name.
     */
    @Override
    public int getMemberIndexByName(String memberName) {
      // Lookup is case-insensitive because keys are stored upper-cased; a missing name gives -1.
      Integer i = memberIndex.get(memberName.toUpperCase());
      if (i == null) {
        return -1;
      }
      return i;
    }

    @Override
    public String returnValueAsString() {
      return "";
    }

    public int getNumberOfMembers() {
      return members.size();
    }

  }

  /**
   * Class for structured Data Types.
   */
  public static class Struct extends StructuredVariableImpl {

    public Struct(PlcGenericHardware hardware, PlcTypeStruct type, 
        String name, PlcSourcePosition position) {
      super(type, name, position);

      //Here Members need to be created.
      for (PlcTypeStruct.StructMember member : type.members) {
        PlcVariable var = member.getType().createInstance(hardware, member.getName(), member.getSourcePosition());
        // The index is recorded before the add, so it equals the member's position. A duplicate
        // name, ignoring case, overwrites the entry and the earlier member stays reachable only by
        // index.
        memberIndex.put(member.getName().toUpperCase(), members.size());
        var.setParent(this);
        members.add(var);
      }
    }

  }

  /**
   * Abstract Function block including time-function block.
   */
  public static abstract class FunctionBlock extends StructuredVariableImpl {

    /**
     * tempVars holds the members with TEMP storage, and tempInitValues holds their initial values
     * at the same positions. GenericIRFunctionBlock.call uses the pair to reset temporaries on
     * each call.
     */
    public Vector<PlcVariable> tempVars;
    public Vector<RValue> tempInitValues;

    /**
     * When true, GenericIRFunctionBlock.call reports every executed instruction to the simulator.
     */
    public boolean generateIntermediateStates = true;

    /**
     * Each declared member is instantiated, given its storage class and attributes, and assigned
     * its initial value. For TEMP members, createInitialValue is called a second time to keep a
     * value for later resets.
     */
    public FunctionBlock(PlcGenericHardware hardware, ProgramOrganizationUnit type, String name, PlcSourcePosition position) {
      super(type, name, position);
      this.tempVars = new Vector<PlcVariable>();
      this.tempInitValues = new Vector<>();

      assert(type != null);
      for (POUMember member : type.members) {
        assert (member != null);
        assert member.getType() != null;
        PlcVariable var = member.getType().createInstance(hardware, member.getName(), member.getSourcePosition());
        var.setParent(this);
        var.setStorageType(member.getStorage());
        var.setAttributes(member.getAttributes());
        var.assignValue(member.createInitialValue());
        memberIndex.put(member.getName().toUpperCase(), members.size());
        members.add(var);
        if (member.getStorage() == StorageClass.TEMP) {
          tempVars.add(var);
          this.tempInitValues.add(member.createInitialValue());
        }
      }
    }

    /**
     * Does nothing by default; GenericIRFunctionBlock supplies the branch variables.
     */
    public void forEachBranchVariable(Consumer<? super PlcVariable> action) {

    }

    /**
     * Implementations return a splitter when a value must be refined before execution can go on,
     * and null otherwise.
     */
    public abstract PlcSplitter call(Vector<PlcOperand> params, Simulator sim);

    /**
     * Selects members whose storage class counts as input and reports every abstract-value leaf
     * below them.
     */
    public void forEachAbstractValueInput(Consumer<? super AbstractValueVariable> action) {
      members.forEach(member -> {
        if (member.getStorageType().isInput()) {
          member.forEachAbstractValueLeaf(action);
        }
      });
    }

    /**
     * Does nothing by default; GenericIRFunctionBlock reports its instruction temporaries.
     */
    public void forEachInstructionVariable(Consumer<? super PlcVariable> action) {
    }

    public void forEachAbstractValueOutput(Consumer<? super AbstractValueVariable> action) {
      members.forEach(member -> {
        if (member.getStorageType().isOutput()) {
          member.forEachAbstractValueLeaf(action);
        }
      });
    }

    /**
     * Only TEMP members are visited, found through tempVars rather than by scanning members.
     */
    public void forEachAbstractValueTemp(Consumer<? super AbstractValueVariable> action) {
      tempVars.forEach(var -> {
        var.forEachAbstractValueLeaf(action);
      });
    }
  }

  /**
   * Abstract Function block including time-function block. Implements the function block functionality as an Interpreter for IR Instructions.
   */
  public static abstract class GenericIRFunctionBlock extends FunctionBlock {
    private static final boolean SLICE = false;

    /**
     * Indexed relative to entryOffset: the instruction at program counter pc is
     * instructions.get(pc - entryOffset).
     */
    public Vector<PlcIRInstruction> instructions;
    protected PlcIRGenericInstructionVisitor instrVisitor;
    /**
     * List of internal temporary variables.
     */
    protected Vector<PlcVariable> internalTemporaries;

    /**
     * A HashSet that relies on PlcVariable.hashCode, which is the variable's address.
     */
    protected Set<PlcVariable> usedGlobalVariables;

    /**
     * The global program counter where this block's instructions start, taken from the hardware's
     * last instruction offset when the block is built.
     */
    protected int entryOffset;

    public Vector<PlcVariable> trueCoverage = new Vector<PlcVariable>();
    public Vector<PlcVariable> falseCoverage = new Vector<PlcVariable>();
    /**
     * They are used as coverage variables but they represent the elseTargets
     * (the offset of the first else instruction).
     */
    public Vector<Integer> unlessOffsetCoverage = new Vector<Integer>();

    public GenericIRFunctionBlock(PlcGenericHardware hardware, ProgramOrganizationUnit type, String name, PlcSourcePosition position) {
      super(hardware, type, name, position);

      this.instructions = new Vector<PlcIRInstruction>();
      this.internalTemporaries = new Vector<PlcVariable>();
      this.usedGlobalVariables = new HashSet<PlcVariable>();
      entryOffset = hardware.getLastInstructionOffset();

      // Each block gets its own instruction visitor, which carries the program counter and
      // splitter during call.
      instrVisitor = new PlcIRGenericInstructionVisitor(hardware);
    }

    public void setEntryOffset(int entryOffset) {
      this.entryOffset = entryOffset;
    }

    /**
     * Whether to use slicing information for Simulation of a function
     * block. If true, the simulator skips sliceable instructions.
     */
    private static boolean useSlicingInformation = true;

    /**
     * The flag is static, so this switches slicing for every GenericIRFunctionBlock at once.
     */
    public static void setUseSlicingInformation(boolean si) {
      useSlicingInformation = si;
    }

    @Override
    public void forEach(Consumer<? super PlcVariable> action) {
      // Internal temporaries are visited after the declared members.
      super.forEach(action);
      internalTemporaries.forEach(action);
    }

    
    @SuppressWarnings("unlikely-arg-type")
    @Override
    public void forEachRecursive(Consumer<? super PlcVariable> action) {
      // Extends the recursive walk to the internal temporaries and their sub-hierarchies.
      super.forEachRecursive(action);
      internalTemporaries.forEach(var -> var.forEachRecursive(action));
    }

    @Override
    public void forEachAbstractValueLeaf(Consumer<? super AbstractValueVariable> action) {
      // Includes the abstract-value leaves of internal temporaries, which the member-only walk
      // would miss.
      super.forEachAbstractValueLeaf(action);
      internalTemporaries.forEach(var -> var.forEachAbstractValueLeaf(action));
    }

    public PlcVariable getInternalTemporyByName(String name) {
      // Matches the exact, case-sensitive name and returns the first hit or null, unlike the
      // case-insensitive getMemberByName.
      for (PlcVariable var : internalTemporaries) {
        if (var.getIdentifierName().equals(name)) {
          return var;
        }
      }
      return null;
    }

    public Vector<PlcVariable> getInternalTemporaries() {
      return internalTemporaries;
    }

    /**
     * Adds the variable to the list of used global variables
     */
    public void useGlobalVariable(PlcVariable var) {
      // Adding the same variable twice has no effect, because the set uses the address as hash.
      usedGlobalVariables.add(var);
    }

    @Override
    public void forEachInstructionVariable(Consumer<? super PlcVariable> action) {
      internalTemporaries.forEach(var -> {
        // matches needs the whole name to fit: "__INSTR_12" is reported, "__INSTR_12a" is not.
        if (var.getIdentifierName().matches("__INSTR_[0-9]+")) {
          action.accept(var);
        }
      });
    }

    /**
     * Instruction In if statement are stored in Temporary.
     */
    @Override
    public void forEachBranchVariable(Consumer<? super PlcVariable> action) {
      internalTemporaries.forEach(var -> {
        // Needs at least one digit and at least one further character after "__UNLESS_":
        // "__UNLESS_3" fails, while "__UNLESS_34" and "__UNLESS_3_TRUE" match.
        if (var.getIdentifierName().matches("__UNLESS_[0-9]+.+")) {
          action.accept(var);
        }
      });
    }

    public Set<PlcVariable> getUsedGlobalVariables() {
      return usedGlobalVariables;
    }

    @Override
    public int setAddress(int address) {
      // Members are laid out first and internal temporaries after them. When internalTemporaries
      // is null, only the members are placed.
      address = super.setAddress(address);
      if (this.internalTemporaries == null) {
        return address;
      }
      for (PlcVariable var : internalTemporaries) {
        address = var.setAddress(address);
      }
      return address;
    }

    public List<PlcIRInstruction> getInstructions() {
      return this.instructions;
    }

    /**
     * Operands map to members by position, and a null operand still uses up its position. Example:
     * [a, null, b] sets member 0 from a and member 2 from b, each only if that member is an input.
     */
    @Override
    public PlcSplitter call(Vector<PlcOperand> params, Simulator sim) {
      // First set input:
      if (params != null) {
        int i = 0;
        for (PlcOperand operand : params) {
          if (operand != null) {
            // inputs are marked as input:
            PlcVariable in = getMemberByIndex(i);
            if (in != null && in.getStorageType().isInput()) {
              in.assignValue(operand.makeRValue());
            }
          }
          i++;
        }
      }
      // The simulator must be a PlcGenericSimulator, because per-instruction callbacks cast to it.
      this.instrVisitor.setSimulator(sim);
      assert sim instanceof PlcGenericSimulator;

      // Temporaries are reset to their declared initial values on each call, so they do not carry
      // values between calls.
      for (int i = 0; i < tempVars.size(); i++) {
        tempVars.get(i).assignValue(tempInitValues.get(i));
      }

      // Clearing the splitter means the result reflects only this call, and execution begins at
      // entryOffset.
      instrVisitor.setSplitter(null);
      instrVisitor.setNextPC(entryOffset);
      // The program counter is taken from the visitor after each instruction.
      int i = entryOffset;
      // Runs while the program counter is inside this block's range. Example: with entryOffset 100
      // and 5 instructions, a next PC of 105 ends the loop.
      while (i < entryOffset + instructions.size()) {
        PlcIRInstruction instr = instructions.get(i - entryOffset);
        try {
          // With slicing on, a sliceable instruction is jumped over to its sliceJumpAddress
          // without running and without a callback.
          if (useSlicingInformation && instr.slicable) {
            i = instr.sliceJumpAddress;
            instrVisitor.setNextPC(instr.sliceJumpAddress);
          } else {
            instr.accept(instrVisitor);
            i = instrVisitor.getNextPC();
            if (generateIntermediateStates) {
              ((PlcGenericSimulator) sim).callBackInstruction(instr);
            }
          }
        } catch (SimulatorException e) {
          // If an exception with unknown source position
          // is catched, create a new exception with instruction's source position.
          if (e.isSourcePositionNull()) {
            // A SimulatorException with no source position is rethrown with the failing
            // instruction's position and the original as its cause.
            throw new SimulatorException(e.getMessage(), instr.getSourcePosition(), e);
          } else {
            throw e;
          }
        }
        // A negative next PC also ends execution.
        if (i < 0) {
          break;
        }
      }

      // Copies results back only for OUTPUT or INOUT members whose operand is not null. Those
      // operands must be LValues.
      if (params != null) {
        for (int i1 = 0; i1 < params.size(); i1++) {
          if (params.get(i1) != null) {
            PlcVariable var = getMemberByIndex(i1);
            if (var != null) {
              if (var.getStorageType() == StorageClass.OUTPUT 
                      || var.getStorageType() == StorageClass.INOUT) {
                assert params.get(i1).isLValue();
                ((LValue) params.get(i1)).storeOperand(var.makeRValue());
              }
            }
          }
        }
      }

      // This is the splitter the visitor set during execution, or null if it set none.
      return instrVisitor.getSplitter();
    }

    @Override
    public String returnValueAsString() {
      return "";
    }

    public int getEntryOffset() {
      return entryOffset;
    }
  }

  /**
   * A block whose body is two instructions: set the member named after the instance to top, then
   * return. The hardware's last instruction offset moves past them so the next block starts after
   * them.
   */
  public static class UnknownValue extends GenericIRFunctionBlock {

    ProgramOrganizationUnit.UnknownValue returnType;

    public UnknownValue(PlcGenericHardware hardware, ProgramOrganizationUnit.UnknownValue type, String instanceName) {
      super(hardware, type, instanceName, PlcSourcePosition.internalSourcePosition);
      this.returnType = type;
      instructions = new Vector<PlcIRInstruction>();
      instructions.add(new PlcIRInstruction.AssignTop(new VarRef(getMemberByName(instanceName))));
      instructions.add(new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
      hardware.setLastInstructionOffset(entryOffset + instructions.size());

      instrVisitor = new PlcIRGenericInstructionVisitor(hardware);
    }

  }

  /**
   * Output leaf that starts at integer 0.
   */
  public static class TonQ extends AbstractValueVariable {
  public TonQ(PlcType type, String name, PlcSourcePosition position) {
  super(name, type, StorageClass.OUTPUT, new IntValue(0L), position);
  }
  }


  /**
   * Input leaf that starts at 0 and reports itself as able to take different values within one
   * scan.
   */
  public static class TonQpre extends AbstractValueVariable {
    public TonQpre(PlcType type, String name, PlcSourcePosition position) {
      super(name, type, StorageClass.INPUT, new IntValue(0L), position);
    }

    @Override
    public boolean isNonDeterministic() {
      return true;
    }
  }


  /**
   * PlcVariable of  ton function blocks.
   */
  public static class TONTOF extends FunctionBlock {

    /**
     * Looked up by name once in the constructor. Q must be a TonQ and Qpre a TonQpre, or the casts
     * throw ClassCastException.
     */
    TonQ q;
    TonQpre qPre;
    PlcVariable in;
    PlcVariable running;
    PlcVariable ET;
    PlcVariable PT;

    public TONTOF(PlcGenericHardware hardware, ProgramOrganizationUnit.TONTOF type, String name, PlcSourcePosition position) {
      super(hardware, type, name, position);
      q = (TonQ) getMemberByName("Q");
      qPre = (TonQpre) getMemberByName("Qpre");
      in = getMemberByName("IN");
      running = getMemberByName("running");
      this.ET = getMemberByName("ET");
      this.PT = getMemberByName("PT");
    }

    @Override
    public String returnValueAsString() {
      return "";
    }

    /**
     * If running is TRUE, Q takes the value of Qpre. If it is MAYBE, a splitter asks for running
     * to be refined to a single value. If it is FALSE, nothing changes.
     */
    public PlcSplitter callBack() {
      RValue r = running.makeRValue();
      AbstractValue av = r.asAbstractValue(null);
      Ternary inValue = av.toTernary();

      if (inValue == Ternary.TRUE) {
        q.assignValue(qPre.makeRValue());
      } else if (inValue == Ternary.MAYBE) {

        return av.refine(Predicate.singleValue, 
            new RefineReason.Message("'running' of TON '" + getIdentifierName() + "' needs to be deterministic"));
      }
      return null;
    }

    @Override
    public PlcSplitter call(Vector<PlcOperand> params, Simulator sim) {

      if (params != null && params.size() > 0) {
        if (params.size() > 1) {
          PlcOperand time = params.get(1);
          AbstractValue t = time.makeRValue().asAbstractValue(PT.makeRValue().asAbstractValue(null));
          AbstractValue gt0 = t.binary_operation(OP2.GT, t.fromLong(0L));
          if (gt0.toTernary()==Ternary.MAYBE) {
          }
        }
        // The first operand, when not null, becomes IN.
        PlcOperand in_value = params.get(0);
        if (in_value != null) {
          in.assignValue(in_value.makeRValue());
        }
      }

      // running is read as a long. IN TRUE starts it (0 becomes 1) and leaves 1 or 2 as they are;
      // IN FALSE resets both running and Q to 0.
      long r = running.makeRValue().asAbstractValue(null).toLong();
      RValue rvalue = in.makeRValue();
      AbstractValue av = rvalue.asAbstractValue(null);
      Ternary inValue = av.toTernary();

      if (inValue == Ternary.TRUE) {
        if (r == 0) {
          running.assignValue(new Int(1L));
        }
      } else if (inValue == Ternary.FALSE) {
        running.assignValue(new Int(0L));
        q.assignValue(new Int(0L));
      } else {
        // Any IN value other than TRUE or FALSE must be MAYBE; it is refined by returning a
        // splitter before any output is written.
        assert(inValue != Ternary.NIL);
        return av.refine(Predicate.singleValue, 
            new RefineReason.Message("'IN' of TON '" + getIdentifierName() + "' needs to be deterministic"));
      }

      // Only the operand at Q's member index receives Q. Example: if Q is member 3, only
      // params.get(3) is written, and only if it is not null.
      if (params != null) {
        // Store the output:
        for (int i = 0; i < params.size(); i++) {
          if (i == this.getMemberIndexByName("Q") && params.get(i) != null) {
            assert params.get(i).isLValue();
            ((LValue) params.get(i)).storeOperand(q.makeRValue());
          }
        }
      } else {
        return null;
      }
      return null;
    }

    /*
    * Sets running = 2 if Q is true while running is 1, then saves the record of the fb instance.
    */
    @Override
    public int save(byte[] array, int index) {
      // If running is not a single integer, r stays -1 and running is left unchanged. Otherwise
      // running 1 with Q TRUE becomes 2 before the record is written.
      AbstractValue r_av = running.makeRValue().asAbstractValue(null);
      long r = -1;
      if (r_av.isSingleInteger()) {
        r = r_av.toLong();
      }
      RValue qValue = q.makeRValue();
      AbstractValue av = qValue.asAbstractValue(null); 
      Ternary tv = av.toTernary();
      if (tv==Ternary.TRUE && (r == 1) ) {
        running.assignValue(new Int(2L));
      }
      return super.save(array, index);
  }

    /* Getter. */
    public TonQ getQ() {
      return q;
    }

    public TonQpre getQPre() {
      return qPre;
    }

    public PlcVariable getIn() {
      return in;
    }

    public PlcVariable getRunning() {
      return running;
    }

    public PlcVariable getET() {
      return ET;
    }

  }


  /**
   * The call does nothing, takes no storage bytes, and saves nothing. Each restore widens Q to the
   * top element of its abstract domain as a BOOL, so Q is unconstrained after every restore.
   */
  public static class ND extends FunctionBlock {

    PlcVariable q;

    public ND(PlcGenericHardware hardware, ProgramOrganizationUnit.ND type, String name, PlcSourcePosition position) {
      super(hardware, type, name, position);
      q = getMemberByName("Q");
    }

    @Override
    public String returnValueAsString() {
      return "";
    }

    @Override
    public PlcSplitter call(Vector<PlcOperand> params, Simulator sim) {
      return null;
    }

    @Override
    public int getStorageByteCount() {
      return 0;
    }

    @Override
    public int restore(byte[] array, int index) {
      // The current value of Q is read only to reach its domain's top element.
      q.assignValue(new AbstractValueOp(q.makeRValue().asAbstractValue(null).getTopElement(q), PlcElementaryType.BOOL));
      return index;
    }

    @Override
    public int save(byte[] array, int index) {
      return index;
    }
  }

  /**
   * Only a flag: this setter and the getter below are the only code here that touch it.
   */
  public void setIsCoverageVariable(boolean b) {
    this.isCoverageVariable = b;
  }

  public boolean isCoverageVariable() {
    return isCoverageVariable;
  }

}
