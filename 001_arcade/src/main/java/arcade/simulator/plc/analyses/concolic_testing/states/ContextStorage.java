/*
 * FIFO queue of contexts waiting to be explored, plus one optional merge slot that is set and
 * cleared separately.
 */
package arcade.simulator.plc.analyses.concolic_testing.states;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ContextStorage {
	
	private List<ConcolicContext> contexts;
	private Optional<ConcolicContext> merge;
	
	public ContextStorage() {
		contexts = new ArrayList<>();
		merge = Optional.ofNullable(null);
	}
	
	public void store(ConcolicContext cc) {
		// Null contexts are ignored.
		if(cc != null) {
			this.contexts.add(cc);
		}
	}
	
	public boolean contains(ConcolicContext cc) {
		
		return false;
	}

	public ConcolicContext getMerge() {
		// Throws when no merge is set; check hasMerge first.
		return this.merge.get();
	}
	
	public void setMerge(ConcolicContext merge) {
		this.merge = Optional.ofNullable(merge);
	}

	public ConcolicContext getNext() {
		// Removing the head gives first-in first-out order; throws when the queue is empty.
		return this.contexts.remove(0);
	}

	public boolean isEmpty() {
		return this.contexts.isEmpty();
	}

	public int size() {
		return this.contexts.size();
	}

	public void clear() {
		// Leaves the merge slot untouched.
		this.contexts.clear();		
	}

	public boolean hasMerge() {
		return this.merge.isPresent();
	}

	public void clearMerge() {
		this.setMerge(null);		
	}


	
}
