/*
 * Nested interfaces describing formula trees, split into an LTL family and a CTL family whose
 * operands stay within their own family. Two-operand nodes expose left() and right(), one-operand
 * nodes only right(), and atomic propositions none, so code can walk any formula by recursing on
 * these accessors.
 */
package arcade.util;

public interface TemporalProperty {
	
	public static interface LTL extends TemporalProperty {
		
		public static interface And extends LTL {
			
			public LTL left();
			
			public LTL right();
		}
		
		public static interface AtomicProposition extends LTL {
		}
		
		public static interface Not extends LTL {
			
			public LTL right();
		}
		
		public static interface U extends LTL {
			
			public LTL left();
			
			public LTL right();
		}
		
		public static interface X extends LTL {
			
			public LTL right();
		}
	}
	
	public static interface CTL extends TemporalProperty {
		
		public static interface And extends CTL {
			
			public CTL left();
			
			public CTL right();
		}
		
		public static interface AtomicProposition extends CTL {
		}
		
		public static interface EG extends CTL {
			
			public CTL right();
		}
		
		public static interface EU extends CTL {
			
			public CTL left();
			
			public CTL right();
		}
		
		public static interface EX extends CTL {
			
			public CTL right();
		}
		
		public static interface Not extends CTL {
			
			public CTL right();
		}
	}
}
