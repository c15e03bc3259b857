/*
 * Loads the program organization units (POUs) of a PLCopen project into a PlcProgram. load() first
 * registers the data types, then maps each POU to the project POUs it references, then loads in
 * rounds every POU whose dependencies are already loaded. For each POU it builds the ST, FBD and
 * SFC bodies, in that order. ST bodies are rewritten as source text and parsed in the CODESYS
 * dialect, FBD bodies become node graphs with connections, and SFC bodies go through their own
 * loader. The resulting diagrams are kept per POU in the public maps, which should be read only
 * after load has finished.
 */
package arcade.simulator.plc.plcopen.loader;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.st.Dialect;
import arcade.parser.plc.st.PlcSTParser;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.fbd.ConstantInput;
import arcade.simulator.plc.fbd.FunctionBlockCall;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable;
import arcade.simulator.plc.fbd.FunctionBlockDiagramNode;
import arcade.simulator.plc.fbd.VariableForward;
import arcade.simulator.plc.fbd.VariableForwardTemplate;
import arcade.simulator.plc.plcopen.xml.Body;
import arcade.simulator.plc.plcopen.xml.FBDBody;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.simulator.plc.plcopen.xml.Pou;
import arcade.simulator.plc.plcopen.xml.VarList;
import arcade.simulator.plc.plcopen.xml.Variable;
import arcade.simulator.plc.sfc.SfcDiagram;
import arcade.util.SourceDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlcOpenLoader {
    protected final PlcOpenProject project;
    protected final PlcProgram program;
    /**
     * Filled by identifyDependencies and read by the readiness predicate in load; each list may
     * contain the same POU more than once.
     */
    protected final Map<Pou, List<Pou>> dependencies = new HashMap<>();
    public final Map<Pou, SfcDiagram> pouToSfc = new HashMap<>();
    private final PlcVariableLoader varLoader;
    /**
     * Set to true only when load has removed every POU from its pending list.
     */
    Boolean alreadyLoaded = false;
    public Map<Pou, FunctionBlockDiagram> pouToFBD = new HashMap<>();

    public PlcOpenLoader(PlcProgram program, PlcOpenProject plcOpenProject) {
        this.program = program;
        this.project = plcOpenProject;
        this.varLoader = new PlcVariableLoader(program);
    }

    private void identifyDependencies() {
        // Collectors.toMap throws IllegalStateException if two POUs share a name.
        Map<String, Pou> typeNameToPou = project.types.pous.pous.stream().collect(Collectors.toMap(p -> p.name, p -> p));
        for (Pou pou: project.types.pous.pous) {
            // Only variables whose type yields a derived type name are kept; an empty Optional is
            // dropped.
            Stream<String> typeNameStream = pou.interfaze.allVariables().map(var -> var.type.getDerivedTypeName()).filter(Optional::isPresent).map(Optional::get);
            Set<String> typeNames = typeNameToPou.keySet();
            // Type names that are not project POUs, such as library types, are filtered out so
            // they never hold a POU back.
            List<Pou> deps = typeNameStream.filter(typeNames::contains).map(name -> typeNameToPou.get(name)).collect(Collectors.toList());

            // add all types used in fbds
            if (pou.body.FBD != null){
                // Block type names are not filtered, so a type outside the project maps to null.
                // notYetLoaded.contains(null) is false, so such an entry never blocks loading.
                pou.body.FBD.blocks
                        .stream().distinct()
                        .map(block -> block.typeName)
                        .map(name -> typeNameToPou.get(name))
                        .forEachOrdered(dep -> deps.add(dep));
            }

            dependencies.put(pou, deps);
        }
    }

    public boolean isAlreadyLoaded() {
        return this.alreadyLoaded;
    }

    public void load() {
        assert !alreadyLoaded;
        varLoader.loadTypes(project.types.dataTypes);
        identifyDependencies();

        List<Pou> notYetLoaded = new ArrayList<>(project.types.pous.pous);
        // The predicate reads notYetLoaded live, so each round sees the removals made by earlier
        // rounds.
        Predicate<Pou> hasNoUnloadedDependencies = pou -> dependencies.get(pou).stream().noneMatch(x -> notYetLoaded.contains(x));
        while (true) {
            if (notYetLoaded.isEmpty()) {
                alreadyLoaded = true;
                return;
            }
            // Kept so the loop can tell whether this round loaded anything.
            int sizeBefore = notYetLoaded.size();
            // The ready POUs are collected into a list first, so removing from notYetLoaded inside
            // forEach does not change the stream's source while it is being traversed.
            notYetLoaded.stream()
                    .filter(hasNoUnloadedDependencies)
                    .collect(Collectors.toList())
                    .stream()
                    .forEach(pou -> {
                        // Each body loader returns early when its body kind is absent, so a POU
                        // with only one body kind passes through the other two.
                        loadSTBody(pou, pou.body.ST, pou.name);
                        loadFBDBody(pou, pou.body.FBD);
                        loadSFCBody(pou);
                        notYetLoaded.remove(pou);
                        System.out.println("loading done: " + pou.name);
                    });
            // Example: if A declares a variable of type B and B declares one of type A, neither
            // passes the predicate, the size stays unchanged, and this throws.
            if (notYetLoaded.size() == sizeBefore) throw new IllegalStateException("Error while loading types! (circular dependencies?)");
        }
    }

    private void loadSFCBody(Pou pou) {
        if (pou.body.SFC == null)
            return;
        // A fresh SFC loader is made per POU, but all of them share the same variable loader.
        var sfcLoader = new PlcOpenSFCLoader(this.varLoader);
        pouToSfc.put(pou, sfcLoader.loadDiagramFromPlcOpen(pou));
        // SFC programs are generated into the global namespace under the POU's name.
        pouToSfc.get(pou).generateProgram(
                program
                , new SourceDescriptor.UnspecifiedSourceDescriptor()
                , program.getGlobalNamespace()
                , pou.name);
    }

    private void loadSTBody(Pou pou, Body.STBody body, String name) {
        if(pou.body.ST == null)
            return;

        // If the name already resolves, for example to a library type, the POU is skipped and no
        // representation is set.
        PlcIdentifier ident = program.lookupIdentifierInNamespace(pou.name);
        System.out.println("loading ST type: " + pou.name + "; ident: " + ident);
        if (ident != null) {
            System.out.println("type '"+pou.name+"' already found(probably in our libraries), skipping..");
            return;
        }

        if (body == null) {
            return;
        }
        // The text assembled here has the form "<keyword> Foo\nVAR_INPUT\n    x : INT :=
        // 0;\nEND_VAR\n", followed by the body text and "END_<keyword>".
        StringBuilder codeBuilder = new StringBuilder();

        BiConsumer<VarList, String> codifyVarlist = (varList, varsType) -> {
            // An empty list writes no section at all, so no empty VAR block is emitted.
            if (varList.variables.isEmpty())
                return;
            codeBuilder.append(varsType);
            codeBuilder.append("\n");
            varList.variables.forEach(variable -> {
                codeBuilder.append("    ");
                codeBuilder.append(variable.name);
                codeBuilder.append(" : ");
                codeBuilder.append(variable.type);
                // The type and initial value are written through their string forms; ":=" appears
                // only when an initial value exists.
                if(variable.initialValue != null){
                    codeBuilder.append(" := ");
                    codeBuilder.append(variable.initialValue);
                }
                codeBuilder.append(";\n");
            });
            codeBuilder.append("END_VAR");
            codeBuilder.append("\n");
        };
        codeBuilder.append(pou.pouType.asSTKeyword());
        codeBuilder.append(" ");
        codeBuilder.append(name);
        codeBuilder.append("\n");
        pou.interfaze.inputVarsList.forEach(varList -> codifyVarlist.accept(varList, "VAR_INPUT"));
        pou.interfaze.inOutVarsList.forEach(varList -> codifyVarlist.accept(varList, "VAR_IN_OUT"));
        pou.interfaze.outputVarsList.forEach(varList -> codifyVarlist.accept(varList, "VAR_OUTPUT"));
        pou.interfaze.tempVarsList.forEach(varList -> codifyVarlist.accept(varList, "VAR_TEMP"));
        pou.interfaze.localVarsList.forEach(varList -> codifyVarlist.accept(varList, "VAR"));

        // The body text is appended as is, with no newline added before the closing keyword.
        codeBuilder.append(body.xhtml);
        codeBuilder.append("END_");
        codeBuilder.append(pou.pouType.asSTKeyword());
        String codeString = codeBuilder.toString();

        try {
            // Parsing registers the POU in the program; the lookup that follows depends on this
            // side effect.
            PlcSTParser.parseProgram(
                    new StringReader(codeString)
                    , new SourceDescriptor.UnspecifiedSourceDescriptor()
                    , Dialect.CODESYS
                    , program);
            var template = (ProgramOrganizationUnit) program.lookupIdentifierInNamespace(name);
            // If the parse succeeded but did not define this name, this throws a
            // NullPointerException whose message includes the full generated code.
            Objects.requireNonNull(template, "pou '"+name+"' not found in program after loading it.\n" +
                    "Failing code:\n" + codeString);
            template.setRepresentation(codeString);
        } catch (PlcFileException | IOException e) {
            System.out.println("Failed to parse code:\n"+codeString);
            e.printStackTrace();
        }
    }

    public FunctionBlockDiagram getFBDOfPou(Pou pou) {
        // The double negation is just alreadyLoaded, and it is checked only when assertions are
        // enabled.
        assert !(!alreadyLoaded) : "project needs to be loaded before Fbds can be retrieved";
        return pouToFBD.get(pou);
    }

    private void loadFBDBody(Pou pou, FBDBody body) {
        if(body == null)
            return;
        var fbd = new FunctionBlockDiagram();

        Map<String, Variable> namesToVar =  pou.interfaze.allVariables().collect(Collectors.toMap(v -> v.name, v -> v));
        Map<Long, FunctionBlockDiagramNode> idToNodes = new HashMap<>();
        // A variable whose expression names an interface variable becomes an IO node. Any other
        // expression becomes a constant: expression "5" with localId 7 gives CONSTANT_INPUT_7
        // holding "5".
        Stream.concat(body.inVariables.stream(), body.outVariables.stream()).forEach(fbdVar -> {
            if (namesToVar.containsKey(fbdVar.expression)) {
                var ioVar = new FunctionBlockDiagramIOVariable(
                        fbdVar.expression,
                        fbdVar instanceof FBDBody.InVariable
                                ? FunctionBlockDiagramIOVariable.IOType.INPUT
                                : FunctionBlockDiagramIOVariable.IOType.OUTPUT
                );
                ioVar.setLocation(fbdVar.position.x, fbdVar.position.y);
                ioVar.setSize(fbdVar.width, fbdVar.height);
                ioVar.setLocalId(fbdVar.localId.intValue());
                // Local ids must be unique across all nodes, because later connections are
                // resolved by id.
                assert !idToNodes.containsKey(fbdVar.localId);
                idToNodes.put(fbdVar.localId, ioVar);

                Variable interfaceVar = namesToVar.get(fbdVar.expression);
                if (interfaceVar != null && interfaceVar.initialValue != null)
                    ioVar.setInitialValueString(interfaceVar.initialValue.toString());

                fbd.addNode(ioVar);
            } else {
                var ci = new ConstantInput("CONSTANT_INPUT_" + fbdVar.localId);
                ci.setValue(fbdVar.expression);
                ci.setLocation(fbdVar.position.x, fbdVar.position.y);
                ci.setSize(fbdVar.width, fbdVar.height);
                ci.setLocalId(fbdVar.localId.intValue());
                assert !idToNodes.containsKey(fbdVar.localId);
                idToNodes.put(fbdVar.localId, ci);
                fbd.addNode(ci);
            }
        });

        // need to create variableForwards later, since the source and target node has to exist already
        var variableForwardTemplates = new ArrayList<VariableForwardTemplate>();
        body.blocks.stream().forEach(block -> {
            var fbb = new FunctionBlockCall();
            fbb.setLocation(block.position.x, block.position.y);
            fbb.setSize(block.width, block.height);
            fbb.setLocalId(block.localId.intValue());
            String typeNameWithNamespaces = block.typeName;
            // For "Lib.Timers.TON", lastDot is 10, namespaces is "Lib.Timers" and typeNameOnly is
            // "TON". With no dot, lastDot is -1, so Math.max gives an empty namespace and the
            // whole name as the type.
            int lastDot = typeNameWithNamespaces.lastIndexOf(".");
            String namespaces = typeNameWithNamespaces.substring(0, Math.max(0, lastDot));
            String typeNameOnly = typeNameWithNamespaces.substring(lastDot+1);
            fbb.setNamespaceIdentifier(namespaces);
            fbb.setFunctionBlockType(typeNameOnly);
            // The template is looked up by the fully qualified name, so the dependency ordering in
            // load matters here.
            fbb.setTemplate(namespaces, (ProgramOrganizationUnit) this.program.lookupIdentifierInNamespace(typeNameWithNamespaces));
            fbb.setIdentifierName(block.instanceName);
            // Only connected inputs produce forwards, and only the first connection of each input
            // is used.
            block.inputVariables.inputVariables.stream()
                    .filter(inVar -> inVar.connectionPointIn != null &&
                            inVar.connectionPointIn.connections != null &&
                            !inVar.connectionPointIn.connections.isEmpty())
                    .forEach(inVar -> {
                        String sourceVariableName = inVar.connectionPointIn.connections.iterator().next().formalParameter;
                        int sourceId = inVar.connectionPointIn.connections.iterator().next().refLocalId.intValue();
                        String targetVariableName = inVar.formalParameter;
                        // The block itself is the target; the source is the node named by the
                        // connection's refLocalId.
                        int targetId = fbb.getLocalId();
                        variableForwardTemplates.add(new VariableForwardTemplate(
                                sourceVariableName, targetVariableName, sourceId, targetId));
                    });
            fbd.addNode(fbb);
            // The block is registered here, before any forward is resolved, so forwards whose
            // source is a block output can find it.
            idToNodes.put(block.localId, fbb);
        });
        // A second pass over the output variables records what feeds each one. Its target
        // parameter name is empty because the output node is itself the destination.
        body.outVariables.stream()
                .filter(outVar -> outVar.connectionPointIn != null &&
                        outVar.connectionPointIn.connections != null &&
                        !outVar.connectionPointIn.connections.isEmpty())
                .forEach(outVar -> {
                    String sourceVariableName = outVar.connectionPointIn.connections.iterator().next().formalParameter;
                    int sourceId = outVar.connectionPointIn.connections.iterator().next().refLocalId.intValue();
                    String targetVariableName = "";
                    int targetId = outVar.localId.intValue();
                    variableForwardTemplates.add(new VariableForwardTemplate(
                            sourceVariableName, targetVariableName, sourceId, targetId));
                });

        variableForwardTemplates.forEach(vft -> {
            // The ids were stored as ints and are widened back to long to match the map keys; an
            // id with no node yields a null endpoint.
            FunctionBlockDiagramNode source = idToNodes.get((long) vft.sourceId);
            FunctionBlockDiagramNode target = idToNodes.get((long) vft.targetId);
            fbd.addConnection(new VariableForward(source, target, vft.sourceVariableName, vft.targetVariableName));
        });
        // A null namespace is passed here, whereas SFC bodies use the global namespace.
        fbd.generateProgram(program, new SourceDescriptor.UnspecifiedSourceDescriptor(), null, pou.name);
        // Each POU may have only one FBD; a second load of the same POU would trip this assertion.
        assert !pouToFBD.containsKey(pou);
        pouToFBD.put(pou, fbd);
    }

}
