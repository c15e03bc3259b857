package arcade.parser.plc.st;

import arcade.parser.plc.st.node.PExpression;
import arcade.parser.plc.st.node.Token;

/**
 * A pragma in ST code.
 */
public class Pragma {
    public static class Unknown extends Pragma {
    	Token token;
    	public Unknown(Token token) {
    		this.token = token;
    	}
    }
	
	public static class SetDialect extends Pragma {
		public Dialect dialect;
		public SetDialect(Dialect dialect) {
			this.dialect = dialect;
		}
	}
	
	public static class Deprecated extends Pragma {
	}
    
	public static class ContextSensitive extends Pragma {
		boolean contextSensitive;
		public ContextSensitive(boolean contextSensitive) {
			this.contextSensitive = contextSensitive;
		}
	}
	
	/**
	 * Shared base for conditions; being private, it can only be used through PreCondition or
	 * PostCondition, and checked set to false marks an unchecked condition.
	 */
	private static class Check extends Pragma {
		PExpression condition;
		boolean checked ;
		public Check(boolean checked, PExpression condition) {
			this.checked = checked;
			this.condition = condition;
		}
	}
	
	/* Pre-condition, checked or unchecked. */
	public static class PreCondition extends Check {
		public PreCondition(boolean checked, PExpression condition) { super(checked, condition); }
	}
	
	/* Post-condition, checked or unchecked. */
	public static class PostCondition extends Check {
		public PostCondition(boolean checked, PExpression condition) { super(checked, condition); }
	}
}
