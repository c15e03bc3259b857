/*
 * Turns a parsed Structured Text expression subtree into a single PlcOperand. It walks the tree
 * depth first and keeps a stack of partial results: leaf visitors push operands for identifiers,
 * constants, enum values and sizeof, and each operator's out-visitor pops its operands and pushes
 * the combined node. The static parseExpression entry points build one walker per subtree, apply
 * it, and pop the remaining operand; the constant helpers then check that operand and report
 * ConstantExpressionRequired when needed. Names resolve through the enclosing POU first, then the
 * lookup scope, and unknown names go into the shared error collection, often also registered as
 * unknown types so the walk can continue. A walker built from a SemanticAnalyzer resolves
 * identifiers differently from one built from explicit parts.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AAddExpression;
import arcade.parser.plc.st.node.AAdrExpression;
import arcade.parser.plc.st.node.AAndExpression;
import arcade.parser.plc.st.node.AArrayVariable;
import arcade.parser.plc.st.node.AConstantExpression;
import arcade.parser.plc.st.node.ADerefVariable;
import arcade.parser.plc.st.node.ADirectVariable;
import arcade.parser.plc.st.node.ADivExpression;
import arcade.parser.plc.st.node.AEnumExpression;
import arcade.parser.plc.st.node.AEqExpression;
import arcade.parser.plc.st.node.AFunctionExpression;
import arcade.parser.plc.st.node.AFunctionkwExpression;
import arcade.parser.plc.st.node.AGeqExpression;
import arcade.parser.plc.st.node.AGtExpression;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.ALeqExpression;
import arcade.parser.plc.st.node.ALtExpression;
import arcade.parser.plc.st.node.AModExpression;
import arcade.parser.plc.st.node.AMulExpression;
import arcade.parser.plc.st.node.AMultibitVariable;
import arcade.parser.plc.st.node.ANegExpression;
import arcade.parser.plc.st.node.ANeqExpression;
import arcade.parser.plc.st.node.ANotExpression;
import arcade.parser.plc.st.node.AOrExpression;
import arcade.parser.plc.st.node.APosExpression;
import arcade.parser.plc.st.node.APowExpression;
import arcade.parser.plc.st.node.ASizeofElementaryExpression;
import arcade.parser.plc.st.node.ASizeofExpression;
import arcade.parser.plc.st.node.AStructVariable;
import arcade.parser.plc.st.node.ASubExpression;
import arcade.parser.plc.st.node.AXorExpression;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PExpression;
import arcade.parser.plc.st.node.PVariable;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcEnumValue;
import arcade.simulator.plc.PlcGlobalVariable;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;

/**
 * this class collects expressions and generates PlcOperand expression trees for
 * all the expressions in the parsed ST code.
 *
 * it doesn´t actually analyze expressions
 */
public class AnalyzeExpression extends DepthFirstAdapter {

    // stack of result operands
    // E.g.
    // ((a + 3) * 5) * (2 + b)
    // a 3 add 5 mul 2 b add mul
    Stack<PlcOperand> currentExpression = new Stack<PlcOperand>();
   /**
    * Null when the walker was built from explicit parts; handleIdentifierVariable then takes its
    * simpler lookup path, which substitutes constants and never resolves function names.
    */
   SemanticAnalyzer semanticAnalyzer;

    /**
     * The POU whose members are searched first for identifiers; the analyzer-based path of
     * handleIdentifierVariable dereferences it without a null check, so it must be set there.
     */
    ProgramOrganizationUnitWithScope fb;
    ProgramOrganizationUnit fbType;
    /**
     * Scope for namespace, global variable, function, enum value and type lookups; function calls
     * resolve only here, by the last name of the call.
     */
    PlcNamespace.Scope lookupNamespace;
    /**
     * May be null; unknown functions are registered in it only when it is set.
     */
    PlcNamespace rootNamespace;

    // output of errors found
    SourceDescriptor sourceDescription;
    /**
     * The constructors store the caller's collection reference, so errors appended here are
     * visible to the caller after the walk.
     */
    Collection<ParserError> errors;

    /**
     * Copies the analyzer's context fields and keeps the analyzer itself, which enables
     * registering unknown variables and resolving function references.
     */
    public AnalyzeExpression(SemanticAnalyzer semanticAnalyzer) {
        this.fb = semanticAnalyzer.fb;
        this.sourceDescription = semanticAnalyzer.sourceDescription;
        this.errors = semanticAnalyzer.errors;
        this.lookupNamespace = semanticAnalyzer.lookupNamespace;
        this.rootNamespace = semanticAnalyzer.rootNamespace;
        this.semanticAnalyzer = semanticAnalyzer;
   }

   /**
    * Builds a walker without an analyzer; semanticAnalyzer stays null, and that null is also
    * handed to AnalyzeParameterAssignments for every call this walker parses.
    */
   public AnalyzeExpression(ProgramOrganizationUnitWithScope fb, Collection<ParserError> errors, SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace) {
      this.fb = fb;
      this.sourceDescription = sourceDescription;
      this.errors = errors;
      this.lookupNamespace = lookupNamespace;
      this.rootNamespace = rootNamespace;
      this.semanticAnalyzer = null;
   }

    /**
     * Applies a fresh walker to the subtree and pops the single operand it leaves; a subtree that
     * pushes nothing makes Stack.pop throw EmptyStackException.
     */
    static public PlcOperand parseExpression(SemanticAnalyzer semanticAnalyzer, Node node) {
        AnalyzeExpression analyzeExpression = new AnalyzeExpression(semanticAnalyzer);
        node.apply(analyzeExpression);
        return analyzeExpression.popCurrentResult();
    }

   static public PlcOperand parseExpression(ProgramOrganizationUnitWithScope fb, Collection<ParserError> errors, SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace, Node node) {
      AnalyzeExpression analyzeExpression = new AnalyzeExpression(fb, errors, sourceDescription, lookupNamespace, rootNamespace);
      node.apply(analyzeExpression);
      return analyzeExpression.popCurrentResult();
   }

   /**
    * Returns the value only for a constant of a bit or integer elementary type, otherwise null; it
    * adds no error of its own, though errors found while parsing the expression still land in
    * errors.
    */
   static public Long parseConstantLongExpressionSilent(ProgramOrganizationUnitWithScope fb, Collection<ParserError> errors, SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace, Node node) {
      PlcOperand op = parseExpression(fb, errors, sourceDescription, lookupNamespace, rootNamespace, node);
      if (op.isConstant() && op.getElementaryType().isAnyBitOrInt())
         return op.asLong();
      else
         return null;
   }

    /**
     * Same check as the other overload, but the expression is resolved through the analyzer's
     * context; e.g. a constant INT 3 gives 3, while a REAL constant or a variable gives null.
     */
    static public Long parseConstantLongExpressionSilent(SemanticAnalyzer semanticAnalyzer, Node node) {
        PlcOperand op = parseExpression(semanticAnalyzer, node);
        if (op.isConstant() && op.getElementaryType().isAnyBitOrInt())
            return op.asLong();
        else
            return null;
    }

    /**
     * Wraps the silent variant and records a ConstantExpressionRequired error at the node's
     * position whenever it yields null, while still returning that null.
     */
    static public Long parseConstantLongExpression(PlcSTProgramOrganizationUnit fb, Collection<ParserError> errors, SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace, Node node) {
        Long result = parseConstantLongExpressionSilent(fb, errors, sourceDescription, lookupNamespace, rootNamespace, node);
        if (result == null) {
            errors.add(new ParserError.ConstantExpressionRequired("constant integer expression expected", PlcSourcePosition.fromTree(sourceDescription, node)));
        }
        return result;
    }

    /**
     * Accepts any constant, not only integers, and converts it with makeRValue; a non-constant
     * records an error and returns null.
     */
    static public PlcOperand.RValue parseConstantExpression(PlcSTProgramOrganizationUnit fb, Collection<ParserError> errors, SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace, Node node) {
        PlcOperand op = parseExpression(fb, errors, sourceDescription, lookupNamespace, rootNamespace, node);
        if (op.isConstant())
            return op.makeRValue();
        else {
            errors.add(new ParserError.ConstantExpressionRequired("constant integer expression expected", PlcSourcePosition.fromTree(sourceDescription, node)));
            return null;
        }
    }

    /**
     * Each visitor call is expected to leave one net operand for its subtree, so a parent's
     * out-visitor can pop its children in reverse order.
     */
    protected PlcOperand popCurrentResult() {
        return currentExpression.pop();
    }

    /**
     * Any direct address aborts the whole walk by throwing, rather than recording an error and
     * continuing.
     */
    @Override
    /**
     * visitor for direct variable access (e.g. “%MW150”)
     */
    public void caseADirectVariable(ADirectVariable node) {
        // currently unsupported
        throw new ParserError.SyntaxFatal.UnsupportedError("direct variable", PlcSourcePosition.fromTree(sourceDescription, node));
    }

    /**
     * generate Operand for variable name name
     */
    public PlcOperand handleIdentifierVariable(TIdentifier name) {
        // Resolution order depends on the path: without an analyzer it checks POU members,
        // namespaces and global variables; with one it checks POU members, namespaces, global
        // variables and functions, and registers the name as an unknown variable when all fail.
        String varName = name.getText();


       // On this path constant POU members and constant globals are replaced by their initial
       // values, so a name declared constant folds into a constant operand; function names are not
       // searched here.
       if (semanticAnalyzer == null) {
          if (fb != null) {
             ProgramOrganizationUnit.POUMember member = fb.getPouMemberByName(varName);
             if (member != null) {
                // constant members are replaced by their initial value
                if ((member.getAttributes() & PlcIdentifier.ATTR_CONSTANT) != 0)
                   return member.createInitialValue();
                else
                   return new PlcOperand.LocalSymbol(member, new PlcSourcePosition(sourceDescription, name));
             }
          }
          // A namespace match wins over a global variable of the same name because it is looked up
          // first.
          PlcIdentifier i = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE, varName);
          PlcType type = null;

          if (i != null) {
             PlcNamespace namespace = (PlcNamespace) i;
             return new PlcOperand.Namespace(namespace, new PlcSourcePosition(sourceDescription, name));
          }
          else if ((i = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.GLOBAL_VARIABLE, varName)) != null) {
             // Non-constant globals yield a plain JustType rather than the JustType.LValue
             // returned on the analyzer path.
             type = ((PlcGlobalVariable) i).getType();
             if (i.testAttribute(PlcIdentifier.ATTR_CONSTANT)) {
                return ((PlcGlobalVariable) i).getInit();
             }
             else
                return new PlcOperand.JustType(type, new PlcSourcePosition(sourceDescription, name));
          }

          // An unknown name yields an operand of a fresh unknown type named after the identifier,
          // so later visitors can attach usage hints instead of failing.
          errors.add(new ParserError.UnknownIdentifier(name, sourceDescription));
          return new PlcOperand.JustType(new PlcUnknownType(varName), new PlcSourcePosition(sourceDescription, name));
       }

       // On the analyzer path a member is returned as a LocalSymbol even when it is constant; no
       // initial value is substituted.
       ProgramOrganizationUnit.POUMember member = fb.getPouMemberByName(varName);
        if (member != null) {
            return new PlcOperand.LocalSymbol(member, new PlcSourcePosition(sourceDescription, name));
        }

        PlcIdentifier i = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE, varName);
        if (i != null) {
            PlcNamespace namespace = (PlcNamespace) i;
            return new PlcOperand.Namespace(namespace, new PlcSourcePosition(sourceDescription, name));
        }

        PlcType type;
        // A global variable falls through to the LValue at the end of the method, carrying only
        // the variable's type.
        if ((i = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.GLOBAL_VARIABLE, varName)) != null) {
            type = ((PlcGlobalVariable)i).getType();
        } else if ((i = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, varName)) != null) {
            ProgramOrganizationUnit funType = i.asFunction();
            assert (funType != null);
            // A function name used as a value becomes a FuncRef.Fixup operand carrying the
            // function and its fully qualified name.
            return new PlcOperand.FuncRef.Fixup(funType, funType.getFullyQualifiedName(), new PlcSourcePosition(sourceDescription, name));
        } else {
            // variable not found: register it as unknown
            semanticAnalyzer.createNewUnknownVariable(varName);

            // The unknown name is registered with the analyzer before its type is read from fb
            // under the same name, so that read comes after the registration.
            errors.add(new ParserError.UnknownIdentifier(name, sourceDescription));
            type = fb.getMemberTypeByName(varName);
        }

        return new PlcOperand.JustType.LValue(type, new PlcSourcePosition(sourceDescription, name));
    }

    @Override
    public void caseAIdentifierVariable(AIdentifierVariable node) {
        // As a case method this replaces the default traversal, so the identifier token itself is
        // not visited and only the resolved operand is pushed.
        currentExpression.push(handleIdentifierVariable(node.getName()));
    }

    @Override
    public void outAArrayVariable(AArrayVariable node) {
        // Multiple subscripts only produce a warning; all of them are still popped below to keep
        // the stack balanced.
        if (node.getSubscripts().size() > 1) {
            errors.add(new ParserError.SyntaxWarning("only single subscripts supported at the moment", PlcSourcePosition.fromTree(sourceDescription, node)));
        }

        PlcOperand index = null;
        // Subscripts were pushed after the array operand, so they are popped first: for a[i, j]
        // the stack holds a, i, j, the loop pops j then i, leaving index as i, and the next pop
        // yields a. With no subscripts index stays null.
        for (PExpression e: node.getSubscripts()) {
            index = popCurrentResult();
        }

        PlcOperand var = popCurrentResult();
        PlcType type = var.getType();

        // An UNKNOWN elementary type is assumed to come with a PlcUnknownType instance; the index
        // becomes a hint, and the best guess so far replaces the type.
        if (type.getElementaryType() == PlcElementaryType.UNKNOWN) {
            PlcUnknownType unknownType = (PlcUnknownType)type;
            unknownType.shouldHaveElementAtIndex(index);
            type = unknownType.selectBestType();

        }


        // Non-arrays record an error but still push an unknown LValue, so the enclosing expression
        // finds one operand and the walk goes on.
        if (type.getElementaryType() != PlcElementaryType.ARRAY) {
            errors.add(new ParserError.IncorrectType("expression is of elementary type " + type.getElementaryType() + " which cannot be used as an ARRAY", new PlcSourcePosition(sourceDescription, node.getName())));
            currentExpression.push(new PlcOperand.JustType.LValue(new PlcUnknownType(), new PlcSourcePosition(sourceDescription, node.getName())));
            return;
        }

        PlcTypeArray array = (PlcTypeArray)type;

        // Only the element type survives; the index operand is not kept in the pushed operand.
        currentExpression.push(new PlcOperand.JustType.LValue(array.getTypeOfElements(), new PlcSourcePosition(sourceDescription, node.getName())));
    }

    @Override
    public void outAStructVariable(AStructVariable node) {
        // The operand left of the dot was pushed by its own visitor; a Namespace operand means a
        // qualified name rather than a structure access.
        PlcOperand var = popCurrentResult();

        if (var instanceof PlcOperand.Namespace) {
            PlcOperand.Namespace namespaceOperand = (PlcOperand.Namespace)var;
            PlcNamespace namespace = namespaceOperand.getNamespace();

            String name = node.getElement().getText();

            // first look for nested namespace
            PlcIdentifier ident = namespace.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE, name);
            // A nested namespace is pushed as a Namespace operand, so a further dot can continue
            // the qualified name.
            if (ident != null) {
                PlcNamespace newNamespace = (PlcNamespace) ident;
                currentExpression.push(new PlcOperand.Namespace(newNamespace, new PlcSourcePosition(sourceDescription, node.getElement())));
                return;
            }

            // then look for a function
            ident = namespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, name);
            if (ident != null) {
                ProgramOrganizationUnit pou = ident.asFunction();
                // A function found in the namespace is pushed with the POU itself as its type.
                currentExpression.push(new PlcOperand.JustType(pou, new PlcSourcePosition(sourceDescription, node.getElement())));
                return;
            }

            // then look for a global variable
            ident = namespace.lookupIdentifier(PlcIdentifier.IdentifierClass.GLOBAL_VARIABLE, name);
            PlcGlobalVariable gvar;
            // A missing member is added to the namespace as a global of unknown type before the
            // error is recorded, so the walk can push its type like any other global.
            if (ident == null) {
                gvar = new PlcGlobalVariable(name, new PlcUnknownType(), null, PlcSourcePosition.internalSourcePosition);
                namespace.addGlobalVariable(gvar);
                errors.add(new ParserError.UnknownIdentifier("Namespace '" + namespace.getIdentifierName() + "' has no member named '" + node.getElement().getText() + "'", node.getElement(), sourceDescription));
            }
            else {
                gvar = (PlcGlobalVariable)ident;
            }

            currentExpression.push(new PlcOperand.JustType.LValue(gvar.getType(), new PlcSourcePosition(sourceDescription, node.getName())));
            return;
        }


        PlcType type = var.getType();

        // An unknown type collects hints that it is structured and has this member name, and its
        // best guess is then used.
        if (type.getElementaryType() == PlcElementaryType.UNKNOWN) {
            PlcUnknownType unknownType = (PlcUnknownType)type;
            unknownType.shouldBeClass(PlcUnknownType.UnknownTypeClass.STRUCTURED);
            unknownType.shouldHaveMember(node.getElement().getText());
            type = unknownType.selectBestType();
        }
        else if (var.getElementaryType() != PlcElementaryType.STRUCT && var.getElementaryType() != PlcElementaryType.FUNCTIONBLOCK) {
            // Known types other than STRUCT or FUNCTIONBLOCK abort the walk; the check reads the
            // operand's elementary type, not the local type variable.
            throw new ParserError.IncorrectType("'" + type.getIdentifierName() + "' is not a STRUCT or a FUNCTION_BLOCK", new PlcSourcePosition(sourceDescription, node.getElement()));
        }

        // Even a STRUCT or FUNCTIONBLOCK type, or an unknown type's best guess, must be a
        // StructuredType; this throw differs from the one above by first pushing a Void operand,
        // so the stack still holds an entry for this node.
        if (!(type instanceof PlcType.StructuredType)) {
            currentExpression.push(new PlcOperand.Void());
            throw new ParserError.IncorrectType("'" + type.getIdentifierName() + "' is not a STRUCT or a FUNCTION_BLOCK", new PlcSourcePosition(sourceDescription, node.getElement()));
        }

        PlcType.StructuredType structType = (PlcType.StructuredType)type;
        int memberIndex = structType.getMemberIndexByName(node.getElement().getText());
        // A missing member is reported, then added to the struct, or to the POU as a LOCAL, with
        // an unknown type, and its index is looked up again; any other structured type ends in an
        // internal error.
        if (memberIndex < 0) {
            errors.add(new ParserError.UnknownIdentifier("'" + type.getIdentifierName() + "' has no member named '" + node.getElement().getText() + "'", node.getElement(), sourceDescription));
            if (structType instanceof PlcTypeStruct) {
                PlcTypeStruct s = (PlcTypeStruct) structType;
                s.addMember(new PlcUnknownType(), node.getElement().getText(), null, PlcSourcePosition.internalSourcePosition);
            }
            else if (structType instanceof ProgramOrganizationUnit) {
                ProgramOrganizationUnit pou = (ProgramOrganizationUnit)structType;
                pou.addIO(StorageClass.LOCAL, new PlcUnknownType(), node.getElement().getText(), PlcSourcePosition.internalSourcePosition, 0);
            }
            else {
                throw new ParserError.SyntaxFatal.InternalError("", PlcSourcePosition.fromTree(sourceDescription, node));
            }
            memberIndex = structType.getMemberIndexByName(node.getElement().getText());
        }

        PlcSourcePosition structVarPosition = new PlcSourcePosition(sourceDescription, node.getElement());

        // The pushed LValue carries the member's type at the element token's position.
        currentExpression.push(new PlcOperand.JustType.LValue(structType.getMemberTypeByIndex(memberIndex), structVarPosition));
    }

    @Override
    public void outADerefVariable(ADerefVariable node) {
        // The name is resolved directly from the token, not popped from the stack; anything but a
        // POINTER aborts the walk.
        PlcOperand op = handleIdentifierVariable(node.getName());
        if (op.getElementaryType() != PlcElementaryType.POINTER) {
            throw new ParserError.SyntaxFatal.UnsupportedError("Pointer type expected", PlcSourcePosition.fromTree(sourceDescription, node));
        }
        PlcTypePointer type = (PlcTypePointer)op.getType();

        // The result is an LValue of the pointee type, so a dereference can stand where an
        // assignable operand is required.
        currentExpression.push(new PlcOperand.JustType.LValue(type.getPointeeType(), PlcSourcePosition.fromTree(sourceDescription, node)));
    }

    @Override
    public void outAMultibitVariable(AMultibitVariable node) {
        // The bit index is parsed as decimal text, and Integer.valueOf throws
        // NumberFormatException for text it cannot read. Positions outside 0..31 only record an
        // error, and the mask is still built from them.
        int bitPos = Integer.valueOf(node.getIntegerLiteral().getText());
       if (bitPos < 0 || bitPos > 31) {
          errors.add(new ParserError.SyntaxError("Invalid bit", PlcSourcePosition.fromTree(sourceDescription, node)));
       }

        PlcOperand op = popCurrentResult();

        // The mask gets the type whose bit size matches the operand: 1, 8, 16 or 32 bits select
        // BOOL, BYTE, WORD or DWORD; any other size, or an operand that is neither bit nor
        // integer, keeps INT.
        PlcType typeForMask = PlcType.fromElementaryType(PlcElementaryType.INT);
        if (op.getType().getElementaryType().isAnyBitOrInt()) {
            switch (op.getType().getBitSize()) {
                case 1:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.BOOL);
                    break;
                case 8:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.BYTE);
                    break;
                case 16:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.WORD);
                    break;
                case 32:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.DWORD);
                    break;
            }
        }

        // bit access x.n is rewritten as NOT((x AND (1 << n)) = 0)
        PlcOperand masked = new PlcOperand.Expression2(op, AbstractOperation.OP2.AND, new PlcOperand.Int(1L << bitPos, typeForMask));
        // For w.3 with w a WORD the mask is 1 << 3 = 8 of type WORD, giving NOT((w AND 8) = 0),
        // which is TRUE exactly when bit 3 is set.
        PlcOperand eq0 = new PlcOperand.Expression2(masked, AbstractOperation.OP2.EQ, new PlcOperand.Int(0L, typeForMask));
        currentExpression.push(new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, eq0, PlcSourcePosition.fromTree(sourceDescription, node)));
    }

    @Override
    public void caseAConstantExpression(AConstantExpression node) {
        // The literal is converted by a separate ParseConstantLiteral visitor, and the resulting
        // operand's position is widened to the whole constant node.
        ParseConstantLiteral parser = new ParseConstantLiteral(sourceDescription);
        node.getValue().apply(parser);
        PlcOperand op = parser.getValue();
        op.setSourcePosition(new PlcSourcePosition(sourceDescription, node));
        currentExpression.push(op);
        // do not descend into constant expressions
    }

    @Override
    public void caseAEnumExpression(AEnumExpression node) {
        // Enum values resolve by bare name in the lookup scope; a missing one aborts the walk with
        // a throw instead of an error entry, and only the enum type is pushed, not the value.
        PlcIdentifier ident = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.ENUM_VALUE, node.getValue().getText());
        if (ident == null)
            throw new ParserError.UnknownIdentifier("enum value '%s' not found", node.getValue(), sourceDescription);
        PlcEnumValue ev = ident.asEnumvalue();
        assert (ev != null);
        currentExpression.push(new PlcOperand.JustType(ev.getEnumType(), new PlcSourcePosition(sourceDescription, node)));
        // do not descend into enum expressions
    }

    @Override
    public void outAAdrExpression(AAdrExpression node) {
        // replace expression with reference
        PlcOperand var = currentExpression.pop();
        // The address-of operand keeps only a pointer type to the operand's type; the operand
        // itself is dropped.
        currentExpression.push(new PlcOperand.JustType(new PlcTypePointer(var.getType()), PlcSourcePosition.fromTree(sourceDescription, node)));
    }

    private PlcNamespace selectNamespaceFromList(LinkedList<TIdentifier> list) {
        return null;
    }

    @Override
    public void caseASizeofElementaryExpression(ASizeofElementaryExpression node) {
        // The type name is upper-cased with a fixed English locale, so the match ignores case and
        // does not depend on the default locale; an unknown name yields size 0 rather than an
        // error.
        String name = node.getElementaryTypeName().getText().toUpperCase(Locale.ENGLISH);
        PlcElementaryType type = PlcElementaryType.stringToElementaryType(name);
        if (type != PlcElementaryType.UNKNOWN) {
            currentExpression.push(new PlcOperand.Int(PlcType.fromElementaryType(type).getByteSize(), PlcSourcePosition.fromTree(sourceDescription, node)));
        }
        else {
            // unknown type: size 0
            currentExpression.push(new PlcOperand.Int(0L, PlcSourcePosition.fromTree(sourceDescription, node)));
        }
    }

    @Override
    public void caseASizeofExpression(ASizeofExpression node) {
        // A plain identifier that names a type is measured as that type, so a type wins over a
        // variable with the same name.
        PVariable var = node.getVariable();
        if (var instanceof AIdentifierVariable) {
            TIdentifier name = ((AIdentifierVariable)var).getName();
            PlcIdentifier ident = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, name.getText());
            if (ident != null) {
                currentExpression.push(new PlcOperand.Int(ident.asType().getByteSize(), PlcSourcePosition.fromTree(sourceDescription, node)));
                return;
            }
        }

        // Otherwise the variable is walked with this visitor and popped; a non-LValue records an
        // error, but its type's size is still pushed.
        var.apply(this);
        PlcOperand op = popCurrentResult();
        if (!op.isLValue()) {
            errors.add(new ParserError.SyntaxError("invalid sizeof expression", PlcSourcePosition.fromTree(sourceDescription, node)));
        }

        currentExpression.push(new PlcOperand.Int(op.getType().getByteSize(), PlcSourcePosition.fromTree(sourceDescription, node)));
        return;
    }

    @Override
    public void caseAFunctionExpression(AFunctionExpression node) {
        selectNamespaceFromList(node.getName());

        // Only the last identifier of the call's name list is used, and it is looked up in
        // lookupNamespace; qualifying names before it do not narrow the lookup.
        TIdentifier funNameToken = (TIdentifier)node.getName().getLast();
        String funName = funNameToken.getText();

        PlcIdentifier ident = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, funName);
        // An unknown function records an error and becomes an unknown type marked as a function,
        // registered in rootNamespace when one is set, so parsing of the call continues.
        if (ident == null) {
            errors.add(new ParserError.UnknownIdentifier(funNameToken, sourceDescription));

            PlcUnknownType unknownType = new PlcUnknownType(funName);
            unknownType.shouldBeClass(PlcUnknownType.UnknownTypeClass.FUNCTION);
            if (rootNamespace != null) {
                rootNamespace.addFunction(unknownType.selectBestType());
            }
            ident = unknownType;
        }

        ProgramOrganizationUnit funType = null;
        PlcUnknownType unknownType = null;

        if (ident instanceof PlcUnknownType) {
            unknownType = (PlcUnknownType)ident;
            unknownType.shouldBeClass(PlcUnknownType.UnknownTypeClass.FUNCTION);
            funType = unknownType.selectBestType().asFunction();
        }
        else {
            funType = ident.asFunction();
        }
        // Identifiers that do not denote a function, such as a variable called like one, abort the
        // walk.
        if (funType == null)
            throw new ParserError.IncorrectType(funNameToken, "function", ident.getIdentifierClass()
                    .toString(), sourceDescription);

        // parse parameters
        AnalyzeParameterAssignments parser = new AnalyzeParameterAssignments(errors, fb, funType, unknownType, semanticAnalyzer, 1, sourceDescription, lookupNamespace, rootNamespace);  // note: assumes that the first element in function call is the function
        // The argument walker is applied to the whole call node and fills the parameter list read
        // below.
        node.apply(parser);

        // The return type is the function's member named like the function itself; when missing, a
        // fatal error is recorded rather than thrown, and an OUTPUT of unknown type with that name
        // is added so later calls find one.
        PlcType retType = funType.getMemberTypeByName(funName);
        if (retType == null) {
            errors.add(new ParserError.SyntaxFatal("cannot call void function here", new PlcSourcePosition(sourceDescription, node)));
            retType = new PlcUnknownType();
            funType.addIO(StorageClass.OUTPUT, retType, funName, new PlcSourcePosition(sourceDescription, node), 0);
        }

        // Type-overridden functions pick a specialised function by the type of parameter entry 1:
        // with an argument of elementary type INT a function F resolves to F_INT, or to INT_F when
        // prependName() is true. The entry count must lie between 2 and 3.
        if (funType instanceof ProgramOrganizationUnit.TypeOverride) {
            if (parser.currentParamsAssignment.size() < 2)
                throw new ParserError.SyntaxFatal.UnsupportedError("too few parameters", PlcSourcePosition.fromTree(sourceDescription, node));
            if (parser.currentParamsAssignment.size() > 3)
                throw new ParserError.SyntaxFatal.UnsupportedError("too many parameters", PlcSourcePosition.fromTree(sourceDescription, node));

            PlcType op = parser.currentParamsAssignment.get(1).getType();
            String newname;
            if (((ProgramOrganizationUnit.TypeOverride) funType).prependName()) {
                newname = op.getElementaryType() + "_" + funName;
            } else {
                newname = funName + "_" + op.getElementaryType();
            }
            ident = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, newname);
            // An unresolved specialisation records an error, registers an unknown function under
            // the composed name, pushes the generic return type, and skips the inline folding
            // below.
            if (ident == null) {
                errors.add(new ParserError.IncorrectType("Cannot use function '" + funName + "' with type '" + op.getElementaryType() + "'", funNameToken, sourceDescription));
                PlcUnknownType type = new PlcUnknownType(newname);
                type.shouldBeClass(PlcUnknownType.UnknownTypeClass.FUNCTION);
                if (rootNamespace != null) {
                    rootNamespace.addFunction(type.selectBestType());
                }
                currentExpression.push(new PlcOperand.JustType(retType, new PlcSourcePosition(sourceDescription, node)));
                return;
            }
            else {
                funType = ident.asFunction();
                retType = funType.getMemberTypeByName(funType.getIdentifierName());
            }

        }

        // Inline functors build the result operand directly from the arguments at entries 1 and 2;
        // an absent argument is replaced by the integer constant 0.
        if (funType instanceof ProgramOrganizationUnit.InlineFunctor1) {
            ProgramOrganizationUnit.InlineFunctor1 fun = (ProgramOrganizationUnit.InlineFunctor1) funType;

            PlcOperand op1 = parser.getParamsAssignment().get(1);
            if (op1 == null) op1 = new PlcOperand.Int(0L);

            currentExpression.push(fun.fun1(op1));
        } else if (funType instanceof ProgramOrganizationUnit.InlineFunctor2) {
            ProgramOrganizationUnit.InlineFunctor2 fun = (ProgramOrganizationUnit.InlineFunctor2) funType;

            PlcOperand op1 = parser.getParamsAssignment().get(1);
            PlcOperand op2 = parser.getParamsAssignment().get(2);

            if (op1 == null) op1 = new PlcOperand.Int(0L);
            if (op2 == null) op2 = new PlcOperand.Int(0L);

            currentExpression.push(fun.fun2(op1, op2));
        } else if (funType instanceof ProgramOrganizationUnit.InlineFunctorN) {
            ProgramOrganizationUnit.InlineFunctorN fun = (ProgramOrganizationUnit.InlineFunctorN) funType;

            // An N-ary functor receives the whole parameter list; a null result becomes an operand
            // of unknown type.
            PlcOperand result = fun.funN(parser.getParamsAssignment());
            if (result == null) {
                currentExpression.push(new PlcOperand.JustType(new PlcUnknownType(), new PlcSourcePosition(sourceDescription, node)));
            }
            else {
                currentExpression.push(result);
            }
        }
        else {
            // Any other function call yields only its return type, not a call expression.
            currentExpression.push(new PlcOperand.JustType(retType, new PlcSourcePosition(sourceDescription, node)));
        }

        // this has been handled
        return;
    }

    @Override
    public void caseAFunctionkwExpression(AFunctionkwExpression node) {
        // function can only appear in the form name(...)
        // so caseAFunctionkwExpression will never be called

        node.apply(new TreeDumper(new PrintWriter(System.out)));
        // The tree is dumped to standard output first; with assertions disabled the method then
        // returns without pushing an operand.
        assert false; // this should never happen
    }

    @Override
    public void outAAddExpression(AAddExpression node) {
        // The right operand was pushed last, so it is popped first; the result's position spans
        // from the left operand to the right one.
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.ADD, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outASubExpression(ASubExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.SUB, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAMulExpression(AMulExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.MUL, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outADivExpression(ADivExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.DIV, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAModExpression(AModExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.MOD, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAPowExpression(APowExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        // Two constants are folded with Math.pow: 2 ** 3 gives 8.0, pushed as Int 8 when neither
        // side is real, while 2 ** -1 gives 0.5, which Math.round turns into Int 1.
        if (left.isConstant() && right.isConstant()) {
            // constant operands are folded: integer operands give a rounded integer result
            double result = Math.pow(left.asDouble(), right.asDouble());
            PlcSourcePosition sp = new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());
            if (left.getType().getElementaryType().isAnyReal() || right.getType().getElementaryType().isAnyReal()) {
                // result should be real
                currentExpression.push(new PlcOperand.Real(result, sp));
            }
            else
                // result should be INT
                currentExpression.push(new PlcOperand.Int(Math.round(result), sp));
        }
        else {
            // otherwise EXPT is called, which yields only its REAL return type
            currentExpression.push(new PlcOperand.JustType(PlcType.fromElementaryType(PlcElementaryType.REAL), new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
        }
    }

    @Override
    public void outAEqExpression(AEqExpression node) {
        // Equality keeps the source operand order; <>, <= and < below are rewritten in terms of
        // EQ, GE and GT.
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.EQ, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outANeqExpression(ANeqExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        // a <> b is built as NOT(a = b), reusing the span of the equality.
        PlcOperand eq = new PlcOperand.Expression2(left, AbstractOperation.OP2.EQ, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition()));
        currentExpression.push(new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, eq, eq.getSourcePosition()));
    }

    @Override
    public void outAGeqExpression(AGeqExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.GE, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAGtExpression(AGtExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.GT, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outALeqExpression(ALeqExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        // a <= b is built as b >= a by swapping the operands, so only GE is needed; the position
        // still runs from a to b.
        currentExpression.push(new PlcOperand.Expression2(right, AbstractOperation.OP2.GE, left,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outALtExpression(ALtExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        // a < b is built as b > a in the same way, using GT.
        currentExpression.push(new PlcOperand.Expression2(right, AbstractOperation.OP2.GT, left,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAAndExpression(AAndExpression node) {
        // AND, OR and XOR are built as two-operand nodes in source order, the same as the
        // arithmetic operators.
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.AND, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAOrExpression(AOrExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.OR, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAXorExpression(AXorExpression node) {
        PlcOperand right = currentExpression.pop();
        PlcOperand left = currentExpression.pop();
        currentExpression.push(new PlcOperand.Expression2(left, AbstractOperation.OP2.XOR, right,  new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    @Override
    public void outAPosExpression(APosExpression node) {
        // Unary plus leaves the operand unchanged on the stack.
        PlcOperand right = currentExpression.pop();
        currentExpression.push(right);
    }

    @Override
    public void outANegExpression(ANegExpression node) {
        PlcOperand right = currentExpression.pop();
        // Negation wraps the operand with the operand's own position, not the minus sign's.
        currentExpression.push(new PlcOperand.Expression1(AbstractOperation.OP1.NEG, right, right.getSourcePosition()));
    }

    @Override
    public void outANotExpression(ANotExpression node) {
        PlcOperand right = currentExpression.pop();
        // NOT is built with the logical LNOT operation, the same one used for <> and for bit
        // access.
        currentExpression.push(new PlcOperand.Expression1(AbstractOperation.OP1.LNOT, right, right.getSourcePosition()));
    }
}
