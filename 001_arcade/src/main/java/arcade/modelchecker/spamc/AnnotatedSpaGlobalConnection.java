/*
 * Same bookkeeping as AnnotatedSpaConnection, on a SpaGlobalConnection: a flag for each related
 * SpaConnection plus an override set by setUnused, read through isUsed, isUnused and
 * getConnections.
 */
package arcade.modelchecker.spamc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class AnnotatedSpaGlobalConnection extends SpaGlobalConnection{

	/** Collect all unused connections with unfulfilled invariants. */
	private boolean reallyUnused = false;

	private Map<SpaConnection, Boolean> transitionToUnusedMap = new HashMap<>();



	public AnnotatedSpaGlobalConnection(AbstractSpaNode source, AbstractSpaNode target) {
		super(source, target);

	}

	public void setUnused(boolean unused) {
		reallyUnused = unused;
	}

	public boolean isUsed() {
		Optional<Boolean> r = transitionToUnusedMap.values().stream().filter(x -> x == false).findAny();

		if (r.isPresent() && !reallyUnused){
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isUnused() {
		Optional<Boolean> r = transitionToUnusedMap.values().stream().filter(x -> x == true).findAny();

		if (!r.isPresent() && !reallyUnused){
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * A later call with an equal connection replaces its earlier flag, since the map keeps one
	 * value per key.
	 */
	public void addConnection(SpaConnection conn, boolean unused){
		transitionToUnusedMap.put(conn, unused);
	}

	public Stream<SpaConnection> getConnections(boolean unused) {
		// Keeps the keys whose stored flag equals the argument, so getConnections(true) streams
		// the connections recorded as unused.
		return transitionToUnusedMap.keySet().stream().filter(k -> !(transitionToUnusedMap.get(k) != unused));
	}

}
