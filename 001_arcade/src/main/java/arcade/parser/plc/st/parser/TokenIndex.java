/*
 * Turns a token node into a small integer: each case method handles one token class and stores a
 * fixed number in the field index, which is the only place the result is kept. A caller visits a
 * token with this object and then reads index, and must read it before the next visit overwrites
 * it. The 147 case methods assign 0 through 146 with no gaps or repeats, grouped as operators,
 * punctuation, block and declaration keywords, statement keywords, literals, names, invalid input
 * and finally EOF. Only these methods write index and none resets it, so a visit that reaches none
 * of them leaves the previous value in place.
 */
package arcade.parser.plc.st.parser;

import arcade.parser.plc.st.analysis.AnalysisAdapter;
import arcade.parser.plc.st.node.EOF;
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
import arcade.parser.plc.st.node.TWith;
import arcade.parser.plc.st.node.TWstring;
import arcade.parser.plc.st.node.TXor;

// Sets index to the numeric index of the visited token type.
class TokenIndex extends AnalysisAdapter
{
    /**
     * Holds the number from the most recent case method that ran; package-private so code in this
     * package can read it right after a visit.
     */
    int index;

    /**
     * Index 0 is also the int default of the field, so a freshly built object already reads 0
     * before any visit, and the value alone cannot tell "nothing visited yet" apart from an
     * assignment token.
     */
    public void caseTAssign(TAssign node)
    {
        this.index = 0;
    }

    public void caseTAssignAttempt(TAssignAttempt node)
    {
        this.index = 1;
    }

    public void caseTRightArrow(TRightArrow node)
    {
        this.index = 2;
    }

    /**
     * TRefAssign and TDeref take 3 and 4, closing the run of assignment-like tokens that began at
     * 0, so the operator run starts at 5.
     */
    public void caseTRefAssign(TRefAssign node)
    {
        this.index = 3;
    }

    public void caseTDeref(TDeref node)
    {
        this.index = 4;
    }

    /**
     * TAdd through TPow take 5 to 10 in declaration order; inserting a new case anywhere in this
     * run would shift the number of every later token by one.
     */
    public void caseTAdd(TAdd node)
    {
        this.index = 5;
    }

    public void caseTSub(TSub node)
    {
        this.index = 6;
    }

    public void caseTMul(TMul node)
    {
        this.index = 7;
    }

    public void caseTDiv(TDiv node)
    {
        this.index = 8;
    }

    public void caseTMod(TMod node)
    {
        this.index = 9;
    }

    public void caseTPow(TPow node)
    {
        this.index = 10;
    }

    /**
     * TAnd through TAndThen take 11 to 16, and TOrElse at 15 comes before TAndThen at 16, so the
     * numbering follows the order of these methods, not the alphabet.
     */
    public void caseTAnd(TAnd node)
    {
        this.index = 11;
    }

    public void caseTOr(TOr node)
    {
        this.index = 12;
    }

    public void caseTXor(TXor node)
    {
        this.index = 13;
    }

    public void caseTNot(TNot node)
    {
        this.index = 14;
    }

    public void caseTOrElse(TOrElse node)
    {
        this.index = 15;
    }

    public void caseTAndThen(TAndThen node)
    {
        this.index = 16;
    }

    /**
     * The six comparison tokens fill 17 to 22 contiguously, so a range test such as 17 <= index <=
     * 22 selects exactly these classes.
     */
    public void caseTEq(TEq node)
    {
        this.index = 17;
    }

    public void caseTNeq(TNeq node)
    {
        this.index = 18;
    }

    public void caseTLt(TLt node)
    {
        this.index = 19;
    }

    public void caseTLeq(TLeq node)
    {
        this.index = 20;
    }

    public void caseTGt(TGt node)
    {
        this.index = 21;
    }

    public void caseTGeq(TGeq node)
    {
        this.index = 22;
    }

    /**
     * Each opening bracket token directly precedes its closing partner, so the closing value is
     * always the opening value plus one: 23 and 24, 25 and 26, 27 and 28.
     */
    public void caseTLeftParen(TLeftParen node)
    {
        this.index = 23;
    }

    public void caseTRightParen(TRightParen node)
    {
        this.index = 24;
    }

    public void caseTLeftBracket(TLeftBracket node)
    {
        this.index = 25;
    }

    public void caseTRightBracket(TRightBracket node)
    {
        this.index = 26;
    }

    public void caseTLeftBrace(TLeftBrace node)
    {
        this.index = 27;
    }

    public void caseTRightBrace(TRightBrace node)
    {
        this.index = 28;
    }

    /**
     * TDots takes 29 and TDot 30; they are distinct classes and so get distinct numbers even
     * though they are neighbours here.
     */
    public void caseTDots(TDots node)
    {
        this.index = 29;
    }

    public void caseTDot(TDot node)
    {
        this.index = 30;
    }

    public void caseTComma(TComma node)
    {
        this.index = 31;
    }

    public void caseTColon(TColon node)
    {
        this.index = 32;
    }

    public void caseTSemi(TSemi node)
    {
        this.index = 33;
    }

    /**
     * Block keywords follow the same opener-then-closer pattern as the brackets: TProgram 34 and
     * TEndprogram 35, TFunction 36 and 37, TFunctionblock 38 and 39, TConfiguration 40 and 41.
     */
    public void caseTProgram(TProgram node)
    {
        this.index = 34;
    }

    public void caseTEndprogram(TEndprogram node)
    {
        this.index = 35;
    }

    public void caseTFunction(TFunction node)
    {
        this.index = 36;
    }

    public void caseTEndfunction(TEndfunction node)
    {
        this.index = 37;
    }

    public void caseTFunctionblock(TFunctionblock node)
    {
        this.index = 38;
    }

    public void caseTEndfunctionblock(TEndfunctionblock node)
    {
        this.index = 39;
    }

    public void caseTConfiguration(TConfiguration node)
    {
        this.index = 40;
    }

    public void caseTEndconfiguration(TEndconfiguration node)
    {
        this.index = 41;
    }

    public void caseTBegin(TBegin node)
    {
        this.index = 42;
    }

    public void caseTWith(TWith node)
    {
        this.index = 43;
    }

    /**
     * Nine opening declaration tokens, TVar at 44 through TVarTemp at 52, are followed by the
     * single TEndvar at 53, so one closing value pairs with every opener in this run.
     */
    public void caseTVar(TVar node)
    {
        this.index = 44;
    }

    public void caseTVarAccess(TVarAccess node)
    {
        this.index = 45;
    }

    public void caseTVarConfig(TVarConfig node)
    {
        this.index = 46;
    }

    public void caseTVarExternal(TVarExternal node)
    {
        this.index = 47;
    }

    public void caseTVarInput(TVarInput node)
    {
        this.index = 48;
    }

    public void caseTVarOutput(TVarOutput node)
    {
        this.index = 49;
    }

    public void caseTVarInOut(TVarInOut node)
    {
        this.index = 50;
    }

    public void caseTVarGlobal(TVarGlobal node)
    {
        this.index = 51;
    }

    public void caseTVarTemp(TVarTemp node)
    {
        this.index = 52;
    }

    public void caseTEndvar(TEndvar node)
    {
        this.index = 53;
    }

    /**
     * TLabel 54 and TEndlabel 55 repeat the opener-plus-one pattern, and the next five tokens,
     * TTitle through TName, take 56 to 60.
     */
    public void caseTLabel(TLabel node)
    {
        this.index = 54;
    }

    public void caseTEndlabel(TEndlabel node)
    {
        this.index = 55;
    }

    public void caseTTitle(TTitle node)
    {
        this.index = 56;
    }

    public void caseTVersion(TVersion node)
    {
        this.index = 57;
    }

    public void caseTFamily(TFamily node)
    {
        this.index = 58;
    }

    public void caseTAuthor(TAuthor node)
    {
        this.index = 59;
    }

    public void caseTName(TName node)
    {
        this.index = 60;
    }

    /**
     * TConst 61 and TEndConst 62 form a pair, while TConstant at 63 is a separate class with its
     * own number rather than sharing either of them.
     */
    public void caseTConst(TConst node)
    {
        this.index = 61;
    }

    public void caseTEndConst(TEndConst node)
    {
        this.index = 62;
    }

    public void caseTConstant(TConstant node)
    {
        this.index = 63;
    }

    /**
     * TRetain through TPersistent take 64 to 66, TRedge and TFedge 67 and 68, TAt 69, and
     * TReadonly and TReadwrite 70 and 71.
     */
    public void caseTRetain(TRetain node)
    {
        this.index = 64;
    }

    public void caseTNonretain(TNonretain node)
    {
        this.index = 65;
    }

    public void caseTPersistent(TPersistent node)
    {
        this.index = 66;
    }

    public void caseTRedge(TRedge node)
    {
        this.index = 67;
    }

    public void caseTFedge(TFedge node)
    {
        this.index = 68;
    }

    public void caseTAt(TAt node)
    {
        this.index = 69;
    }

    public void caseTReadonly(TReadonly node)
    {
        this.index = 70;
    }

    public void caseTReadwrite(TReadwrite node)
    {
        this.index = 71;
    }

    /**
     * TType and TEndtype take 72 and 73, TStruct and TEndstruct 74 and 75, then TArray 76 and TOf
     * 77.
     */
    public void caseTType(TType node)
    {
        this.index = 72;
    }

    public void caseTEndtype(TEndtype node)
    {
        this.index = 73;
    }

    public void caseTStruct(TStruct node)
    {
        this.index = 74;
    }

    public void caseTEndstruct(TEndstruct node)
    {
        this.index = 75;
    }

    public void caseTArray(TArray node)
    {
        this.index = 76;
    }

    public void caseTOf(TOf node)
    {
        this.index = 77;
    }

    /**
     * TClass 78 pairs with TEndclass 79, and the tokens from TFinal to TSuper continue without
     * gaps from 80 to 85.
     */
    public void caseTClass(TClass node)
    {
        this.index = 78;
    }

    public void caseTEndclass(TEndclass node)
    {
        this.index = 79;
    }

    public void caseTFinal(TFinal node)
    {
        this.index = 80;
    }

    public void caseTAbstract(TAbstract node)
    {
        this.index = 81;
    }

    public void caseTExtends(TExtends node)
    {
        this.index = 82;
    }

    public void caseTImplements(TImplements node)
    {
        this.index = 83;
    }

    public void caseTThis(TThis node)
    {
        this.index = 84;
    }

    public void caseTSuper(TSuper node)
    {
        this.index = 85;
    }

    /**
     * TNamespace 86 pairs with TEndnamespace 87, followed by TUsing 88 and TInternal 89.
     */
    public void caseTNamespace(TNamespace node)
    {
        this.index = 86;
    }

    public void caseTEndnamespace(TEndnamespace node)
    {
        this.index = 87;
    }

    public void caseTUsing(TUsing node)
    {
        this.index = 88;
    }

    public void caseTInternal(TInternal node)
    {
        this.index = 89;
    }

    /**
     * TPointer through TSizeof take 90 to 96 in the order the methods appear.
     */
    public void caseTPointer(TPointer node)
    {
        this.index = 90;
    }

    public void caseTReference(TReference node)
    {
        this.index = 91;
    }

    public void caseTAdr(TAdr node)
    {
        this.index = 92;
    }

    public void caseTRef(TRef node)
    {
        this.index = 93;
    }

    public void caseTRefto(TRefto node)
    {
        this.index = 94;
    }

    public void caseTNull(TNull node)
    {
        this.index = 95;
    }

    public void caseTSizeof(TSizeof node)
    {
        this.index = 96;
    }

    /**
     * TStringParen at 97 and TString at 98 are different classes and keep separate numbers, and
     * TWstring follows at 99.
     */
    public void caseTStringParen(TStringParen node)
    {
        this.index = 97;
    }

    public void caseTString(TString node)
    {
        this.index = 98;
    }

    public void caseTWstring(TWstring node)
    {
        this.index = 99;
    }

    /**
     * TReturn at 100 starts the run of statement keywords that extends without gaps to 126.
     */
    public void caseTReturn(TReturn node)
    {
        this.index = 100;
    }

    public void caseTIf(TIf node)
    {
        this.index = 101;
    }

    public void caseTThen(TThen node)
    {
        this.index = 102;
    }

    /**
     * TElse at 103 is numbered before TElsif at 104, so within the conditional group TIf is 101
     * and TEndif closes it at 105.
     */
    public void caseTElse(TElse node)
    {
        this.index = 103;
    }

    public void caseTElsif(TElsif node)
    {
        this.index = 104;
    }

    public void caseTEndif(TEndif node)
    {
        this.index = 105;
    }

    /**
     * TCase 106 pairs with TEndcase 107; in the loop group TDo at 109 sits between TFor 108 and
     * TTo 110, again following method order.
     */
    public void caseTCase(TCase node)
    {
        this.index = 106;
    }

    public void caseTEndcase(TEndcase node)
    {
        this.index = 107;
    }

    public void caseTFor(TFor node)
    {
        this.index = 108;
    }

    public void caseTDo(TDo node)
    {
        this.index = 109;
    }

    public void caseTTo(TTo node)
    {
        this.index = 110;
    }

    public void caseTBy(TBy node)
    {
        this.index = 111;
    }

    public void caseTEndfor(TEndfor node)
    {
        this.index = 112;
    }

    /**
     * TWhile 113 pairs with TEndwhile 114, and the repeat group takes three numbers: TRepeat 115,
     * TUntil 116, TEndrepeat 117.
     */
    public void caseTWhile(TWhile node)
    {
        this.index = 113;
    }

    public void caseTEndwhile(TEndwhile node)
    {
        this.index = 114;
    }

    public void caseTRepeat(TRepeat node)
    {
        this.index = 115;
    }

    public void caseTUntil(TUntil node)
    {
        this.index = 116;
    }

    public void caseTEndrepeat(TEndrepeat node)
    {
        this.index = 117;
    }

    /**
     * TExit through TAssume take 118 to 121, just before the four-token try group at 122 to 125.
     */
    public void caseTExit(TExit node)
    {
        this.index = 118;
    }

    public void caseTContinue(TContinue node)
    {
        this.index = 119;
    }

    public void caseTGoto(TGoto node)
    {
        this.index = 120;
    }

    public void caseTAssume(TAssume node)
    {
        this.index = 121;
    }

    public void caseTTry(TTry node)
    {
        this.index = 122;
    }

    public void caseTCatch(TCatch node)
    {
        this.index = 123;
    }

    public void caseTFinally(TFinally node)
    {
        this.index = 124;
    }

    public void caseTEndtry(TEndtry node)
    {
        this.index = 125;
    }

    /**
     * At 126, TAlarmconfigignore is the last keyword-style token; everything numbered after it is
     * a literal, a name, invalid input or EOF.
     */
    public void caseTAlarmconfigignore(TAlarmconfigignore node)
    {
        this.index = 126;
    }

    /**
     * Literal tokens take 127 to 137 contiguously, from TIntegerLiteral through
     * TDoubleByteCharacterString.
     */
    public void caseTIntegerLiteral(TIntegerLiteral node)
    {
        this.index = 127;
    }

    public void caseTRealLiteral(TRealLiteral node)
    {
        this.index = 128;
    }

    public void caseTBitStringLiteral(TBitStringLiteral node)
    {
        this.index = 129;
    }

    public void caseTBooleanLiteral(TBooleanLiteral node)
    {
        this.index = 130;
    }

    public void caseTDuration(TDuration node)
    {
        this.index = 131;
    }

    public void caseTTimeOfDay(TTimeOfDay node)
    {
        this.index = 132;
    }

    public void caseTDate(TDate node)
    {
        this.index = 133;
    }

    public void caseTDateAndTime(TDateAndTime node)
    {
        this.index = 134;
    }

    public void caseTEnumeratedValue(TEnumeratedValue node)
    {
        this.index = 135;
    }

    public void caseTSingleByteCharacterString(TSingleByteCharacterString node)
    {
        this.index = 136;
    }

    public void caseTDoubleByteCharacterString(TDoubleByteCharacterString node)
    {
        this.index = 137;
    }

    /**
     * TElementaryTypeName through TIncomplLocation take 138 to 141, ahead of the plain identifier.
     */
    public void caseTElementaryTypeName(TElementaryTypeName node)
    {
        this.index = 138;
    }

    public void caseTGenericTypeName(TGenericTypeName node)
    {
        this.index = 139;
    }

    public void caseTDirectVariable(TDirectVariable node)
    {
        this.index = 140;
    }

    public void caseTIncomplLocation(TIncomplLocation node)
    {
        this.index = 141;
    }

    /**
     * TIdentifier gets 142, a different number from TInvalidIdentifier at 144, so the two classes
     * are never confused by value.
     */
    public void caseTIdentifier(TIdentifier node)
    {
        this.index = 142;
    }

    public void caseTPragma(TPragma node)
    {
        this.index = 143;
    }

    /**
     * The tokens for invalid identifiers and characters still get their own numbers, 144 and 145,
     * so visiting them overwrites index instead of leaving the previous value.
     */
    public void caseTInvalidIdentifier(TInvalidIdentifier node)
    {
        this.index = 144;
    }

    public void caseTInvalidCharacter(TInvalidCharacter node)
    {
        this.index = 145;
    }

    /**
     * EOF takes the highest value, 146, so the count of distinct values is 147, one more than the
     * highest.
     */
    public void caseEOF(EOF node)
    {
        this.index = 146;
    }
}
