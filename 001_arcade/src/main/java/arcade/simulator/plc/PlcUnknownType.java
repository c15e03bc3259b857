/*
 * A placeholder type that is narrowed step by step during type inference. It starts in the UNKNOWN
 * class and is refined as unification and usage hints arrive: should be a class, should be
 * boolean, should have a member, an array index or an IO. It records a coarse type class, a best
 * concrete type and, for numeric classes, a best elementary type. Default values, instances, sizes
 * and bounds all go through selectBestType, so they reflect whatever has been learned so far. The
 * nested classes give a function block built from inferred members a declaration text and a
 * runtime instance.
 */
package arcade.simulator.plc;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.Program;
import arcade.simulator.Simulator;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Map;
import java.util.Vector;

public class PlcUnknownType extends PlcType {

  public static enum UnknownTypeClass {
    UNKNOWN,
    ANY_NUM,
    STRING,
    ARRAY,
    STRUCTURED,
    FUNCTION_BLOCK,
    FUNCTION,
    POINTER
  };

  /**
   * Coarse category inferred so far; it starts as UNKNOWN and changes only through the unify and
   * should methods.
   */
  UnknownTypeClass typeClass;
  /**
   * Concrete type used for every class except ANY_NUM; it starts as VoidType so selectBestType
   * never returns null before inference.
   */
  PlcType bestType = new VoidType();
  /**
   * Read only for ANY_NUM; UNKNOWN here means no numeric width has been chosen yet.
   */
  PlcElementaryType bestInt = PlcElementaryType.UNKNOWN; // for ANY_NUM

  /**
   * True only for the no-argument constructor; such instances copy the first concrete or
   * classified type they meet, while named ones check constraints and build their own named
   * synthesized types.
   */
  boolean assimilateWhenUnify;

  /**
   * Leaves assimilateWhenUnify false, so for example a STRING class gets its own StringType
   * carrying this identifier name rather than the shared STRING type.
   */
  public PlcUnknownType(String typeName) {
    super(PlcElementaryType.UNKNOWN, typeName, PlcSourcePosition.internalSourcePosition);
    this.typeClass = UnknownTypeClass.UNKNOWN;
  }

  public PlcUnknownType() {
    super(PlcElementaryType.UNKNOWN, "UNKNOWN", PlcSourcePosition.internalSourcePosition);
    this.typeClass = UnknownTypeClass.UNKNOWN;
    this.assimilateWhenUnify = true;
  }

  @Override
  public PlcOperand.RValue getDefaultValue() {
    return selectBestType().getDefaultValue();
  }

  @Override
  public PlcOperand.RValue parseLiteral(String literal) throws PlcFileException {
    throw new AssertionError("parseLiteral unimplemented for PlcUnknownType");
  }

  /**
   * For ANY_NUM with no width yet this falls back to INT; after shouldBeBoolean it yields BOOL. An
   * unclassified instance yields the initial VoidType.
   */
  public PlcType selectBestType() {
    if (typeClass == UnknownTypeClass.ANY_NUM) {
      if (bestInt == PlcElementaryType.UNKNOWN) {
        // be nice and try to decide on best possible int dynamically according to value range
        return PlcType.fromElementaryType(PlcElementaryType.INT);
      } else {
        return PlcType.fromElementaryType(bestInt);
      }
    } else {
      assert bestType != null;
      return bestType;
    }
  }

  /**
   * ANY_NUM yields the elementary type's name, FUNCTION_BLOCK yields the synthesized block's full
   * declaration, and every other class yields an empty string.
   */
  public String createTextRepresentation() {
    String res = "";
    switch (typeClass) {
      case ANY_NUM: res += bestInt.toString(); break;
      case FUNCTION_BLOCK: return ((SynthesizedFunctionBlockType)selectBestType()).createTextRepresentation();
      default: res += ""; break;
    }
    return res;
  }
  
  @Override
  public PlcVariable createInstance(PlcGenericHardware hardware, String name, PlcSourcePosition pos) {
    PlcType theType = selectBestType();
    return theType.createInstance(hardware, name, pos);
  }

  @Override
  public PlcType createAlias(String name, PlcSourcePosition pos) {
    throw new AssertionError("createAlias unimplemented for PlcUnknownType");
  }

  /**
   * should know nothing about representation, should not know about more concrete unknowns
   */
  public boolean unifyWithConcreteType(PlcType type) {
    assert type != null;

    // An assimilating instance only learns while still UNKNOWN: it takes the type as bestType and
    // maps its elementary type to a class. Anything not listed, such as bit, integer or enum
    // types, becomes ANY_NUM with that elementary type as the width. Later calls succeed without
    // changing anything.
    if (assimilateWhenUnify) {
      if (typeClass == UnknownTypeClass.UNKNOWN) {
        bestType = type;
        switch (type.getElementaryType()) {
          case STRING:
            typeClass = UnknownTypeClass.STRING;
            break;
          case POINTER:
            typeClass = UnknownTypeClass.POINTER;
            break;
          case ARRAY:
            typeClass = UnknownTypeClass.ARRAY;
            break;
          case STRUCT:
            typeClass = UnknownTypeClass.STRUCTURED;
            break;
          case FUNCTIONBLOCK:
            typeClass = UnknownTypeClass.FUNCTION_BLOCK;
            break;
          default:
            typeClass = UnknownTypeClass.ANY_NUM;
            bestInt = type.getElementaryType();
            break;
        }
      }

      return true;
    } else {
      // A named instance treats strings and pointers as class constraints and rejects arrays,
      // structs, enums and function blocks. Bit and integer types force ANY_NUM and overwrite the
      // width, so unifying with INT and then DINT leaves DINT. Other elementary types print a
      // message but still succeed.
      switch (type.getElementaryType()) {
        case STRING: return shouldBeClass(UnknownTypeClass.STRING);
        case POINTER: return shouldBeClass(UnknownTypeClass.POINTER);
        case ARRAY: return false; // XXX
        case STRUCT: return false; // XXX
        case ENUM: return false;
        case FUNCTIONBLOCK: return false; // XXX
        default:
          if (type.getElementaryType().isAnyBitOrInt()) {
            // The cast relies on every bit or integer elementary type being carried by an
            // IntegralType; the bounds are read but not used.
            IntegralType intType = (IntegralType)type;
            boolean isNum = shouldBeClass(UnknownTypeClass.ANY_NUM);
            assert isNum;
            intType.lowerBound();
            intType.upperBound();
            // XXX: constrain range

            // XXX how to decide what int is "better"?
            bestInt = type.getElementaryType();
          } else {
            System.out.println("unify with " + type.getTypeName()+" not implemented!");
          }
          return true;
      }
    }
  }

  /**
   * Two-way unification: an unknown partner is first refined from this, then this is refined from
   * it, so an unclassified side picks up the other's class. Only this side's result is returned.
   */
  public boolean unifyWith(PlcType other) {
    if (other instanceof PlcUnknownType) {
      ((PlcUnknownType)other).unifyWithOneWay(this);
    }
    return unifyWithOneWay(other);
  }

  public boolean unifyWithOneWay(PlcType other) {
    if (other instanceof PlcUnknownType) {
      PlcUnknownType otherUnknown = (PlcUnknownType)other;
      // An unclassified partner carries no information, so nothing changes.
      if (otherUnknown.typeClass == UnknownTypeClass.UNKNOWN)
        return true;

      // Class, best type and width are copied as they stand, including a synthesized struct or
      // block object.
      if (assimilateWhenUnify) {
        bestType = otherUnknown.selectBestType();
        bestInt = otherUnknown.bestInt;
        typeClass = otherUnknown.typeClass;
        return true;
      } else {
        // XXX should try to be clever and reconcile as much as possible here
        if (!shouldBeClass(otherUnknown.typeClass)) {
          // Reached when the partner's class cannot be reconciled with this one, for example
          // ANY_NUM against STRING.
          System.out.println("cannot unify "+ getIdentifierName()+" with "+ other.getIdentifierName());
          return false;
        }
        
        // After the class check, the partner's current best type is applied as if concrete; an
        // ANY_NUM partner with width DINT therefore sets this width to DINT.
        return unifyWithConcreteType(otherUnknown.selectBestType());
      }
    } else {
      return unifyWithConcreteType(other);
    }

  }

  /**
   * Transition table for classes. The same class, or a request for UNKNOWN, changes nothing. From
   * UNKNOWN the new class is adopted, with a fresh bestType for the string, struct, function block
   * and function classes. A struct can be upgraded to a function block or a function, and both of
   * those accept struct requests. Every other pairing fails.
   */
  public boolean shouldBeClass(UnknownTypeClass newTypeClass) {
    // no constraints
    if (newTypeClass == typeClass)
      return true;

    if (newTypeClass == UnknownTypeClass.UNKNOWN)
      return true;

    switch (typeClass) {
    case UNKNOWN:
      typeClass = newTypeClass;
      switch (typeClass) {
        case STRING:
          // The assimilating case shares the built-in STRING type; the named case builds a
          // StringType named after this identifier.
          bestType = assimilateWhenUnify ? PlcType.fromElementaryType(PlcElementaryType.STRING) : new PlcType.StringType(this.getIdentifierName(), PlcSourcePosition.internalSourcePosition);
          return true;
        case STRUCTURED:
          bestType = new PlcTypeStruct(this.getIdentifierName(), PlcSourcePosition.internalSourcePosition);
          return true;
        case FUNCTION_BLOCK:
          bestType = new SynthesizedFunctionBlockType(this.getIdentifierName());
          return true;
        case FUNCTION:
          // The result type is a fresh assimilating unknown, so the function's return type is
          // inferred later.
          bestType = new SynthesizedFunctionBlockType(new PlcUnknownType(), this.getIdentifierName());
          return true;
        // ANY_NUM, ARRAY and POINTER keep the current bestType and still report success.
        default:
          System.out.println("FIXME: new "+typeClass);
          return true;
      }
    case STRUCTURED:
      switch (newTypeClass) {
        case FUNCTION_BLOCK: {
          // we have received information that this is used as a POU
          // -> convert to POU and try to assimilate existing members
          ProgramOrganizationUnit newType = new SynthesizedFunctionBlockType(this.getIdentifierName());

          // Each member collected while this was a struct is re-added as an INPUT, so member
          // accesses seen earlier stay valid on the block.
          PlcType.StructuredType stype = (PlcType.StructuredType)bestType;
          stype.forEachMember((type, ident) -> newType.addIO(StorageClass.INPUT, type, ident, PlcSourcePosition.internalSourcePosition, 0));

          bestType = newType;
          typeClass = newTypeClass;
          return true;
        }
        case FUNCTION:
          // Unlike the function block case, the struct's members are not carried over.
          bestType = new SynthesizedFunctionBlockType(new PlcUnknownType(), this.getIdentifierName());
          typeClass = newTypeClass;
          return true;
      }
      break;
    case FUNCTION_BLOCK:
      switch (newTypeClass) {
        // A block already exposes its IO like members, so a struct request is accepted unchanged.
        case STRUCTURED:
          // XXX should try to assimilate existing members here
          return true;
      }
      break;
    case FUNCTION:
      switch (newTypeClass) {
        case STRUCTURED:
          // XXX should try to assimilate existing IO here
          return true;
      }
      break;
    }
    // Example: an ANY_NUM type asked to become STRING prints this message and returns false.
    System.out.println("shouldBeClass unimplemented for "+newTypeClass + " (is " + typeClass + ")");
    return false;
  }

  /**
   * BOOL is treated as part of the numeric class: after the class check, the width and bestType
   * are pinned to BOOL, replacing any earlier width.
   */
  public boolean shouldBeBoolean() {
    boolean res = shouldBeClass(UnknownTypeClass.ANY_NUM);
    if (!res)
      return false;

    bestInt = PlcElementaryType.BOOL;
    bestType = PlcType.fromElementaryType(bestInt);
    return true;
  }

  /**
   * Because function block and function classes accept a struct request, the member goes either
   * into a synthesized block as an INPUT or into a struct. Each new member type is a fresh
   * assimilating unknown to be refined later.
   */
  public boolean shouldHaveMember(String name) {
    if (!shouldBeClass(UnknownTypeClass.STRUCTURED))
      return false;

    if (bestType instanceof SynthesizedFunctionBlockType) {
      SynthesizedFunctionBlockType bestTypeFB = (SynthesizedFunctionBlockType)bestType;
      bestTypeFB.addIO(StorageClass.INPUT, new PlcUnknownType(), name, PlcSourcePosition.internalSourcePosition, 0);
    } else if (bestType instanceof PlcTypeStruct) {
      PlcTypeStruct bestTypeStruct = (PlcTypeStruct)bestType;
      bestTypeStruct.addMember(new PlcUnknownType(), name, null, PlcSourcePosition.internalSourcePosition);
    } else {
      assert false;
      return false;
    }
    return true;
  }

  /**
   * The first index creates a one-dimensional array: constant n gives range [n, n], and a
   * non-constant index gives [0, 0] with the last constructor flag true. Later constant indices
   * are passed to extendsRange on that array, while later non-constant ones change nothing. Any
   * class other than UNKNOWN or ARRAY fails.
   */
  public boolean shouldHaveElementAtIndex(PlcOperand idx) {
    // maybe we should do more (e.g. check if there is an existing range and try to grow it), but that seems too much
    if (typeClass == UnknownTypeClass.UNKNOWN) {
      typeClass = UnknownTypeClass.ARRAY;
      if (!idx.isConstant()) {
        Vector<PlcTypeArray.Range> range = new Vector<>();
        range.add(new PlcTypeArray.Range(0, 0)); // XXX pointer might do better?
        bestType = new PlcTypeArray(this.getIdentifierName(),
                                    range, new PlcUnknownType(),
                                    PlcSourcePosition.internalSourcePosition, true);
      } else {
        long index = idx.asLong();

        Vector<PlcTypeArray.Range> range = new Vector<>();
        range.add(new PlcTypeArray.Range(index, index));
        bestType = new PlcTypeArray(this.getIdentifierName(),
                                    range, new PlcUnknownType(),
                                    PlcSourcePosition.internalSourcePosition, false);
      }
      return true;
    } else if (typeClass == UnknownTypeClass.ARRAY) {
      if (idx.isConstant()) {
        long index = idx.asLong();
        assert bestType instanceof PlcTypeArray;
        PlcTypeArray prevArrType = (PlcTypeArray)bestType;
        boolean extended = prevArrType.extendsRange(index);
        assert extended; // XXX both here
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Adds the member through shouldHaveMember and then sets its storage class. The cast requires
   * bestType to be a synthesized function block, which holds for the function block and function
   * classes.
   */
  public boolean shouldHaveIO(String name, StorageClass storage) {
    if (!shouldHaveMember(name))
      return false;

    SynthesizedFunctionBlockType bestTypeFB = (SynthesizedFunctionBlockType)bestType;
    ProgramOrganizationUnit.POUMember member = bestTypeFB.getPouMemberByName(name);

    member.setStorage(storage);
    return true;
  }

  /**
   * Mirrors selectBestType's INT fallback, so both agree on the width of an undecided numeric
   * type.
   */
  public PlcElementaryType getUnderlyingElementaryType() {
    switch (typeClass) {
      case ANY_NUM:
        return bestInt != PlcElementaryType.UNKNOWN ? bestInt : PlcElementaryType.INT;
      case ARRAY: return PlcElementaryType.ARRAY;
      case FUNCTION_BLOCK: return PlcElementaryType.FUNCTIONBLOCK;
      case FUNCTION: return PlcElementaryType.FUNCTIONBLOCK;
      case POINTER: return PlcElementaryType.POINTER;
      case STRING: return PlcElementaryType.STRING;
      case STRUCTURED: return PlcElementaryType.STRUCT;
      case UNKNOWN: return PlcElementaryType.UNKNOWN;
      default:
        throw new AssertionError();
    }
  }

  @Override
  public String toString() {
    return "UNKNOWN_"+typeClass+"("+bestType.getTypeName()+", "+bestInt+")";
  }

  /**
   * Anonymous unknowns are named after their current class, so the name changes as inference
   * progresses. This name is also given to synthesized struct, array and block types.
   */
  public String getIdentifierName() {
    if (this.isAnonymous()) {
      return "UNKNOWN_" + typeClass;
    } else {
      return super.getIdentifierName();
    }
  }

  public int getByteSize() {
    return selectBestType().getByteSize();
  }

  public int getBitSize() {
    return selectBestType().getBitSize();
  }

  public long lowerBound() {
    return selectBestType().lowerBound();
  }

  public long upperBound() {
    return selectBestType().upperBound();
  }

  /**
   * A variable with no stored state: it reports zero storage bytes, and save and restore return
   * the offset unchanged, so it takes no space in saved data.
   */
  static public class AutoVariable extends PlcVariable {
    protected AutoVariable(String name, PlcUnknownType type, PlcSourcePosition pos) {
      super(name, type, pos);
    }

    @Override
    public int getStorageByteCount() {
      return 0;
    }
  
    @Override
    public int restore(byte[] data, int offset) {
      return offset;
    }
  
    @Override
    public int save(byte[] data, int offset) {
      return offset;
    }

    public String returnValueAsString() {
      return "";
    }
  }

  /**
   * A program organization unit assembled from inferred usage: the one-argument constructor makes
   * a function block, and the two-argument one a unit with the given result type.
   */
  static public class SynthesizedFunctionBlockType extends ProgramOrganizationUnit {
    public SynthesizedFunctionBlockType(String name) {
      super(null, name, Type.FUNCTION_BLOCK, PlcSourcePosition.internalSourcePosition);
    }
    public SynthesizedFunctionBlockType(PlcType resultType, String name) {
      super(null, resultType, name, PlcSourcePosition.internalSourcePosition);
    }

    /**
     * Writes one section listing identifiers of the requested kind, emitting the open and close
     * clauses only if at least one matches. Order follows the map's key iteration. Unknown member
     * types are printed as their current best type.
     */
    private void generateVars(StringBuilder res, Map<String, Program.IdentifierKind> vars, Program.IdentifierKind searchfor, String openclause, String closeclause) {
      boolean one_time = false;

      for (String ident : vars.keySet()) {
        if (vars.get(ident) == searchfor){
            if (!one_time) {
              res.append(openclause);
              res.append("\n");
              one_time = true;
            }

            res.append("  ");
            res.append(ident);
            res.append(" : ");
            // XXX cannot currently resolve struct members 
            PlcType memberType = getMemberTypeByName(ident);
            if (memberType instanceof PlcUnknownType)
              res.append(((PlcUnknownType)memberType).selectBestType().getTypeName());
            else
              res.append(memberType.getTypeName());
            res.append(";\n");
          }
        }

      if (one_time) {
          res.append(closeclause);
          res.append("\n");
      }
      return;
    }
      

    /**
     * Produces a function block declaration with input, output and global-kind identifiers in
     * VAR_INPUT, VAR_OUTPUT and VAR sections.
     */
    public String createTextRepresentation() {
      StringBuilder ret = new StringBuilder();

      ret.append("FUNCTION_BLOCK ");
      ret.append(this.getIdentifierName());
      ret.append("\n");

      Map<String, Program.IdentifierKind> vars = this.getAllIdentifiers();
      generateVars(ret, vars, Program.IdentifierKind.INPUT_VARIABLE, "VAR_INPUT", "END_VAR");
      generateVars(ret, vars, Program.IdentifierKind.OUTPUT_VARIABLE, "VAR_OUTPUT", "END_VAR");
      // XXX not sure about that one
      generateVars(ret, vars, Program.IdentifierKind.GLOBAL_VARIABLE, "VAR", "END_VAR");

      ret.append("END_FUNCTION_BLOCK\n");
      return ret.toString();
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware hardware, String name, PlcSourcePosition pos) {
      return new SynthesizedFunctionBlock(hardware, this, name);
    }
  }

  /**
   * Runtime instance whose generated code has no logic: one AssignTop for each value or pointer
   * leaf, then a Return.
   */
  public static class SynthesizedFunctionBlock extends PlcVariable.GenericIRFunctionBlock {
    public SynthesizedFunctionBlock(PlcGenericHardware hardware, SynthesizedFunctionBlockType type, String name) {
      super(hardware, type, name, PlcSourcePosition.internalSourcePosition);

      this.instructions = new Vector<>();
      this.forEachLeaf((leaf) -> {
        if (leaf instanceof PlcVariable.AbstractValueVariable) {
          this.instructions.add(new PlcIRInstruction.AssignTop(new PlcOperand.VarRef(leaf)));
        } else if (leaf instanceof PlcVariable.Pointer) {
          this.instructions.add(new PlcIRInstruction.AssignTop(new PlcOperand.Reference((PlcVariable.Pointer)leaf)));
        }
      });
      this.instructions.add(new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
      // Moves the hardware's last instruction offset past the instructions generated here,
      // counting from this block's entryOffset.
      hardware.setLastInstructionOffset(entryOffset + instructions.size());
    }

    public PlcSplitter call(Vector<PlcOperand> callerRefs, Simulator sim) {
      return null;
    }
  }
}
