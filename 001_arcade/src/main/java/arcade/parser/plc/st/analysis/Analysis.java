/*
 * Declares the contract for code that processes the parsed program tree: one void handler per node
 * type, for the A-prefixed production nodes and for the T-prefixed token types, plus four
 * accessors that attach an arbitrary input and output value to any node. Because it extends
 * Switch, an implementation can be passed wherever a Switch is accepted. Every handler returns
 * nothing, so results move between handlers only through the per-node in and out values or through
 * the implementation's own fields. The interface fixes no call order; which handlers run, and in
 * what sequence, is up to the implementation and the code that drives it.
 */
package arcade.parser.plc.st.analysis;

import arcade.parser.plc.st.node.AAddExpression;
import arcade.parser.plc.st.node.AAdrExpression;
import arcade.parser.plc.st.node.AAndExpression;
import arcade.parser.plc.st.node.AAndKeywordFunction;
import arcade.parser.plc.st.node.AArrayTypeInitialization;
import arcade.parser.plc.st.node.AArrayTypeSpecification;
import arcade.parser.plc.st.node.AArrayVariable;
import arcade.parser.plc.st.node.AAssignStatement;
import arcade.parser.plc.st.node.AAssignbitStatement;
import arcade.parser.plc.st.node.AAssumeStatement;
import arcade.parser.plc.st.node.ABitConstant;
import arcade.parser.plc.st.node.ABitVariable;
import arcade.parser.plc.st.node.ABody;
import arcade.parser.plc.st.node.ABoolConstant;
import arcade.parser.plc.st.node.AByExpression;
import arcade.parser.plc.st.node.ACallStatement;
import arcade.parser.plc.st.node.ACase2Statement;
import arcade.parser.plc.st.node.ACaseElement;
import arcade.parser.plc.st.node.ACaseElementRewritten;
import arcade.parser.plc.st.node.ACaseElse;
import arcade.parser.plc.st.node.ACaseStatement;
import arcade.parser.plc.st.node.ACaselabelStatement;
import arcade.parser.plc.st.node.AConfigLibraryElementDeclaration;
import arcade.parser.plc.st.node.AConfigurationLibraryElementDeclaration;
import arcade.parser.plc.st.node.AConstantCaseListElement;
import arcade.parser.plc.st.node.AConstantConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.AConstantExpression;
import arcade.parser.plc.st.node.AConstantTypeInitialization;
import arcade.parser.plc.st.node.AContinueStatement;
import arcade.parser.plc.st.node.ADataTypeDeclaration;
import arcade.parser.plc.st.node.ADateConstant;
import arcade.parser.plc.st.node.ADerefVariable;
import arcade.parser.plc.st.node.ADirectVariable;
import arcade.parser.plc.st.node.ADivExpression;
import arcade.parser.plc.st.node.ADtConstant;
import arcade.parser.plc.st.node.ADurationConstant;
import arcade.parser.plc.st.node.AElementaryTypeSpecification;
import arcade.parser.plc.st.node.AElseStatement;
import arcade.parser.plc.st.node.AElsifStatement;
import arcade.parser.plc.st.node.AEmptyStatement;
import arcade.parser.plc.st.node.AEnumCaseListElement;
import arcade.parser.plc.st.node.AEnumExpression;
import arcade.parser.plc.st.node.AEnumTypeSpecification;
import arcade.parser.plc.st.node.AEnumValueEnumeratedValue;
import arcade.parser.plc.st.node.AEnumValueSpec;
import arcade.parser.plc.st.node.AEqExpression;
import arcade.parser.plc.st.node.AExitStatement;
import arcade.parser.plc.st.node.AExprParamAssignment;
import arcade.parser.plc.st.node.AExtensibleInExpressionParamAssignment;
import arcade.parser.plc.st.node.AExtensibleInParamAssignment;
import arcade.parser.plc.st.node.AExternalVariableDeclarations;
import arcade.parser.plc.st.node.AFedgeVarDecl;
import arcade.parser.plc.st.node.AForStatement;
import arcade.parser.plc.st.node.AFunctionExpression;
import arcade.parser.plc.st.node.AFunctionLibraryElementDeclaration;
import arcade.parser.plc.st.node.AFunctionblockLibraryElementDeclaration;
import arcade.parser.plc.st.node.AFunctionkwExpression;
import arcade.parser.plc.st.node.AFunctionvarExpression;
import arcade.parser.plc.st.node.AGeqExpression;
import arcade.parser.plc.st.node.AGlobalLibraryElementDeclaration;
import arcade.parser.plc.st.node.AGlobalVariableDeclarations;
import arcade.parser.plc.st.node.AGotoStatement;
import arcade.parser.plc.st.node.AGtExpression;
import arcade.parser.plc.st.node.AIdentifierConstantInteger;
import arcade.parser.plc.st.node.AIdentifierEnumeratedValue;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AIfStatement;
import arcade.parser.plc.st.node.AInParamAssignment;
import arcade.parser.plc.st.node.AIncomplVarDecl;
import arcade.parser.plc.st.node.AIncomplVariableDeclarations;
import arcade.parser.plc.st.node.AInitVarDecl;
import arcade.parser.plc.st.node.AInoutVariableDeclarations;
import arcade.parser.plc.st.node.AInputVariableDeclarations;
import arcade.parser.plc.st.node.AIntConstant;
import arcade.parser.plc.st.node.AIntegerConstantInteger;
import arcade.parser.plc.st.node.ALabelStatement;
import arcade.parser.plc.st.node.ALabelVariableDeclarations;
import arcade.parser.plc.st.node.ALeqExpression;
import arcade.parser.plc.st.node.ALocatedVarDecl;
import arcade.parser.plc.st.node.ALocatedVariableDeclarations;
import arcade.parser.plc.st.node.ALtExpression;
import arcade.parser.plc.st.node.AModExpression;
import arcade.parser.plc.st.node.AModKeywordFunction;
import arcade.parser.plc.st.node.AMulExpression;
import arcade.parser.plc.st.node.AMultibitVariable;
import arcade.parser.plc.st.node.AMultipleArrayInitialElement;
import arcade.parser.plc.st.node.ANamespaceHName;
import arcade.parser.plc.st.node.ANamespaceLibraryElementDeclaration;
import arcade.parser.plc.st.node.ANegExpression;
import arcade.parser.plc.st.node.ANegintConstant;
import arcade.parser.plc.st.node.ANegrealConstant;
import arcade.parser.plc.st.node.ANeqExpression;
import arcade.parser.plc.st.node.ANonretainConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.ANotExpression;
import arcade.parser.plc.st.node.ANullptrConstant;
import arcade.parser.plc.st.node.AOrExpression;
import arcade.parser.plc.st.node.AOrKeywordFunction;
import arcade.parser.plc.st.node.AOutParamAssignment;
import arcade.parser.plc.st.node.AOutputVariableDeclarations;
import arcade.parser.plc.st.node.APersistentConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.APointerTypeSpecification;
import arcade.parser.plc.st.node.APosExpression;
import arcade.parser.plc.st.node.APowExpression;
import arcade.parser.plc.st.node.AProgramLibraryElementDeclaration;
import arcade.parser.plc.st.node.ARealConstant;
import arcade.parser.plc.st.node.ARedgeVarDecl;
import arcade.parser.plc.st.node.AReferenceTypeSpecification;
import arcade.parser.plc.st.node.AReftoTypeSpecification;
import arcade.parser.plc.st.node.ARepeatStatement;
import arcade.parser.plc.st.node.ARetainConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.AReturnStatement;
import arcade.parser.plc.st.node.ASimpleTypeSpecification;
import arcade.parser.plc.st.node.ASingleArrayInitialElement;
import arcade.parser.plc.st.node.ASizeofElementaryExpression;
import arcade.parser.plc.st.node.ASizeofExpression;
import arcade.parser.plc.st.node.AStart;
import arcade.parser.plc.st.node.AStatementList;
import arcade.parser.plc.st.node.AStringConstant;
import arcade.parser.plc.st.node.AStringTypeSpecification;
import arcade.parser.plc.st.node.AStructTypeInitialization;
import arcade.parser.plc.st.node.AStructTypeSpecification;
import arcade.parser.plc.st.node.AStructVariable;
import arcade.parser.plc.st.node.AStructureElementDeclaration;
import arcade.parser.plc.st.node.AStructureElementInitialization;
import arcade.parser.plc.st.node.ASubExpression;
import arcade.parser.plc.st.node.ASubrange;
import arcade.parser.plc.st.node.ASubrangeCaseListElement;
import arcade.parser.plc.st.node.ASubrangeTypeSpecification;
import arcade.parser.plc.st.node.ATempVariableDeclarations;
import arcade.parser.plc.st.node.ATodConstant;
import arcade.parser.plc.st.node.ATypeDeclaration;
import arcade.parser.plc.st.node.ATypeKeywordFunction;
import arcade.parser.plc.st.node.ATypeLibraryElementDeclaration;
import arcade.parser.plc.st.node.ATypeSpecificationWithInit;
import arcade.parser.plc.st.node.AUsingDirective;
import arcade.parser.plc.st.node.AVarDecl;
import arcade.parser.plc.st.node.AVarVariableDeclarations;
import arcade.parser.plc.st.node.AVarargTypeSpecification;
import arcade.parser.plc.st.node.AVariableAcessDeclarations;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.AVariableDeclarations;
import arcade.parser.plc.st.node.AVariableExpression;
import arcade.parser.plc.st.node.AWhileStatement;
import arcade.parser.plc.st.node.AWstringConstant;
import arcade.parser.plc.st.node.AWstringTypeSpecification;
import arcade.parser.plc.st.node.AXorExpression;
import arcade.parser.plc.st.node.AXorKeywordFunction;
import arcade.parser.plc.st.node.EOF;
import arcade.parser.plc.st.node.InvalidToken;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.Start;
import arcade.parser.plc.st.node.Switch;
import arcade.parser.plc.st.node.TAbstract;
import arcade.parser.plc.st.node.TAdd;
import arcade.parser.plc.st.node.TAdr;
import arcade.parser.plc.st.node.TAlarmconfigignore;
import arcade.parser.plc.st.node.TAnd;
import arcade.parser.plc.st.node.TAndThen;
import arcade.parser.plc.st.node.TArray;
import arcade.parser.plc.st.node.TAssign;
import arcade.parser.plc.st.node.TAssignAttempt;
import arcade.parser.plc.st.node.TAssume;
import arcade.parser.plc.st.node.TAt;
import arcade.parser.plc.st.node.TAuthor;
import arcade.parser.plc.st.node.TBegin;
import arcade.parser.plc.st.node.TBitStringLiteral;
import arcade.parser.plc.st.node.TBooleanLiteral;
import arcade.parser.plc.st.node.TBy;
import arcade.parser.plc.st.node.TCase;
import arcade.parser.plc.st.node.TCatch;
import arcade.parser.plc.st.node.TClass;
import arcade.parser.plc.st.node.TColon;
import arcade.parser.plc.st.node.TComma;
import arcade.parser.plc.st.node.TConfiguration;
import arcade.parser.plc.st.node.TConst;
import arcade.parser.plc.st.node.TConstant;
import arcade.parser.plc.st.node.TContinue;
import arcade.parser.plc.st.node.TDate;
import arcade.parser.plc.st.node.TDateAndTime;
import arcade.parser.plc.st.node.TDeref;
import arcade.parser.plc.st.node.TDirectVariable;
import arcade.parser.plc.st.node.TDiv;
import arcade.parser.plc.st.node.TDo;
import arcade.parser.plc.st.node.TDot;
import arcade.parser.plc.st.node.TDots;
import arcade.parser.plc.st.node.TDoubleByteCharacterString;
import arcade.parser.plc.st.node.TDuration;
import arcade.parser.plc.st.node.TElementaryTypeName;
import arcade.parser.plc.st.node.TElse;
import arcade.parser.plc.st.node.TElsif;
import arcade.parser.plc.st.node.TEndConst;
import arcade.parser.plc.st.node.TEndcase;
import arcade.parser.plc.st.node.TEndclass;
import arcade.parser.plc.st.node.TEndconfiguration;
import arcade.parser.plc.st.node.TEndfor;
import arcade.parser.plc.st.node.TEndfunction;
import arcade.parser.plc.st.node.TEndfunctionblock;
import arcade.parser.plc.st.node.TEndif;
import arcade.parser.plc.st.node.TEndlabel;
import arcade.parser.plc.st.node.TEndnamespace;
import arcade.parser.plc.st.node.TEndprogram;
import arcade.parser.plc.st.node.TEndrepeat;
import arcade.parser.plc.st.node.TEndstruct;
import arcade.parser.plc.st.node.TEndtry;
import arcade.parser.plc.st.node.TEndtype;
import arcade.parser.plc.st.node.TEndvar;
import arcade.parser.plc.st.node.TEndwhile;
import arcade.parser.plc.st.node.TEnumeratedValue;
import arcade.parser.plc.st.node.TEolComment;
import arcade.parser.plc.st.node.TEq;
import arcade.parser.plc.st.node.TExit;
import arcade.parser.plc.st.node.TExtends;
import arcade.parser.plc.st.node.TFamily;
import arcade.parser.plc.st.node.TFedge;
import arcade.parser.plc.st.node.TFinal;
import arcade.parser.plc.st.node.TFinally;
import arcade.parser.plc.st.node.TFor;
import arcade.parser.plc.st.node.TFunction;
import arcade.parser.plc.st.node.TFunctionblock;
import arcade.parser.plc.st.node.TGenericTypeName;
import arcade.parser.plc.st.node.TGeq;
import arcade.parser.plc.st.node.TGoto;
import arcade.parser.plc.st.node.TGt;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.TIf;
import arcade.parser.plc.st.node.TImplements;
import arcade.parser.plc.st.node.TIncomplLocation;
import arcade.parser.plc.st.node.TIntegerLiteral;
import arcade.parser.plc.st.node.TInternal;
import arcade.parser.plc.st.node.TInvalidCharacter;
import arcade.parser.plc.st.node.TInvalidIdentifier;
import arcade.parser.plc.st.node.TLabel;
import arcade.parser.plc.st.node.TLeftBrace;
import arcade.parser.plc.st.node.TLeftBracket;
import arcade.parser.plc.st.node.TLeftParen;
import arcade.parser.plc.st.node.TLeq;
import arcade.parser.plc.st.node.TLt;
import arcade.parser.plc.st.node.TMod;
import arcade.parser.plc.st.node.TMul;
import arcade.parser.plc.st.node.TName;
import arcade.parser.plc.st.node.TNamespace;
import arcade.parser.plc.st.node.TNeq;
import arcade.parser.plc.st.node.TNonretain;
import arcade.parser.plc.st.node.TNot;
import arcade.parser.plc.st.node.TNull;
import arcade.parser.plc.st.node.TOf;
import arcade.parser.plc.st.node.TOr;
import arcade.parser.plc.st.node.TOrElse;
import arcade.parser.plc.st.node.TParenComment;
import arcade.parser.plc.st.node.TPersistent;
import arcade.parser.plc.st.node.TPointer;
import arcade.parser.plc.st.node.TPow;
import arcade.parser.plc.st.node.TPragma;
import arcade.parser.plc.st.node.TProgram;
import arcade.parser.plc.st.node.TReadonly;
import arcade.parser.plc.st.node.TReadwrite;
import arcade.parser.plc.st.node.TRealLiteral;
import arcade.parser.plc.st.node.TRedge;
import arcade.parser.plc.st.node.TRef;
import arcade.parser.plc.st.node.TRefAssign;
import arcade.parser.plc.st.node.TReference;
import arcade.parser.plc.st.node.TRefto;
import arcade.parser.plc.st.node.TRepeat;
import arcade.parser.plc.st.node.TRetain;
import arcade.parser.plc.st.node.TReturn;
import arcade.parser.plc.st.node.TRightArrow;
import arcade.parser.plc.st.node.TRightBrace;
import arcade.parser.plc.st.node.TRightBracket;
import arcade.parser.plc.st.node.TRightParen;
import arcade.parser.plc.st.node.TSemi;
import arcade.parser.plc.st.node.TSingleByteCharacterString;
import arcade.parser.plc.st.node.TSizeof;
import arcade.parser.plc.st.node.TSlashComment;
import arcade.parser.plc.st.node.TString;
import arcade.parser.plc.st.node.TStringParen;
import arcade.parser.plc.st.node.TStruct;
import arcade.parser.plc.st.node.TSub;
import arcade.parser.plc.st.node.TSuper;
import arcade.parser.plc.st.node.TThen;
import arcade.parser.plc.st.node.TThis;
import arcade.parser.plc.st.node.TTimeOfDay;
import arcade.parser.plc.st.node.TTitle;
import arcade.parser.plc.st.node.TTo;
import arcade.parser.plc.st.node.TTry;
import arcade.parser.plc.st.node.TType;
import arcade.parser.plc.st.node.TUntil;
import arcade.parser.plc.st.node.TUsing;
import arcade.parser.plc.st.node.TVar;
import arcade.parser.plc.st.node.TVarAccess;
import arcade.parser.plc.st.node.TVarConfig;
import arcade.parser.plc.st.node.TVarExternal;
import arcade.parser.plc.st.node.TVarGlobal;
import arcade.parser.plc.st.node.TVarInOut;
import arcade.parser.plc.st.node.TVarInput;
import arcade.parser.plc.st.node.TVarOutput;
import arcade.parser.plc.st.node.TVarTemp;
import arcade.parser.plc.st.node.TVersion;
import arcade.parser.plc.st.node.TWhile;
import arcade.parser.plc.st.node.TWhitespace;
import arcade.parser.plc.st.node.TWith;
import arcade.parser.plc.st.node.TWstring;
import arcade.parser.plc.st.node.TXor;

/**
 * An implementing class must give a body to every handler declared here, including the ones for
 * node kinds it does not care about, even if those bodies do nothing. Java enforces this at
 * compile time. Adding, removing or renaming any handler or parameter type therefore changes every
 * implementation at once.
 */
public interface Analysis extends Switch
{
    /**
     * This is the read side of the per-node input slot that setIn writes. The slot is typed
     * Object, so a caller must cast the result to whatever type it stored there. A wrong
     * assumption fails only at run time, at the cast.
     */
    Object getIn(Node node);
    /**
     * The slot is keyed by the Node reference, so any node, whether token or production, can carry
     * its own input value apart from its siblings. The interface leaves it to the implementation
     * what getIn yields for a node that was never given a value.
     */
    void setIn(Node node, Object in);
    /**
     * This is the read side of the per-node output slot. Since every case method returns void,
     * this is the interface's only built-in channel for a value computed by one handler to be
     * picked up by another. One example is a parent handler reading a child's result after the
     * child's handler has finished.
     */
    Object getOut(Node node);
    /**
     * Writes the output slot for a node. A matching getOut only sees the value if it runs after
     * the handler that calls setOut for that node. The interface does not enforce that order, so
     * the sequencing rests with whoever invokes the handlers.
     */
    void setOut(Node node, Object out);

    /**
     * Start and AStart, just below, are separate parameter types with separate handlers. An
     * implementation therefore receives them as two distinct calls and can give each its own
     * behaviour.
     */
    void caseStart(Start node);

    /**
     * Each handler from here on receives its node already typed as the concrete class, so its body
     * can use that class's accessors without a cast. The method name alone identifies the node
     * kind, so no instanceof chain is needed inside a handler.
     */
    void caseAStart(AStart node);

    /**
     * This handler is declared apart from the LibraryElementDeclaration handlers that follow.
     * Nothing in the interface routes them through a shared method, so a change to how
     * declarations are processed may need matching edits in several of these bodies.
     */
    void caseADataTypeDeclaration(ADataTypeDeclaration node);

    /**
     * The LibraryElementDeclaration handlers from here to
     * caseAConfigurationLibraryElementDeclaration share a name suffix but are independent methods.
     * An implementation that wants common behaviour across them has to call a shared helper from
     * each body itself.
     */
    void caseAProgramLibraryElementDeclaration(AProgramLibraryElementDeclaration node);

    void caseAFunctionblockLibraryElementDeclaration(AFunctionblockLibraryElementDeclaration node);

    void caseAFunctionLibraryElementDeclaration(AFunctionLibraryElementDeclaration node);

    void caseATypeLibraryElementDeclaration(ATypeLibraryElementDeclaration node);

    void caseAGlobalLibraryElementDeclaration(AGlobalLibraryElementDeclaration node);

    void caseAConfigLibraryElementDeclaration(AConfigLibraryElementDeclaration node);

    void caseANamespaceLibraryElementDeclaration(ANamespaceLibraryElementDeclaration node);

    /**
     * This method and caseAConfigLibraryElementDeclaration take different parameter types. Logic
     * written in one is not reached when a node of the other type is handled.
     */
    void caseAConfigurationLibraryElementDeclaration(AConfigurationLibraryElementDeclaration node);

    /**
     * The name node of a namespace gets its own handler rather than being part of
     * caseANamespaceLibraryElementDeclaration. Work on the name and work on the enclosing
     * declaration arrive as separate calls.
     */
    void caseANamespaceHName(ANamespaceHName node);

    void caseAUsingDirective(AUsingDirective node);

    /**
     * The four ConstantOrRetainOrNonRetain handlers starting here each take a different node type.
     * An implementation that only needs to record which qualifier was present can tell by which of
     * the four is called, without inspecting token text.
     */
    void caseAConstantConstantOrRetainOrNonRetain(AConstantConstantOrRetainOrNonRetain node);

    void caseARetainConstantOrRetainOrNonRetain(ARetainConstantOrRetainOrNonRetain node);

    void caseANonretainConstantOrRetainOrNonRetain(ANonretainConstantOrRetainOrNonRetain node);

    void caseAPersistentConstantOrRetainOrNonRetain(APersistentConstantOrRetainOrNonRetain node);

    /**
     * This handler takes the AVariableAcessDeclarations type exactly as named in the node package.
     * Its counterpart for each of the other declaration-block types follows as a separate method.
     */
    void caseAVariableAcessDeclarations(AVariableAcessDeclarations node);

    /**
     * The VariableDeclarations handlers in this run treat each declaration-block form as its own
     * node type. A new block type in the node package needs a handler here and a body in every
     * implementation, or those implementations stop compiling.
     */
    void caseAVariableDeclarations(AVariableDeclarations node);

    void caseAInputVariableDeclarations(AInputVariableDeclarations node);

    void caseAOutputVariableDeclarations(AOutputVariableDeclarations node);

    void caseAInoutVariableDeclarations(AInoutVariableDeclarations node);

    void caseAVarVariableDeclarations(AVarVariableDeclarations node);

    void caseALocatedVariableDeclarations(ALocatedVariableDeclarations node);

    void caseAIncomplVariableDeclarations(AIncomplVariableDeclarations node);

    void caseAExternalVariableDeclarations(AExternalVariableDeclarations node);

    void caseAGlobalVariableDeclarations(AGlobalVariableDeclarations node);

    void caseATempVariableDeclarations(ATempVariableDeclarations node);

    void caseALabelVariableDeclarations(ALabelVariableDeclarations node);

    /**
     * The VarDecl handlers starting here work on single declarations rather than on the enclosing
     * blocks above. A handler receives only its node, so context such as which block a declaration
     * sits in must be carried over from the block handler, for instance with setIn on the child
     * before its handler runs.
     */
    void caseAVarDecl(AVarDecl node);

    void caseAInitVarDecl(AInitVarDecl node);

    void caseALocatedVarDecl(ALocatedVarDecl node);

    void caseAIncomplVarDecl(AIncomplVarDecl node);

    void caseARedgeVarDecl(ARedgeVarDecl node);

    void caseAFedgeVarDecl(AFedgeVarDecl node);

    /**
     * ABody and AStatementList, just below, have separate handlers. An analysis that depends on
     * statements being seen in order relies on the implementation reaching the list and its
     * contents in sequence, which this interface does not require.
     */
    void caseABody(ABody node);

    void caseAStatementList(AStatementList node);

    /**
     * Two handlers share the EnumeratedValue suffix and take different node types. Code meant to
     * treat every enumerated value the same way must be placed in, or called from, both.
     */
    void caseAIdentifierEnumeratedValue(AIdentifierEnumeratedValue node);

    void caseAEnumValueEnumeratedValue(AEnumValueEnumeratedValue node);

    void caseAEnumValueSpec(AEnumValueSpec node);

    /**
     * Both ConstantInteger forms get their own handlers. An evaluator that needs an integer from
     * either can compute it in each handler and publish it with setOut, so a single getOut reads
     * the result whichever form was present.
     */
    void caseAIdentifierConstantInteger(AIdentifierConstantInteger node);

    void caseAIntegerConstantInteger(AIntegerConstantInteger node);

    void caseASubrange(ASubrange node);

    /**
     * The TypeSpecification handlers from here through caseAVarargTypeSpecification each receive a
     * different node type. A type-resolving analysis can store its result for each node with
     * setOut and let the handler of the enclosing declaration read it back with getOut.
     */
    void caseAElementaryTypeSpecification(AElementaryTypeSpecification node);

    void caseASimpleTypeSpecification(ASimpleTypeSpecification node);

    void caseASubrangeTypeSpecification(ASubrangeTypeSpecification node);

    void caseAEnumTypeSpecification(AEnumTypeSpecification node);

    void caseAArrayTypeSpecification(AArrayTypeSpecification node);

    void caseAStructTypeSpecification(AStructTypeSpecification node);

    void caseAReftoTypeSpecification(AReftoTypeSpecification node);

    void caseAPointerTypeSpecification(APointerTypeSpecification node);

    void caseAReferenceTypeSpecification(AReferenceTypeSpecification node);

    void caseAStringTypeSpecification(AStringTypeSpecification node);

    void caseAWstringTypeSpecification(AWstringTypeSpecification node);

    void caseAVarargTypeSpecification(AVarargTypeSpecification node);

    void caseAStructureElementDeclaration(AStructureElementDeclaration node);

    /**
     * caseATypeDeclaration and caseATypeSpecificationWithInit are separate methods. Anything one
     * computes is visible to the other only through the in and out slots or implementation state,
     * not through parameters.
     */
    void caseATypeDeclaration(ATypeDeclaration node);

    void caseATypeSpecificationWithInit(ATypeSpecificationWithInit node);

    /**
     * The three TypeInitialization handlers here and the ArrayInitialElement handlers after them
     * each take their own node type. An initial-value evaluator must cover all of them to produce
     * a value for every initialization form.
     */
    void caseAConstantTypeInitialization(AConstantTypeInitialization node);

    void caseAArrayTypeInitialization(AArrayTypeInitialization node);

    void caseAStructTypeInitialization(AStructTypeInitialization node);

    /**
     * Single and multiple array initial elements arrive through different handlers. An analysis
     * that counts produced elements has to add one in the single case and compute the repeated
     * amount in the multiple case itself, since neither handler returns a count.
     */
    void caseASingleArrayInitialElement(ASingleArrayInitialElement node);

    void caseAMultipleArrayInitialElement(AMultipleArrayInitialElement node);

    void caseAStructureElementInitialization(AStructureElementInitialization node);

    /**
     * The seven Variable handlers here, from caseADirectVariable to caseAMultibitVariable, each
     * get only the node. Anything about its surroundings, such as whether it is being read or
     * written, must come from getIn or from the implementation's own state.
     */
    void caseADirectVariable(ADirectVariable node);

    void caseAIdentifierVariable(AIdentifierVariable node);

    void caseADerefVariable(ADerefVariable node);

    void caseAArrayVariable(AArrayVariable node);

    void caseAStructVariable(AStructVariable node);

    void caseABitVariable(ABitVariable node);

    void caseAMultibitVariable(AMultibitVariable node);

    /**
     * The five ParamAssignment handlers each take a distinct node type. A call-checking analysis
     * that needs to match arguments to parameters must collect them from all five forms.
     */
    void caseAExprParamAssignment(AExprParamAssignment node);

    void caseAInParamAssignment(AInParamAssignment node);

    void caseAExtensibleInParamAssignment(AExtensibleInParamAssignment node);

    void caseAExtensibleInExpressionParamAssignment(AExtensibleInExpressionParamAssignment node);

    void caseAOutParamAssignment(AOutParamAssignment node);

    /**
     * The statement handlers from here to caseALabelStatement take one node type each. Which
     * statement's handler runs before another's is decided entirely by the code that invokes them,
     * which matters for any analysis that tracks state across statements.
     */
    void caseAEmptyStatement(AEmptyStatement node);

    void caseAAssignStatement(AAssignStatement node);

    void caseAAssignbitStatement(AAssignbitStatement node);

    void caseACallStatement(ACallStatement node);

    void caseAReturnStatement(AReturnStatement node);

    /**
     * The IF statement, its ELSIF parts and its ELSE part have separate handlers: this one,
     * caseAElsifStatement and caseAElseStatement. Combining their results, such as the branches'
     * outputs, has to go through the out slots or shared implementation state.
     */
    void caseAIfStatement(AIfStatement node);

    void caseACaseStatement(ACaseStatement node);

    /**
     * ACaseStatement and ACase2Statement are different parameter types with separate handlers. An
     * implementation covering CASE logic must supply behaviour for both.
     */
    void caseACase2Statement(ACase2Statement node);

    void caseAForStatement(AForStatement node);

    void caseAWhileStatement(AWhileStatement node);

    void caseARepeatStatement(ARepeatStatement node);

    void caseAExitStatement(AExitStatement node);

    void caseAContinueStatement(AContinueStatement node);

    void caseAGotoStatement(AGotoStatement node);

    void caseAAssumeStatement(AAssumeStatement node);

    void caseACaselabelStatement(ACaselabelStatement node);

    void caseALabelStatement(ALabelStatement node);

    void caseAElsifStatement(AElsifStatement node);

    void caseAElseStatement(AElseStatement node);

    /**
     * ACaseElement and ACaseElementRewritten arrive through distinct handlers. Code placed in only
     * one of them does not run for nodes of the other type.
     */
    void caseACaseElement(ACaseElement node);

    void caseACaseElementRewritten(ACaseElementRewritten node);

    /**
     * There are four CaseListElement handlers: constant, subrange, enum and variable. A check over
     * the labels of a CASE, such as collecting them into a set, must add to the same collection
     * from each of the four.
     */
    void caseAConstantCaseListElement(AConstantCaseListElement node);

    void caseASubrangeCaseListElement(ASubrangeCaseListElement node);

    void caseAEnumCaseListElement(AEnumCaseListElement node);

    void caseAVariableCaseListElement(AVariableCaseListElement node);

    void caseACaseElse(ACaseElse node);

    /**
     * AByExpression has its own handler, separate from the ForStatement handler. A loop analysis
     * wanting the step value can have this handler setOut it and read it from the FOR handler with
     * getOut.
     */
    void caseAByExpression(AByExpression node);

    /**
     * The constant handlers run from caseABitConstant to caseANullptrConstant, thirteen in all. An
     * evaluator can turn each literal into a value in its own handler and publish it with setOut
     * for whatever expression handler consumes it.
     */
    void caseABitConstant(ABitConstant node);

    void caseABoolConstant(ABoolConstant node);

    void caseAIntConstant(AIntConstant node);

    void caseARealConstant(ARealConstant node);

    /**
     * Negative integer and real constants have handlers of their own, apart from
     * caseANegExpression further down. A negative literal and a negated expression therefore reach
     * different methods.
     */
    void caseANegintConstant(ANegintConstant node);

    void caseANegrealConstant(ANegrealConstant node);

    void caseAStringConstant(AStringConstant node);

    void caseAWstringConstant(AWstringConstant node);

    void caseADurationConstant(ADurationConstant node);

    void caseATodConstant(ATodConstant node);

    void caseADateConstant(ADateConstant node);

    void caseADtConstant(ADtConstant node);

    void caseANullptrConstant(ANullptrConstant node);

    /**
     * The KeywordFunction handlers are separate from the AndExpression, OrExpression,
     * XorExpression and ModExpression handlers below. The same operator name can arrive through
     * either route, and behaviour must be written for both.
     */
    void caseAAndKeywordFunction(AAndKeywordFunction node);

    void caseAOrKeywordFunction(AOrKeywordFunction node);

    void caseAXorKeywordFunction(AXorKeywordFunction node);

    void caseAModKeywordFunction(AModKeywordFunction node);

    void caseATypeKeywordFunction(ATypeKeywordFunction node);

    /**
     * With void handlers, a binary expression's value must be assembled from its operands' out
     * slots. For example, for 2 + 3 the operand handlers call setOut with 2 and 3. This handler
     * then reads both with getOut and calls setOut with 5, which requires the operand handlers to
     * have run first.
     */
    void caseAAddExpression(AAddExpression node);

    void caseASubExpression(ASubExpression node);

    void caseAMulExpression(AMulExpression node);

    void caseADivExpression(ADivExpression node);

    void caseAModExpression(AModExpression node);

    void caseAPowExpression(APowExpression node);

    /**
     * The six comparison handlers here follow the same pattern as the arithmetic ones. Each has to
     * read both operand results before producing its own, so operand handling must precede them.
     */
    void caseAEqExpression(AEqExpression node);

    void caseANeqExpression(ANeqExpression node);

    void caseALtExpression(ALtExpression node);

    void caseALeqExpression(ALeqExpression node);

    void caseAGtExpression(AGtExpression node);

    void caseAGeqExpression(AGeqExpression node);

    void caseAAndExpression(AAndExpression node);

    void caseAOrExpression(AOrExpression node);

    void caseAXorExpression(AXorExpression node);

    /**
     * The unary handlers, for the Pos, Neg and Not expressions, each depend on a single operand's
     * result. That result must already be in that operand's out slot when the handler reads it.
     */
    void caseAPosExpression(APosExpression node);

    void caseANegExpression(ANegExpression node);

    void caseANotExpression(ANotExpression node);

    /**
     * Constant, enum and variable expressions each wrap another node. An evaluator can copy the
     * wrapped child's out value onto this node so that operator handlers above see a uniform
     * source regardless of the leaf kind.
     */
    void caseAConstantExpression(AConstantExpression node);

    void caseAEnumExpression(AEnumExpression node);

    void caseAVariableExpression(AVariableExpression node);

    /**
     * The address-of and the two sizeof forms have separate handlers. Sizeof of an elementary type
     * and sizeof of an expression arrive as different calls.
     */
    void caseAAdrExpression(AAdrExpression node);

    void caseASizeofExpression(ASizeofExpression node);

    void caseASizeofElementaryExpression(ASizeofElementaryExpression node);

    /**
     * The three function-call expression forms each have their own handler. A call analysis must
     * cover all three to see every call in an expression.
     */
    void caseAFunctionvarExpression(AFunctionvarExpression node);

    void caseAFunctionkwExpression(AFunctionkwExpression node);

    void caseAFunctionExpression(AFunctionExpression node);

    /**
     * The token handlers begin here. Each token type has a handler, including whitespace,
     * punctuation and keywords, so an analysis interested only in productions still needs a body
     * for every one of these.
     */
    void caseTWhitespace(TWhitespace node);

    /**
     * The four assignment-style tokens get separate handlers from caseAAssignStatement. An
     * operator token seen here carries no link to the statement handler unless the implementation
     * makes one.
     */
    void caseTAssign(TAssign node);

    void caseTAssignAttempt(TAssignAttempt node);

    void caseTRightArrow(TRightArrow node);

    void caseTRefAssign(TRefAssign node);

    void caseTDeref(TDeref node);

    /**
     * Operator tokens are handled apart from the expression handlers above. Counting or locating
     * operator tokens does not require touching the expression logic, and the reverse is also
     * true.
     */
    void caseTAdd(TAdd node);

    void caseTSub(TSub node);

    void caseTMul(TMul node);

    void caseTDiv(TDiv node);

    void caseTMod(TMod node);

    void caseTPow(TPow node);

    void caseTAnd(TAnd node);

    void caseTOr(TOr node);

    void caseTXor(TXor node);

    void caseTNot(TNot node);

    void caseTOrElse(TOrElse node);

    void caseTAndThen(TAndThen node);

    void caseTEq(TEq node);

    void caseTNeq(TNeq node);

    void caseTLt(TLt node);

    void caseTLeq(TLeq node);

    void caseTGt(TGt node);

    void caseTGeq(TGeq node);

    void caseTLeftParen(TLeftParen node);

    void caseTRightParen(TRightParen node);

    void caseTLeftBracket(TLeftBracket node);

    void caseTRightBracket(TRightBracket node);

    void caseTLeftBrace(TLeftBrace node);

    void caseTRightBrace(TRightBrace node);

    void caseTDots(TDots node);

    void caseTDot(TDot node);

    void caseTComma(TComma node);

    void caseTColon(TColon node);

    void caseTSemi(TSemi node);

    /**
     * The keyword tokens from here on each have a handler. A handler receives only the token node,
     * so any meaning tied to the keyword's position must come from implementation state or getIn.
     */
    void caseTProgram(TProgram node);

    void caseTEndprogram(TEndprogram node);

    void caseTFunction(TFunction node);

    void caseTEndfunction(TEndfunction node);

    void caseTFunctionblock(TFunctionblock node);

    void caseTEndfunctionblock(TEndfunctionblock node);

    void caseTConfiguration(TConfiguration node);

    void caseTEndconfiguration(TEndconfiguration node);

    void caseTBegin(TBegin node);

    void caseTWith(TWith node);

    /**
     * The VAR-family tokens each have a handler, independent of the VariableDeclarations
     * production handlers. A check on block keywords can run here without involving the
     * declaration handlers.
     */
    void caseTVar(TVar node);

    void caseTVarAccess(TVarAccess node);

    void caseTVarConfig(TVarConfig node);

    void caseTVarExternal(TVarExternal node);

    void caseTVarInput(TVarInput node);

    void caseTVarOutput(TVarOutput node);

    void caseTVarInOut(TVarInOut node);

    void caseTVarGlobal(TVarGlobal node);

    void caseTVarTemp(TVarTemp node);

    void caseTEndvar(TEndvar node);

    void caseTLabel(TLabel node);

    void caseTEndlabel(TEndlabel node);

    void caseTTitle(TTitle node);

    void caseTVersion(TVersion node);

    void caseTFamily(TFamily node);

    void caseTAuthor(TAuthor node);

    void caseTName(TName node);

    void caseTConst(TConst node);

    void caseTEndConst(TEndConst node);

    void caseTConstant(TConstant node);

    void caseTRetain(TRetain node);

    void caseTNonretain(TNonretain node);

    void caseTPersistent(TPersistent node);

    /**
     * The edge tokens TRedge and TFedge are distinct from the ARedgeVarDecl and AFedgeVarDecl
     * productions. The keyword token and the declaration that uses it reach different handlers.
     */
    void caseTRedge(TRedge node);

    void caseTFedge(TFedge node);

    void caseTAt(TAt node);

    void caseTReadonly(TReadonly node);

    void caseTReadwrite(TReadwrite node);

    void caseTType(TType node);

    void caseTEndtype(TEndtype node);

    void caseTStruct(TStruct node);

    void caseTEndstruct(TEndstruct node);

    void caseTArray(TArray node);

    void caseTOf(TOf node);

    void caseTClass(TClass node);

    void caseTEndclass(TEndclass node);

    void caseTFinal(TFinal node);

    void caseTAbstract(TAbstract node);

    void caseTExtends(TExtends node);

    void caseTImplements(TImplements node);

    void caseTThis(TThis node);

    void caseTSuper(TSuper node);

    void caseTNamespace(TNamespace node);

    void caseTEndnamespace(TEndnamespace node);

    void caseTUsing(TUsing node);

    void caseTInternal(TInternal node);

    void caseTPointer(TPointer node);

    void caseTReference(TReference node);

    void caseTAdr(TAdr node);

    void caseTRef(TRef node);

    void caseTRefto(TRefto node);

    void caseTNull(TNull node);

    void caseTSizeof(TSizeof node);

    void caseTStringParen(TStringParen node);

    void caseTString(TString node);

    void caseTWstring(TWstring node);

    void caseTReturn(TReturn node);

    void caseTIf(TIf node);

    void caseTThen(TThen node);

    void caseTElse(TElse node);

    void caseTElsif(TElsif node);

    void caseTEndif(TEndif node);

    void caseTCase(TCase node);

    void caseTEndcase(TEndcase node);

    void caseTFor(TFor node);

    void caseTDo(TDo node);

    void caseTTo(TTo node);

    void caseTBy(TBy node);

    void caseTEndfor(TEndfor node);

    void caseTWhile(TWhile node);

    void caseTEndwhile(TEndwhile node);

    void caseTRepeat(TRepeat node);

    void caseTUntil(TUntil node);

    void caseTEndrepeat(TEndrepeat node);

    void caseTExit(TExit node);

    void caseTContinue(TContinue node);

    void caseTGoto(TGoto node);

    void caseTAssume(TAssume node);

    /**
     * Try, catch, finally and end-try tokens each have a handler regardless of which production
     * handlers are declared. An implementation that wants to notice these keywords can do so here.
     */
    void caseTTry(TTry node);

    void caseTCatch(TCatch node);

    void caseTFinally(TFinally node);

    void caseTEndtry(TEndtry node);

    void caseTAlarmconfigignore(TAlarmconfigignore node);

    /**
     * The literal token handlers receive the raw token. Turning its text into a value, for example
     * an integer for an integer literal, is left to the implementation.
     */
    void caseTIntegerLiteral(TIntegerLiteral node);

    void caseTRealLiteral(TRealLiteral node);

    void caseTBitStringLiteral(TBitStringLiteral node);

    void caseTBooleanLiteral(TBooleanLiteral node);

    void caseTDuration(TDuration node);

    void caseTTimeOfDay(TTimeOfDay node);

    void caseTDate(TDate node);

    void caseTDateAndTime(TDateAndTime node);

    void caseTEnumeratedValue(TEnumeratedValue node);

    void caseTSingleByteCharacterString(TSingleByteCharacterString node);

    void caseTDoubleByteCharacterString(TDoubleByteCharacterString node);

    void caseTElementaryTypeName(TElementaryTypeName node);

    void caseTGenericTypeName(TGenericTypeName node);

    void caseTDirectVariable(TDirectVariable node);

    void caseTIncomplLocation(TIncomplLocation node);

    /**
     * A TIdentifier token handler sees names one token at a time. Resolving a name against
     * declarations requires a symbol table kept in the implementation and filled by the
     * declaration handlers before this runs.
     */
    void caseTIdentifier(TIdentifier node);

    void caseTParenComment(TParenComment node);

    void caseTPragma(TPragma node);

    void caseTSlashComment(TSlashComment node);

    void caseTEolComment(TEolComment node);

    /**
     * The invalid identifier and invalid character token types each have a dedicated handler. An
     * implementation can report or collect them without checking token types in a general handler.
     */
    void caseTInvalidIdentifier(TInvalidIdentifier node);

    void caseTInvalidCharacter(TInvalidCharacter node);

    /**
     * The EOF token type gets a handler like any other token. Work that must happen once, after
     * every other token, can be placed here if the implementation reaches EOF last.
     */
    void caseEOF(EOF node);

    /**
     * InvalidToken is handled separately from TInvalidIdentifier and TInvalidCharacter. Each of
     * the three types reaches only its own handler.
     */
    void caseInvalidToken(InvalidToken node);
}
