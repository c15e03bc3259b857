/*
 * Holds the named elements of one level of a program tree: types, nested namespaces, enum values,
 * global variables and functions. It resolves names against them without regard to case. Each add
 * method stores an element under its upper-cased name and links this namespace to it as its
 * parent. Adding an enum type also copies its values into a flat table, so they resolve without a
 * type prefix. The nested Scope stacks namespaces so that a lookup falls back from the innermost
 * pushed namespace outward.
 */
package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;

public class PlcNamespace extends PlcIdentifier implements PlcNameLookup {

	/**
	 * All five maps are keyed by names upper-cased with Locale.ENGLISH, so "Motor" and "MOTOR"
	 * collide; the fixed locale keeps keys the same whatever the default locale is.
	 */
	private final Map<String, PlcType> types = new HashMap<>();
	private final Map<String, PlcNamespace> namespaces = new HashMap<>();
	private final Map<String, PlcEnumValue> enumValues = new HashMap<>();
	private final Map<String, PlcGlobalVariable> globalVariables = new HashMap<>();
	private final Map<String, PlcIdentifier> functions = new HashMap<>();

	public PlcNamespace(String identifierName, PlcSourcePosition position) {
		super(identifierName, position);
	}

	/**
	 * Every add method calls this hook before storing the element; RootNamespace overrides it to
	 * do nothing.
	 */
	protected void doSetParent(PlcIdentifier child) {
		child.setParent(this);
	}

	@Override
	public IdentifierClass getIdentifierClass() {
		return IdentifierClass.NAMESPACE;
	}

	public boolean addType(PlcType type) {
		return addType(type.getTypeName(), type);
	}

	/**
	 * On a duplicate name this fails with an AssertionError when assertions are enabled; otherwise
	 * it returns false and keeps the existing entry. Enum values are registered before the type
	 * itself is stored.
	 */
	public boolean addType(String name, PlcType type) {
		name = name.toUpperCase(Locale.ENGLISH);
		if (types.get(name) != null) {
			assert false : "addType(): " + name;
			return false;
		}

		if (type instanceof PlcTypeEnum && !addEnumType((PlcTypeEnum) type)) {
			return false;
		}

		doSetParent(type);
		types.put(name, type);

		return true;
	}

	public boolean addFunction(PlcIdentifier function) {
		return addFunction(function.getIdentifierName(), function);
	}

	/**
	 * A duplicate follows the same rule as in addType: an assertion failure, or false with the
	 * first entry kept.
	 */
	public boolean addFunction(String name, PlcIdentifier function) {
		name = name.toUpperCase(Locale.ENGLISH);
		if (functions.get(name) != null) {
			assert false : "addFunction(): " + name;
			return false;
		}

		doSetParent(function);
		functions.put(name, function);

		return true;
	}

	public boolean addGlobalVariable(PlcGlobalVariable var) {
		return addGlobalVariable(var.getIdentifierName(), var);
	}

	/**
	 * Unlike the other add methods, a duplicate here just returns false with no assertion, so the
	 * caller decides how to report it.
	 */
	public boolean addGlobalVariable(String name, PlcGlobalVariable var) {
		name = name.toUpperCase(Locale.ENGLISH);
		if (globalVariables.get(name) != null) {
			return false;
		}

		doSetParent(var);
		globalVariables.put(name, var);

		return true;
	}

	/**
	 * A namespace can only be registered under its own name; there is no overload that takes a
	 * separate key.
	 */
	public boolean addNamespace(PlcNamespace namespace) {
		String name = namespace.getIdentifierName().toUpperCase(Locale.ENGLISH);
		if (namespaces.get(name) != null) {
			assert false;
			return false;
		}

		doSetParent(namespace);
		namespaces.put(name, namespace);

		return true;
	}

	/**
	 * Values are keyed by their own names, so a later enum with a value of the same name
	 * overwrites the earlier one in the flat table. An unqualified lookup then finds the later
	 * value, while "TYPE#VALUE" still reaches either.
	 */
	private boolean addEnumType(PlcTypeEnum type) {
		type.forEachEnumValue(ev -> enumValues.put(ev.getIdentifierName().toUpperCase(Locale.ENGLISH), ev));
		return true;
	}

	/**
	 * Walks the tree depth first: this namespace's types, then each nested namespace's types.
	 * HashMap iteration gives no defined order among siblings.
	 */
	public void forEachType(Consumer<? super PlcType> action) {
		for (PlcType type: types.values()) {
			action.accept(type);
		}
		for (PlcNamespace namespace: namespaces.values()) {
			namespace.forEachType(action);
		}
	}

	public void forEachGlobalVariable(Consumer<? super PlcGlobalVariable> action) {
		for (PlcGlobalVariable globalVariable: globalVariables.values()) {
			action.accept(globalVariable);
		}

		for (PlcNamespace namespace: namespaces.values()) {
			namespace.forEachGlobalVariable(action);
		}
	}

	/**
	 * An unqualified name is tried against namespaces, types, functions, enum values and globals,
	 * in that order, and the first hit wins, so a global named like a type is hidden. A name such
	 * as "Color#Red" becomes ["COLOR", "RED"]; two or more '#' give null.
	 */
	@Override
	public PlcIdentifier lookupIdentifier(String identifier) {
		identifier = identifier.toUpperCase(Locale.ENGLISH);
		String[] parts = identifier.split("#");
		if (parts.length > 2) {
			return null;
		}
		if (parts.length == 2) {
			// The type part is resolved only in this namespace, by this same method, not in
			// enclosing scopes.
			PlcIdentifier type = lookupIdentifier(parts[0]);
			if (type == null) {
				return null;
			}
			if (type.getIdentifierClass() != IdentifierClass.TYPE) {
				return null;
			}
			if (!(type instanceof PlcTypeEnum)) {
				return null;
			}
			PlcTypeEnum enumType = (PlcTypeEnum) type;
			// parts[1] is already upper-cased, so the enum type receives the value name in upper
			// case.
			return enumType.getEnumValueByString(parts[1]);
		}
		PlcNamespace namespace = namespaces.get(identifier);
		if (namespace != null) {
			return namespace;
		}
		PlcType type = types.get(identifier);
		if (type != null) {
			return type;
		}
		PlcIdentifier function = functions.get(identifier);
		if (function != null) {
			return function;
		}
		PlcEnumValue enumValue = enumValues.get(identifier);
		if (enumValue != null) {
			return enumValue;
		}
		return globalVariables.get(identifier);
	}

	@Override
	public PlcIdentifier lookupIdentifier(IdentifierClass type, String identifier) {
		identifier = identifier.toUpperCase(Locale.ENGLISH);
		switch (type) {
		case NAMESPACE:
			return namespaces.get(identifier);
		case TYPE:
			return types.get(identifier);
		case FUNCTION:
			return functions.get(identifier);
		case GLOBAL_VARIABLE:
			return globalVariables.get(identifier);
		case ENUM_VALUE:
			String[] parts = identifier.split("#");
			if (parts.length > 2) {
				return null;
			}
			if (parts.length == 2) {
				PlcIdentifier enumType = lookupIdentifier(parts[0]);
				if (enumType == null) {
					return null;
				}
				if (enumType.getIdentifierClass() != IdentifierClass.TYPE) {
					return null;
				}
				if (!(enumType instanceof PlcTypeEnum)) {
					return null;
				}
				return ((PlcTypeEnum) enumType).getEnumValueByString(parts[1]);
			}
			return enumValues.get(identifier);
		default:
			throw new AssertionError("should not be reachable: " +
											 "lookupIdentifier(" + type + ", " + identifier + ")");
		}
	}

	/**
	 * A nameless top namespace; elements added directly to it never have setParent called.
	 */
	static public class RootNamespace extends PlcNamespace {

		public RootNamespace() {
			super("", PlcSourcePosition.internalSourcePosition);
		}

		@Override
		protected void doSetParent(PlcIdentifier child) {
			// do not set parent
		}
	}

	/**
	 * A stack of namespaces searched from the most recently pushed down to the first one; the
	 * first match wins, so inner names shadow outer ones.
	 */
	static public class Scope implements PlcNameLookup, Cloneable {

		private Stack<PlcNamespace> namespaces;

		public Scope(PlcNamespace namespace) {
			namespaces = new Stack<>();
			namespaces.push(namespace);
		}

		private Scope(Scope other) {
			// Stack.clone makes a new stack holding the same namespace objects, so a push or
			// restore on the copy leaves the original's stack alone.
			namespaces = (Stack<PlcNamespace>) other.namespaces.clone();
		}

		@Override
		public Scope clone() {
			return new Scope(this);
		}

		public int mark() {
			return namespaces.size();
		}

		/**
		 * With root only, mark() returns 1; after pushing A and B the size is 3, and restore(1)
		 * drops both again. restore(0) empties the stack, and a later peek then throws
		 * EmptyStackException.
		 */
		public void restore(int mark) {
			namespaces.setSize(mark);
		}

		public void push(PlcNamespace n) {
			namespaces.push(n);
		}

		public PlcNamespace peek() {
			return namespaces.peek();
		}

		@Override
		public PlcIdentifier lookupIdentifier(String identifier) {
			// The loop runs from the top index down to 0, giving the innermost-first order.
			for (int i = namespaces.size() - 1; i >= 0; --i) {
				PlcIdentifier ident = namespaces.get(i).lookupIdentifier(identifier);
				if (ident != null) {
					return ident;
				}
			}
			return null;
		}

		@Override
		public PlcIdentifier lookupIdentifier(IdentifierClass type, String identifier) {
			for (int i = namespaces.size() - 1; i >= 0; --i) {
				PlcIdentifier ident = namespaces.get(i).lookupIdentifier(type, identifier);
				if (ident != null) {
					return ident;
				}
			}
			return null;
		}
	}
}
