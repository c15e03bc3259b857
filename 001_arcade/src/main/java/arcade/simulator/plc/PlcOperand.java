/*
 * Models the operands of the PLC simulator's intermediate code: literals, variable and pointer
 * references, labels, casts, and unary or binary expressions, each carrying a type and a source
 * position. Operands are evaluated in three ways. asLong and asDouble compute a concrete value.
 * asAbstractValue(domain) works over an abstract domain. asAbstractValue(state, domain) reads
 * variable values by address from a static-analysis state. Expression1, Expression2 and IntCast
 * evaluate recursively, so a tree of them bottoms out in constants or variable references. Callers
 * dispatch over the concrete kind through accept with a PlcOperandVisitor or map with a
 * PlcOperandMapper.
 */
package arcade.simulator.plc;

import arcade.errors.NotImplementedError;
import arcade.exceptions.SimulatorException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.ProgramOrganizationUnit.POUMember;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.staticanalyzer.plc.abstractDomain.PlcAbstractDomainResult;
import arcade.util.ArrayUtil;

import java.util.Set;
import java.util.Vector;

public abstract class PlcOperand {
	/**
	 * Must be non-null, as the constructor asserts; getElementaryType and most evaluation paths
	 * read it.
	 */
	private PlcType type;
	private PlcSourcePosition position;

	/**
	 * Selects how strict isConstant is. Under CONSTANT_LITERAL_EXPRESSION, a variable reference
	 * never counts as constant. Under CONSTANT_EXPRESSION, a variable with the constant attribute
	 * does.
	 */
	public static enum CONST_TYPE {
		CONSTANT_EXPRESSION,
		CONSTANT_LITERAL_EXPRESSION;
	}

	/**
	 * Implemented by references created from a name before their variable is known. Whoever
	 * resolves getVarName to a variable must call fixup with it before the reference is read or
	 * written.
	 */
	public interface Fixup {
		public void fixup(PlcVariable var);
		
		public String getVarName();
	}
	
	protected PlcOperand(PlcType type, PlcSourcePosition position) {
		assert(type != null): "'type' must not be null";
		this.type = type;
		this.position = position;
	}

	public abstract boolean isLValue();

	public abstract boolean isRValue();

	public abstract RValue makeRValue();

	public abstract void accept(PlcOperandVisitor visitor);

	public abstract <T> T map(PlcOperandMapper<T> f);

	/**
	 * Among the shown kinds, only VarRef and its subclasses override this, turning a reference to
	 * a pointer variable into a RefAddr. Every other operand returns itself.
	 */
	public PlcOperand makeAsPointerAsRValue() {
		return this;
	}

	/**
	 * Only Expression2 overrides this, adding parentheses when its operator binds more loosely
	 * than the surrounding one; every other operand ignores the priority.
	 */
	public String toString(int priority) {
		return toString();
	}

	/**
	 * -1 means the operand has no storage address; VarRef returns its variable's address instead.
	 */
	public int getAddress() {
		return -1;
	}

	public PlcElementaryType getElementaryType() {
		return this.getType().getElementaryType();
	}

	public PlcType getType() {
		return type;
	}

	public PlcSourcePosition getSourcePosition() {
		return position;
	}

	public void setSourcePosition(PlcSourcePosition position) {
		this.position = position;
	}
	
	/**
	 * Uses the looser CONSTANT_EXPRESSION rule, so a reference to a variable with the constant
	 * attribute counts as constant.
	 */
	public boolean isConstant() {
		return isConstant(CONST_TYPE.CONSTANT_EXPRESSION);
	}
	
	public boolean isConstant(CONST_TYPE constType) {
		return false;
	}

	public boolean isReference() {
		return false;
	}

	public boolean isAddress() {
		return false;
	}

  /**
   * Concrete integer value. Kinds that have none throw AssertionError or another error rather than
   * returning a default.
   */
  public abstract long asLong();

	/**
	 * The default widens the integer value to double; Real overrides it to return its own
	 * fractional value.
	 */
	public double asDouble() {
		return asLong();
	}
	
	/**
	 * Fallback for kinds without abstract semantics: it logs the class to standard output and
	 * returns the domain's bottom element, so evaluation continues instead of failing.
	 */
	public AbstractValue asAbstractValue(AbstractValue domain) {
		System.out.println("asAbstractValue unimplemented for " + this.getClass());
		
		return domain.getBottomElement();
	}
	
	/**
	 * The same fallback for the state-aware form, which subclasses override when the value depends
	 * on variable contents held in the analysis state.
	 */
	public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
		System.out.println("asAbstractValue unimplemented for " + this.getClass());
		
		return domain.getBottomElement();
	}
	
	/**
	 * Wraps this operand in a logical negation. Expression1 overrides it so that negating a
	 * negation returns the inner operand.
	 */
	public PlcOperand LNOT() {
		return new Expression1(OP1.LNOT, this);
	}

	/**
	 * VOID-typed rvalue with no concrete value. The optional variable v only decides whether the
	 * domain is asked for its generic bottom element or the bottom element for that variable.
	 */
	public static class Void extends RValue {
		PlcVariable v;

		public Void() {
			this(PlcSourcePosition.internalSourcePosition);
		}

		public Void(PlcVariable v) {
			this(PlcSourcePosition.internalSourcePosition);
			this.v = v;
		}

		public Void(PlcSourcePosition position) {
			super(new PlcType.VoidType(), position);
		}

		@Override
		public long asLong() {
			throw new AssertionError("asLong unimplemented for " + this.getClass());
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return true;
		}

		@Override
		public RValue makeRValue() {
			throw new AssertionError("makeRValue unimplemented for " + this.getClass());
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}
		
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			if (v == null) {
				return domain.getBottomElement();
			} else {
				return domain.getBottomElement(v);
			}
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			if (v == null) {
				return domain.getBottomElement();
			} else {
				return domain.getBottomElement(v);
			}
		}
	}

	/**
	 * Carries a PlcNamespace through operand trees as a VOID rvalue. It has no integer value and
	 * evaluates abstractly to bottom in both forms.
	 */
	public static class Namespace extends RValue {
		PlcNamespace namespace;

		public Namespace(PlcNamespace namespace, PlcSourcePosition position) {
			super(PlcType.fromElementaryType(PlcElementaryType.VOID), position);
			this.namespace = namespace;
		}

		public PlcNamespace getNamespace() {
			return namespace;
		}

		@Override
		public PlcElementaryType getElementaryType() {
			return PlcElementaryType.VOID;
		}

		@Override
		public long asLong() {
			throw new AssertionError("asLong unimplemented for " + this.getClass());
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return true;
		}

		@Override
		public RValue makeRValue() {
			throw new AssertionError("makeRValue unimplemented for " + this.getClass());
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}
		
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return domain.getBottomElement();
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			return domain.getBottomElement();
		}
	}

	/**
	 * Jump target identified by name and typed INT. It is neither an lvalue nor an rvalue, and
	 * asking for its long value or rvalue form throws AssertionError.
	 */
	public static class Label extends PlcOperand {
		private final String dest;
		private int offset; // the offset of the label

		/**
		 * Without an offset the label stores -1 until setOffset is called.
		 */
		public Label(String dest) {
			this(dest, -1);
		}

		public Label(String dest, int offset) {
			this(dest, offset, PlcSourcePosition.internalSourcePosition);
		}

		public Label(String dest, PlcSourcePosition position) {
			this(dest, -1, position);
		}

		public Label(String dest, int offset, PlcSourcePosition position) {
			super(PlcType.fromElementaryType(PlcElementaryType.INT), position);
			this.dest = dest;
			this.offset = offset;
		}

		@Override
		public long asLong() {
			throw new AssertionError("asLong unimplemented for " + this.getClass());
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return false;
		}

		@Override
		public RValue makeRValue() {
			throw new AssertionError("makeRValue unimplemented for " + this.getClass());
		}

		public String getName() {
			return dest;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		@Override
		public String toString() {
			return dest;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public String getDest() {
			return dest;
		}
	}
	
	/**
	 * Operand that carries only a type and no value: makeRValue and asLong throw. accept asserts
	 * false, so visitors must not be run over it, while map still dispatches normally.
	 */
	public static class JustType extends PlcOperand {
		public JustType(PlcType type, PlcSourcePosition position) {
			super(type, position);
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
			assert false;
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return true;
		}

		@Override
		public RValue makeRValue() {
			throw new AssertionError("makeRValue unimplemented for " + this.getClass());
		}

		@Override
		public long asLong() {
			throw new AssertionError("asLong unimplemented for " + this.getClass());
		}
		
		@Override
		public String toString() {
			return "type:" + this.getType().getTypeName();
		}

		/**
		 * The same type-only operand, but reporting itself as assignable.
		 */
		public static class LValue extends JustType {
			public LValue(PlcType type, PlcSourcePosition position) {
				super(type, position);
			}

			@Override
			public boolean isLValue() {
				return true;
			}
		}
	}
	
	/**
	 * Refers to a POU member and takes its type from it. Like JustType it has no value, accept
	 * asserts false, and toString prints only the type name.
	 */
	public static class LocalSymbol extends PlcOperand {
					      POUMember symbol;

			public LocalSymbol(POUMember symbol, PlcSourcePosition position) {
				super(symbol.getType(), position);
				this.symbol = symbol;
			}
		
			public POUMember getSymbol() {
				return symbol;
			}

			@Override
			public void accept(PlcOperandVisitor visitor) {
						    assert false;
			}

			@Override
			public <T> T map(PlcOperandMapper<T> f) {
				return f.apply(this);
			}

			@Override
			public boolean isLValue() {
				return true;
			}

			@Override
			public boolean isRValue() {
				return true;
			}

			@Override
			public RValue makeRValue() {
				throw new AssertionError("makeRValue unimplemented for " + this.getClass());
			}

			@Override
			public long asLong() {
				throw new AssertionError("asLong unimplemented for " + this.getClass());
			}
			
			@Override
			public String toString() {
				return "type:" + this.getType().getTypeName();
			}
		}

	/**
	 * Base for value-producing operands: readable, not assignable, and already in rvalue form, so
	 * makeRValue returns the operand itself.
	 */
	public static abstract class RValue extends PlcOperand {
		protected RValue(PlcType type, PlcSourcePosition position) {
			super(type, position);
		}

		@Override
		public RValue makeRValue() {
			return this;
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return true;
		}
	}
	
	/**
	 * Address of a pointer variable, produced by VarRef.makeAsPointerAsRValue. isAddress returns
	 * true so callers can tell it apart. It has no concrete integer value, and makeRValue raises
	 * NotImplementedError.
	 */
	public static class RefAddr extends RValue {
		private final PlcVariable.Pointer p;

		public RefAddr(PlcType type, PlcSourcePosition position, PlcVariable.Pointer p) {
			super(type, position);
			this.p = p;
		}

		@Override
		public RValue makeRValue() {
			throw new NotImplementedError("RefAddr.makeRValue()");
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		@Override
		public boolean isRValue() {
			return true;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		@Override
		public long asLong() {
			throw new AssertionError();
		}

		public PlcVariable.Pointer getP() {
			return p;
		}

		@Override
		public boolean isAddress() {
			return true;
		}

		@Override
		public String toString() {
			return "*&" + p.getIdentifierName();
		}
	}

	/**
	 * Null pointer literal, typed with the shared nullptr pointer type; its concrete value is 0.
	 */
	public static class Nullptr extends RValue {
		public Nullptr(PlcSourcePosition position) {
			super(PlcTypePointer.nullptrType, position);
		}

		@Override
		public String toString() {
			return "NULL";
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		@Override
		public long asLong() {
			return 0;
		}
	}

	/**
	 * Integer literal. Constructors without a type pick the smallest integer type that holds the
	 * value, and isConstant is true under both constant rules.
	 */
	public static class Int extends RValue {
		private final long value;

		public Int(long value) {
			this(value, PlcType.fromElementaryType(PlcElementaryType.smallestIntForValue(value)));
		}

		public Int(long value, PlcType type) {
			this(value, type, PlcSourcePosition.internalSourcePosition);
		}

		public Int(long value, PlcSourcePosition position) {
			this(value, PlcType.fromElementaryType(PlcElementaryType.smallestIntForValue(value)), position);
		}

		public Int(long value, PlcType type, PlcSourcePosition position) {
			super(type, position);
			this.value = value;
		}

		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return true;
		}

		@Override
		public long asLong() {
			return value;
		}

		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return domain.fromLong(value);
		}
		
		@Override
		public String toString() {
			// IntegralType supplies its own value formatting; any other type falls back to the
			// elementary type's formatting.
			if (getType() instanceof PlcType.IntegralType) {
				return ((PlcType.IntegralType) getType()).prettyPrintValue(value);
			} else {
				return getElementaryType().prettyPrintValue(value);
			}
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public long getValue() {
			return value;
		}
		
		/**
		 * The analysis state cannot change a literal, so this delegates to the domain-only form.
		 */
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			return asAbstractValue(domain);
		}
	}
	
	/**
	 * Wraps an already computed abstract value so it can flow through operand trees, as
	 * LValue.storeOperand(AbstractValue) does. Both asAbstractValue forms return that value
	 * unchanged and ignore the domain argument.
	 */
	public static class AbstractValueOp extends RValue {
		private final AbstractValue value;
		
		public AbstractValueOp(AbstractValue value, PlcType type) {
			this(value, type, PlcSourcePosition.internalSourcePosition);
		}
		
		public AbstractValueOp(AbstractValue value, PlcElementaryType type) {
			this(value, PlcType.fromElementaryType(type));
		}
		
		public AbstractValueOp(AbstractValue value, PlcType type, PlcSourcePosition position) {
			super(type, position);
			this.value = value;
		}
		
		public AbstractValueOp(AbstractValue value, PlcElementaryType type, PlcSourcePosition position) {
			this(value, PlcType.fromElementaryType(type), position);
		}

		/**
		 * Constant only when the abstract value is exactly one integer, which is also the
		 * precondition asLong asserts before converting it.
		 */
		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return this.value.isSingleInteger();
		}

		@Override
		public long asLong() {
			assert isConstant();
			return value.toLong();
		}
		
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return this.value;
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			return this.value;
		}
		
		@Override
		public String toString() {
			return this.value.prettyPrintValue(this.getType());
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public AbstractValue getValue() {
			return value;
		}
	}

	/**
	 * STRING literal that counts as constant but has no integer value; toString wraps the text in
	 * single quotes.
	 */
	public static class StringOp extends RValue {
		private final String value;

		public StringOp(String value) {
			this(value, PlcSourcePosition.internalSourcePosition);
		}

		public StringOp(String value, PlcSourcePosition position) {
			super(PlcType.fromElementaryType(PlcElementaryType.STRING), position);
			this.value = value;
		}

		@Override
		public long asLong() {
			throw new AssertionError("asLong unimplemented for " + this.getClass());
		}

		@Override
		public String toString() {
			return "'" + value + "'";
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}
		
		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return true;
		}

		public String getValue() {
			return value;
		}
	}

  /**
   * Floating-point literal, typed REAL unless another type is passed in.
   */
  public static class Real extends RValue {
    private final double value;

    public Real(double value) {
      this(value, PlcType.fromElementaryType(PlcElementaryType.REAL));
    }

    public Real(double value, PlcType type) {
      this(value, type, PlcSourcePosition.internalSourcePosition);
    }

    public Real(double value, PlcSourcePosition position) {
      this(value, PlcType.fromElementaryType(PlcElementaryType.REAL), position);
    }

    public Real(double value, PlcType type, PlcSourcePosition position) {
      super(type, position);
      this.value = value;
    }

    @Override
    public double asDouble() {
      return value;
    }

    /**
     * Java's cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
     * out-of-range values saturate at the long limits.
     */
    @Override
    public long asLong() {
      return (long)value;
    }

    @Override
    public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
    }

    @Override
    public <T> T map(PlcOperandMapper<T> f) {
        return f.apply(this);
    }

    @Override
    public AbstractValue asAbstractValue(AbstractValue domain) {
          return domain.fromDouble(value);
    }

		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return true;
		}

		public double getValue() {
			return value;
		}
		
		@Override
		public String toString() {
		  return String.valueOf(value);
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			return asAbstractValue(domain);
		}
	}

	/**
	 * Aggregate value holding one rvalue per element. The vector passed in is kept rather than
	 * copied, and getRvalues returns that same vector, so a change made through either reference
	 * is seen by both.
	 */
	public static class Structured extends RValue {
		private final Vector<RValue> rvalues;

		public Structured(PlcType type, Vector<RValue> rvalues) {
			this(type, rvalues, PlcSourcePosition.internalSourcePosition);
		}

		public Structured(PlcType type, Vector<RValue> rvalues, PlcSourcePosition position) {
			super(type, position);
			this.rvalues = rvalues;
		}

		@Override
		public String toString() {
			return "[" + ArrayUtil.join(rvalues, "; ") + "]";
		}

		@Override
		public long asLong() {
			throw new AssertionError();
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public Vector<RValue> getRvalues() {
			return rvalues;
		}
	}
	
	/**
	 * Structured value whose type must be STRUCT, checked only when assertions are enabled; its
	 * own accept gives visitors the STRUCT overload.
	 */
	public static class Struct extends Structured {
		public Struct(PlcType type, Vector<RValue> rvalues) {
			super(type, rvalues);
			assert type.getElementaryType() == PlcElementaryType.STRUCT;
		}

		public Struct(PlcType type, Vector<RValue> rvalues, PlcSourcePosition position) {
			super(type, rvalues, position);
			assert type.getElementaryType() == PlcElementaryType.STRUCT;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}
	}

	/**
	 * Structured value whose type must be FUNCTIONBLOCK, checked only when assertions are enabled;
	 * its own accept gives visitors the function-block overload.
	 */
	public static class FunctionBlock extends Structured {
		public FunctionBlock(PlcType type, Vector<RValue> rvalues) {
			super(type, rvalues);
			assert type.getElementaryType() == PlcElementaryType.FUNCTIONBLOCK;
		}

		public FunctionBlock(PlcType type, Vector<RValue> rvalues, PlcSourcePosition position) {
			super(type, rvalues, position);
			assert type.getElementaryType() == PlcElementaryType.FUNCTIONBLOCK;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}
	}
	
	/**
	 * Array value. Unlike Structured, toString joins elements with commas, and get gives indexed
	 * access.
	 */
	public static class Array extends RValue {
		private final Vector<RValue> rvalues;

		public Array(PlcType type, Vector<RValue> rvalues) {
			this(type, rvalues, PlcSourcePosition.internalSourcePosition);
		}

		public Array(PlcType type, Vector<RValue> rvalues, PlcSourcePosition position) {
			super(type, position);
			assert type.getElementaryType() == PlcElementaryType.ARRAY;
			this.rvalues = rvalues;
		}

		/**
		 * Builds a one-element array whose type is a new PlcTypeArray of the element's type.
		 */
		public Array(RValue start, PlcSourcePosition position) {
			super(new PlcTypeArray(start.getType()), position);
			this.rvalues = new Vector<RValue>(1);
			this.rvalues.add(start);
		}

		/**
		 * Prepends start to a new vector holding arr's elements and reuses arr's type. Prepending
		 * 1 to [2, 3] gives [1, 2, 3], and arr itself is left unchanged.
		 */
		public Array(RValue start, Array arr, PlcSourcePosition position) {
			super(arr.getType(), position);
			this.rvalues = new Vector<RValue>(arr.rvalues.size() + 1);
			this.rvalues.add(start);
			this.rvalues.addAll(arr.rvalues);
		}

		@Override
		public String toString() {
			return "[" + ArrayUtil.join(rvalues, ", ") + "]";
		}

		@Override
		public long asLong() {
			throw new AssertionError();
		}

		/**
		 * An index at or past the end yields null rather than an exception; a negative index still
		 * makes Vector.get throw ArrayIndexOutOfBoundsException.
		 */
		public RValue get(int i) {
			if (i >= rvalues.size()) {
				return null;
			}
			return rvalues.get(i);
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public Vector<RValue> getRvalues() {
			return rvalues;
		}
	}

	/**
	 * Base for assignable operands, which are also readable; each subclass decides how
	 * storeOperand writes a value.
	 */
	public static abstract class LValue extends PlcOperand {
		protected LValue(PlcType type, PlcSourcePosition position) {
			super(type, position);
		}

		@Override
		public boolean isLValue() {
			return true;
		}

		@Override
		public boolean isRValue() {
			return true;
		}

		public abstract void storeOperand(RValue rvalue);
		
		/**
		 * Stores a raw abstract value by wrapping it in an AbstractValueOp typed with this
		 * operand's elementary type, then passing it to the rvalue store.
		 */
		public void storeOperand(AbstractValue av) {
			this.storeOperand(new AbstractValueOp(av, this.getElementaryType()));
		}
	}

	/**
	 * Assignable operand backed by a PlcVariable, which getVar returns.
	 */
	public static abstract class Var extends LValue {
		public Var(PlcType type, PlcSourcePosition position) {
			super(type, position);
		}

		public abstract PlcVariable getVar();
	}

	/**
	 * Direct reference to a variable: reads go through the variable's own makeRValue, and writes
	 * go through assignValue.
	 */
	public static class VarRef extends PlcOperand.Var {
		/**
		 * Null for references built through the type-only constructor until Fixup.fixup supplies
		 * the variable. getAddress, makeRValue, isConstant, storeOperand and toString all
		 * dereference it.
		 */
		protected PlcVariable var;

		/**
		 * Uses a NotAssigned source position when none is given.
		 */
		public VarRef(PlcVariable var) {
			this(var, new PlcSourcePosition.NotAssigned());
		}

		public VarRef(PlcVariable var, PlcSourcePosition position) {
			super(var.getType(), position);
			this.var = var;
		}

		/**
		 * Type-only constructor for the Fixup subclass, leaving the variable null until it is
		 * resolved.
		 */
		VarRef(PlcType type, PlcSourcePosition position) {
			super(type, position);
			this.var = null;
		}

		@Override
		public int getAddress() {
			return this.var.getAddress();
		}

		@Override
		public RValue makeRValue() {
      return var.makeRValue();
		}

		/**
		 * A pointer variable becomes a RefAddr that keeps this operand's type and position. An
		 * unresolved reference with a null variable, or a non-pointer variable, is returned
		 * unchanged.
		 */
		@Override
		public PlcOperand makeAsPointerAsRValue() {
			if (var == null) return this;
			if (var.getElementaryType() == PlcElementaryType.POINTER) {
				return new RefAddr(getType(), getSourcePosition(), (PlcVariable.Pointer) var);
			}
			return super.makeAsPointerAsRValue();
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		/**
		 * Only valid for variables with the constant attribute, as asserted; the value comes from
		 * the variable's current rvalue.
		 */
		@Override
		public long asLong() {
			assert isConstant();
			return makeRValue().asLong();
		}

		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return this.makeRValue().asAbstractValue(domain);
		}

		/**
		 * Under the literal rule, no variable reference is constant; under the expression rule,
		 * the variable's constant attribute decides.
		 */
		@Override
		public boolean isConstant(CONST_TYPE constType) {
			if (constType == CONST_TYPE.CONSTANT_LITERAL_EXPRESSION) {
				return false;
			}
			
			return var.testAttribute(PlcIdentifier.ATTR_CONSTANT);
		}

		@Override
		public void storeOperand(RValue rvalue) {
			var.assignValue(rvalue);
		}

		@Override
		public String toString() {
			return var.getFullyQualifiedName();
		}

		@Override
		public PlcVariable getVar() {
			return var;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}
		
		/**
		 * Looks the variable up by address in the analysis state and has the domain turn that
		 * stored value into an element for this variable.
		 */
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			AbstractValue temp = currentState.get(var.getAddress());
			return domain.getElement(var, temp);
		}

		/**
		 * Reference created from a name alone: it carries the expected type and prints as the
		 * name. Once the resolver calls fixup with the matching variable, it behaves as a plain
		 * VarRef.
		 */
		public static class Fixup extends VarRef implements PlcOperand.Fixup {
					      String fixupName;

							public Fixup(PlcType type, String fixupName, PlcSourcePosition position) {
								super(type, position);
								this.fixupName = fixupName;
							}
							
							@Override
							public void fixup(PlcVariable var) {
								this.var = var;
							}

							@Override
							public String getVarName() {
								return fixupName;
							}

							@Override
							public String toString() {
								return fixupName;
							}
						}
	}

	/**
	 * Variable seen through a logical NOT, meant to be written: reading through makeRValue, asLong
	 * or asAbstractValue(domain) throws AssertionError.
	 */
	public static class NegatedVar extends VarRef {
		public NegatedVar(PlcVariable var) {
			super(var);
		}

		public NegatedVar(PlcVariable var, PlcSourcePosition position) {
			super(var, position);
		}

		@Override
		public RValue makeRValue() {
			throw new AssertionError();
		}

		@Override
		public long asLong() {
			throw new AssertionError();
		}

		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			throw new AssertionError();
		}

    /**
     * Stores the negated value. rvalue.LNOT() wraps the value in a negation, or unwraps it if it
     * is already an LNOT expression, and makeRValue converts the result before assignValue.
     */
    @Override
    public void storeOperand(RValue rvalue) {
      var.assignValue(rvalue.LNOT().makeRValue());
    }

		@Override
		public String toString() {
			return "NOT " + var.getIdentifierName();
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}
	}

	/**
	 * Reference to a function's variable that reports itself as not assignable while keeping
	 * VarRef's reading behaviour.
	 */
	public static class FuncRef extends VarRef {
		public FuncRef(PlcVariable var, PlcSourcePosition position) {
			super(var.getType(), position);
			this.var = var;
		}

		/**
		 * Type-only constructor for the Fixup subclass, leaving the variable null until fixup
		 * attaches one.
		 */
		FuncRef(PlcType type, PlcSourcePosition position) {
			super(type, position);
			this.var = null;
		}

		@Override
		public boolean isLValue() {
			return false;
		}

		/**
		 * Name-only function reference that prints as its name until the resolver calls fixup with
		 * the matching variable.
		 */
		public static class Fixup extends FuncRef implements PlcOperand.Fixup {
					      String fixupName;
		       
							  public Fixup(PlcType type, String fixupName, PlcSourcePosition position) {
								   super(type, position);
								   this.fixupName = fixupName;
								}

							@Override
							public void fixup(PlcVariable var) {
								this.var = var;
							}


						  @Override
							public String getVarName() {
								return fixupName;
							}

							@Override
							public String toString() {
								return fixupName;
							}
						}
	}

	/**
	 * Dereferenced pointer whose type is the pointee type. makeRValue, storeOperand and getVar
	 * each call deref again, so they act on whatever variable the pointer designates at that
	 * moment.
	 */
	public static class Reference extends Var {
		private final PlcVariable.Pointer var;

		public Reference(PlcVariable.Pointer var) {
			// Takes its source position from the pointer variable when none is given.
			this(var, var.getSourcePosition());
		}

		public Reference(PlcVariable.Pointer var, PlcSourcePosition position) {
			super(var.getPointeeType(), position);
			this.var = var;
		}
		
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return this.makeRValue().asAbstractValue(domain);
		}

		@Override
		public void storeOperand(RValue rvalue) {
			var.deref().assignValue(rvalue);
		}

		@Override
		public RValue makeRValue() {
			PlcVariable var2 = var.deref();
			return var2.makeRValue();
		}

		@Override
		public long asLong() {
			throw new AssertionError();
		}

		@Override
		public String toString() {
			// Prints a C-like cast of the pointer's type name, followed by the pointer's name.
			return "*(" + var.getType().getIdentifierName() + ") " + var.getIdentifierName();
		}

		public PlcVariable.Pointer getRef() {
			return var;
		}

		@Override
		public boolean isReference() {
			return true;
		}

		@Override
		public PlcVariable getVar() {
			return var.deref();
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			      visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			assert var.getType().getElementaryType() == PlcElementaryType.POINTER;
			
			PlcTypePointer pType = (PlcTypePointer) var.getType();
			PlcType pointeeType = pType.pointee;
			
			// Without known pointer targets, assume anything could be pointed to
			AbstractValue v;
			// With recorded targets, the value at each target's address is joined, starting from
			// bottom. Two targets x and y give bottom JOIN x JOIN y, and an empty target set
			// leaves bottom.
			if (currentState.pointerHasDefinitions(this.getRef())) {
				Set<PlcVariable> potentialTargets = currentState.getPointerDefinitions(this.getRef());
				v = domain.getBottomElement();
				for (PlcVariable var : potentialTargets) {
					v = v.binary_operation(OP2.JOIN, currentState.get(var.getAddress()));
				}
			} else {
				v = domain.getTopElement(new PlcVariable.VoidVariable("", pointeeType, PlcSourcePosition.internalSourcePosition));
			}
			// The result is then clipped to the pointee's signedness and bit size. An unknown
			// pointee type is judged by its underlying elementary type, and STRING, VOID, ARRAY or
			// UNKNOWN keep the unsigned 64-bit default.
			boolean signed = false;
			int bitsize = 64;
			if (pointeeType instanceof PlcUnknownType) {
				PlcUnknownType uT = (PlcUnknownType) pointeeType;
				PlcElementaryType uET = uT.getUnderlyingElementaryType();
				if (uET == PlcElementaryType.STRING || uET == PlcElementaryType.VOID || uET == PlcElementaryType.ARRAY || uET == PlcElementaryType.UNKNOWN) {
					// keep the unsigned 64-bit default
				} else {
					signed = uET.isSigned();
					bitsize = uET.getBitSize();
				}
			} else {
				signed = pointeeType.getElementaryType().isSigned();
				bitsize = pointeeType.getElementaryType().getBitSize();
			}
			v = v.restrict(signed, bitsize);
			return v;
		}
	}

	/**
	 * Unary operation over one operand. The type defaults to the operand's type unless one is
	 * given, as with the INT_TO_REAL and REAL_TO_INT conversions built by Expression2 and IntCast.
	 */
	public static class Expression1 extends RValue {
		private final OP1 op;
		private final PlcOperand right;

		public Expression1(OP1 op, PlcOperand right) {
			// Takes its position from the operand when none is given.
			this(op, right, right.getSourcePosition());
		}

		public Expression1(OP1 op, PlcOperand right, PlcSourcePosition position) {
			super(right.getType(), position);
			this.right = right;
			this.op = op;
		}

		public Expression1(OP1 op, PlcOperand right, PlcType type) {
			this(op, right, right.getSourcePosition(), type);
		}

		public Expression1(OP1 op, PlcOperand right, PlcSourcePosition position, PlcType type) {
			super(type, position);
			this.right = right;
			this.op = op;
		}

		/**
		 * Converts the operand to rvalue form while keeping this node's type, which may differ
		 * from the operand's type after a conversion.
		 */
		@Override
		public RValue makeRValue() {
			return new Expression1(op, right.makeRValue(), getType());
		}

		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			return right.asAbstractValue(domain).unary_operation(op);
		}

		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return right.isConstant(constType);
		}

		/**
		 * Concrete evaluation applies the operator to the operand's long value through
		 * AbstractOperation.
		 */
		@Override
		public long asLong() {
			return AbstractOperation.unary_operation(op, right.asLong());
		}

		@Override
		public String toString() {
			return op + "(" + right + ")";
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		/**
		 * Removes a double negation instead of nesting it: NOT applied to NOT(x) returns x itself.
		 */
		@Override
		public PlcOperand LNOT() {
			if (op == OP1.LNOT) {
				return right;
			} else {
				return new PlcOperand.Expression1(OP1.LNOT, this);
			}
		}

		public OP1 getOperator() {
			return op;
		}

		public PlcOperand getOperand() {
			return right;
		}
		
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			return this.right.asAbstractValue(currentState, domain).unary_operation(this.op);
		}
	}

	/**
	 * Binary operation. The inferring constructor converts both sides to a common type, while the
	 * typed constructor stores operands and type exactly as given.
	 */
	public static class Expression2 extends RValue {
		private final PlcOperand left;
		private final OP2 op;
		private final PlcOperand right;
		
		/**
		 * The position spans from the left operand's source position to the right operand's.
		 */
		public Expression2(PlcOperand left, OP2 op, PlcOperand right) {
			this(left, op, right, new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition()));
		}

		/**
		 * The result type comes from type inference on the operator and the common type of both
		 * operand types. The common type is computed again below to check it and to drive the
		 * conversions.
		 */
		public Expression2(PlcOperand left, OP2 op, PlcOperand right, PlcSourcePosition position) {
			super(PlcTypeInference.typeInference(op, 
																			     PlcTypeInference.commonType(op, left.getType(), right.getType())),
						position);
			// A null common type means the operand types cannot be combined, and construction
			// fails with a SimulatorException naming both types.
			PlcType commonType = PlcTypeInference.commonType(op, left.getType(), right.getType());
			if (commonType == null) {
				throw new SimulatorException("cannot infer result of " + left.getType().getIdentifierName() + " and " + right.getType().getIdentifierName(), position);
			}
			// A side whose elementary type differs from the common one is wrapped: INT_TO_REAL
			// when the common type is a real, otherwise an IntCast, so both sides end up with the
			// common elementary type.
			if (left.getType().getElementaryType() != commonType.getElementaryType()) {
				if (commonType.getElementaryType().isAnyReal()) {
					left = new Expression1(OP1.INT_TO_REAL, left, commonType);
				} else {
					left = new IntCast(left, commonType);
				}
			}
			if (right.getType().getElementaryType() != commonType.getElementaryType()) {
				if (commonType.getElementaryType().isAnyReal()) {
					right = new Expression1(OP1.INT_TO_REAL, right, commonType);
				} else {
					right = new IntCast(right, commonType);
				}
			}
			this.left = left;
			this.right = right;
			this.op = op;
		}

		/**
		 * Used when the caller already knows the result type; no conversions are inserted.
		 */
		public Expression2(PlcOperand left, OP2 op, PlcOperand right, PlcType type, 
							 PlcSourcePosition position) {
			super(type, position);
			this.left = left;
			this.right = right;
			this.op = op;
		}

		/**
		 * Rebuilds through the inferring constructor, so type inference and casts are applied
		 * again to the rvalue forms of both operands.
		 */
		@Override
		public RValue makeRValue() {
			return new Expression2(left.makeRValue(), op, right.makeRValue());
		}

		/**
		 * Evaluates the right side first. A DIV whose divisor's abstract value is exactly the
		 * integer 0 raises SimulatorException before the left side is evaluated; any other divisor
		 * goes to binary_operation.
		 */
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			AbstractValue av = right.asAbstractValue(domain);
			if (op == OP2.DIV && av.isSingleInteger() && av.toLong() == 0) {
				throw new SimulatorException("division by zero");
			}
			return left.asAbstractValue(domain).binary_operation(op, av);
		}

		/**
		 * Constant only if both sides are constant under the same rule. DIV or MOD with a right
		 * side whose long value is 0 is not constant; right.asLong is reached only after both
		 * sides are known to be constant.
		 */
		@Override
		public boolean isConstant(CONST_TYPE constType) {
			if (!left.isConstant(constType) || !right.isConstant(constType)) {
				return false;
			}
			
			if ((op == OP2.DIV || op == OP2.MOD) && right.asLong() == 0) {
				return false;
			}
			
			return true;
		}

		@Override
		public long asLong() {
			return AbstractOperation.binary_operation(left.asLong(), op, right.asLong());
		}

		/**
		 * Higher numbers bind tighter. Any operator not listed gets 0, so it is parenthesised
		 * whenever it is nested under a listed operator.
		 */
		private int getPriority() {
			int priority = 0;
			switch (op) {
			case ADD:
			case SUB:
				priority = 16;
				break;
			case MUL:
			case DIV:
			case MOD:
				priority = 32;
				break;
			case AND:
				priority = 4;
				break;
			case OR:
				priority = 1;
				break;
			case XOR:
				priority = 2;
				break;
			case EQ:
			case GT:
			case GE:
			case FEQ:
			case FGT:
			case FGE:
				priority = 8;
				break;
      default:
        break;
			}
			return priority;
		}

		/**
		 * Passes this node's priority to both children so that a looser child gets parentheses;
		 * the outermost expression never has them.
		 */
		@Override
		public String toString() {
			return left.toString(getPriority()) + " " + op + " " + right.toString(getPriority());
		}

		/**
		 * Parentheses are added only when this operator's priority is strictly lower than the
		 * caller's. An ADD child of a MUL prints as (a ADD b) MUL c, a MUL child inside an ADD
		 * prints bare, and equal priorities print without parentheses.
		 */
		@Override
		public String toString(int priority) {
			int currentPriority = getPriority();
			String s = "";
			if (currentPriority < priority) {
				s += "(";
			}
			s += toString();
			if (currentPriority < priority) {
				s += ")";
			}
			return s;
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		public PlcOperand getLeftOperand() {
			return left;
		}

		public OP2 getOperator() {
			return op;
		}

		public PlcOperand getRightOperand() {
			return right;
		}
		
		/**
		 * State-aware evaluation of both sides, left first, combined by the domain's binary
		 * operation; no division check is made here.
		 */
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			AbstractValue l = this.left.asAbstractValue(currentState, domain);
			AbstractValue r = this.right.asAbstractValue(currentState, domain);
		    return l.binary_operation(op, r);
		}
	}

	/**
	 * Integer conversion to the given type. A real operand is first wrapped in a REAL_TO_INT
	 * expression of the target type, so the stored operand is never the raw real operand.
	 */
	public static class IntCast extends RValue {
		private final PlcOperand operand;

		public IntCast(PlcOperand operand, PlcType type) {
			this(operand, type, operand.getSourcePosition());
		}

		public IntCast(PlcOperand operand, PlcType type, PlcSourcePosition sourcePosition) {
			super(type, sourcePosition);
			assert (type != null);
			assert (operand != null);
			if (operand.getType().getElementaryType().isAnyReal()) {
				this.operand = new Expression1(OP1.REAL_TO_INT, operand, sourcePosition, type);
			} else {
				this.operand = operand;
			}
		}

		@Override
		public void accept(PlcOperandVisitor visitor) {
 			    visitor.visit(this);
		}

		@Override
		public <T> T map(PlcOperandMapper<T> f) {
			return f.apply(this);
		}

		/**
		 * Returns the operand's value as it is; narrowing to the target's signedness and bit size
		 * happens only in the abstract forms.
		 */
		@Override
		public long asLong() {
			return operand.asLong();
		}

		@Override
		public boolean isConstant(CONST_TYPE constType) {
			return operand.isConstant(constType);
		}

		public PlcOperand getOperand() {
			return this.operand;
		}

		@Override
		public RValue makeRValue() {
			return new IntCast(operand.makeRValue(), getType());
		}

		/**
		 * The switch has only a default branch, so every operand type is handled the same way: the
		 * operand's abstract value is restricted to this type's signedness and bit size.
		 */
		@Override
		public AbstractValue asAbstractValue(AbstractValue domain) {
			switch (operand.getElementaryType()) {
				default:
					return operand.asAbstractValue(domain).restrict(this.getElementaryType().isSigned(), getType().getBitSize());
			}
		}
		
		@Override
		public String toString() {
			return getType().getIdentifierName() + "(" + operand + ")";
		}
		
		/**
		 * The same restriction applied to the operand's state-aware abstract value.
		 */
		@Override
		public AbstractValue asAbstractValue(PlcAbstractDomainResult currentState, AbstractValue domain) {
			switch (operand.getElementaryType()) {
				default:
					return operand.asAbstractValue(currentState, domain).restrict(this.getElementaryType().isSigned(), getType().getBitSize());
			}
		}
	}
}
