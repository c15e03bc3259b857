/*
 * Records, for one connection, a used or unused flag for each related SpaConnection plus a
 * separate override flag; addConnection fills the map, getConnections streams the entries with a
 * given flag, and isUsed and isUnused combine both sources.
 */
package arcade.modelchecker.spamc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Extends the existing SpaConnection-class by an attribute to track the usage of this connection
 * during unrolling.
 */
public class AnnotatedSpaConnection extends SpaConnection {

    /** Collect all unused connections with unfulfilled invariants. */
    private boolean reallyUnused = false;

    private Map<SpaConnection, Boolean> transitionToUnusedMap = new HashMap<>();



    public AnnotatedSpaConnection(AbstractSpaNode source, AbstractSpaNode target) {
        super(source, target);

    }

    public void setUnused(boolean unused) {
        reallyUnused = unused;
    }

    public boolean isUsed() {
        // True only if some recorded flag is false and the override is off; an empty map gives
        // false.
        Optional<Boolean> r = transitionToUnusedMap.values().stream().filter(x -> x == false).findAny();

        if (r.isPresent() && !reallyUnused){
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isUnused() {
        // True if any recorded flag is true or the override is on, so a map holding both flags
        // makes isUsed and isUnused both true.
        Optional<Boolean> r = transitionToUnusedMap.values().stream().filter(x -> x == true).findAny();

        if (!r.isPresent() && !reallyUnused){
            return false;
        }
        else {
            return true;
        }
    }

    public void addConnection(SpaConnection conn, boolean unused){
        transitionToUnusedMap.put(conn, unused);
    }

    public Stream<SpaConnection> getConnections(boolean unused) {
        // Keeps the keys whose stored flag equals the argument.
        return transitionToUnusedMap.keySet().stream().filter(k -> !(transitionToUnusedMap.get(k) != unused));
    }
}
