/*
 * Collects the absolute input, output and memory operands used in a tree of PLC code and turns
 * them into IOs of a program organization unit. A first traversal builds one Operand per distinct
 * area, starting bit and size in operands. createIOs then declares as an IO each operand that no
 * larger same-area operand contains and drops it from the set, and gives each contained one a new
 * name built from its container. After second_pass() is called, another traversal rewrites each
 * contained operand token to that new name. Counter operands take a separate path: each becomes a
 * byte local plus three bool locals, on every traversal.
 */
package arcade.parser.plc.s7;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.ACounterOperand;
import arcade.parser.plc.s7.node.AInputOperand;
import arcade.parser.plc.s7.node.AMemoryOperand;
import arcade.parser.plc.s7.node.AOutputOperand;
import arcade.parser.plc.s7.node.Token;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.util.SourceDescriptor;

import java.util.TreeSet;
import java.util.Vector;

public class AbsoluteOperandWalker extends DepthFirstAdapter
{
    /**
     * Prefix put on every operand name; the Operand constructor reads the area letter at index 1
     * because of it, and the second pass strips it again with substring(1).
     */
    public static char getAbsoluteOperandMarker() { return '_'; }
    
    ProgramOrganizationUnit pou;
    PlcProgram program;
    
    /**
     * Looked up once by name in the global namespace; createIOs maps each operand's elementary
     * type to one of these.
     */
    private PlcType boolType;
    private PlcType byteType;
    private PlcType wordType;
    private PlcType dwordType;
    
    SourceDescriptor sourceDescription;
    
    /**
     * Ordered by compareTo, so operands with the same area, starting bit and size count as one
     * entry even if their names differ, and iteration runs by area, then bit, then size.
     */
    TreeSet<Operand> operands = new TreeSet<Operand>();
    
    /**
     * Off while operands are collected; once set, the operand cases rename tokens instead of
     * adding to operands.
     */
    private boolean second_pass = false;
    
    public AbsoluteOperandWalker(ProgramOrganizationUnit pou, PlcProgram program, SourceDescriptor sourceDescription) {
        super();
        this.pou = pou;
        this.program = program;
        
        // The lookups are cast without a check, so the global namespace must already hold BOOL,
        // BYTE, WORD and DWORD as types.
        boolType = (PlcType)(program.getGlobalNamespace()).lookupIdentifier("BOOL");        assert boolType != null;
        byteType = (PlcType)(program.getGlobalNamespace()).lookupIdentifier("BYTE");        assert byteType != null;
        wordType = (PlcType)(program.getGlobalNamespace()).lookupIdentifier("WORD");        assert wordType != null;
        dwordType = (PlcType)(program.getGlobalNamespace()).lookupIdentifier("DWORD");
        assert wordType != null;
        
        this.sourceDescription = sourceDescription;
    }
    
    public static String getNameFromOperand(Token operand) {
        String name = operand.getText();
        // Drops line breaks and spaces, so a token split as "I 0.1" yields "_I0.1".
        name = name.replace('\n', ' ').replace('\r', ' ').replace(" ", "");
        name = getAbsoluteOperandMarker() + name;
        return name;
    }
    
    /**
     * Belongs after createIOs, because the renaming in the second pass reads the new_name values
     * that createIOs sets.
     */
    public void second_pass() {
        second_pass = true;
    }
    
    /**
     * One absolute operand decoded from its marked name into an area, a bit range and an
     * elementary type; name is the key matched in the second pass and new_name the text that
     * replaces it.
     */
    private static class Operand implements Comparable<Operand> {
        String name;
        String new_name;
        public static enum Area {INPUT, OUTPUT, MEMORY};
        public Area area;
        int starting_bit;
        int size;
        public PlcElementaryType type;
        StorageClass storage_class;
        
        public Operand(String name) {
            this.name = name;
            this.new_name = name;
           
            // Only upper case I, Q and M are recognized; with assertions disabled, any other
            // letter leaves area and storage_class null.
            switch (name.charAt(1)) {
                case 'I': area = Area.INPUT; storage_class = StorageClass.INPUT; break;
                case 'Q': area = Area.OUTPUT; storage_class = StorageClass.OUTPUT; break;
                case 'M': area = Area.MEMORY; storage_class = StorageClass.LOCAL; break;
                default: assert(false);
            }
            
            // The size-letter tests scan the whole name, and the address starts at index 3, after
            // marker, area and size letter: "_MB6" gives byte 6, starting bit 48, size 8.
            if (name.contains("B")) {
                type = PlcElementaryType.BYTE;
                int addr = Integer.parseInt(name.substring(3));
                starting_bit = addr*8;
                size = 8;
            } else if (name.contains("W")) {
                type = PlcElementaryType.WORD;
                
                int addr = Integer.parseInt(name.substring(3));
                // Word addresses must be even and double word addresses multiples of four; "_MW10"
                // gives starting bit 80 and size 16.
                assert (addr % 2 == 0);
                
                starting_bit = addr*8;
                size = 16;
            }
            else if (name.contains("D")) {
                type = PlcElementaryType.DWORD;
                
                int addr = Integer.parseInt(name.substring(3));
                assert (addr % 4 == 0);
                
                starting_bit = addr*8;
                size = 32;
            }
            else {
                // bit operand: <byte address>.<bit number>
                type = PlcElementaryType.BOOL;
                // No size letter means a bit operand: "_I1.2" splits into byte 1 and bit 2, giving
                // starting bit 10.
                int addr = Integer.parseInt(name.substring(2).split("\\.")[0]);
                int sub_addr = Integer.parseInt(name.substring(2).split("\\.")[1]);
                starting_bit = addr*8 + sub_addr;
                size = 1;
            }
            
            
        }
        
        /**
         * Compares area, then starting bit, then size; the name plays no part, which is what makes
         * the set merge operands at the same position.
         */
        public int compareTo(Operand o) {
            if (o == null) return 1;
            if (area.compareTo(o.area) != 0) return area.compareTo(o.area);
            if (starting_bit != o.starting_bit) return (starting_bit < o.starting_bit ? -1 : 1);
            if (size != o.size) return (size < o.size ? -1 : 1);
            return 0;
        }
        
        public String toString() {
            return area + "," + type + "," + starting_bit + "," + size;
        }
    }
    
    /**
     * For each operand, looks for a larger operand in the same area whose start equals the
     * operand's bit rounded down to that larger size. Operands with none are declared as IOs and
     * removed from operands; the rest get a new name made of container name, container size, bit
     * offset and own size, joined by underscores.
     */
    public void createIOs() {
        System.out.println(operands);
        
        Vector<Operand> independentOperands = new Vector<Operand>();
        
        for (Operand op1 : operands) {
            
            boolean independent = true;
            int independent_starting_bit = op1.starting_bit;
            int independent_size = op1.size;
           
            // Every operand is checked, including ones already found independent, since the set is
            // only pruned after the loop; an operand never matches itself, because each branch
            // needs two different types.
            for (Operand op2 : operands) {
                
                
                //equalize bool/byte/word to dword
                if (op1.area == op2.area && ((op1.type == PlcElementaryType.BOOL) || (op1.type == PlcElementaryType.BYTE) || (op1.type == PlcElementaryType.WORD)) && op2.type == PlcElementaryType.DWORD && ((op1.starting_bit / 32) * 32 == op2.starting_bit)) {
                    independent = false;
                    
                    // update getting big enough parent op
                    if (independent_size <= op2.size) {
                        independent_starting_bit = op2.starting_bit;
                        independent_size = op2.size;
                        
                        int offset = op1.starting_bit - independent_starting_bit;
                        op1.new_name = op2.name + "_" + op2.size + "_" + offset + "_" + op1.size;
                    }
                }
                else if (op1.area == op2.area && ((op1.type == PlcElementaryType.BOOL) || (op1.type == PlcElementaryType.BYTE)) && op2.type == PlcElementaryType.WORD && ((op1.starting_bit / 16) * 16 == op2.starting_bit)) {
                    independent = false;
                    
                    // update getting big enough parent op
                    if (independent_size <= op2.size) {
                        independent_starting_bit = op2.starting_bit;
                        independent_size = op2.size;
                        
                        int offset = op1.starting_bit - independent_starting_bit;
                        op1.new_name = op2.name + "_" + op2.size + "_" + offset + "_" + op1.size;
                    }
                }
                else if (op1.area == op2.area && (op1.type == PlcElementaryType.BOOL) && (op2.type == PlcElementaryType.BYTE) && ((op1.starting_bit / 8) * 8 == op2.starting_bit)) {
                    independent = false;
                    
                    // update getting big enough parent op
                    if (independent_size <= op2.size) {
                        independent_starting_bit = op2.starting_bit;
                        independent_size = op2.size;
                        
                        int offset = op1.starting_bit - independent_starting_bit;
                        op1.new_name = op2.name + "_" + op2.size + "_" + offset + "_" + op1.size;
                    }
                }
            }
            
            // Independent operands keep their own marked name and become IOs of the unit, with the
            // storage class chosen from their area.
            if (independent) {
                PlcType type = null;
                switch (op1.type) {
                case BOOL: type = boolType; break;
                case BYTE: type = byteType; break;
                case WORD: type = wordType; break;
                case DWORD: type = dwordType; break;
                default: assert(false);
                }
                // The result of addIO is only printed; a failed add still counts the operand as
                // independent.
                boolean success = pou.addIO(op1.storage_class, type, op1.name, PlcSourcePosition.internalSourcePosition, 0);
                System.out.println("adding unique: " + op1.storage_class + " " + type + " " + op1.name + " " + success);
                independentOperands.add(op1);
            }
            
        }
        
        // Leaves only contained operands in the set, so the second pass rewrites no independent
        // operand token.
        operands.removeAll(independentOperands);
    }
    
    /**
     * Both passes go through here: the first records the operand, and the second replaces the
     * token text with the new name without its marker, e.g. "IW0_16_10_1".
     */
    @Override public void caseAInputOperand(AInputOperand node) {
        if (node.getOperandInput() != null) {
            String name = getNameFromOperand(node.getOperandInput());
            if (second_pass) {
                for (Operand op : operands) {
                    if (op.name.equals(name)) {
                        node.getOperandInput().setText(op.new_name.substring(1));
                    }
                }
            } else operands.add(new Operand(name));
        }
    }
    
    /**
     * Same two-pass handling as for inputs, here for output operands.
     */
    @Override public void caseAOutputOperand(AOutputOperand node) {
        if (node.getOperandOutput() != null) {
            String name = getNameFromOperand(node.getOperandOutput());

            if (second_pass) {
                for (Operand op : operands) {
                    if (op.name.equals(name)) {
                        node.getOperandOutput().setText(op.new_name.substring(1));
                    }
                }
            } else operands.add(new Operand(name));
        }
    }
    
    /**
     * Same two-pass handling for memory operands, which become LOCAL storage.
     */
    @Override public void caseAMemoryOperand(AMemoryOperand node) {
        if (node.getOperandMemory() != null) {
            String name = getNameFromOperand(node.getOperandMemory());
            
            if (second_pass) {
                for (Operand op : operands) {
                    if (op.name.equals(name)) {
                        node.getOperandMemory().setText(op.new_name.substring(1));
                    }
                }
            } else operands.add(new Operand(name));
        }
    }
    
    /**
     * Does not check second_pass, so these IOs are requested again on each traversal; counter
     * operands are never added to operands.
     */
    @Override public void caseACounterOperand(ACounterOperand node) {
        if (node.getOperandCounter() != null) {
            String name = getNameFromOperand(node.getOperandCounter());
            
            pou.addIO(StorageClass.LOCAL, byteType, name, PlcSourcePosition.internalSourcePosition, 0);
            
            // The companion bool locals are named from the counter name with fixed suffixes, e.g.
            // "_C1_edf_cu" for counter C1.
            String name_edf_set = name + "_edf_set";
            String name_edf_cu = name + "_edf_cu";
            String name_edf_cd = name + "_edf_cd";
            
            pou.addIO(StorageClass.LOCAL, boolType, name_edf_set, PlcSourcePosition.internalSourcePosition, 0);
            pou.addIO(StorageClass.LOCAL, boolType, name_edf_cu, PlcSourcePosition.internalSourcePosition, 0);
            pou.addIO(StorageClass.LOCAL, boolType, name_edf_cd, PlcSourcePosition.internalSourcePosition, 0);
        }
    }
}
