/*
 * Turns the list of POU elements in an FBD XML project into objects and back. On reading, every
 * child element is unmarshalled first. Each structured-text POU is then rebuilt as IEC 61131
 * source and parsed into one shared PlcProgram, which yields a map of templates keyed by the POU's
 * full dotted name. Diagram POUs get their IO variable types and initial values from the XML
 * interface. The first diagram POU then has each of its function block calls bound to a template
 * from that map, so all ST parsing must finish before any call is bound.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.Dialect;
import arcade.parser.plc.st.PlcSTParser;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.fbd.FunctionBlockCall;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable;
import arcade.util.CollectionUtils;
import arcade.util.SourceDescriptor;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class PousConverter implements Converter {

    @Override
    public boolean canConvert(Class clazz) {
        // Matches only the exact Pous class, not subclasses.
        return clazz.equals( FbdProject.Types.Pous.class );
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        FbdProject.Types.Pous pous = (FbdProject.Types.Pous) value;

        // Each POU is written as its own "pou" element, and its contents are left to whichever
        // converter the context picks for FbdXmlPou.
        for ( FbdXmlPou pou : pous.pous ) {

            writer.startNode( "pou" );
            context.convertAnother( pou );
            writer.endNode();
        }
    }

    /**
     * Builds one ST declaration block. An empty list gives an empty string, so no empty
     * VAR...END_VAR pair is emitted. For example, a variable x of type INT with initial value 0
     * becomes "   x : INT := 0;\n".
     */
    private static String varsToCode( List<FbdXmlPou.Interfaze.Variable> variables, String prefix ) {

        if ( variables.isEmpty() ) {
            return "";
        }

        String code = prefix + "\n";
        for (FbdXmlPou.Interfaze.Variable var : variables) {
            code += "   " + var.name + " : " + var.type;
            if (var.initialValue != null) {
                code += " := " + var.initialValue;
            }
            code += ";\n";
        }
        code += "END_VAR\n";
        return code;
    }

    @Override
    public Object unmarshal( final HierarchicalStreamReader reader, final UnmarshallingContext context) {

        FbdProject.Types.Pous pous = new FbdProject.Types.Pous();

        Map<String, ProgramOrganizationUnit> templates = new HashMap<>();

        // All children are read before any conversion, so the ST POUs and the diagram are both
        // available to the linking steps that follow.
        while ( reader.hasMoreChildren() ) {
            reader.moveDown();

            FbdXmlPou pou = (FbdXmlPou) context.convertAnother( context, FbdXmlPou.class );
            pous.pous.add(pou);

            reader.moveUp();
        }

        // One program is shared by every ST POU. Namespaces and POUs parsed earlier stay visible
        // to later ones, and a POU already present is reused instead of being parsed again.
        PlcProgram dummyProgram = new PlcProgram();
        for( FbdXmlPou pou : pous.pous ) {

            if ( pou.body.st != null ) {
                convertSTPou(pou, dummyProgram, templates);
            } else if ( pou.body.fbd != null ) {
                setInitialValues( pou.body.fbd, pou );
            }
        }

        // The first POU with a diagram body is taken as the main one; any later diagram POUs are
        // not linked.
        FbdXmlPou mainPou = CollectionUtils.find(pous.pous, new Predicate<FbdXmlPou>() {
            @Override
            public boolean test(FbdXmlPou pou) {

                if ( pou.body.fbd != null ) {
                    return true;
                }
                return false;
            }
        });

        if ( mainPou != null ) {
            FunctionBlockDiagram diagram = mainPou.body.fbd;

            for( FunctionBlockCall fbdCall : diagram.getFunctionBlockCalls() ) {

                // The key is the call's namespace identifier concatenated directly with its block
                // type, while templates are stored under the dotted POU name. When nothing
                // matches, null is passed as the template.
                fbdCall.setTemplate( fbdCall.getNamespaceIdentifier(), templates.get( fbdCall.getNamespaceIdentifier() + fbdCall.getFunctionBlockType() ) );
            }
        }

        return pous;
    }

    /**
     * Copies type and initial value from the XML interface onto each diagram IO variable. A
     * variable that has no matching declaration is left untouched.
     */
    private void setInitialValues( FunctionBlockDiagram fbd, FbdXmlPou pou ) {

        for( FunctionBlockDiagramIOVariable var : fbd.getIOVariables() ) {

            FbdXmlPou.Interfaze.Variable xmlVar = findVariable( var.getIOType(), var.getIdentifierName(), pou );

            if ( xmlVar == null ) {
                continue;
            }

            if ( xmlVar.initialValue != null ) {

                // An explicit XML initial value always takes precedence over the type default set
                // below.
                var.setInitialValueString( xmlVar.initialValue );
            }

            if ( xmlVar.type == null ) {
                continue;
            }

            // The type name is upper-cased before lookup. A name that is not an elementary type
            // leaves the variable's type unchanged.
            PlcElementaryType type = PlcElementaryType.stringToElementaryType(xmlVar.type.toUpperCase() );

            if ( type == null ) {
                continue;
            }

            var.setType( PlcType.fromElementaryType( type ) );

            if ( var.getInitialValueString() == null ) {

                // The type default is used only when the XML gave no initial value.
                var.setInitialValueString( var.getType().getDefaultValue().toString() );
            }
        }
    }

    /**
     * Searches the interface list that matches the IO direction and returns the first variable
     * whose name equals the identifier exactly, or null.
     */
    private FbdXmlPou.Interfaze.Variable findVariable( FunctionBlockDiagramIOVariable.IOType ioType, final String identifier, FbdXmlPou pou ) {

        List<FbdXmlPou.Interfaze.Variable> varList = null;
        switch ( ioType ) {

            case INPUT:
                varList = pou.interfaze.inputVariables;
                break;
            case OUTPUT:
                varList = pou.interfaze.outputVariables;
                break;
            case INOUT:
                varList = pou.interfaze.inOutVariables;
                break;
            default:
                assert false;
        }

        if ( varList == null ) {
            return null;
        }

        return CollectionUtils.find(varList, new Predicate<FbdXmlPou.Interfaze.Variable>() {
            @Override
            public boolean test(FbdXmlPou.Interfaze.Variable var) {
                return var.name.equals( identifier );
            }
        } );
    }

    /**
     * Registers a template for one ST POU, either by reusing an identifier already in the program
     * or by generating ST source and parsing it. For example, "Lib.Add" gives typeIndex 1,
     * namespace segment "Lib" and type name "Add".
     */
    public static void convertSTPou( FbdXmlPou pou, PlcProgram program, Map<String, ProgramOrganizationUnit> templates ) {
        // construct code for pou
        String[] identifier = pou.name.split("\\.");

        int typeIndex = identifier.length - 1;
        String pouTypeName = identifier[ typeIndex ];
        {

            PlcNamespace namespace = program.getGlobalNamespace();
            // Walks, and creates where missing, the namespace chain of the dotted name. If a
            // segment resolves to something other than a namespace, namespace becomes null and
            // both reuse checks below are skipped.
            for( int i = 0; i < typeIndex; i++) {
                PlcIdentifier nspcIdent = namespace.lookupIdentifier( PlcIdentifier.IdentifierClass.NAMESPACE, identifier[i] );
                if ( nspcIdent == null ) {
                    namespace.addNamespace( new PlcNamespace( identifier[i], PlcSourcePosition.internalSourcePosition ) );
                    nspcIdent = namespace.lookupIdentifier( PlcIdentifier.IdentifierClass.NAMESPACE, identifier[i] );
                }
                if ( !nspcIdent.getIdentifierClass().equals( PlcIdentifier.IdentifierClass.NAMESPACE ) ) {
                    namespace = null;
                    break;
                }

                namespace = (PlcNamespace) nspcIdent;
            }

            PlcIdentifier ident = null;
            if ( namespace != null ) {
                ident = namespace.lookupIdentifier( PlcIdentifier.IdentifierClass.TYPE, pouTypeName );

                if ( ident == null ) {
                    ident = namespace.lookupIdentifier( PlcIdentifier.IdentifierClass.FUNCTION, pouTypeName );
                }

            }

            // The namespace is checked for a function under the full dotted name, but the
            // identifier itself is fetched from the global namespace. Only the three functor and
            // override kinds are reused here.
            if ( namespace != null && namespace.lookupIdentifier( PlcIdentifier.IdentifierClass.FUNCTION, pou.name ) != null ) {
                PlcIdentifier id = program.getGlobalNamespace().lookupIdentifier( PlcIdentifier.IdentifierClass.FUNCTION, pou.name );
                if ( id instanceof ProgramOrganizationUnit.TypeOverride ||
                        id instanceof ProgramOrganizationUnit.InlineFunctor1 ||
                        id instanceof ProgramOrganizationUnit.InlineFunctor2 ) {
                    templates.put(pou.name, (ProgramOrganizationUnit) id );
                    return;
                }
            }

            // A type or function already declared under the short name is reused, so the same POU
            // is never parsed twice into the program.
            if (ident != null) {
                if ( ident instanceof ProgramOrganizationUnit ) {
                    templates.put(pou.name, (ProgramOrganizationUnit) ident);
                    return;
                }
            }
        }

        String codeString = "";
        // Opens one NAMESPACE line for each segment before the type name.
        for( int i = 0; i < typeIndex; i++ ) {
            codeString += "NAMESPACE " + identifier[i] + "\n";
        }

        String pouType = "";
        if ( pou.pouType.equals( "functionBlock" ) ) {
            pouType = "FUNCTION_BLOCK";
        } else if ( pou.pouType.equals( "function" ) ) {
            pouType = "FUNCTION";
        }

        codeString += pouType + " " + pouTypeName;

        List<FbdXmlPou.Interfaze.Variable> outputVariables = new ArrayList<>();

        outputVariables.addAll( pou.interfaze.outputVariables );

        // For a function, the output variable named like the function supplies the return type and
        // is dropped from VAR_OUTPUT. "Lib.Add" with output "Add : INT" gives the header "FUNCTION
        // Add : INT".
        if ( pou.pouType.equals( "function" ) ) {
            FbdXmlPou.Interfaze.Variable function = CollectionUtils.find(pou.interfaze.outputVariables, new Predicate<FbdXmlPou.Interfaze.Variable>() {
                @Override
                public boolean test(FbdXmlPou.Interfaze.Variable obj) {
                    return obj.name.equals( identifier[ typeIndex ] );
                }
            } );
            if ( function != null ) {
                if ( function.type != null ) {
                    codeString += " : " + function.type;
                }
                outputVariables.remove( function );
            }
        }

        codeString += "\n";

        codeString += varsToCode( pou.interfaze.inputVariables, "VAR_INPUT" );
        codeString += varsToCode( outputVariables, "VAR_OUTPUT" );
        codeString += varsToCode( pou.interfaze.inOutVariables, "VAR_IN_OUT" );
        codeString += varsToCode( pou.interfaze.localVariables, "VAR" );
        codeString += varsToCode( pou.interfaze.tempVariables, "VAR_TEMP" );

        // Line-break markup in the XML body is turned into real newlines before the body is
        // appended.
        codeString += pou.body.st.replaceAll( "<\\\\br>", "\n" ).replaceAll( "</br>", "\n" );
        codeString += "\nEND_" + pouType + "\n";

        // Closes exactly as many namespaces as were opened above.
        for( int i = 0; i < typeIndex; i++ ) {
            codeString += "END_NAMESPACE (* " + identifier[i] + "*)\n";
        }

        try {
            // The parsed declarations are added into the shared program.
            PlcSTParser.parseProgram( new StringReader( codeString ), new SourceDescriptor.UnspecifiedSourceDescriptor(), Dialect.IEC61131_2013, program );

            PlcNamespace nspc = program.getGlobalNamespace();

            // Walks back down the namespace path to find where the parser placed the new POU.
            for( int i = 0; i < typeIndex; i++ ) {
                PlcIdentifier nspcIdent = nspc.lookupIdentifier( PlcIdentifier.IdentifierClass.NAMESPACE, identifier[i] );
                assert nspcIdent != null && nspcIdent.getIdentifierClass().equals( PlcIdentifier.IdentifierClass.NAMESPACE );

                nspc = (PlcNamespace) nspcIdent;
            }

            // Looks up TYPE first, then FUNCTION, matching the order of the reuse check above.
            ProgramOrganizationUnit template = (ProgramOrganizationUnit)nspc.lookupIdentifier( PlcIdentifier.IdentifierClass.TYPE, pouTypeName );
            if ( template == null ) {
                template = (ProgramOrganizationUnit)nspc.lookupIdentifier( PlcIdentifier.IdentifierClass.FUNCTION, pouTypeName );
            }

            // The generated source is kept as the template's representation.
            template.setRepresentation( codeString );

            templates.put(pou.name, template );

        } catch ( PlcFileException | IOException e ) {
            // On a failure the generated code and stack trace are printed and no template is
            // registered, so calls to this POU later receive null.
            System.out.println( "Failed to parse code: " + codeString );
            e.printStackTrace();
        }

    }
}
