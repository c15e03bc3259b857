package arcade.simulator.plc.splitter;

import arcade.core.Ternary;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;

/**
 * A predicate compares an abstract value against a pivot (integer or float),
 * and can be carried back through unary and binary operations by way of
 * its weakest precondition.
 */
public abstract class Predicate {
   /**
    * Kind of comparison, shared by the integer and float predicates. getType alone does not tell
    * them apart, so check isIntegerPivot or isFloatPivot as well. True has no constant here and
    * reports null.
    */
   public static enum Type {
      SINGLE_VALUE,
      LESS_THAN,    // <
      LESS_EQUAL,   // <=
      GREATER_THAN, // >
      GREATER_EQUAL,// >=
      EQUALS        // ==
   }

   /**
    * Both classes hold no state, so one shared instance of each is enough. Every
    * weakestPrecondition below returns singleValue when an operation cannot be carried back as a
    * pivot comparison.
    */
   public static final Predicate singleValue = new SingleValue();
   /**
    * Satisfied by every value. test always answers TRUE.
    */
   public static final Predicate top = new True();
   
   public abstract Type getType();
   
   protected Predicate() { }
   
   /**
    * Only PivotPredicate overrides this. True and SingleValue still report isIntegerPivot as true,
    * so call this only on a PivotPredicate.
    */
   public long getPivot() {
      throw new AssertionError();
   }
   
   /**
    * Only FloatPivotPredicate overrides this. Every other predicate throws.
    */
   public double getFloatPivot() {
      throw new AssertionError();
   }
   
   /**
    * True for PivotPredicate and also for True and SingleValue, which carry no pivot. A true
    * answer therefore does not mean getPivot can be read.
    */
   public boolean isIntegerPivot() {
      return false;
   }
   
   /**
    * Among the shown classes, only FloatPivotPredicate returns true.
    */
   public boolean isFloatPivot() {
      return false;
   }
  
   /**
    * Computes the weakest precondition of the predicate, such that
    * its application to an abstract value will produce the same result
    * as applying the supplied operation and then the predicate to it.
    * 
    * When the operation's effect cannot be expressed by way of a predicate,
    * the operation must return {@link #singleValue}.
    */
   public abstract Predicate weakestPrecondition(OP1 op);

   /**
    * @see {@link #weakestPrecondition(OP1)}, non-float version.
    */
   public Predicate weakestPrecondition(OP2 op, long pivot) {
      // Thrown for every FloatPivotPredicate, since they override only the double overload. A
      // pivot of the wrong kind always ends here.
      throw new AssertionError("weakestPrecondition(long) unimplemented for " + this.getClass());
   }

   /**
    * @see {@link #weakestPrecondition(OP1)}, float version.
    */
   public Predicate weakestPrecondition(OP2 op, double pivot) {
      // Thrown for every PivotPredicate and for True, which override only the long overload.
      throw new AssertionError("weakestPrecondition(double) unimplemented for " + this.getClass());
   }
   
   /**
    * Restricts the predicate to a range of <code>size</code> bits, whose
    * sign extension depends on <code>signExtend</code>.
    * By default the predicate is returned unchanged.
    * @param signExtend Whether to extend sign bit of the integer.
    * @param size The bit range (i.e 8 bits, 32 bits, etc) 
    * @return The restricted predicate.
    */
   public Predicate restrict(boolean signExtend, int size) {
      // None of the shown subclasses override this, so size and sign extension never change a
      // predicate here.
      return this;
   }
   
   /**
    * Tests an abstract value against this predicate, interpreting it as the left operand.
    * @param av Left operand
    * @return A true {@link Ternary} iff every value of the abstract value
    * satisfies the predicate, false iff no value does, and maybe otherwise.
    */
   public abstract Ternary test(AbstractValue av);

   /**
    * Universal predicate, satisfied by every value.
    */
   public static class True extends Predicate {
      
      @Override
      public Type getType() {
         // No Type constant stands for the universal predicate, so code switching on getType must
         // handle null.
         return null;
      }

      @Override
      public boolean isIntegerPivot() {
         // Counts as integer, so the long overload applies and returns this. getPivot is still not
         // available.
         return true;
      }

      @Override
      public Predicate weakestPrecondition(OP1 op) {
         // A predicate that holds for every value still holds after any operation.
         return this;
      }

      @Override
      public Predicate weakestPrecondition(OP2 op, long pivot) {
         return this;
      }
      
      @Override
      public Ternary test(AbstractValue av) {
         return Ternary.TRUE;
      }
      
      @Override
      public String toString() {
         // The leading space, also used by SingleValue, sets these two apart from the "op pivot"
         // form of the comparison predicates.
         return " TOP";
      }
   }
   
   /**
    * Holds only for abstract values that denote exactly one integer. It is the fallback result of
    * weakestPrecondition and passes through both the long and double overloads unchanged.
    */
   public static class SingleValue extends Predicate {

      @Override
      public Type getType() {
         return Type.SINGLE_VALUE;
      }

      @Override
      public boolean isIntegerPivot() {
         return true;
      }

      @Override
      public Predicate weakestPrecondition(OP1 op) {
         // Returned unchanged for every operation, so once a chain of preconditions reaches
         // singleValue it stays there.
         return this;
      }

      @Override
      public Predicate weakestPrecondition(OP2 op, long pivot) {
         return this;
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double pivot) {
         return this;
      }
      
      @Override
      public Ternary test(AbstractValue av) {
         // A value that is not a single integer gives MAYBE, never FALSE. This predicate never
         // rules a value out.
         if (av.isSingleInteger())
            return Ternary.TRUE;
         else
            return Ternary.MAYBE;
      }
      
      @Override
      public String toString() {
         return " single value";
      }
   }
   
      /**
       * Predicate comparing a value against an integer pivot.
       */
      public static abstract class PivotPredicate extends Predicate {
         /**
          * Private with no setter, so a predicate never changes after construction.
          * weakestPrecondition builds a new predicate instead of editing this one.
          */
         private long pivot;
         
         public PivotPredicate(long pivot) {
            this.pivot = pivot;
         }
         
         public long getPivot() {
            return pivot;
         }
       
         @Override
         public boolean isIntegerPivot() {
            return true;
         }
      }

      /**
       * Holds when the operand equals the pivot. NEG, ADD and SUB are carried back exactly, and
       * the other operations give singleValue.
       */
      public static class Equals extends PivotPredicate {

         public Equals(long pivot) {
            super(pivot);
         }

         @Override
         public Type getType() {
            return Type.EQUALS;
         }

         @Override
         public Predicate weakestPrecondition(OP1 op) {
            switch (op) {
            case NEG:
               // -X == p <=> X == -p. For example, p = 4 gives X == -4. In Java, negating
               // Long.MIN_VALUE yields Long.MIN_VALUE itself.
               return new Equals(-getPivot());
            case BNOT:
            // Bitwise and logical not are not carried back as a pivot comparison. The weaker
            // singleValue is returned instead.
            case LNOT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // Internal operators
            case MIN:
            case MAX:
               // With assertions enabled this fails at once. Without them the break leads to the
               // AssertionError below, so MIN and MAX throw either way.
               assert false : "internal operators cannot be refined";
               break;
            // Casts and conversions
            case TRUNC:
            case CEIL:
            case FLOOR:
            case ROUND:
            case INT_TO_REAL:
            // Conversions and roundings between integer and real are handled like BNOT.
            case REAL_TO_INT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            }
            // Reached only by MIN, MAX, or an OP1 constant with no case above. An operator added
            // to OP1 without a case in every subclass makes each call with it throw here.
            throw new AssertionError();
         }
         
         @Override
         public Predicate weakestPrecondition(OP2 op, long lpivot) {
            switch (op) {
            /********* ARITHMETIC ********/
            case ADD: // (X + C == p) <=> (X == p - C)
               // For example, with p = 10 and C = 3: X + 3 == 10 <=> X == 7. The new pivot is
               // plain long arithmetic and wraps on overflow.
               return new Equals(getPivot() - lpivot);
            case SUB: // (X - C == p) <=> (X == p + C)
               return new Equals(getPivot() + lpivot);

            // After this point, we cannot apply a refinement.
            case MUL:
            // From here on, the operand is not recovered from the result as one comparison, so
            // singleValue is returned.
            case DIV:
            case MOD:
            /********** BITWISE **********/
            case AND:
            case OR:
            case XOR:
            /********* COMPARISON ********/
            case EQ:
            case GT:
            case GE:
            /**** FLOAT COMPARISON *******/
            case FEQ:
            case FGT:
            case FGE:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
            case SUBSETEQ:
            case WIDEN:
            case NARROW:
            case JOIN:
            case MEET:
               // The internal operators fall out of the switch after the assertion, so they reach
               // the AssertionError below even with assertions off.
               assert false : "internal operators cannot be refined";
            }
            throw new AssertionError();
         }
         
         @Override
         public Ternary test(AbstractValue leftOperand) {
            // fromLong builds the pivot in the operand's own abstract domain, so EQUALS compares
            // like with like. The result is read as TRUE, FALSE or MAYBE.
            AbstractValue res = AbstractOperation.EQUALS(leftOperand, leftOperand.fromLong(getPivot()));
            return res.toTernary();
         }
         
         @Override
         public String toString() {
            return "== " + getPivot();
         }
      }
      
      /**
       * Holds when the operand is strictly below the pivot.
       */
      public static class LessThan extends PivotPredicate {

         public LessThan(long pivot) {
            super(pivot);
         }

         @Override
         public Type getType() {
            return Type.LESS_THAN;
         }

         @Override
         public Predicate weakestPrecondition(OP1 op) {
            switch (op) {
            case NEG:
               // -X < p <=> X > -p. Negation flips the direction and keeps strictness. For
               // example, p = 5 gives X > -5.
               return new GreaterThan(-getPivot());
            case BNOT:
            case LNOT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // Internal operators
            case MIN:
            case MAX:
               assert false : "internal operators cannot be refined";
               break;
            // Casts and conversions
            case TRUNC:
            case CEIL:
            case FLOOR:
            case ROUND:
            case INT_TO_REAL:
            case REAL_TO_INT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            }
            throw new AssertionError();
         }
         
         @Override
         public Predicate weakestPrecondition(OP2 op, long lpivot) {
            switch (op) {
            /********* ARITHMETIC ********/
            case ADD: // (X + C < p) <=> (X < p - C)
               // For example, with p = 10 and C = 3: X + 3 < 10 <=> X < 7.
               return new LessThan(getPivot() - lpivot);
            case SUB: // (X - C < p) <=> (X < p + C)
               // For example, with p = 10 and C = 3: X - 3 < 10 <=> X < 13.
               return new LessThan(getPivot() + lpivot);

            // After this point, we cannot apply a refinement.
            case MUL:
            case DIV:
            case MOD:
            /********** BITWISE **********/
            case AND:
            case OR:
            case XOR:
            /********* COMPARISON ********/
            case EQ:
            case GT:
            case GE:
            /**** FLOAT COMPARISON *******/
            case FEQ:
            case FGT:
            case FGE:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
            case SUBSETEQ:
            case WIDEN:
            case NARROW:
            case JOIN:
            case MEET:
               assert false : "internal operators cannot be refined";
            }
            throw new AssertionError();
         }
         
         @Override
         public Ternary test(AbstractValue leftOperand) {
            // The operand is always the left side, so this asks whether operand < pivot.
            AbstractValue res = AbstractOperation.LESS_THAN(leftOperand, leftOperand.fromLong(getPivot()));
            return res.toTernary();
         }
         
         @Override
         public String toString() {
            return "< " + getPivot();
         }
      }
      
      /**
       * Non-strict counterpart of LessThan. NEG maps it to GreaterEqual.
       */
      public static class LessEqual extends PivotPredicate {
   
         public LessEqual(long pivot) {
            super(pivot);
         }
   
         @Override
         public Type getType() {
            return Type.LESS_EQUAL;
         }
   
         @Override
         public Predicate weakestPrecondition(OP1 op) {
            switch (op) {
            case NEG:
               // -X <= p <=> X >= -p. For example, p = 3 gives X >= -3.
               return new GreaterEqual(-getPivot());
            case BNOT:
            case LNOT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // Internal operators
            case MIN:
            case MAX:
               assert false : "internal operators cannot be refined";
               break;
            // Casts and conversions
            case TRUNC:
            case CEIL:
            case FLOOR:
            case ROUND:
            case INT_TO_REAL:
            case REAL_TO_INT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            }
            throw new AssertionError();
         }
         
         @Override
         public Predicate weakestPrecondition(OP2 op, long lpivot) {
            switch (op) {
            /********* ARITHMETIC ********/
            case ADD: // (X + C <= p) <=> (X <= p - C)
               // For example, with p = 0 and C = 5: X + 5 <= 0 <=> X <= -5.
               return new LessEqual(getPivot() - lpivot);
            case SUB: // (X - C <= p) <=> (X <= p + C)
               return new LessEqual(getPivot() + lpivot);
   
            // After this point, we cannot apply a refinement.
            case MUL:
            case DIV:
            case MOD:
            /********** BITWISE **********/
            case AND:
            case OR:
            case XOR:
            /********* COMPARISON ********/
            case EQ:
            case GT:
            case GE:
            /**** FLOAT COMPARISON *******/
            case FEQ:
            case FGT:
            case FGE:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
            case SUBSETEQ:
            case WIDEN:
            case NARROW:
            case JOIN:
            case MEET:
               assert false : "internal operators cannot be refined";
            }
            throw new AssertionError();
         }
         
         @Override
         public Ternary test(AbstractValue leftOperand) {
            AbstractValue res = AbstractOperation.LESS_EQUAL(leftOperand, leftOperand.fromLong(getPivot()));
            return res.toTernary();
         }
         
         @Override
         public String toString() {
            return "<= " + getPivot();
         }
      }
      
      /**
       * Holds when the operand is strictly above the pivot.
       */
      public static class GreaterThan extends PivotPredicate {

         public GreaterThan(long pivot) {
            super(pivot);
         }

         @Override
         public Type getType() {
            return Type.GREATER_THAN;
         }

         @Override
         public Predicate weakestPrecondition(OP1 op) {
            switch (op) {
            case NEG:
               // -X > p <=> X < -p. For example, p = -2 gives X < 2.
               return new LessThan(-getPivot());
            case BNOT:
            case LNOT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // Internal operators
            case MIN:
            case MAX:
               assert false : "internal operators cannot be refined";
               break;
            // Casts and conversions
            case TRUNC:
            case CEIL:
            case FLOOR:
            case ROUND:
            case INT_TO_REAL:
            case REAL_TO_INT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            }
            throw new AssertionError();
         }

         @Override
         public Predicate weakestPrecondition(OP2 op, long lpivot) {
            switch (op) {
            /********* ARITHMETIC ********/
            case ADD: // (X + C > p) <=> (X > p - C)
               // For example, with p = 10 and C = -4: X + (-4) > 10 <=> X > 14.
               return new GreaterThan(getPivot() - lpivot);
            case SUB: // (X - C > p) <=> (X > p + C)
               return new GreaterThan(getPivot() + lpivot);

            // After this point, we cannot apply a refinement.
            case MUL:
            case DIV:
            case MOD:
            /********** BITWISE **********/
            case AND:
            case OR:
            case XOR:
            /********* COMPARISON ********/
            case EQ:
            case GT:
            case GE:
            /**** FLOAT COMPARISON *******/
            case FEQ:
            case FGT:
            case FGE:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
            case SUBSETEQ:
            case WIDEN:
            case NARROW:
            case JOIN:
            case MEET:
               assert false : "internal operators cannot be refined";
            }
            throw new AssertionError();
         }
         
         @Override
         public Ternary test(AbstractValue leftOperand) {
            AbstractValue res = AbstractOperation.GREATER_THAN(leftOperand, leftOperand.fromLong(getPivot()));
            return res.toTernary();
         }
         
         @Override
         public String toString() {
            return "> " + getPivot();
         }
      }
      
      /**
       * Non-strict counterpart of GreaterThan. NEG maps it to LessEqual.
       */
      public static class GreaterEqual extends PivotPredicate {

         public GreaterEqual(long pivot) {
            super(pivot);
         }

         @Override
         public Type getType() {
            return Type.GREATER_EQUAL;
         }

         @Override
         public Predicate weakestPrecondition(OP1 op) {
            switch (op) {
            case NEG:
               // -X >= p <=> X <= -p. For example, p = 7 gives X <= -7.
               return new LessEqual(-getPivot());
            case BNOT:
            case LNOT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // Internal operators
            case MIN:
            case MAX:
               assert false : "internal operators cannot be refined";
               break;
            // Casts and conversions
            case TRUNC:
            case CEIL:
            case FLOOR:
            case ROUND:
            case INT_TO_REAL:
            case REAL_TO_INT:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            }
            throw new AssertionError();
         }

         @Override
         public Predicate weakestPrecondition(OP2 op, long lpivot) {
            switch (op) {
            /********* ARITHMETIC ********/
            case ADD: // (X + C >= p) <=> (X >= p - C)
               return new GreaterEqual(getPivot() - lpivot);
            case SUB: // (X - C >= p) <=> (X >= p + C)
               // For example, with p = 1 and C = 2: X - 2 >= 1 <=> X >= 3.
               return new GreaterEqual(getPivot() + lpivot);

            // After this point, we cannot apply a refinement.
            case MUL:
            case DIV:
            case MOD:
            /********** BITWISE **********/
            case AND:
            case OR:
            case XOR:
            /********* COMPARISON ********/
            case EQ:
            case GT:
            case GE:
            /**** FLOAT COMPARISON *******/
            case FEQ:
            case FGT:
            case FGE:
               // Cannot express predicate anymore
               return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
            case SUBSETEQ:
            case WIDEN:
            case NARROW:
            case JOIN:
            case MEET:
               assert false : "internal operators cannot be refined";
            }
            throw new AssertionError();
         }
         
         @Override
         public Ternary test(AbstractValue leftOperand) {
            AbstractValue res = AbstractOperation.GREATER_EQUAL(leftOperand, leftOperand.fromLong(getPivot()));
            return res.toTernary();
         }
       
         @Override
         public String toString() {
            return ">= " + getPivot();
         }
      }

   /**
    * Base for the predicates with a double pivot. getType returns the same constants as the
    * integer predicates, so isFloatPivot is what separates the two families.
    */
   public static abstract class FloatPivotPredicate extends Predicate {
      /**
       * Private with no setter, so the pivot is fixed at construction.
       */
      private double pivot;
      
      public FloatPivotPredicate(double pivot) {
         this.pivot = pivot;
      }
      
      public double getFloatPivot() {
         return pivot;
      }
      
      @Override
      public boolean isFloatPivot() {
         return true;
      }
   }
   
   /**
    * Float counterpart of Equals, built on a double pivot.
    */
   public static class FloatEquals extends FloatPivotPredicate {
      public FloatEquals(double pivot) {
         super(pivot);
      }
      
      @Override
      public Type getType() {
         return Type.EQUALS;
      }
      
      @Override
      public Predicate weakestPrecondition(OP1 op) {
         switch (op) {
         case NEG:
            // -X == p <=> X == -p, in double arithmetic.
            return new FloatEquals(-getFloatPivot());
         case BNOT:
         case LNOT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // Internal operators
         case MIN:
         case MAX:
            assert false : "internal operators cannot be refined";
            break;
            // Casts and conversions
         case TRUNC:
         case CEIL:
         case FLOOR:
         case ROUND:
         case INT_TO_REAL:
         case REAL_TO_INT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
         }
         throw new AssertionError();
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double lpivot) {
         switch (op) {
            /********* ARITHMETIC ********/
         case ADD: // (X + C == p) <=> (X == p - C)
            // For example, with p = 2.5 and C = 1.0: X + 1.0 == 2.5 <=> X == 1.5. The new pivot is
            // a double subtraction and is rounded like any double result.
            return new FloatEquals(getFloatPivot() - lpivot);
         case SUB: // (X - C == p) <=> (X == p + C)
            return new FloatEquals(getFloatPivot() + lpivot);
            
            // After this point, we cannot apply a refinement.
         case MUL:
         case DIV:
         case MOD:
            /********** BITWISE **********/
         case AND:
         case OR:
         case XOR:
            /********* COMPARISON ********/
         case EQ:
         case GT:
         case GE:
            /**** FLOAT COMPARISON *******/
         case FEQ:
         case FGT:
         case FGE:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
         case SUBSETEQ:
         case WIDEN:
         case NARROW:
         case JOIN:
         case MEET:
            assert false : "internal operators cannot be refined";
         }
         throw new AssertionError();
      }
      
      @Override
      public Ternary test(AbstractValue leftOperand) {
         // The pivot becomes a float interval from the pivot to itself, a one-point value built in
         // the operand's own domain by fromFloatInterval.
         AbstractValue res = AbstractOperation.EQUALS(leftOperand, leftOperand.fromFloatInterval(new FloatInterval(getFloatPivot(), getFloatPivot(), false, false)));
         return res.toTernary();
      }
      
      @Override
      public String toString() {
         return "== " + getFloatPivot();
      }
   }
      
   public static class FloatLessThan extends FloatPivotPredicate {
      
      public FloatLessThan(double pivot) {
         super(pivot);
      }
      
      @Override
      public Type getType() {
         return Type.LESS_THAN;
      }
      
      @Override
      public Predicate weakestPrecondition(OP1 op) {
         switch (op) {
         case NEG:
            // -X < p <=> X > -p. For example, p = 1.5 gives X > -1.5.
            return new FloatGreaterThan(-getFloatPivot());
         case BNOT:
         case LNOT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // Internal operators
         case MIN:
         case MAX:
            assert false : "internal operators cannot be refined";
            break;
            // Casts and conversions
         case TRUNC:
         case CEIL:
         case FLOOR:
         case ROUND:
         case INT_TO_REAL:
         case REAL_TO_INT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
         }
         throw new AssertionError();
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double lpivot) {
         switch (op) {
            /********* ARITHMETIC ********/
         case ADD: // (X + C < p) <=> (X < p - C)
            // For example, with p = 0.5 and C = 0.25: X + 0.25 < 0.5 <=> X < 0.25.
            return new FloatLessThan(getFloatPivot() - lpivot);
         case SUB: // (X - C < p) <=> (X < p + C)
            return new FloatLessThan(getFloatPivot() + lpivot);
            
            // After this point, we cannot apply a refinement.
         case MUL:
         case DIV:
         case MOD:
            /********** BITWISE **********/
         case AND:
         case OR:
         case XOR:
            /********* COMPARISON ********/
         case EQ:
         case GT:
         case GE:
            /**** FLOAT COMPARISON *******/
         case FEQ:
         case FGT:
         case FGE:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
         case SUBSETEQ:
         case WIDEN:
         case NARROW:
         case JOIN:
         case MEET:
            assert false : "internal operators cannot be refined";
         }
         throw new AssertionError();
      }
      
      @Override
      public Ternary test(AbstractValue leftOperand) {
         // Same one-point interval as FloatEquals.test, compared with LESS_THAN.
         AbstractValue res = AbstractOperation.LESS_THAN(leftOperand,
                  leftOperand.fromFloatInterval(new FloatInterval(getFloatPivot(), getFloatPivot(), false, false)));
         return res.toTernary();
      }
      
      @Override
      public String toString() {
         return "< " + getFloatPivot();
      }
   }
   
   public static class FloatLessEqual extends FloatPivotPredicate {
      
      public FloatLessEqual(double pivot) {
         super(pivot);
      }
      
      @Override
      public Type getType() {
         return Type.LESS_EQUAL;
      }
      
      @Override
      public Predicate weakestPrecondition(OP1 op) {
         switch (op) {
         case NEG:
            // -X <= p <=> X >= -p.
            return new FloatGreaterEqual(-getFloatPivot());
         case BNOT:
         case LNOT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // Internal operators
         case MIN:
         case MAX:
            assert false : "internal operators cannot be refined";
            break;
            // Casts and conversions
         case TRUNC:
         case CEIL:
         case FLOOR:
         case ROUND:
         case INT_TO_REAL:
         case REAL_TO_INT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
         }
         throw new AssertionError();
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double lpivot) {
         switch (op) {
            /********* ARITHMETIC ********/
         case ADD: // (X + C <= p) <=> (X <= p - C)
            // For example, with p = 1.0 and C = 0.5: X + 0.5 <= 1.0 <=> X <= 0.5.
            return new FloatLessEqual(getFloatPivot() - lpivot);
         case SUB: // (X - C <= p) <=> (X <= p + C)
            return new FloatLessEqual(getFloatPivot() + lpivot);
            
            // After this point, we cannot apply a refinement.
         case MUL:
         case DIV:
         case MOD:
            /********** BITWISE **********/
         case AND:
         case OR:
         case XOR:
            /********* COMPARISON ********/
         case EQ:
         case GT:
         case GE:
            /**** FLOAT COMPARISON *******/
         case FEQ:
         case FGT:
         case FGE:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
         case SUBSETEQ:
         case WIDEN:
         case NARROW:
         case JOIN:
         case MEET:
            assert false : "internal operators cannot be refined";
         }
         throw new AssertionError();
      }
      
      @Override
      public Ternary test(AbstractValue leftOperand) {
         AbstractValue res = AbstractOperation.LESS_EQUAL(leftOperand,
                  leftOperand.fromFloatInterval(new FloatInterval(getFloatPivot(), getFloatPivot(), false, false)));
         return res.toTernary();
      }
      
      @Override
      public String toString() {
         return "<= " + getFloatPivot();
      }
   }
   
   public static class FloatGreaterThan extends FloatPivotPredicate {
      
      public FloatGreaterThan(double pivot) {
         super(pivot);
      }
      
      @Override
      public Type getType() {
         return Type.GREATER_THAN;
      }
      
      @Override
      public Predicate weakestPrecondition(OP1 op) {
         switch (op) {
         case NEG:
            // -X > p <=> X < -p.
            return new FloatLessThan(-getFloatPivot());
         case BNOT:
         case LNOT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // Internal operators
         case MIN:
         case MAX:
            assert false : "internal operators cannot be refined";
            break;
            // Casts and conversions
         case TRUNC:
         case CEIL:
         case FLOOR:
         case ROUND:
         case INT_TO_REAL:
         case REAL_TO_INT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
         }
         throw new AssertionError();
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double lpivot) {
         switch (op) {
            /********* ARITHMETIC ********/
         case ADD: // (X + C > p) <=> (X > p - C)
            // For example, with p = 3.0 and C = 1.0: X + 1.0 > 3.0 <=> X > 2.0.
            return new FloatGreaterThan(getFloatPivot() - lpivot);
         case SUB: // (X - C > p) <=> (X > p + C)
            return new FloatGreaterThan(getFloatPivot() + lpivot);
            
            // After this point, we cannot apply a refinement.
         case MUL:
         case DIV:
         case MOD:
            /********** BITWISE **********/
         case AND:
         case OR:
         case XOR:
            /********* COMPARISON ********/
         case EQ:
         case GT:
         case GE:
            /**** FLOAT COMPARISON *******/
         case FEQ:
         case FGT:
         case FGE:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
         case SUBSETEQ:
         case WIDEN:
         case NARROW:
         case JOIN:
         case MEET:
            assert false : "internal operators cannot be refined";
         }
         assert false;
         return null;
      }
      
      @Override
      public Ternary test(AbstractValue leftOperand) {
         AbstractValue res = AbstractOperation.GREATER_THAN(leftOperand,
                  leftOperand.fromFloatInterval(new FloatInterval(getFloatPivot(), getFloatPivot(), false, false)));
         return res.toTernary();
      }
      
      @Override
      public String toString() {
         return "> " + getFloatPivot();
      }
   }
   
   public static class FloatGreaterEqual extends FloatPivotPredicate {
      
      public FloatGreaterEqual(double pivot) {
         super(pivot);
      }
      
      @Override
      public Type getType() {
         return Type.GREATER_EQUAL;
      }
      
      @Override
      public Predicate weakestPrecondition(OP1 op) {
         switch (op) {
         case NEG:
            // -X >= p <=> X <= -p.
            return new FloatLessEqual(-getFloatPivot());
         case BNOT:
         case LNOT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // Internal operators
         case MIN:
         case MAX:
            assert false : "internal operators cannot be refined";
            break;
            // Casts and conversions
         case TRUNC:
         case CEIL:
         case FLOOR:
         case ROUND:
         case INT_TO_REAL:
         case REAL_TO_INT:
            // Cannot express predicate anymore
            return Predicate.singleValue;
         }
         throw new AssertionError();
      }
      
      @Override
      public Predicate weakestPrecondition(OP2 op, double lpivot) {
         switch (op) {
            /********* ARITHMETIC ********/
         case ADD: // (X + C >= p) <=> (X >= p - C)
            // For example, with p = 0.0 and C = -2.0: X + (-2.0) >= 0.0 <=> X >= 2.0.
            return new FloatGreaterEqual(getFloatPivot() - lpivot);
         case SUB: // (X - C >= p) <=> (X >= p + C)
            return new FloatGreaterEqual(getFloatPivot() + lpivot);
            
            // After this point, we cannot apply a refinement.
         case MUL:
         case DIV:
         case MOD:
            /********** BITWISE **********/
         case AND:
         case OR:
         case XOR:
            /********* COMPARISON ********/
         case EQ:
         case GT:
         case GE:
            /**** FLOAT COMPARISON *******/
         case FEQ:
         case FGT:
         case FGE:
            // Cannot express predicate anymore
            return Predicate.singleValue;
            // These specialized ops are
            // only meant for value updates.
         case SUBSETEQ:
         case WIDEN:
         case NARROW:
         case JOIN:
         case MEET:
            assert false : "internal operators cannot be refined";
         }
         throw new AssertionError();
      }
      
      @Override
      public Ternary test(AbstractValue leftOperand) {
         AbstractValue res =
                  AbstractOperation.GREATER_EQUAL(leftOperand,
                           leftOperand.fromFloatInterval(new FloatInterval(getFloatPivot(), getFloatPivot(),
                                    false, false)));
         return res.toTernary();
      }
      
      @Override
      public String toString() {
         return ">= " + getFloatPivot();
      }
   }
}
