package arcade.simulator.plc.plcopen.xml;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcTypeStruct;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DataType extends ElementaryTypes {
	

	
	public static class Array{
		public static class RangeSigned{
			@XStreamAsAttribute
			public String lower;
			
			@XStreamAsAttribute
			public String upper;
		}
		
		@XStreamImplicit(itemFieldName = "dimension")
		/* required */ public List<RangeSigned> dimensions = new ArrayList<>();
		
		public DataType baseType;
		
		
		/**
		 * Every dimension is followed by " OF ". For dimensions 0..9 and 1..3 with base INT this
		 * gives "ARRAY [0 .. 9] OF [1 .. 3] OF INT". A null baseType is appended as "null".
		 */
		@Override
		public String toString() {
			StringBuilder typeBuilder = new StringBuilder("ARRAY ");
			dimensions.forEach(dim -> {
				typeBuilder.append("[");
				typeBuilder.append(dim.lower);
				typeBuilder.append(" .. ");
				typeBuilder.append(dim.upper);
				typeBuilder.append("]");
				typeBuilder.append(" OF ");
			});
			typeBuilder.append(baseType);
			
			return typeBuilder.toString();
		}
	}
	
	public static class Derived{
		@XStreamAsAttribute
		public String name;
	}
	
	public static class Enum{
		public static class Values{
			public static class Value{
				@XStreamAsAttribute
				public String name;
				
				@XStreamAsAttribute
				public String value;
			}
			
			@XStreamImplicit(itemFieldName = "value")
			/* required */ public List<Value> values = new ArrayList<>();
		}
		
		public Values values = new Values();
		
		public DataType baseType;
		
	}
	
	
	public Array array;
	public Derived derived;
	
	@XStreamAlias("enum")
	public Enum enumm;

	public VarListPlain struct; // NOTE: this is actually a struct
	public Pointer pointer;
	
	public Optional<String> getArrayTypeName() {
		if (array == null){
			return Optional.empty();
		}
		return Optional.of(array.toString());
	}
	
	
	/**
	 * ElementaryTypes.toString returns null when no marker is set, so this is empty exactly then.
	 */
	public Optional<String> getElementaryTypeName() {
		return Optional.ofNullable(super.toString());
	}
	
	
	public Optional<String> getPointerTypeName() {
		if (pointer == null){
			return Optional.empty();
		}
		return Optional.of(pointer.toString());
	}
	
	
	public Optional<String> getDerivedTypeName() {
		if( derived == null){
			return Optional.empty();
		}
		return Optional.of(derived.name);
	}

	/**
	 * @return String representation for these data types. Using this function should be done with
	 * care as this causes a significant loss of information.
	 */
	@Override
	public String toString() {
		// Names are tried in this order: elementary, derived, array, pointer. struct and enum
		// never yield a name, so a DataType holding only one of those ends in the AssertionError.
		Optional<String> o = getElementaryTypeName();
		if (o.isPresent()) {
			return o.get();
		}
		o = getDerivedTypeName();
		if (o.isPresent()) {
			return o.get();
		}
		o = getArrayTypeName();
		if (o.isPresent()) {
			return o.get();
		}

		o = getPointerTypeName();
		if (o.isPresent()) {
			return o.get();
		}

		throw new AssertionError("Unknown/Unimplemented DataType");
	}

	/**
	 * 
	 * @param plcType the PlcType to convert to xml 
	 * @return a freshly generated PlcOpenXML DataType object
	 * 
	 * TODO: dependency to PLCOpen in this class is quite risky.. Maybe alternative approach:
	 * instead of returning a datatype here, directly register it to the Types.DataType section of
	 * the provided PlcOpenProject?
	 */
	protected static DataType fromStruct(PlcType plcType, PlcOpenProject project){

		// Only structs are accepted; any other PlcType throws.
		if (!(plcType instanceof PlcTypeStruct)){
			throw new NotImplementedError();
		}
		
		PlcTypeStruct plcStruct = (PlcTypeStruct) plcType;
		
		DataType structType = new DataType();
		structType.struct = new VarListPlain(); 
		
		// forEachOrdered keeps the member order. Each member type goes through fromPlcType, which
		// may register nested structs in project before this one.
		plcStruct.members.stream()
			.map(member -> {
				Variable var = new Variable();
				var.name = member.getName();
				var.type = fromPlcType(member.getType(), project);
				// Members hold their type's default when none was given, so only another value is written.
				if (!String.valueOf(member.getDefaultValue()).equals(String.valueOf(member.getType().getDefaultValue()))) {
					var.initialValue = new Value();
					var.initialValue.simpleValue = new Value.SimpleValue();
					var.initialValue.simpleValue.value = member.getDefaultValue().toString();
				}
				return var;
			})
			.forEachOrdered(var -> {
				structType.struct.variables.add(var);
			});

		return structType;		
	}
	
	
	/**
	 * TODO: check again which lists in the CODESYS PLCopen XML System support which <simpleType>s
	 * 
	 * @param plcType
	 * @return a freshly generated datatype object if the type represented by plcType can be mapped
	 * to one of the PLCOpen simple types, Optional.Empty() otherwise. 
	 */
	public static Optional<DataType> fromSimpleType(PlcType plcType) {
		// Sets exactly one marker field. Its presence alone selects the type, as read back by
		// ElementaryTypes.toString.
		DataType dataType = new DataType();
		
		switch(plcType.getElementaryType()){
		case SINT: 
			dataType.SINT = new Object();
			break;
		case INT:
			dataType.INT = new Object();
			break;
		case DINT:
			dataType.DINT = new Object();
			break;
		case LINT:
			dataType.LINT = new Object();
			break;
		case USINT:
			dataType.USINT = new Object();
			break;
		case UINT:
			dataType.UINT = new Object();
			break;
		case UDINT:
			dataType.UDINT = new Object();
			break;
		case ULINT:
			dataType.ULINT = new Object();
			break;
			
		case BOOL:
			dataType.BOOL = new Object();
			break;
		case BYTE:
			dataType.BYTE = new Object();
			break;
		case WORD:
			dataType.WORD = new Object();
			break;
		case DWORD:
			dataType.DWORD = new Object();
			break;
		case LWORD:
			dataType.LWORD = new Object();
			break;
			
		// STRING maps to the lowercase string field.
		case STRING:
			dataType.string = new Object();
			break;
			
		case REAL:
			dataType.REAL = new Object();
			break;
		case LREAL:
			dataType.LREAL = new Object();
			break;
			
		// Specialized datatypes:
		case TIME:
			dataType.TIME = new Object();
			break;
		case TOD:
			dataType.TOD = new Object();
			break;
		case DATE:
			dataType.DATE = new Object();
			break;
		case DT:
			dataType.DT = new Object();
			break;
			
		default:
			// This re-triggers the use of non-primitive type handling stuff
			return Optional.empty();
		}
		
		
		return Optional.of(dataType);
	}	
	
	/**
	 * 
	 * @param plcType
	 * @param project
	 * @return freshly generated PlcOpenXML.Datatype representation for the given PlcType.
	 * 
	 */
	public static DataType fromPlcType(PlcType plcType, PlcOpenProject project){
		System.out.println("PlcType: "+plcType);
		Optional<DataType> simpleType = fromSimpleType(plcType);
		
		if (simpleType.isPresent()){
			return simpleType.get();
		}		

		// If a DataType was already loaded, just return a reference to it
		DataType dataType = new DataType();
		// Registered entries are matched by type name. On a hit only a Derived reference by name
		// is returned, not the stored definition, so each struct is defined once in the project.
		Optional<DataType> loadedType = project.types.dataTypes.dataTypes.stream()
				.filter(dt -> dt.name.equals(plcType.getTypeName()))
				.map(dt -> dt.baseType)
				.findAny();
		if (loadedType.isPresent()) {
			dataType.derived = new Derived();
			dataType.derived.name = plcType.getTypeName();
			return dataType;
		}

		// Create a fresh type
		switch(plcType.getElementaryType()){
		
		case ENUM:
			throw new NotImplementedError();
			
		case UNKNOWN:
			// This is derived from whatever is not in the list
			dataType.derived = new Derived();
			// Uses the identifier name, not getTypeName as the lookup above does.
			dataType.derived.name = plcType.getIdentifierName();
		
			break;

		case POINTER:
			dataType.pointer = new Pointer();
			dataType.pointer.baseType = fromPlcType(((PlcTypePointer)plcType).getPointeeType(), project);
			break;

		case ARRAY:
			PlcTypeArray arrayType = (PlcTypeArray) plcType;
			dataType.array = new Array();
			dataType.array.baseType = fromPlcType(arrayType.getTypeOfElements(), project);
			// Dimensions are added in index order, with bounds turned into text by String.valueOf.
			// For example, from -1 to 8 gives lower "-1" and upper "8".
			for (int i = 0; i < arrayType.getDimensions(); ++i) {
				PlcTypeArray.Range range = arrayType.getDimension(i);
				
				Array.RangeSigned xmlRange = new Array.RangeSigned();
				
				xmlRange.lower = String.valueOf(range.from);
				xmlRange.upper = String.valueOf(range.to);
				
				dataType.array.dimensions.add(xmlRange);
			}
			break;

		case STRUCT:
			// Register the "baseline" variant of this struct in Types/DataTypes/
			PlcOpenProject.Types.DataTypes.DataType dataTypeType = new PlcOpenProject.Types.DataTypes.DataType();
			
			// Recursively convert the struct to XML
			dataTypeType.baseType = fromStruct(plcType, project);
			dataTypeType.name = plcType.getTypeName();
			
			project.types.dataTypes.dataTypes.add(dataTypeType);
			
			// Registration must come before this call. The call now hits the lookup above and
			// returns a Derived reference to the struct, instead of reaching this case again and
			// recursing without end.
			dataType = fromPlcType(plcType, project);
			
			break;

		case FUNCTIONBLOCK:
			throw new NotImplementedError();

		case VOID:
			throw new NotImplementedError();
		
		default:
			// Fall back to the Unimplemented case
			throw new NotImplementedError();
		}
		
		return dataType;
	}
		
}
