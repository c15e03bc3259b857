/*
 * Wraps a native Z3 sort handle, with one final subclass per sort kind; newSort asks the library
 * for the kind and picks the matching subclass. Each subclass constructor lets the base
 * constructor take a reference and store the handles first, then asserts through isKind that the
 * library reports the expected kind. Equality and text form are delegated to the library, and the
 * reference is released once in finalize.
 */
package arcade.util.solvers.z3;

/**
 * Sort type wrapper class.
 * These are all immutable.
 *
 */
public abstract class Z3Sort extends Z3Ast {
	private final Z3Header.Z3Context contextPointer;
	private Z3Header.Z3Sort sortPointer;
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Z3Sort)
		{
			// Equality is decided by the library on the two sort handles in this object's context;
			// any non-Z3Sort, including null, is unequal.
			if (LIB.isEqSort(contextPointer, getSortPointer(), ((Z3Sort )obj).getSortPointer())==1)
			{
				return true;
			}
			else
				return false;
		}
		return false;
	}

	/**
	 * @see arcade.util.solvers.z3.Z3Ast#toString()
	 */
	@Override
    public String toString() {
		return LIB.sortToString(contextPointer, getSortPointer());

	}
	protected Z3Sort(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
	{
		this.contextPointer=contextPointer;
		this.sortPointer = sortPointer;
		// Each instance holds this one reference until finalize releases it; checkError then
		// surfaces any failure from the call.
		Z3Context.incRef(contextPointer, sortPointer);
		checkError();
	}
	@Override
	protected void finalize() throws Throwable {
		if (sortPointer!=null)
		{
			Z3Context.decRef(contextPointer, sortPointer);
			checkError();
			// Clearing the handle keeps a second finalize from releasing it again.
			sortPointer=null;
		}
		super.finalize();
	}

	/**
	 * @see arcade.util.solvers.z3.Z3Ast#getContextPointer()
	 */
	@Override
	protected Z3Header.Z3Context getContextPointer(){
		return contextPointer;
	}

	/**
	 * @see arcade.util.solvers.z3.Z3Ast#getAstPointer()
	 */
	@Override
	Z3Header.Z3Ast getAstPointer() {
		return LIB.sortToAst(getContextPointer(), getSortPointer());
	}

	Z3Header.Z3Sort getSortPointer()
	{
		return sortPointer;
	}


	/**
	 * Factory creation
	 * Extract the type from the pointer
	 */
	static Z3Sort newSort(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
	{
		// The kind is read from the library each time; for example a BOOL kind yields a Bool
		// wrapper over the same handle.
		Z3Header.SortKind kind = LIB.getSortKind(contextPointer, sortPointer);
		Z3Sort res = null;
		 switch (kind) {
         case UNINTERPRETED:
        	 res = new Uninterpreted(sortPointer,contextPointer);
             break;
         case BOOL:
        	 res = new Bool(sortPointer,contextPointer);
             break;
         case INT:
        	 res = new Int(sortPointer,contextPointer);
             break;
         case REAL:
        	 res = new Real(sortPointer,contextPointer);
             break;
         case BV:
        	 res = new Bv(sortPointer,contextPointer);
             break;
         // Only UNINTERPRETED, BOOL, INT, REAL and BV build a wrapper; for the kinds from here
         // down res stays null, so newSort returns null with assertions disabled and throws
         // AssertionError with them enabled.
         case ARRAY:
         	 assert(false);
             break;
         case DATATYPE:
         	 assert(false);
             break;
         case RELATION:
             assert(false);
             break;
         case FINITE_DOMAIN:
          	 assert(false);
             break;
         case UNKNOWN:
        	 assert(false):"Z3 returned unknown sort. Why?";
             break;
         default:
        	 assert(false):"Z3Sort.newSort() is not exaustive.";
             break;
		 }
		 return res;
	}

	 protected boolean isKind(Z3Header.SortKind kind)
	 {
		 // Queries the library on every call, so it reflects the handle's kind rather than the
		 // Java subclass.
		 if (LIB.getSortKind(getContextPointer(), getSortPointer()) ==kind)
		 {
			 return true;
		 }
		 return false;
	 }
     /** Boolean sort type  */
     public static final class Bool extends Z3Sort {
    	 Bool(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
			 // Runs after super has stored the handle, so isKind can read it.
			 assert(isKind(Z3Header.SortKind.BOOL)):"Z3Sort.Bool must be of BOOL kind";
    	 }
     }
     /** Integer sort type  */
     public static final class Int extends Z3Sort {

    	 Int(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
			 assert(isKind(Z3Header.SortKind.INT)):"Z3Sort.Int must be of INT kind";
    	 }
     }
     /** Rational sort type */
     public static final class Real extends Z3Sort {
    	 Real(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
    		 assert(isKind(Z3Header.SortKind.REAL)):"Z3Sort.Real must be of REAL kind";
    	 }
     }
     /** Bit vector sort type */
     public static final class Bv extends Z3Sort {
    	 Bv(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
    		 assert(isKind(Z3Header.SortKind.BV)):"Z3Sort.Bv must be of BV kind";
    	 }
    	 public Integer getSize()
    	 {
    		 // Width in bits as reported by the library for this bit-vector sort.
    		 return LIB.getBvSortSize(getContextPointer(), getSortPointer());
    	 }
     }
     /**
      * Not built by newSort, whose ARRAY case builds nothing.
      */
     public static final class Array extends Z3Sort {
    	 Array(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
    		 assert(isKind(Z3Header.SortKind.ARRAY)):"Z3Sort.Array must be of ARRAY kind";
    	 }
     }

     /** Sort type for an uninterpreted Whole type */
     public static final class Uninterpreted extends Z3Sort {

    	 Uninterpreted(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
    		 assert(isKind(Z3Header.SortKind.UNINTERPRETED)):"Z3Sort.Uninterpreted must be of UNINTERPRETED kind";
    	 }
     }
     /** Sort type for an enum type */
     public static final class Enumeration extends Z3Sort {
    	 /**
    	  * Unlike the other subclasses, this constructor checks no kind, and newSort never builds
    	  * it.
    	  */
    	 Enumeration(Z3Header.Z3Sort sortPointer,Z3Header.Z3Context contextPointer)
    	 {
    		 super(sortPointer, contextPointer);
    	 }
     }
}
