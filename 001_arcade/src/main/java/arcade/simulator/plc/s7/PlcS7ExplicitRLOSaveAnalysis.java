package arcade.simulator.plc.s7;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Calculates the RLO state's impact on operations. Labels that don't interact with the RLO state are ignored.
 *
 */
public class PlcS7ExplicitRLOSaveAnalysis extends PlcS7CompactInstructionVisitor {
    private final Vector<PlcS7Instruction> program;
    private final PlcS7FCandORBitStaticAnalysis fcAnalysis;
    private final PlcS7BasicBlockBuilder basicBlockBuilder;
    
    private Set<Integer> needsExplicitStore;
    private Set<Integer> needsExplicitLoad;
    
    private int currentAddress;
    
    /**
     * The analysis runs here, so the query methods work as soon as construction returns. init has
     * already run from the super constructor, before these fields were set.
     */
    public PlcS7ExplicitRLOSaveAnalysis(Vector<PlcS7Instruction> program, PlcS7FCandORBitStaticAnalysis fcAnalysis,
            PlcS7BasicBlockBuilder basicBlockBuilder) {
        this.program = program;
        this.fcAnalysis = fcAnalysis;
        this.basicBlockBuilder = basicBlockBuilder;
        
        perform();
    }

    /**
     * Explicit Statuswordstore means that the RLO currently resides in the Statusword, as opposed to being held by the simulator's
     * internal variable.
     */
    public boolean needsExplicitRloStore(int address) {
        return needsExplicitStore.contains(address);
    }

    /**
     * Explicit Statuswordload means that the RLO is loaded from the Statusword, as opp. to being held by the simulator's
     * internal variable.
     */
    public boolean needsExplicitRloLoad(int address) {
        return needsExplicitLoad.contains(address);
    }

    /**
     * For use as a visitor.
     */
    @Override
    protected void init() {
        // Instruction kinds without an override are skipped silently; only bit logic adds to the
        // result.
        this.unimplementedThrowAssertionError = false;
    }
    
    private void perform() {
        this.needsExplicitLoad = new HashSet<>();
        this.needsExplicitStore = new HashSet<>();
        
        currentAddress = 0;
        // Visits every address once, in program order. The visit methods read currentAddress to
        // know where they are.
        while(currentAddress< program.size()) {

            // Addresses the FC analysis marks as instruction execution or load are not visited, so
            // they never add to either set.
            if(fcAnalysis.isInstructionExecution(currentAddress) || fcAnalysis.isLoad(currentAddress)) {
            } else {
                PlcS7Instruction instruction = program.get(currentAddress);
                instruction.accept(this);
            }

            currentAddress++;
        }
    }

    @Override
    public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
        // Marks the start of the enclosing block for an explicit load. Repeated bit logic in the
        // same block only adds duplicates, which the sets collapse.
        int basicBlockStart = basicBlockBuilder.getBasicBlockStartFor(currentAddress);
        needsExplicitLoad.add(basicBlockStart);
        
        // all paths leading into this basic block need an explicit store
        needsExplicitStore.addAll(basicBlockBuilder.getPredecessorsForAddress(basicBlockStart));
    }
}
