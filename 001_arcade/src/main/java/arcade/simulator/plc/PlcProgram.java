/*
 * Builds and holds a PLC program model: a root namespace of types and functions, an ordered vector
 * of Program Organization Units, and the source lines of each loaded source, keyed by source
 * descriptor. Every constructor runs init first. init registers built-in conversion, operator,
 * math and placeholder POUs and parses the bundled library sources. The constructors then hand
 * user input to PlcLoader together with this program. Two cursors into the vector place POUs added
 * after init ahead of the library ones. From the loaded program it picks a main PROGRAM, lists
 * entry points, and turns parameter flags into one of several simulator and hardware pairs or into
 * a static analyzer with parsed input restrictions.
 */
package arcade.simulator.plc;

import arcade.core.MessageService;
import arcade.core.Problem;
import arcade.exceptions.PlcFileException;
import arcade.exceptions.StaticAnalyzerException;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcLoader;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.Dialect;
import arcade.parser.plc.st.PlcSTParser;
import arcade.simulator.EntryPoint;
import arcade.simulator.Program;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.fbd.PlcFBDProgramOrganizationUnit;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.il.PlcILInstruction;
import arcade.simulator.plc.il.PlcILProgramOrganizationUnit;
import arcade.simulator.plc.s7.PlcS7ProgramOrganizationUnit;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.plc.st.smt.cbmc.PlcCycleBmcHardware;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcAbeBmcSimulator;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcDlbeBmcSimulator;
import arcade.simulator.plc.st.smt.cbmc.sim.PlcStdBmcSimulator;
import arcade.simulator.plc.st.smt.chc.PlcChcHardware;
import arcade.simulator.plc.st.smt.chc.PlcStdChcSimulator;
import arcade.simulator.plc.st.smt.export.PlcCfaHardware;
import arcade.simulator.plc.st.smt.export.PlcExportSimulator;
import arcade.simulator.plc.st.smt_old.PlcSMTHardware;
import arcade.simulator.plc.st.smt_old.pa.PlcPASimulator;
import arcade.simulator.smt.SMTContext;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.PlcStaticAnalyzer;
import arcade.util.SourceDescriptor;
import arcade.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

/**
 * Class representing a <code>PlcProgram</code> consisting of Program Organization Units and custom Data Types loaded from a file
 */
public class PlcProgram extends Program<PlcGenericHardware, PlcGenericSimulator> {

    /**
     * Classpath resource paths of the bundled Structured Text libraries. init always parses the
     * first two, and the plcopen pair is parsed through loadPlcOpen and loadPlcOpenX. Each
     * descriptor is also the key under which that library's lines are stored in programSources.
     */
    public static final SourceDescriptor.InternalLibSourceDescriptor STD_LIB_SOURCE_IDENTIFIER = new SourceDescriptor.InternalLibSourceDescriptor("libs/stdLib.st");
    public static final SourceDescriptor.InternalLibSourceDescriptor ARCADE_LIB_SOURCE_IDENTIFIER = new SourceDescriptor.InternalLibSourceDescriptor("libs/arcade.st");
    public static final SourceDescriptor.InternalLibSourceDescriptor PLC_OPEN_LIB_SOURCE_IDENTIFIER = new SourceDescriptor.InternalLibSourceDescriptor("libs/plcopen.st");
    public static final SourceDescriptor.InternalLibSourceDescriptor PLC_OPENX_LIB_SOURCE_IDENTIFIER = new SourceDescriptor.InternalLibSourceDescriptor("libs/plcopenX.st");

    /**
     * Root of all name lookups: standard types, built-in and library POUs live here, and
     * lookupIdentifierInNamespace walks down from it.
     */
    private PlcNamespace defaultNamespace;
    /**
     * Kept in insertion-cursor order, not append order. After init every entry is a built-in or
     * library POU, and later POUs are inserted from index 0, so they sit ahead of the library
     * ones. It is returned by reference from getProgramOrganizationUnits.
     */
    private Vector<ProgramOrganizationUnit> programOrganizationUnits;
    /**
     * Kept in call order with no duplicate filtering; the vector is handed out by reference.
     */
    private Vector<PlcSourcePosition> nonPOULibraryElementPositions;
    private int insertNextPouAt; // the index at which the next POU will be inserted
    private int loadLibrariesAt; // the index at which further library POUs will be inserted
    /**
     * Lines of each loaded source, keyed by its descriptor. addProgramOrganizationUnit reads this
     * map, so a source must be registered here before its POUs are added, or they get no lines
     * attached.
     */
    private Map<SourceDescriptor ,Vector<String>> programSources;
    /**
     * Created lazily by getSMTContext and then shared by every predicate-abstraction simulator
     * this program creates.
     */
    private SMTContext smtContext = null;
    /**
     * Built once by getSMTHardware with the parameters of the first call; later calls reuse it
     * whatever parameters they pass.
     */
    private PlcSMTHardware smtHardware = null;
    /**
     * Final, yet some constructors call init before assigning it; init never reads this field and
     * parses every library with an explicit dialect.
     */
    private final Dialect dialect;
    /**
     * Prevents parsing a plcopen library twice. It is set only after a load succeeds, so a load
     * that threw leaves it false and the next call tries again.
     */
    private boolean plcOpenLoaded = false;
    private boolean plcOpenXLoaded = false;


    /**
     * Creates a PlcProgram containing only the built-in and library Program Organization Units
     */
    public PlcProgram(Dialect dialect) {
        this.dialect = dialect;
        init();
    }

    public PlcProgram(){
        this(Dialect.defaultDialect);
    }

    /**
     * Create a PlcProgram from a file. Loads the file and parses the contents into POUs and user-defined types
     *
     * @param file The file which should be loaded
     * @throws IOException Pass on any IOException
     */
    public PlcProgram(File file, Dialect dialect) throws IOException {
        // A PlcFileException during loading is only printed, so the program still exists with just
        // its built-in and library POUs, while an IOException still propagates. A null file skips
        // loading altogether.
        this.dialect = dialect;
        this.init();
        if(file != null) {
            try {
                PlcLoader.load(file, this, Optional.of(dialect));
            } catch (PlcFileException e) {
                e.printStackTrace();
            }
        }
    }

    public PlcProgram(File file) throws IOException {
        this(file, Dialect.defaultDialect);
    }

    public PlcProgram(StringReader reader, SourceDescriptor sourceDescription) throws PlcFileException, IOException {
        // Always reads Instruction List with the default dialect.
        this.dialect = Dialect.defaultDialect;
        init();
        PlcLoader.loadIL(reader, sourceDescription, this);
    }

    public PlcProgram(StringReader reader, SourceDescriptor sourceDescription, PlcLoader.PlcFileType filetype, Optional<Dialect> dialect) throws PlcFileException, IOException {
        // init runs before the dialect is stored. For ST the Optional must hold a dialect: an
        // empty one throws IllegalArgumentException there, even though this.dialect falls back to
        // the default. A file type other than ST or IL loads nothing and leaves only the
        // libraries.
        this.init();
        this.dialect = dialect.orElse(Dialect.defaultDialect);
        switch (filetype) {
            case ST:
                PlcLoader.loadST(reader, sourceDescription, dialect.orElseThrow(IllegalArgumentException::new), this);
                break;
            case IL:
                PlcLoader.loadIL(reader, sourceDescription, this);
                break;
            default:
                break;
        }
    }

    public PlcProgram(List<File> files, Optional<Dialect> dialect) throws IOException, PlcFileException {
        // Files load in list order into this one program. The raw Optional goes to PlcLoader, so
        // an empty one leaves the dialect choice to the loader for each file.
        this.init();
        this.dialect = dialect.orElse(Dialect.defaultDialect);
        for (File file : files) {
            PlcLoader.load(file, this, dialect);
        }
    }

    public PlcProgram(List<File> files) throws IOException, PlcFileException {
        // This overload defaults to IEC61131_2013, while the other convenience constructors fall
        // back to Dialect.defaultDialect.
        this(files, Optional.of(Dialect.IEC61131_2013));
    }

    /**
     * Both types are looked up by name in the root namespace, so they must be registered there
     * before this runs; if a lookup returns null, the cast passes null on to the POU.
     */
    private ProgramOrganizationUnit create_type1_to_type2(String type1, String type2) {
        return new ProgramOrganizationUnit.TYPE1_TO_TYPE2(this, (PlcType) this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, type1), (PlcType) this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, type2));
    }

    /**
     * Same lookups as create_type1_to_type2, but it builds the variant used in init for
     * conversions whose target is REAL.
     */
    private ProgramOrganizationUnit create_type1_to_real_type2(String type1, String type2) {
        return new ProgramOrganizationUnit.TYPE1_TO_REAL_TYPE2(this, (PlcType) this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, type1), (PlcType) this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, type2));
    }

    /**
     * Fixed two-operand operator POU typed INT, as opposed to the N-ary form built by
     * create_inline_expressionN.
     */
    private ProgramOrganizationUnit create_inline_expression2(AbstractOperation.OP2 op, String name) {
        return new ProgramOrganizationUnit.InlineExpression2(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, op);
    }

    /**
     * Builds InlineExpressionN instead; init uses it for ADD, AND and OR.
     */
    private ProgramOrganizationUnit create_inline_expressionN(AbstractOperation.OP2 op, String name) {
        return new ProgramOrganizationUnit.InlineExpressionN(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, op);
    }

    /**
     * Binary operator POU whose result is negated; init builds NE, LT and LE from EQ, GE and GT
     * this way.
     */
    private ProgramOrganizationUnit create_inline_expression2_negated(AbstractOperation.OP2 op, String name) {
        return new ProgramOrganizationUnit.InlineExpression2Negated(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, op);
    }

    private ProgramOrganizationUnit create_inline_expression1(AbstractOperation.OP1 op, String name) {
        return new ProgramOrganizationUnit.InlineExpression1(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, op);
    }

    /**
     * Unary operator POU typed REAL instead of INT, used for the rounding functions.
     */
    private ProgramOrganizationUnit create_inline_expression1_real(AbstractOperation.OP1 op, String name) {
        return new ProgramOrganizationUnit.InlineExpression1(this, PlcType.fromElementaryType(PlcElementaryType.REAL), name, op);
    }

    private ProgramOrganizationUnit create_typeoverride(String name) {
        return new ProgramOrganizationUnit.TypeOverride(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, PlcSourcePosition.internalSourcePosition); // all inputs/outputs are passed as integer
    }

    /**
     * The overloads below name one or two parameters, such as IN and N for the shift and rotate
     * functions.
     */
    private ProgramOrganizationUnit create_typeoverride(String name, String param1) {
        return new ProgramOrganizationUnit.TypeOverride(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, param1, PlcSourcePosition.internalSourcePosition);
    }

    private ProgramOrganizationUnit create_typeoverride(String name, String param1, String param2) {
        return new ProgramOrganizationUnit.TypeOverride(this, PlcType.fromElementaryType(PlcElementaryType.INT), name, param1, param2, PlcSourcePosition.internalSourcePosition);
    }

    /**
     * The name is formed by prefix: type "WORD" gives a POU named TO_WORD whose type is the WORD
     * entry from the root namespace.
     */
    private ProgramOrganizationUnit create_typeoverride_prepend(String type) {
        return new ProgramOrganizationUnit.TypeOverridePrepend(this, (PlcType) this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, type), "TO_" + type, type, PlcSourcePosition.internalSourcePosition);
    }

    private ProgramOrganizationUnit create_unknown(PlcElementaryType type) {
        return create_unknown(PlcType.fromElementaryType(type));
    }

    private ProgramOrganizationUnit create_unknown(PlcType type) {
        // Placeholder value POU of the given type, placed at the internal source position like
        // every built-in here.
        return new ProgramOrganizationUnit.UnknownValue(this, type, PlcSourcePosition.internalSourcePosition);
    }

    /**
     * populate the namespace with POUs from the standard library
     */
    private void init() {
        // Namespace, position list and source map are created only here, so every constructor must
        // call init before loading anything.
        this.defaultNamespace = new PlcNamespace.RootNamespace();
        this.nonPOULibraryElementPositions = new Vector<>();
        this.programSources = new HashMap<>();

        PlcType.fromElementaryType(PlcElementaryType.INT); // trigger this so the types get initialized
        // Every standard type enters the root namespace first, because the conversion helpers
        // below look types up there by name.
        for (PlcType type : PlcType.stdTypes.values()) {
            this.defaultNamespace.addType(type);
        }

        // Add standard library functions
        this.programOrganizationUnits = new Vector<>();
        // Built-ins are inserted from index 0, in the order of the calls below; the cursor's final
        // value is recorded at the end of init.
        this.insertNextPouAt = 0;

        // TON and TOF are registered only as namespace types and not through
        // addProgramOrganizationUnit. So they never enter the POU vector, are not marked internal
        // below and never appear as entry points.
        this.defaultNamespace.addType(new ProgramOrganizationUnit.TON(this, this.defaultNamespace));
        this.defaultNamespace.addType(new ProgramOrganizationUnit.TOF(this, this.defaultNamespace));

        // Type conversion functions
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "INT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "UINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "SINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "USINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BOOL", "DWORD"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BYTE", "WORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BYTE", "DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BYTE", "USINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BYTE", "UINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("BYTE", "UDINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("WORD", "DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("WORD", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("WORD", "UDINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DINT", "WORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DINT", "DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DINT", "UINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DINT", "INT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UINT", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UINT", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UINT", "WORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UINT", "DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UINT", "INT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("INT", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("INT", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("INT", "UINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("INT", "UDINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("INT", "DWORD"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DWORD", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DWORD", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DWORD", "WORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DWORD", "INT"));

        // Integer conversions
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DINT", "TIME"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UDINT", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("UDINT", "WORD"));

        // Time conversions
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("TIME", "DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("TIME", "DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("DWORD", "TIME"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("REAL", "TIME"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("REAL", "DINT"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("REAL", "INT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("REAL", "BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_type2("REAL", "WORD"));

        // Int -> Real
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("INT", "REAL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("UINT", "REAL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("USINT", "REAL"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("DINT", "REAL"));

        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("DWORD", "REAL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_type1_to_real_type2("TIME", "REAL"));


        //1 Argument
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1(null, "MOVE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1(AbstractOperation.OP1.NEG, "NEG"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1(AbstractOperation.OP1.LNOT, "NOT"));
        // real functions
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1_real(AbstractOperation.OP1.ROUND, "ROUND"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1_real(AbstractOperation.OP1.TRUNC, "TRUNC"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1_real(AbstractOperation.OP1.CEIL, "CEIL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression1_real(AbstractOperation.OP1.FLOOR, "FLOOR"));


        //2 Arguments
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expressionN(AbstractOperation.OP2.ADD, "ADD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.SUB, "SUB"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.MUL, "MUL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.DIV, "DIV"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.MOD, "MOD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expressionN(AbstractOperation.OP2.AND, "AND"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expressionN(AbstractOperation.OP2.OR, "OR"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.XOR, "XOR"));

        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.EQ, "EQ"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.GT, "GT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2(AbstractOperation.OP2.GE, "GE"));
        // Comparisons without their own operation are negations: NE is NOT EQ, LT is NOT GE and LE
        // is NOT GT. So LT(3, 5) evaluates as NOT(3 >= 5), which is TRUE.
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2_negated(AbstractOperation.OP2.EQ, "NE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2_negated(AbstractOperation.OP2.GE, "LT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_inline_expression2_negated(AbstractOperation.OP2.GT, "LE"));


        //Type overrides
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("ABS", "IN"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("MAX"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("MIN"));

        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("ROL", "IN", "N"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("ROR", "IN", "N"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("SHL", "IN", "N"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride("SHR", "IN", "N"));

        //Generic TO_<type> conversions
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("BOOL"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("BYTE"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("WORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("DWORD"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("SINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("UINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("INT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("DINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("UDINT"));
        this.addProgramOrganizationUnit(defaultNamespace, create_typeoverride_prepend("REAL"));


        //Unknown
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.BOOL));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.BYTE));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.WORD));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.DWORD));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.INT));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.UINT));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.DINT));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.UDINT));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.DT));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.TOD));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.TIME));
        this.addProgramOrganizationUnit(defaultNamespace, create_unknown(PlcElementaryType.REAL));

        // Built directly, because it needs both an explicit name and a pointer-to-BYTE type, which
        // create_unknown does not pass.
        this.addProgramOrganizationUnit(defaultNamespace, new ProgramOrganizationUnit.UnknownValue(this, new PlcTypePointer(PlcType.fromElementaryType(PlcElementaryType.BYTE)),  PlcSourcePosition.internalSourcePosition, "UNKNOWN_POINTER"));

        // Mathematical functions
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.log("log", this, Math::log10));
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.log("ln", this, Math::log));
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.sin(this));
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.cos(this));
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.sqrt(this));
        this.addProgramOrganizationUnit(defaultNamespace, PlcBuiltinFunction.exp(this));

        // One function for each bound kind.
        this.addProgramOrganizationUnit(defaultNamespace, new ProgramOrganizationUnit.LowerUpperBoundFunction(this, ProgramOrganizationUnit.LowerUpperBoundFunction.Bound.LOWER_BOUND));
        this.addProgramOrganizationUnit(defaultNamespace, new ProgramOrganizationUnit.LowerUpperBoundFunction(this, ProgramOrganizationUnit.LowerUpperBoundFunction.Bound.UPPER_BOUND));

        try {
            // For each library the lines are stored with setSource before parsing, because
            // addProgramOrganizationUnit attaches lines by looking up each POU's descriptor. The
            // resource is opened twice, once for the stored lines and once for the parser.
            this.setSource(STD_LIB_SOURCE_IDENTIFIER, StringUtil.getStreamAsStrings(PlcProgram.class.getResourceAsStream(STD_LIB_SOURCE_IDENTIFIER.getLibPath())));
            PlcSTParser.parseProgram(new java.io.InputStreamReader(PlcProgram.class.getResourceAsStream(STD_LIB_SOURCE_IDENTIFIER.getLibPath())), STD_LIB_SOURCE_IDENTIFIER, Dialect.IEC61131_2013, this);

            this.setSource(ARCADE_LIB_SOURCE_IDENTIFIER, StringUtil.getStreamAsStrings(PlcProgram.class.getResourceAsStream(ARCADE_LIB_SOURCE_IDENTIFIER.getLibPath())));
            PlcSTParser.parseProgram(new java.io.InputStreamReader(PlcProgram.class.getResourceAsStream(ARCADE_LIB_SOURCE_IDENTIFIER.getLibPath())), ARCADE_LIB_SOURCE_IDENTIFIER, Dialect.IEC61131_2013, this);
        } catch (PlcFileException e) {
            // A parse or read error is only printed and init goes on, so the program may lack some
            // library content.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Called here, so every new program gets both plcopen libraries. Each call saves the
        // cursor, parses at loadLibrariesAt and then restores the cursor.
        loadPlcOpen();
        loadPlcOpenX();

        // Everything in the vector at this point came from built-ins or bundled libraries, so all
        // of it is flagged internal. getEntryPoints then hides these unless asked to include
        // internal POUs.
        for (ProgramOrganizationUnit pou : programOrganizationUnits) {
            pou.getSourcePosition().setIsInternal(true);
        }

        // Records the cursor as the library insertion point and resets it to 0. POUs added after
        // init then go to the front of the vector, ahead of every library POU.
        this.loadLibrariesAt = this.insertNextPouAt;
        this.insertNextPouAt = 0;
    }


    /**
     * Public so a caller can also request it. The caller's cursor is saved, the library is parsed
     * with the cursor moved to loadLibrariesAt, the advanced cursor becomes the new
     * loadLibrariesAt, and the saved cursor is restored. User insertion therefore resumes where it
     * was.
     */
    public void loadPlcOpen() {
        if (!plcOpenLoaded) {
            try {
                int temp = insertNextPouAt;
                this.insertNextPouAt = this.loadLibrariesAt;
                // Lines are stored before parsing, for the same reason as in init.
                this.setSource(PLC_OPEN_LIB_SOURCE_IDENTIFIER, StringUtil.getStreamAsStrings(PlcProgram.class.getResourceAsStream(PLC_OPEN_LIB_SOURCE_IDENTIFIER.getLibPath())));
                PlcSTParser.parseProgram(new java.io.InputStreamReader(PlcProgram.class.getResourceAsStream(PLC_OPEN_LIB_SOURCE_IDENTIFIER.getLibPath())), PLC_OPEN_LIB_SOURCE_IDENTIFIER, Dialect.IEC61131_2013, this);
                this.loadLibrariesAt = this.insertNextPouAt;
                this.insertNextPouAt = temp;
                // Reached only when both steps above succeeded.
                plcOpenLoaded = true;
            } catch (PlcFileException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as loadPlcOpen for the extended library, with its own flag. When it runs after
     * loadPlcOpen, it starts at the loadLibrariesAt value that load left behind.
     */
    public void loadPlcOpenX() {
        if (!plcOpenXLoaded) {
            try {
                int temp = insertNextPouAt;
                this.insertNextPouAt = this.loadLibrariesAt;
                this.setSource(PLC_OPENX_LIB_SOURCE_IDENTIFIER, StringUtil.getStreamAsStrings(PlcProgram.class.getResourceAsStream(PLC_OPENX_LIB_SOURCE_IDENTIFIER.getLibPath())));
                PlcSTParser.parseProgram(new java.io.InputStreamReader(PlcProgram.class.getResourceAsStream(PLC_OPENX_LIB_SOURCE_IDENTIFIER.getLibPath())), PLC_OPENX_LIB_SOURCE_IDENTIFIER, Dialect.IEC61131_2013, this);
                this.loadLibrariesAt = this.insertNextPouAt;
                this.insertNextPouAt = temp;
                plcOpenXLoaded = true;
            } catch (PlcFileException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the supplied ProgramOrganizationUnit to the PlcProgram
     *
     * @param pou The ProgramOrganizationUnit that should be added
     */
    public void addProgramOrganizationUnit(PlcNamespace namespace, ProgramOrganizationUnit pou) {
        // Looks up the stored lines by the POU's source descriptor; if setSource was not called
        // for that source first, the POU gets null.
        pou.setProgramSource(programSources.get(pou.getSourcePosition().getSourceDescriptor()));
        // Inserts at the cursor rather than appending, then advances it, so consecutive adds keep
        // their order: with the cursor at 0, adding A then B gives A, B, then the library POUs.
        this.programOrganizationUnits.add(this.insertNextPouAt, pou);
        this.insertNextPouAt++;
        // Functions go to the namespace's function table and every other kind to its type table.
        // The boolean result is checked only by assert, so with assertions off the POU stays in
        // the vector even if the namespace returned false.
        if (pou.getPouType() == ProgramOrganizationUnit.Type.FUNCTION) {
            boolean added = namespace.addFunction(pou);
            assert (added);
        } else {
            boolean added = namespace.addType(pou);
            assert (added);
        }
        // Listeners are notified on every single add, including each built-in during init.
        this.firePropertyChange("programOrganizationUnits");
    }

    public void addNonPOULibraryElementPosition(PlcSourcePosition position) {
        this.nonPOULibraryElementPositions.add(position);
    }

    public Vector<PlcSourcePosition> getNonPOULibraryElementPositions() {
        return nonPOULibraryElementPositions;
    }

    /**
     * Return a reference to the program organization units
     *
     * @return The program organization units
     */
    public Vector<ProgramOrganizationUnit> getProgramOrganizationUnits() {
        // The live vector is returned, so callers that change it change the program's order and
        // content.
        return this.programOrganizationUnits;
    }

    /**
     * Returns the PROGRAM type that is the main entry-point
     *
     * @return PROGRAM Program Organization Unit
     */
    public ProgramOrganizationUnit getMainProgramOrganizationType() {
        // Checked only with assertions enabled. Otherwise an empty vector falls through to the
        // null return below, since the cursor is then 0.
        assert (this.programOrganizationUnits.size() != 0) : "no program organization unit loaded!";

        {
            // First choice: an identifier PLC_PRG that is a function-block type and whose POU kind
            // is PROGRAM. The cast relies on the FUNCTIONBLOCK check just before it.
            PlcIdentifier i = this.defaultNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, "PLC_PRG");
            PlcType t = i != null ? i.asType() : null;
            if (t != null && t.getElementaryType() == PlcElementaryType.FUNCTIONBLOCK) {
                ProgramOrganizationUnit pou = (ProgramOrganizationUnit) t;
                if (pou.getPouType() == ProgramOrganizationUnit.Type.PROGRAM) {
                    return pou;
                }
            }
        }
        // Otherwise the first PROGRAM in vector order wins. POUs added after init sit ahead of the
        // library ones, so a loaded PROGRAM is found before any library PROGRAM.
        for (ProgramOrganizationUnit pou : this.programOrganizationUnits) {
            if (pou.getPouType() == ProgramOrganizationUnit.Type.PROGRAM) {
                return pou;
            }
        }
        // A zero cursor means no POU was added since init reset it, so null is returned rather
        // than a library POU.
        if (this.insertNextPouAt == 0) {
            return null;
        }
        // Otherwise the POU at index 0, whatever its kind, stands in as main.
        return this.programOrganizationUnits.get(0); // just return the first element if no PROGRAM defined
    }

    /**
     * Lookup a PlcIdentifier in all included namespaces
     *
     * @param identifierWithNamespace identifier, optionally prefixed with dot-separated namespaces
     * @return the identifier, or null if a namespace on the path is not found
     */
    public PlcIdentifier lookupIdentifierInNamespace(String identifierWithNamespace) {
        // Every part except the last names a namespace, looked up from the root. For "A.B.X" it
        // finds namespace A, then B inside it, then looks up X there with no identifier class. A
        // namespace missing on the path gives null, and a name without dots is looked up directly
        // in the root.
        PlcNamespace namespace = this.defaultNamespace;
        String[] identifier = identifierWithNamespace.split("\\.");
        int typeIndex = identifier.length-1;
        String pouTypeName = identifier[typeIndex];
        PlcIdentifier n;
        for (int i = 0; i < typeIndex; i++) {
            n = namespace.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE, identifier[i]);
            if (n == null) return null;
            namespace = n.asNamespace();
        }
        return namespace.lookupIdentifier(pouTypeName);
    }

    @Override
    public PlcILInstruction readInstruction(int pc) {
        return null;
    }


    @Override
    public void setSource(SourceDescriptor sourceIdentifier, Vector<String> source) {
        // Replaces any lines already stored under the same descriptor.
        this.programSources.put(sourceIdentifier,source);
    }

    @Override
    public Map<SourceDescriptor, Vector<String>> getProgramSources() {
        // A read-only view over the live map, so later setSource calls show through it; the line
        // vectors themselves are not wrapped.
        return Collections.unmodifiableMap(this.programSources);
    }

    /**
     * Get a list of the entry points for the program
     *
     * @param includeInternal Include (and allow entrypoint selection in the simulator) internal source library POUs
     * @return A list of POUs
     */
    public List<EntryPoint<?>> getEntryPoints(boolean includeInternal) {
        // The main POU, when there is one, always comes first. It is added even if it is internal
        // and includeInternal is false.
        List<EntryPoint<?>> entryPoints = new ArrayList<>();

        ProgramOrganizationUnit mainPou = getMainProgramOrganizationType();
        if(mainPou != null) {
            entryPoints.add(mainPou);
        }

        // The others follow in vector order, skipping internal POUs unless requested and skipping
        // the main POU by identity so it is not listed twice.
        programOrganizationUnits.stream().filter(pou -> includeInternal || !pou.getSourcePosition().isInternal())
                                         .filter(pou -> pou != mainPou)
                                         .forEach(entryPoint -> entryPoints.add(entryPoint));


        return entryPoints;
    }

    @Override
    public List<EntryPoint<?>> getAllEntryPoints() {
        return getEntryPoints(true);
    }


    @Override
    public List<EntryPoint<?>> getEntryPoints() {
        return getEntryPoints(false);
    }

    /**
     * Create a new Hardware to simulate the program
     *
     * @return The created hardware
     */
    @Override
    public PlcGenericHardware createHardware(PlcSimulatorParameters simulatorParameters, StaticAnalysisResult saResult) {
        PlcGenericHardware plc = new PlcGenericHardware(simulatorParameters, this, saResult);
        // Variable memory is laid out for the chosen entry point before the hardware is returned.
        plc.mapVariablesToMem(simulatorParameters.entryPoint);

        return plc;
    }

    private PlcSMTHardware getSMTHardware(PlcSimulatorParameters simulatorParameters, StaticAnalysisResult saResult) {
        // Built on first use and kept; later calls ignore their parameters and analysis result.
        if (this.smtHardware == null) {
            this.smtHardware = new PlcSMTHardware(this.getSMTContext(), simulatorParameters, this, saResult);
        }
        return this.smtHardware;
    }

    private SMTContext getSMTContext() {
        if (this.smtContext == null) {
            this.smtContext = new SMTContext();
        }
        return this.smtContext;
    }

    /**
     * Create a new Simulator to simulate the program
     *
     * @return The created simulator
     */
    @Override
    public PlcGenericSimulator createSimulator(PlcSimulatorParameters simulatorParameters, StaticAnalysisResult saResult) {
        // The flags are tried in a fixed order and the first one set decides: MC export, standard
        // BMC, ABE BMC, dynamic LBE BMC, CHC, then predicate abstraction. With none of them set,
        // the generic path at the end runs.
        System.out.println("Program compiled. Creating simulator for entry point: " + simulatorParameters.entryPoint);

        // Export takes precedence over every other flag and uses its own CFA hardware.
        if(simulatorParameters.exportMcJob) {
            MessageService.println("Exporting MC job");
            MessageService.println("Encoding integers as " + (simulatorParameters.useBvEncoding ? "bitvectors" : "integers"));

            PlcCfaHardware plcHw = new PlcCfaHardware(simulatorParameters, this, saResult);
            PlcExportSimulator plcSim = new PlcExportSimulator(plcHw, simulatorParameters);

            return plcSim;
        }

        // Any BMC mode loads the Z3 native libraries before any Z3 class is used, so the version
        // call that follows can reach them.
        if (simulatorParameters.useStdBmcForInvariant || simulatorParameters.useAbeBmcForInvariant || simulatorParameters.useDlbeBmcForInvariant) {
            System.loadLibrary("z3");
            System.loadLibrary("z3java");

            MessageService.println("Using Z3 version " + com.microsoft.z3.Version.getString());
            MessageService.println("Encoding integers as " + (simulatorParameters.useBvEncoding ? "bitvectors" : "integers"));
        }

        // The three BMC modes share PlcCycleBmcHardware and differ only in the simulator class; if
        // several of their flags are set, standard BMC wins.
        if(simulatorParameters.useStdBmcForInvariant) {
            MessageService.println("Using standard BMC for invariant checking");

            PlcCycleBmcHardware plcHw = new PlcCycleBmcHardware(simulatorParameters, this, saResult);
            PlcStdBmcSimulator plcSim = new PlcStdBmcSimulator(plcHw, simulatorParameters);

            return plcSim;
        }

        if(simulatorParameters.useAbeBmcForInvariant) {
            MessageService.println("Using ABE-based BMC for invariant checking");

            PlcCycleBmcHardware plcHw = new PlcCycleBmcHardware(simulatorParameters, this, saResult);
            PlcAbeBmcSimulator plcSim = new PlcAbeBmcSimulator(plcHw, simulatorParameters);

            return plcSim;
        }

        if(simulatorParameters.useDlbeBmcForInvariant) {
            MessageService.println("Using Dynamic LBE-based BMC for invariant checking");

            PlcCycleBmcHardware plcHw = new PlcCycleBmcHardware(simulatorParameters, this, saResult);
            PlcDlbeBmcSimulator plcSim = new PlcDlbeBmcSimulator(plcHw, simulatorParameters);

            return plcSim;
        }

        // CHC loads Z3 itself, since the BMC branches above did not run.
        if(simulatorParameters.useChcSolver) {
            System.loadLibrary("z3");
            System.loadLibrary("z3java");

            MessageService.println("Using Z3 version " + com.microsoft.z3.Version.getString());
            MessageService.println("Considering Mode-Space: " + (simulatorParameters.useModeSpace ? "YES" : "NO"));

            PlcChcHardware plcHw = new PlcChcHardware(simulatorParameters, this, saResult);
            PlcStdChcSimulator plcSim = new PlcStdChcSimulator(plcHw, simulatorParameters);

            return plcSim;
        }

        // Reuses the cached SMT context and hardware, so repeated calls share one hardware built
        // with the first call's parameters.
        if (simulatorParameters.SMTPredicateAbstraction) {
            return new PlcPASimulator(this.getSMTContext(), this.getSMTHardware(simulatorParameters, saResult), simulatorParameters);
        }
        // This option only prints a notice and then falls through to the generic path below.
        if (simulatorParameters.SMTPointerPredicateAbstraction) {
            MessageService.println("Using Z3 version " + com.microsoft.z3.Version.getString());
            MessageService.println(MessageService.MessageStyle.RED, "SMT-based pointer predicate abstraction not implemented yet - ignoring option.");
        }

        // Modular abstraction, if requested, changes this hardware in place before the boolean
        // abstraction or the generic simulator receives it.
        PlcGenericHardware plcForAnalysis = createHardware(simulatorParameters, saResult);
        if (simulatorParameters.modularAbstraction) {
            PlcModularAbstraction plcModularAbstraction = new PlcModularAbstraction();
            plcModularAbstraction.apply(plcForAnalysis);
        }
        // Boolean abstraction returns its own simulator, and the generic one below is then not
        // built.
        if (simulatorParameters.booleanAbstraction) {
            PlcBooleanAbstraction plcBooleanAbstraction = new PlcBooleanAbstraction();
            return plcBooleanAbstraction.apply(plcForAnalysis.program, plcForAnalysis);
        }

        return new PlcGenericSimulator(plcForAnalysis, simulatorParameters);
    }

    /**
     * Builds a PLC static analyzer for the entry point in the simulator parameters and turns each
     * textual input restriction into a boolean operand over a main-program variable. A restriction
     * is either three space-separated tokens with the operator in the middle, such as "speed >=
     * 10", or a string with fewer tokens whose operator is found by its characters, such as
     * "speed>=10".
     */
    public StaticAnalyzer createStaticAnalyzer(PlcSimulatorParameters simulatorParameters, StaticAnalyzerParameters staticAnalyzerParameters, Set<String> adaInputRestrictions) {
        StaticAnalyzer staticAnalyzer;

        ProgramOrganizationUnit targetPou = simulatorParameters.entryPoint;
        if (!(targetPou instanceof PlcSTProgramOrganizationUnit || targetPou instanceof PlcFBDProgramOrganizationUnit || targetPou instanceof PlcILProgramOrganizationUnit || targetPou instanceof PlcS7ProgramOrganizationUnit)) {
            // other kinds of entry points are analyzed the same way
        }
        // Two separate hardware instances are built. The wrapper gets one, and the analyzer and
        // the restriction lookup use the other; both get a null analysis result.
        PlcProgramWrapper wrapper = new PlcProgramWrapper(createHardware(simulatorParameters, null), this);
        PlcHardware hardware = createHardware(simulatorParameters, null);

        Set<PlcOperand> inputRestrictions = new HashSet<>();

        // A null restriction set is treated as empty.
        if(adaInputRestrictions == null) adaInputRestrictions = new HashSet<>();

        for (var s : adaInputRestrictions) {
            String varname, comparison = "", literal = "";
            boolean negated = false;
            String[] substrings = s.split(" ");
            // With fewer than three tokens the operator is found by characters, checking < before
            // > before a bare =. So "x<=5" gives "<=" and "x=5" gives "=", and the string is then
            // split on that operator, e.g. "x<=5" into x and 5.
            if (substrings.length < 3) {
                if (s.contains("<")) {
                    if (s.contains("="))
                        comparison = "<=";
                    else
                        comparison = "<";
                } else if (s.contains(">")) {
                    if (s.contains("="))
                        comparison = ">=";
                    else
                        comparison = ">";
                } else if (s.contains("=")) {
                    comparison = "=";
                } else
                    throw new StaticAnalyzerException("Input restriction does not contain valid comparison operand.");
                substrings = s.split(comparison);
            } else {
                // With three or more tokens the second token is the operator as written, so "x ==
                // 5" yields "==", which the switch below rejects.
                comparison = substrings[1];
            }
            varname = "";
            String regex = "^-?\\d+$";
            // A token made of digits, optionally preceded by a minus sign, is the literal. Any other
            // token except the operator becomes the variable name, and the last match wins. A signed
            // value such as "-5" is taken as the literal. If no digit token exists, the literal stays
            // empty and Long.parseLong throws NumberFormatException.
            for (String string : substrings) {
                if(string.matches(regex))
                    literal = string;
                else if(!string.equals(comparison))
                    varname = string;
            }
            // The name is resolved among the members of the main program instance of the
            // analyzer's hardware; a null result leads to the exception below.
            PlcVariable var = hardware.getMainProgramOrganizationInstance().getMemberByName(varname);
            if(var != null) {
                PlcOperand varRef = new PlcOperand.VarRef(var);
                // A signed literal is accepted, e.g. "-5" parses to -5.
                PlcOperand literalOperand = new PlcOperand.Int(Long.parseLong(literal));
                PlcOperand restriction;
                AbstractOperation.OP2 operator;
                // Only EQ, GE and GT are used as operations here, so the two less-than forms
                // become negations: "x < 10" turns into NOT(x >= 10) and "x <= 10" into NOT(x >
                // 10).
                switch (comparison) {
                    case "=" : operator = AbstractOperation.OP2.EQ; break;
                    case ">=": operator = AbstractOperation.OP2.GE; break;
                    case "<=": operator = AbstractOperation.OP2.GT; negated = true; break;
                    case ">" : operator = AbstractOperation.OP2.GT; break;
                    case "<" : operator = AbstractOperation.OP2.GE; negated = true; break;
                    default: throw new StaticAnalyzerException("Input restriction does not contain valid comparison operand.");
                }
                restriction = new PlcOperand.Expression2(varRef, operator, literalOperand);
                if(negated)
                    restriction = new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, restriction);
                inputRestrictions.add(restriction);
            } else throw new StaticAnalyzerException("Input restriction does not contain valid variable name.");
        }

        staticAnalyzer = new PlcStaticAnalyzer(wrapper, hardware, staticAnalyzerParameters, inputRestrictions);
        return staticAnalyzer;
    }

    @Override
    public StaticAnalyzer createStaticAnalyzer(PlcSimulatorParameters simulatorParameters, StaticAnalyzerParameters staticAnalyzerParameters) {
        // Same as the three-argument form, with no input restrictions.
        return createStaticAnalyzer(simulatorParameters, staticAnalyzerParameters, null);
    }


    public PlcNamespace getGlobalNamespace() {
        // Returns the root namespace itself, with every type and function registered in it.
        return this.defaultNamespace;
    }

    public void addProblems2(Collection<ParserError> errors) {
        // Each error is added as a problem, in the collection's iteration order.
        for (Problem problem : errors) {
            addProblem(problem);
        }
    }

    public Dialect getDialect() {
        return this.dialect;
    }
}
