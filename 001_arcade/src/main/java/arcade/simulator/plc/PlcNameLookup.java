package arcade.simulator.plc;

/** Abstract interface for name-keyed lookup from a scope.
 * 
 * Mostly used for symbol table handling (declaration, name resolution)
 * during parsing.
 *
 */
public interface PlcNameLookup 
{
	/**
	 * Lookup identifier by name
	 */
	PlcIdentifier lookupIdentifier(String identifier);
	
	/**
	 * Lookup identifier with specified class in name space.
	 */
	PlcIdentifier lookupIdentifier(PlcIdentifier.IdentifierClass idetifierClass, String identifier);
}
