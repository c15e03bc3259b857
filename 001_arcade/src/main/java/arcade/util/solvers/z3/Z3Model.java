package arcade.util.solvers.z3;

import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Z3 Model Object.
 * Model is an interpretation of constants in formulas.
 */
public class Z3Model{
	private static final Z3Header LIB = Z3Header.INSTANCE;
	private final Z3Header.Z3Context contextPointer;
	private Z3Header.Z3Model modelPointer;

	Z3Model(Z3Header.Z3Model modelPointer,Z3Header.Z3Context contextPointer)
	{
		// Checked only when run with -ea. Without it, a null pointer goes on to incRef.
		assert(modelPointer != null ) && (contextPointer!= null);
		Z3Context.incRef(contextPointer,modelPointer);
		this.modelPointer = modelPointer;
		this.contextPointer = contextPointer;
	}

    /**
     * Get Interpretation for a constant.
     */
    public Z3Ast getConstInterp(Z3FuncDecl a)
    {
		Z3Header.Z3Ast pointer = LIB.modelGetConstInterp(getContextPointer(), getModelPointer(),a.getFuncDeclPointer());
		// Counts up before wrapping and down after, so the interpretation's net count is
		// unchanged.
		Z3Context.incRef(getContextPointer(), pointer);
		checkError();
		Z3Ast result = Z3Ast.newAst(pointer, getContextPointer());
		Z3Context.decRef(getContextPointer(), pointer);
		return result;
    }
	@Override
	public String toString() {
		return LIB.modelToString(getContextPointer(), getModelPointer());
	}
	/**
	 * number of constants that have an interpretation in the model
	 */
	public int getNumConsts()
	{
		// Constants are indexed from 0 to this count minus one. The keySet iterator relies on that
		// range.
		return LIB.modelGetNumConsts(getContextPointer(), getModelPointer());
	}
	/**
	 * Get the i-th constant in the model
	 */
	public Z3FuncDecl getConstDecl(int i)
	{
		Z3Header.Z3FuncDecl pointer = LIB.modelGetConstDecl(getContextPointer(), getModelPointer(), i);
		// Same balanced pattern: the Z3FuncDecl constructor takes its own reference before the
		// temporary one is dropped.
		Z3Context.incRef(getContextPointer(), pointer);
		// decl is a function declaration
		Z3FuncDecl result = new Z3FuncDecl(pointer, getContextPointer());
		Z3Context.decRef(getContextPointer(), pointer);
		return result;
	}
	/**
	 * get interpretation for decl
	 * @param t is the formula. Normally this should be a constant.
	 * @param modelCompletion true for populating the received model with an interpretation if none was provided.
	 * When the modelCompletion argument is false, then this function may return null if 't' does not have an interpretation in the model.
	 */
	public Z3App eval(Z3App t,boolean modelCompletion)
	{
		assert(false):"Still to be implemented";
		PointerByReference v = new PointerByReference();
		int ok =  LIB.modelEval(getContextPointer(), getModelPointer(), t.getAstPointer(), Z3Context.booleanToInt(modelCompletion), v.getPointer());
		if (ok==1)
		{
			return null;
		}
		return null;
	}
	private void checkError()
	{
		Z3Error.checkError(getContextPointer());
	}
	@Override
	protected void finalize() throws Throwable {
		if (modelPointer != null) {
			Z3Context.decRef(contextPointer, modelPointer);
			modelPointer = null;
		}
		super.finalize();
	}


	private Z3Header.Z3Context getContextPointer()
	{
		return contextPointer;
	}

	Z3Header.Z3Model getModelPointer() {
		return modelPointer;
	}
	/**
	 * Set of the constant declarations that have an interpretation in the model
	 *
	 */
    public Set<Z3FuncDecl> keySet() {
        // Live view of the model. Every size and hasNext call asks the native side for the count,
        // and next fetches by index.
        return new AbstractSet<Z3FuncDecl>() {


            @Override
            public Iterator<Z3FuncDecl> iterator() {
                return new Iterator<Z3FuncDecl>() {
                    private int i=0;

                    @Override
                    public boolean hasNext() {
                    	if (i<getNumConsts())
                    	{
                           	return true;
                    	}
                    	return false;

                    }

                    @Override
                    public Z3FuncDecl next() {

                         // Check hasNext first: next passes the index straight to the native call
                         // with no bounds test.
                         return getConstDecl(i++);
                    }

                    @Override
                    public void remove() {
                        // The view is read-only, so removal is refused.
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public int size() {
                return getNumConsts();
            }
        };
    }
}
