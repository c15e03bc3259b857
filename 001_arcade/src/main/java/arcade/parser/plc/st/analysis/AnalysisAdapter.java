/*
 * Gives a do-nothing base for the Analysis interface. It has one handler per node type, and every
 * handler passes its argument straight to defaultCase, which ignores it. It also keeps two side
 * tables for attaching values to nodes. A subclass overrides only the handlers it needs, or
 * overrides defaultCase to give every type it does not handle one shared behavior. No handler
 * walks into child nodes or returns a value, so the subclass must supply the traversal order and
 * any results, and the two independent tables, created on first write, are one place to keep those
 * results.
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

import java.util.Hashtable;

/**
 * Every caseX handler in this class has the same body, so the adapter on its own behaves as
 * defaultCase does for every node type. With no subclass, handing it any node changes nothing and
 * leaves both tables exactly as they were.
 */
public class AnalysisAdapter implements Analysis
{
    /**
     * Holds the values attached per node through setIn, separate from out. It stays null until the
     * first setIn call, so an adapter that never stores anything allocates no table. Because it is
     * a Hashtable, it accepts neither null keys nor null values.
     */
    private Hashtable<Node,Object> in;
    /**
     * Holds a second, independent value per node through setOut. A value stored with setIn is
     * never visible through getOut, and the reverse is also true, so one node can carry two
     * unrelated values at once.
     */
    private Hashtable<Node,Object> out;

    @Override
    public Object getIn(Node node)
    {
        // The table may not exist yet. Returning early here means a lookup before any write never
        // touches the node argument, so getIn(null) returns null on a fresh adapter but throws
        // NullPointerException from Hashtable.get once the table exists.
        if(this.in == null)
        {
            return null;
        }

        // Returns null both for a node that was never set and for one cleared by setIn(node,
        // null), so callers cannot tell those two cases apart.
        return this.in.get(node);
    }

    @Override
    public void setIn(Node node, Object o)
    {
        if(this.in == null)
        {
            // An initial capacity of 1 keeps the first allocation small, and Hashtable grows as
            // entries are added. The table is created even when o is null, so a clearing call on a
            // fresh adapter still allocates it.
            this.in = new Hashtable<Node,Object>(1);
        }

        // Hashtable.put throws NullPointerException on a null value, so a null o means "clear".
        // For example, setIn(n, x) then setIn(n, null) leaves getIn(n) returning null, exactly as
        // if n had never been set.
        if(o != null)
        {
            // Overwrites any earlier value stored for the same node, so only the most recent value
            // per node is kept.
            this.in.put(node, o);
        }
        else
        {
            // Removing a node that has no entry does nothing. A null node still throws, because
            // Hashtable hashes the key before searching.
            this.in.remove(node);
        }
    }

    @Override
    public Object getOut(Node node)
    {
        // Same early exit as getIn, applied to the out table. A lookup before any setOut returns
        // null without looking at the node.
        if(this.out == null)
        {
            return null;
        }

        // A null result here is ambiguous in the same way as in getIn: the node was never set, or
        // it was cleared with a null value.
        return this.out.get(node);
    }

    @Override
    public void setOut(Node node, Object o)
    {
        if(this.out == null)
        {
            // Created on the first setOut call, independently of the in table. Writing one table
            // never allocates the other.
            this.out = new Hashtable<Node,Object>(1);
        }

        // Null clears the entry instead of being stored, because a Hashtable cannot hold null
        // values.
        if(o != null)
        {
            this.out.put(node, o);
        }
        else
        {
            this.out.remove(node);
        }
    }

    /**
     * caseStart handles the Start type, and caseAStart below handles the separate AStart type.
     * Overriding one leaves the other on defaultCase, so a subclass that wants to react to both
     * must override both.
     */
    @Override
    public void caseStart(Start node)
    {
        // The node is passed on unchanged and unchecked. A null argument simply reaches
        // defaultCase, which ignores it in this class.
        defaultCase(node);
    }

    @Override
    public void caseAStart(AStart node)
    {
        defaultCase(node);
    }

    /**
     * Like every handler here, this one does not visit the node's children. A subclass that
     * overrides it and needs nested nodes handled must reach them itself, for example by handing
     * each child back to this same analysis.
     */
    @Override
    public void caseADataTypeDeclaration(ADataTypeDeclaration node)
    {
        defaultCase(node);
    }

    /**
     * The library element declaration handlers from here through
     * caseAConfigurationLibraryElementDeclaration are separate entry points. A subclass can give
     * them all one shared reaction by overriding defaultCase, but it would then also catch every
     * other type it has not overridden.
     */
    @Override
    public void caseAProgramLibraryElementDeclaration(AProgramLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAFunctionblockLibraryElementDeclaration(AFunctionblockLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAFunctionLibraryElementDeclaration(AFunctionLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseATypeLibraryElementDeclaration(ATypeLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAGlobalLibraryElementDeclaration(AGlobalLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAConfigLibraryElementDeclaration(AConfigLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseANamespaceLibraryElementDeclaration(ANamespaceLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAConfigurationLibraryElementDeclaration(AConfigurationLibraryElementDeclaration node)
    {
        defaultCase(node);
    }

    /**
     * Has its own handler, distinct from caseANamespaceLibraryElementDeclaration above. Overriding
     * that one does not cover this node type.
     */
    @Override
    public void caseANamespaceHName(ANamespaceHName node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAUsingDirective(AUsingDirective node)
    {
        defaultCase(node);
    }

    /**
     * The four ...ConstantOrRetainOrNonRetain handlers starting here each take a different node
     * type. A subclass that reacts to only some of them leaves the rest silently on defaultCase.
     */
    public void caseAConstantConstantOrRetainOrNonRetain(AConstantConstantOrRetainOrNonRetain node)
    {
        defaultCase(node);
    }

    public void caseARetainConstantOrRetainOrNonRetain(ARetainConstantOrRetainOrNonRetain node)
    {
        defaultCase(node);
    }

    public void caseANonretainConstantOrRetainOrNonRetain(ANonretainConstantOrRetainOrNonRetain node)
    {
        defaultCase(node);
    }

    public void caseAPersistentConstantOrRetainOrNonRetain(APersistentConstantOrRetainOrNonRetain node)
    {
        defaultCase(node);
    }


    /**
     * The method name matches its parameter type AVariableAcessDeclarations letter for letter. An
     * override must use this exact spelling, otherwise it adds a new method instead of replacing
     * this one.
     */
    public void caseAVariableAcessDeclarations(AVariableAcessDeclarations node)
    {
        defaultCase(node);
    }


    /**
     * The variable declaration handlers through caseALabelVariableDeclarations all forward the
     * same way. Overriding one of them has no effect on the others.
     */
    public void caseAVariableDeclarations(AVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAInputVariableDeclarations(AInputVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAOutputVariableDeclarations(AOutputVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAInoutVariableDeclarations(AInoutVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAVarVariableDeclarations(AVarVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseALocatedVariableDeclarations(ALocatedVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAIncomplVariableDeclarations(AIncomplVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAExternalVariableDeclarations(AExternalVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseAGlobalVariableDeclarations(AGlobalVariableDeclarations node)
    {
        defaultCase(node);
    }

    public void caseATempVariableDeclarations(ATempVariableDeclarations node)
    {
        defaultCase(node);
    }


    public void caseALabelVariableDeclarations(ALabelVariableDeclarations node)
    {
        defaultCase(node);
    }


    /**
     * The declaration handlers from caseAVarDecl through caseAFedgeVarDecl take six distinct node
     * types. A handler written for AVarDecl is not reached for AInitVarDecl or the other variants
     * unless each is overridden too.
     */
    public void caseAVarDecl(AVarDecl node)
    {
        defaultCase(node);
    }


    public void caseAInitVarDecl(AInitVarDecl node)
    {
        defaultCase(node);
    }


    public void caseALocatedVarDecl(ALocatedVarDecl node)
    {
        defaultCase(node);
    }


    public void caseAIncomplVarDecl(AIncomplVarDecl node)
    {
        defaultCase(node);
    }


    public void caseARedgeVarDecl(ARedgeVarDecl node)
    {
        defaultCase(node);
    }


    public void caseAFedgeVarDecl(AFedgeVarDecl node)
    {
        defaultCase(node);
    }


    /**
     * Forwards like every other handler, so a subclass that needs the statements inside this node
     * must visit them itself.
     */
    public void caseABody(ABody node)
    {
        defaultCase(node);
    }


    public void caseAStatementList(AStatementList node)
    {
        defaultCase(node);
    }


    /**
     * The two ...EnumeratedValue handlers take different node types. Code that handles enumerated
     * values of both forms needs both methods overridden.
     */
    public void caseAIdentifierEnumeratedValue(AIdentifierEnumeratedValue node)
    {
        defaultCase(node);
    }

    public void caseAEnumValueEnumeratedValue(AEnumValueEnumeratedValue node)
    {
        defaultCase(node);
    }

    public void caseAEnumValueSpec(AEnumValueSpec node)
    {
        defaultCase(node);
    }

    /**
     * caseAIdentifierConstantInteger and caseAIntegerConstantInteger handle two separate node
     * types, each with its own fallback to defaultCase.
     */
    public void caseAIdentifierConstantInteger(AIdentifierConstantInteger node)
    {
        defaultCase(node);
    }


    public void caseAIntegerConstantInteger(AIntegerConstantInteger node)
    {
        defaultCase(node);
    }


    /**
     * A subclass that evaluates subranges must also reach the bounds held inside the node. Nothing
     * here visits them.
     */
    public void caseASubrange(ASubrange node)
    {
        defaultCase(node);
    }


    /**
     * The type specification handlers from here through caseAVarargTypeSpecification are all
     * separate overrides. Overriding defaultCase reaches every one of them that has no override of
     * its own.
     */
    public void caseAElementaryTypeSpecification(AElementaryTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseASimpleTypeSpecification(ASimpleTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseASubrangeTypeSpecification(ASubrangeTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseAEnumTypeSpecification(AEnumTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseAArrayTypeSpecification(AArrayTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseAStructTypeSpecification(AStructTypeSpecification node)
    {
        defaultCase(node);
    }


    @Override
    public void caseAReftoTypeSpecification(AReftoTypeSpecification node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAPointerTypeSpecification(APointerTypeSpecification node)
    {
        defaultCase(node);
    }

    @Override
    public void caseAReferenceTypeSpecification(AReferenceTypeSpecification node)
    {
        defaultCase(node);
    }

    public void caseAStringTypeSpecification(AStringTypeSpecification node)
    {
        defaultCase(node);
    }


    public void caseAWstringTypeSpecification(AWstringTypeSpecification node)
    {
        defaultCase(node);
    }

    /**
     * Same forwarding as the other handlers, written on a single line.
     */
    public void caseAVarargTypeSpecification(AVarargTypeSpecification node) {
        defaultCase(node);
    }

    public void caseAStructureElementDeclaration(AStructureElementDeclaration node)
    {
        defaultCase(node);
    }


    /**
     * Forwards without visiting the node's contents. Any per-node information a subclass derives
     * can be attached with setOut(node, value) and read back later with getOut(node).
     */
    public void caseATypeDeclaration(ATypeDeclaration node)
    {
        defaultCase(node);
    }


    public void caseATypeSpecificationWithInit(ATypeSpecificationWithInit node)
    {
        defaultCase(node);
    }


    /**
     * The three ...TypeInitialization handlers are distinct, and so are the two
     * ...ArrayInitialElement handlers below. A subclass needs an override for each form it wants
     * to see.
     */
    public void caseAConstantTypeInitialization(AConstantTypeInitialization node)
    {
        defaultCase(node);
    }


    public void caseAArrayTypeInitialization(AArrayTypeInitialization node)
    {
        defaultCase(node);
    }


    public void caseAStructTypeInitialization(AStructTypeInitialization node)
    {
        defaultCase(node);
    }


    public void caseASingleArrayInitialElement(ASingleArrayInitialElement node)
    {
        defaultCase(node);
    }


    public void caseAMultipleArrayInitialElement(AMultipleArrayInitialElement node)
    {
        defaultCase(node);
    }


    public void caseAStructureElementInitialization(AStructureElementInitialization node)
    {
        defaultCase(node);
    }


    /**
     * The variable handlers from caseADirectVariable through caseAMultibitVariable each take their
     * own node type. A subclass reacting to all of them uniformly can route them through one
     * private method, or through defaultCase.
     */
    public void caseADirectVariable(ADirectVariable node)
    {
        defaultCase(node);
    }


    public void caseAIdentifierVariable(AIdentifierVariable node)
    {
        defaultCase(node);
    }


    public void caseADerefVariable(ADerefVariable node)
    {
        defaultCase(node);
    }


    public void caseAArrayVariable(AArrayVariable node)
    {
        defaultCase(node);
    }


    public void caseAStructVariable(AStructVariable node)
    {
        defaultCase(node);
    }


    public void caseABitVariable(ABitVariable node)
    {
        defaultCase(node);
    }


    public void caseAMultibitVariable(AMultibitVariable node)
    {
        defaultCase(node);
    }


    /**
     * The parameter assignment handlers through caseAOutParamAssignment cover five separate node
     * types. Overriding one does not affect the other four.
     */
    public void caseAExprParamAssignment(AExprParamAssignment node)
    {
        defaultCase(node);
    }


    public void caseAInParamAssignment(AInParamAssignment node)
    {
        defaultCase(node);
    }

    public void caseAExtensibleInParamAssignment(AExtensibleInParamAssignment node)
    {
        defaultCase(node);
    }


    public void caseAExtensibleInExpressionParamAssignment(AExtensibleInExpressionParamAssignment node)
    {
        defaultCase(node);
    }


    public void caseAOutParamAssignment(AOutParamAssignment node)
    {
        defaultCase(node);
    }


    /**
     * Even this handler forwards to defaultCase. A subclass that overrides defaultCase will
     * therefore also receive AEmptyStatement nodes unless it overrides this method too.
     */
    public void caseAEmptyStatement(AEmptyStatement node)
    {
        defaultCase(node);
    }


    /**
     * caseAAssignStatement and caseAAssignbitStatement take different node types. An analysis of
     * assignments that overrides only one will miss the other.
     */
    public void caseAAssignStatement(AAssignStatement node)
    {
        defaultCase(node);
    }

    public void caseAAssignbitStatement(AAssignbitStatement node)
    {
        defaultCase(node);
    }

    public void caseACallStatement(ACallStatement node)
    {
        defaultCase(node);
    }


    public void caseAReturnStatement(AReturnStatement node)
    {
        defaultCase(node);
    }


    /**
     * The if, elsif and else handlers are three independent entry points. None of them calls the
     * others, so each one the subclass cares about needs its own override.
     */
    public void caseAIfStatement(AIfStatement node)
    {
        defaultCase(node);
    }


    /**
     * caseACaseStatement and caseACase2Statement take separate node types, each with its own
     * fallback to defaultCase.
     */
    public void caseACaseStatement(ACaseStatement node)
    {
        defaultCase(node);
    }


    public void caseACase2Statement(ACase2Statement node)
    {
        defaultCase(node);
    }


    /**
     * The loop handlers from here through caseARepeatStatement do not visit their bodies or
     * conditions. Any walk into them is the subclass's to perform.
     */
    public void caseAForStatement(AForStatement node)
    {
        defaultCase(node);
    }


    public void caseAWhileStatement(AWhileStatement node)
    {
        defaultCase(node);
    }


    public void caseARepeatStatement(ARepeatStatement node)
    {
        defaultCase(node);
    }


    /**
     * The jump-like statement handlers through caseAGotoStatement forward the same way as all the
     * others. Nothing here records or checks their targets.
     */
    public void caseAExitStatement(AExitStatement node)
    {
        defaultCase(node);
    }


    public void caseAContinueStatement(AContinueStatement node)
    {
        defaultCase(node);
    }


    public void caseAGotoStatement(AGotoStatement node)
    {
        defaultCase(node);
    }


    public void caseAAssumeStatement(AAssumeStatement node)
    {
        defaultCase(node);
    }

    public void caseACaselabelStatement(ACaselabelStatement node)
    {
        defaultCase(node);
    }


    public void caseALabelStatement(ALabelStatement node)
    {
        defaultCase(node);
    }


    public void caseAElsifStatement(AElsifStatement node)
    {
        defaultCase(node);
    }


    public void caseAElseStatement(AElseStatement node)
    {
        defaultCase(node);
    }


    /**
     * caseACaseElement and caseACaseElementRewritten are separate handlers. A subclass that
     * overrides only one leaves the other type on defaultCase.
     */
    public void caseACaseElement(ACaseElement node)
    {
        defaultCase(node);
    }

    public void caseACaseElementRewritten(ACaseElementRewritten node)
    {
        defaultCase(node);
    }

    /**
     * The four ...CaseListElement handlers each take a different node type.
     * caseAVariableCaseListElement below differs only in brace placement, not in behavior.
     */
    public void caseAConstantCaseListElement(AConstantCaseListElement node)
    {
        defaultCase(node);
    }


    public void caseASubrangeCaseListElement(ASubrangeCaseListElement node)
    {
        defaultCase(node);
    }

    public void caseAEnumCaseListElement(AEnumCaseListElement node)
    {
        defaultCase(node);
    }


    public void caseAVariableCaseListElement(AVariableCaseListElement node){
        defaultCase(node);
    }

    public void caseACaseElse(ACaseElse node)
    {
        defaultCase(node);
    }


    public void caseAByExpression(AByExpression node)
    {
        defaultCase(node);
    }


    /**
     * The constant handlers from here through caseANullptrConstant perform no parsing or
     * conversion. A subclass that needs a constant's value must compute it, and can keep it with
     * setOut(node, value).
     */
    public void caseABitConstant(ABitConstant node)
    {
        defaultCase(node);
    }


    public void caseABoolConstant(ABoolConstant node)
    {
        defaultCase(node);
    }


    public void caseAIntConstant(AIntConstant node)
    {
        defaultCase(node);
    }


    public void caseARealConstant(ARealConstant node)
    {
        defaultCase(node);
    }


    public void caseANegintConstant(ANegintConstant node)
    {
        defaultCase(node);
    }


    public void caseANegrealConstant(ANegrealConstant node)
    {
        defaultCase(node);
    }


    public void caseAStringConstant(AStringConstant node)
    {
        defaultCase(node);
    }


    public void caseAWstringConstant(AWstringConstant node)
    {
        defaultCase(node);
    }


    public void caseADurationConstant(ADurationConstant node)
    {
        defaultCase(node);
    }


    public void caseATodConstant(ATodConstant node)
    {
        defaultCase(node);
    }


    public void caseADateConstant(ADateConstant node)
    {
        defaultCase(node);
    }


    public void caseADtConstant(ADtConstant node)
    {
        defaultCase(node);
    }


    public void caseANullptrConstant(ANullptrConstant node)
    {
        defaultCase(node);
    }

    /**
     * The five ...KeywordFunction handlers are independent overrides. Overriding defaultCase
     * reaches any of them that the subclass leaves alone.
     */
    public void caseAAndKeywordFunction(AAndKeywordFunction node)
    {
        defaultCase(node);
    }


    public void caseAOrKeywordFunction(AOrKeywordFunction node)
    {
        defaultCase(node);
    }


    public void caseAXorKeywordFunction(AXorKeywordFunction node)
    {
        defaultCase(node);
    }

    public void caseAModKeywordFunction(AModKeywordFunction node)
    {
        defaultCase(node);
    }


    public void caseATypeKeywordFunction(ATypeKeywordFunction node)
    {
        defaultCase(node);
    }

    /**
     * Handlers are void, so an evaluator built on this class must pass results through state. For
     * example, override caseAAddExpression to evaluate both operands, read their values with
     * getOut, and store the sum with setOut(node, sum).
     */
    public void caseAAddExpression(AAddExpression node)
    {
        defaultCase(node);
    }

    public void caseASubExpression(ASubExpression node)
    {
        defaultCase(node);
    }

    public void caseAMulExpression(AMulExpression node)
    {
        defaultCase(node);
    }

    public void caseADivExpression(ADivExpression node)
    {
        defaultCase(node);
    }

    public void caseAModExpression(AModExpression node)
    {
        defaultCase(node);
    }

    public void caseAPowExpression(APowExpression node)
    {
        defaultCase(node);
    }


    /**
     * The comparison handlers through caseAGeqExpression each take their own node type. Forgetting
     * one leaves that comparison on defaultCase with no error raised.
     */
    public void caseAEqExpression(AEqExpression node)
    {
        defaultCase(node);
    }

    public void caseANeqExpression(ANeqExpression node)
    {
        defaultCase(node);
    }

    public void caseALtExpression(ALtExpression node)
    {
        defaultCase(node);
    }

    public void caseALeqExpression(ALeqExpression node)
    {
        defaultCase(node);
    }


    public void caseAGtExpression(AGtExpression node)
    {
        defaultCase(node);
    }


    public void caseAGeqExpression(AGeqExpression node)
    {
        defaultCase(node);
    }


    /**
     * caseAAndExpression, caseAOrExpression and caseAXorExpression are distinct from the
     * ...KeywordFunction handlers above. Overriding one group does not cover the other.
     */
    public void caseAAndExpression(AAndExpression node)
    {
        defaultCase(node);
    }


    public void caseAOrExpression(AOrExpression node)
    {
        defaultCase(node);
    }


    public void caseAXorExpression(AXorExpression node)
    {
        defaultCase(node);
    }


    /**
     * The unary expression handlers through caseANotExpression do not visit their operand. An
     * override must reach it before combining results.
     */
    public void caseAPosExpression(APosExpression node)
    {
        defaultCase(node);
    }


    public void caseANegExpression(ANegExpression node)
    {
        defaultCase(node);
    }


    public void caseANotExpression(ANotExpression node)
    {
        defaultCase(node);
    }


    /**
     * Wrapper-style expression handlers such as this one forward like the rest. A subclass can
     * still handle them directly, without going through the inner node.
     */
    public void caseAConstantExpression(AConstantExpression node)
    {
        defaultCase(node);
    }


    public void caseAEnumExpression(AEnumExpression node)
    {
        defaultCase(node);
    }


    public void caseAVariableExpression(AVariableExpression node)
    {
        defaultCase(node);
    }

    public void caseAAdrExpression(AAdrExpression node)
    {
        defaultCase(node);
    }

    /**
     * caseASizeofExpression and caseASizeofElementaryExpression take different node types and need
     * separate overrides.
     */
    public void caseASizeofExpression(ASizeofExpression node)
    {
        defaultCase(node);
    }

    public void caseASizeofElementaryExpression(ASizeofElementaryExpression node)
    {
        defaultCase(node);
    }


    /**
     * The three function expression handlers through caseAFunctionExpression are separate entry
     * points with the same forwarding body.
     */
    public void caseAFunctionvarExpression(AFunctionvarExpression node)
    {
        defaultCase(node);
    }


    public void caseAFunctionkwExpression(AFunctionkwExpression node)
    {
        defaultCase(node);
    }


    public void caseAFunctionExpression(AFunctionExpression node)
    {
        defaultCase(node);
    }


    /**
     * The handlers from here to the end of the class take the T-prefixed types together with EOF
     * and InvalidToken. Each one forwards to defaultCase exactly as the A-prefixed handlers do.
     */
    public void caseTWhitespace(TWhitespace node)
    {
        defaultCase(node);
    }


    /**
     * caseTAssign, caseTAssignAttempt, caseTRightArrow and caseTRefAssign each take their own
     * type. A subclass that inspects one of them sees nothing from the others.
     */
    public void caseTAssign(TAssign node)
    {
        defaultCase(node);
    }

    public void caseTAssignAttempt(TAssignAttempt node)
    {
        defaultCase(node);
    }

    public void caseTRightArrow(TRightArrow node)
    {
        defaultCase(node);
    }

    public void caseTRefAssign(TRefAssign node)
    {
        defaultCase(node);
    }

    public void caseTDeref(TDeref node)
    {
        defaultCase(node);
    }

    /**
     * The operator handlers through caseTGeq forward unchanged. Operators also have handlers for
     * the matching A-prefixed expression types above, which are separate methods.
     */
    public void caseTAdd(TAdd node)
    {
        defaultCase(node);
    }


    public void caseTSub(TSub node)
    {
        defaultCase(node);
    }


    public void caseTMul(TMul node)
    {
        defaultCase(node);
    }


    public void caseTDiv(TDiv node)
    {
        defaultCase(node);
    }

    public void caseTMod(TMod node)
    {
        defaultCase(node);
    }

    public void caseTPow(TPow node)
    {
        defaultCase(node);
    }

    public void caseTAnd(TAnd node)
    {
        defaultCase(node);
    }


    public void caseTOr(TOr node)
    {
        defaultCase(node);
    }


    public void caseTXor(TXor node)
    {
        defaultCase(node);
    }


    public void caseTNot(TNot node)
    {
        defaultCase(node);
    }

    public void caseTOrElse(TOrElse node)
    {
        defaultCase(node);
    }

    public void caseTAndThen(TAndThen node)
    {
        defaultCase(node);
    }

    public void caseTEq(TEq node)
    {
        defaultCase(node);
    }


    public void caseTNeq(TNeq node)
    {
        defaultCase(node);
    }


    public void caseTLt(TLt node)
    {
        defaultCase(node);
    }


    public void caseTLeq(TLeq node)
    {
        defaultCase(node);
    }


    public void caseTGt(TGt node)
    {
        defaultCase(node);
    }


    public void caseTGeq(TGeq node)
    {
        defaultCase(node);
    }


    /**
     * The bracket and punctuation handlers through caseTSemi keep no pairing or nesting state. Any
     * matching of opening and closing forms is left to a subclass.
     */
    public void caseTLeftParen(TLeftParen node)
    {
        defaultCase(node);
    }


    public void caseTRightParen(TRightParen node)
    {
        defaultCase(node);
    }


    public void caseTLeftBracket(TLeftBracket node)
    {
        defaultCase(node);
    }


    public void caseTRightBracket(TRightBracket node)
    {
        defaultCase(node);
    }


    public void caseTLeftBrace(TLeftBrace node)
    {
        defaultCase(node);
    }


    public void caseTRightBrace(TRightBrace node)
    {
        defaultCase(node);
    }


    public void caseTDots(TDots node)
    {
        defaultCase(node);
    }


    public void caseTDot(TDot node)
    {
        defaultCase(node);
    }


    public void caseTComma(TComma node)
    {
        defaultCase(node);
    }


    public void caseTColon(TColon node)
    {
        defaultCase(node);
    }


    public void caseTSemi(TSemi node)
    {
        defaultCase(node);
    }


    /**
     * Each keyword type from here on has its own handler. A subclass counting keywords, for
     * instance, can override defaultCase and check the node's type there, instead of overriding
     * every method.
     */
    public void caseTProgram(TProgram node)
    {
        defaultCase(node);
    }


    public void caseTEndprogram(TEndprogram node)
    {
        defaultCase(node);
    }


    public void caseTFunction(TFunction node)
    {
        defaultCase(node);
    }


    public void caseTEndfunction(TEndfunction node)
    {
        defaultCase(node);
    }


    public void caseTFunctionblock(TFunctionblock node)
    {
        defaultCase(node);
    }


    public void caseTEndfunctionblock(TEndfunctionblock node)
    {
        defaultCase(node);
    }


    public void caseTConfiguration(TConfiguration node)
    {
        defaultCase(node);
    }


    public void caseTEndconfiguration(TEndconfiguration node)
    {
        defaultCase(node);
    }


    public void caseTBegin(TBegin node)
    {
        defaultCase(node);
    }


    public void caseTWith(TWith node)
    {
        defaultCase(node);
    }


    /**
     * The handlers through caseTEndvar take separate types and do not depend on one another in any
     * order.
     */
    public void caseTVar(TVar node)
    {
        defaultCase(node);
    }


    public void caseTVarAccess(TVarAccess node)
    {
        defaultCase(node);
    }


    public void caseTVarConfig(TVarConfig node)
    {
        defaultCase(node);
    }


    public void caseTVarExternal(TVarExternal node)
    {
        defaultCase(node);
    }


    public void caseTVarInput(TVarInput node)
    {
        defaultCase(node);
    }


    public void caseTVarOutput(TVarOutput node)
    {
        defaultCase(node);
    }


    public void caseTVarInOut(TVarInOut node)
    {
        defaultCase(node);
    }


    public void caseTVarGlobal(TVarGlobal node)
    {
        defaultCase(node);
    }


    public void caseTVarTemp(TVarTemp node)
    {
        defaultCase(node);
    }


    public void caseTEndvar(TEndvar node)
    {
        defaultCase(node);
    }


    public void caseTLabel(TLabel node)
    {
        defaultCase(node);
    }


    public void caseTEndlabel(TEndlabel node)
    {
        defaultCase(node);
    }


    /**
     * caseTTitle, caseTVersion, caseTFamily, caseTAuthor and caseTName forward like every other
     * handler and keep nothing.
     */
    public void caseTTitle(TTitle node)
    {
        defaultCase(node);
    }


    public void caseTVersion(TVersion node)
    {
        defaultCase(node);
    }

    public void caseTFamily(TFamily node)
    {
        defaultCase(node);
    }

    public void caseTAuthor(TAuthor node)
    {
        defaultCase(node);
    }

    public void caseTName(TName node)
    {
        defaultCase(node);
    }

    public void caseTConst(TConst node)
    {
        defaultCase(node);
    }


    public void caseTEndConst(TEndConst node)
    {
        defaultCase(node);
    }


    public void caseTConstant(TConstant node)
    {
        defaultCase(node);
    }


    /**
     * The handlers for TRetain, TNonretain and TPersistent are separate from the four
     * ...ConstantOrRetainOrNonRetain handlers above. Overriding one group does not reach the
     * other.
     */
    public void caseTRetain(TRetain node)
    {
        defaultCase(node);
    }


    public void caseTNonretain(TNonretain node)
    {
        defaultCase(node);
    }


    public void caseTPersistent(TPersistent node)
    {
        defaultCase(node);
    }


    public void caseTRedge(TRedge node)
    {
        defaultCase(node);
    }


    public void caseTFedge(TFedge node)
    {
        defaultCase(node);
    }


    public void caseTAt(TAt node)
    {
        defaultCase(node);
    }


    public void caseTReadonly(TReadonly node)
    {
        defaultCase(node);
    }


    public void caseTReadwrite(TReadwrite node)
    {
        defaultCase(node);
    }

    public void caseTType(TType node)
    {
        defaultCase(node);
    }


    public void caseTEndtype(TEndtype node)
    {
        defaultCase(node);
    }


    public void caseTStruct(TStruct node)
    {
        defaultCase(node);
    }


    public void caseTEndstruct(TEndstruct node)
    {
        defaultCase(node);
    }


    public void caseTArray(TArray node)
    {
        defaultCase(node);
    }


    public void caseTOf(TOf node)
    {
        defaultCase(node);
    }

    /**
     * The handlers through caseTSuper are independent overrides that share the same fallback.
     */
    public void caseTClass(TClass node)
    {
        defaultCase(node);
    }


    public void caseTEndclass(TEndclass node)
    {
        defaultCase(node);
    }

    public void caseTFinal(TFinal node)
    {
        defaultCase(node);
    }


    public void caseTAbstract(TAbstract node)
    {
        defaultCase(node);
    }


    public void caseTExtends(TExtends node)
    {
        defaultCase(node);
    }


    public void caseTImplements(TImplements node)
    {
        defaultCase(node);
    }

    public void caseTThis(TThis node)
    {
        defaultCase(node);
    }

    public void caseTSuper(TSuper node)
    {
        defaultCase(node);
    }


    public void caseTNamespace(TNamespace node)
    {
        defaultCase(node);
    }


    public void caseTEndnamespace(TEndnamespace node)
    {
        defaultCase(node);
    }


    public void caseTUsing(TUsing node)
    {
        defaultCase(node);
    }

    public void caseTInternal(TInternal node)
    {
        defaultCase(node);
    }

    /**
     * The handlers from caseTPointer through caseTNull each take one type. Overriding caseTAdr
     * does not affect caseAAdrExpression, or the reverse.
     */
    public void caseTPointer(TPointer node)
    {
        defaultCase(node);
    }

    public void caseTReference(TReference node)
    {
        defaultCase(node);
    }


    public void caseTAdr(TAdr node)
    {
        defaultCase(node);
    }

    public void caseTRef(TRef node)
    {
        defaultCase(node);
    }

    public void caseTRefto(TRefto node)
    {
        defaultCase(node);
    }

    public void caseTNull(TNull node)
    {
        defaultCase(node);
    }

    public void caseTSizeof(TSizeof node)
    {
        defaultCase(node);
    }

    /**
     * caseTStringParen, caseTString and caseTWstring are distinct handlers and do not share state.
     */
    public void caseTStringParen(TStringParen node)
    {
        defaultCase(node);
    }

    public void caseTString(TString node)
    {
        defaultCase(node);
    }

    public void caseTWstring(TWstring node)
    {
        defaultCase(node);
    }

    /**
     * The handlers through caseTEndtry all forward unchanged. A subclass may override any subset
     * of them.
     */
    public void caseTReturn(TReturn node)
    {
        defaultCase(node);
    }


    public void caseTIf(TIf node)
    {
        defaultCase(node);
    }


    public void caseTThen(TThen node)
    {
        defaultCase(node);
    }


    public void caseTElse(TElse node)
    {
        defaultCase(node);
    }


    public void caseTElsif(TElsif node)
    {
        defaultCase(node);
    }


    public void caseTEndif(TEndif node)
    {
        defaultCase(node);
    }


    public void caseTCase(TCase node)
    {
        defaultCase(node);
    }


    public void caseTEndcase(TEndcase node)
    {
        defaultCase(node);
    }


    public void caseTFor(TFor node)
    {
        defaultCase(node);
    }


    public void caseTDo(TDo node)
    {
        defaultCase(node);
    }


    public void caseTTo(TTo node)
    {
        defaultCase(node);
    }


    public void caseTBy(TBy node)
    {
        defaultCase(node);
    }


    public void caseTEndfor(TEndfor node)
    {
        defaultCase(node);
    }


    public void caseTWhile(TWhile node)
    {
        defaultCase(node);
    }


    public void caseTEndwhile(TEndwhile node)
    {
        defaultCase(node);
    }


    public void caseTRepeat(TRepeat node)
    {
        defaultCase(node);
    }


    public void caseTUntil(TUntil node)
    {
        defaultCase(node);
    }


    public void caseTEndrepeat(TEndrepeat node)
    {
        defaultCase(node);
    }


    public void caseTExit(TExit node)
    {
        defaultCase(node);
    }


    public void caseTContinue(TContinue node)
    {
        defaultCase(node);
    }


    public void caseTGoto(TGoto node)
    {
        defaultCase(node);
    }

    public void caseTAssume(TAssume node)
    {
        defaultCase(node);
    }

    public void caseTTry(TTry node)
    {
        defaultCase(node);
    }

    public void caseTCatch(TCatch node)
    {
        defaultCase(node);
    }

    public void caseTFinally(TFinally node)
    {
        defaultCase(node);
    }

    public void caseTEndtry(TEndtry node)
    {
        defaultCase(node);
    }

    /**
     * Forwards like its neighbors. Overriding it has no effect on any other handler.
     */
    public void caseTAlarmconfigignore(TAlarmconfigignore node)
    {
        defaultCase(node);
    }


    /**
     * The literal handlers through caseTDoubleByteCharacterString do no conversion of the node
     * they receive. Any value a subclass extracts can be stored with setOut.
     */
    public void caseTIntegerLiteral(TIntegerLiteral node)
    {
        defaultCase(node);
    }


    public void caseTRealLiteral(TRealLiteral node)
    {
        defaultCase(node);
    }


    public void caseTBitStringLiteral(TBitStringLiteral node)
    {
        defaultCase(node);
    }


    public void caseTBooleanLiteral(TBooleanLiteral node)
    {
        defaultCase(node);
    }


    public void caseTDuration(TDuration node)
    {
        defaultCase(node);
    }


    public void caseTTimeOfDay(TTimeOfDay node)
    {
        defaultCase(node);
    }


    public void caseTDate(TDate node)
    {
        defaultCase(node);
    }


    public void caseTDateAndTime(TDateAndTime node)
    {
        defaultCase(node);
    }


    public void caseTEnumeratedValue(TEnumeratedValue node)
    {
        defaultCase(node);
    }


    public void caseTSingleByteCharacterString(TSingleByteCharacterString node)
    {
        defaultCase(node);
    }


    public void caseTDoubleByteCharacterString(TDoubleByteCharacterString node)
    {
        defaultCase(node);
    }


    /**
     * caseTElementaryTypeName and caseTGenericTypeName take different types and each falls back to
     * defaultCase on its own.
     */
    public void caseTElementaryTypeName(TElementaryTypeName node)
    {
        defaultCase(node);
    }

    public void caseTGenericTypeName(TGenericTypeName node)
    {
        defaultCase(node);
    }


    /**
     * caseTDirectVariable and caseTIncomplLocation are separate from caseADirectVariable above, so
     * each needs its own override to be handled.
     */
    public void caseTDirectVariable(TDirectVariable node)
    {
        defaultCase(node);
    }

    public void caseTIncomplLocation(TIncomplLocation node)
    {
        defaultCase(node);
    }


    /**
     * Forwards unchanged. An analysis collecting identifiers has to override this method, or check
     * for TIdentifier inside an overridden defaultCase.
     */
    public void caseTIdentifier(TIdentifier node)
    {
        defaultCase(node);
    }


    /**
     * The handlers for TParenComment, TPragma, TSlashComment and TEolComment are independent.
     * caseTPragma differs from the others only in brace placement.
     */
    public void caseTParenComment(TParenComment node)
    {
        defaultCase(node);
    }


    public void caseTPragma(TPragma node) {
        defaultCase(node);
    }


    public void caseTSlashComment(TSlashComment node)
    {
        defaultCase(node);
    }


    public void caseTEolComment(TEolComment node)
    {
        defaultCase(node);
    }


    /**
     * caseTInvalidIdentifier and caseTInvalidCharacter raise nothing here. A subclass that wants
     * to report these types must override them.
     */
    public void caseTInvalidIdentifier(TInvalidIdentifier node)
    {
        defaultCase(node);
    }


    public void caseTInvalidCharacter(TInvalidCharacter node)
    {
        defaultCase(node);
    }


    /**
     * Forwards like every other handler. Nothing here treats EOF as the end of a traversal.
     */
    public void caseEOF(EOF node)
    {
        defaultCase(node);
    }


    /**
     * Handled the same way as any other type. No error is raised unless a subclass overrides this
     * method or defaultCase.
     */
    public void caseInvalidToken(InvalidToken node)
    {
        defaultCase(node);
    }


    /**
     * Is the single fallback for every handler in this class and does nothing, so an unhandled
     * node is silently ignored. A subclass overriding it changes the behavior of every handler it
     * has not overridden itself, and the annotation only silences the warning about the unused
     * parameter.
     */
    public void defaultCase(@SuppressWarnings("unused") Node node)
    {
        // do nothing
    }
}
