/*
 * Builds the control-flow graph of a linear S7 instruction list, where each instruction's index in
 * program is its address. For each address it records successor and predecessor addresses, and it
 * records the set of addresses that start basic blocks. Jump operands and jump-list labels are
 * resolved to addresses through labelMap. The constructor runs all three passes at once. Each pass
 * walks the program with an anonymous visitor that reacts to program-control and logic-control
 * instructions, plus the plain data instructions in the predecessor pass, so the query methods
 * work right after construction.
 */
package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcOperand;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PlcS7BasicBlockBuilder {
  /**
   * Instruction sequence; an instruction's index here is its address in every set this class
   * returns.
   */
  protected Vector<PlcS7Instruction> program;
  /**
   * Maps a label name to the address of the instruction it marks; every jump operand and jump-list
   * label is looked up here.
   */
  protected Map<String, Integer> labelMap;

  /**
   * Indexed by address; both arrays have program.size() entries, and every entry is a non-null set
   * once the constructor has run.
   */
  private Set<Integer>[] predecessors;
  private Set<Integer>[] successors;
  /**
   * Leader addresses; always contains 0 and may contain program.size() when the last instruction
   * ends a block or jumps.
   */
  private Set<Integer> startOfBasicBlocks;

  /**
   * The three passes read only program and labelMap and each writes its own field, so their order
   * among themselves does not matter, but all must finish before any getter is used.
   */
  public PlcS7BasicBlockBuilder(Vector<PlcS7Instruction> program,
      Map<String, Integer> labelMap) {
    assert program != null;
    this.program = program;
    assert labelMap != null;
    this.labelMap = labelMap;

    calculateSuccessors();
    calculatePredecessors();
    calculateBasicBlocks();
  }

  /**
   * Returns the stored set itself, so a caller that modifies it changes this builder's graph.
   */
  public Set<Integer> getSuccessorsForAddress(int address) {
    assert address >= 0 && address < successors.length;
    return successors[address];
  }

  public Set<Integer> getPredecessorsForAddress(int address) {
    // The bound check uses successors.length, which equals predecessors.length because both arrays
    // are sized from program.size().
    assert (address >= 0) && (address < successors.length);
    return predecessors[address];
  }

  /* returns true if the instruction at the given address is the start of a basic block, otherwise false */
  public boolean isStartOfBasicBlock(int address) {
    return startOfBasicBlocks.contains(address);
  }

  /**
   * The last instruction always ends a block; otherwise a block ends exactly where the next
   * address is a leader. Example: with leaders {0, 4}, address 3 is an end and address 2 is not.
   */
  public boolean isEndOfBasicBlock(int address) {
    boolean result = false;
    if (address == (program.size() - 1)) {
      result = true;
    } else {
      result = startOfBasicBlocks.contains(address + 1);
    }

    return result;
  }

  /**
   * Walks backwards from address to the nearest leader. Example: with leaders {0, 4, 9}, address 7
   * checks 7, 6, 5 and 4 and returns 4; address 2 checks 2 and 1, finds none and keeps the default
   * 0, which is always a leader.
   */
  public int getBasicBlockStartFor(int address) {
    int result = 0;

    // An out-of-range address yields the last address instead; for an empty program that is -1.
    if (address < 0 || address >= program.size()) {
      result = (program.size() - 1);
    } else {
      // The loop stops before 0 because the initial result already covers that address.
      for (int i = address; i > 0; i--) {
        if (startOfBasicBlocks.contains(i)) {
          result = i;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Fall-through to address + 1 is added first and then removed by block ends and unconditional
   * jumps; jump targets are added from labelMap.
   */
  private void calculateSuccessors() {
    successors = new Set[program.size()];
    for (int i = 0; i < program.size(); i++) {
      final Set<Integer> localSuccessors = new HashSet<Integer>();
      final int finalAddressForIteration = i;

      // The last instruction gets no fall-through successor, so its set may end up empty.
      if (i < (program.size() - 1)) {
        localSuccessors.add(i + 1);
      }

      PlcS7Instruction instr = program.get(i);
      instr.accept(new PlcS7CompactInstructionVisitor() {
        protected void init() {
          unimplementedThrowAssertionError = false;
        }

        /* only BE and BEU change the successors */
        public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
          // Reads the operation from the enclosing instr, which is the same object as instruction.
          // BE falls into the BEU case, so both drop the fall-through; BEC and every other
          // program-control operation keep it.
          switch (instr.getOperation()) {
            case BE: {
            } // no break here
            case BEU: {
              // clear previously calculated successor
              localSuccessors.remove(finalAddressForIteration + 1);
              break;
            }
            case BEC:
            default:
              break;
          }
        }

        public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
          int target = -1;

          switch (instruction.getOperation()) {
            case JUO:
            case JC:
            case JCN:
            case JCB:
            case JNB:
            case JBI:
            case JNBI:
            case JO:
            case JOS:
            case JZ:
            case JN:
            case JP:
            case JM:
            case JPZ:
            case JMZ:
            // Conditional jumps fall into this case and on into LOOP without a break, so they keep
            // address + 1 and gain the target, while JU alone drops address + 1 first. Example: JC
            // at 3 to a label at 7 gives {4, 7}, and JU gives {7}.
            case JU: {
              if (instruction.getOperation() == PlcS7Operation.JU) {
                localSuccessors.remove(finalAddressForIteration + 1);
              }
            }
            case LOOP: {
              // A label missing from labelMap makes get return null, and assigning that to the int
              // target throws NullPointerException.
              target = labelMap.get(instruction.getOperand().getName());

              localSuccessors.add(target);
              break;
            }
            // A jump list keeps the fall-through and adds the operand's label plus every label in
            // its list; duplicate addresses collapse in the set.
            case JL: {
              assert (instruction instanceof PlcS7Instruction.LogicControlInstruction.JumpList);

              PlcS7Instruction.LogicControlInstruction.JumpList instr =
                  (PlcS7Instruction.LogicControlInstruction.JumpList) instruction;

              localSuccessors.add(labelMap.get(
                  instr.getOperand().getName()));

              for (int i = 0; i < instr.getLabelList().size(); i++) {
                target = labelMap.get(
                    instr.label_list.get(i).getName());
                localSuccessors.add(target);
              }

              break;
            }
            // Any other logic-control operation stops construction with an AssertionError, even
            // when Java assertions are disabled.
            default:
              throw new AssertionError("Operation: "
                  + instruction.getOperation()
                  + " is not supported here.");
          }
        }
      });

      successors[i] = localSuccessors;
    }
  }

  /**
   * Builds the reverse edges by adding the current address into the set of each address it can
   * reach. All sets are created up front because edges arrive out of order, for example from
   * backward jumps.
   */
  private void calculatePredecessors() {
    predecessors = new Set[program.size()];

    for (int i = 0; i < predecessors.length; i++) {
      predecessors[i] = new HashSet<Integer>();
    }

    final Set<Integer>[] localPredecessors = predecessors;
    for (int address = 0; address < program.size(); address++) {
      PlcS7Instruction instr = program.get(address);
      final int finalAddressForIteration = address;

      instr.accept(new PlcS7CompactInstructionVisitor() {
        protected void init() {
          unimplementedThrowAssertionError = false;
        }

        @Override
        public void visit(PlcS7Instruction.IntegerMathInstruction instruction) {
          // Straight-line instructions link only to the next address, and the last address has
          // none; the same check recurs in each of the following data-instruction visits.
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.BitLogicInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.AccumulatorInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.ComparisonInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.CounterInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.WordLogicInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.LoadAndTransferInstruction instruction) {
          if (finalAddressForIteration >= program.size() - 1)
            return;

          int next = finalAddressForIteration + 1;
          localPredecessors[next].add(finalAddressForIteration);
        }

        @Override
        public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
          int next = finalAddressForIteration + 1;

          // BE and BEU add no edge; CALL, UC, CC and BEC link to the next address; any other
          // operation trips the assertion when assertions are enabled.
          switch (instruction.getOperation()) {
            case BE:
            case BEU: {
              break;
            }
            case CALL:
            case UC:
            case CC:
            case BEC: {
              if (finalAddressForIteration >= program.size() - 1)
                return;

              localPredecessors[next].add(finalAddressForIteration);
              break;
            }
            default:
              assert false;
          }
        }

        @Override
        public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
          int target = -1;

          switch (instruction.getOperation()) {
            // An unconditional jump links only to its target, never to the next address.
            case JU: {
              target = labelMap.get(
                  instruction.getOperand().getName());

              localPredecessors[target].add(finalAddressForIteration);
              break;
            }
            case JL: {
              assert instruction instanceof PlcS7Instruction.LogicControlInstruction.JumpList;

              PlcS7Instruction.LogicControlInstruction.JumpList instr =
                  (PlcS7Instruction.LogicControlInstruction.JumpList) instruction;

              // Predecessor edges here come from the operand label, the list labels and the
              // fall-through.
              target = labelMap.get(instr.getOperand().getName());
              localPredecessors[target].add(finalAddressForIteration);
              for (int i = 0; i < instr.getLabelList().size(); i++) {
                target = labelMap.get(
                    instr.getLabelList().get(i).getName());
                localPredecessors[target].add(finalAddressForIteration);
              }
              if (finalAddressForIteration < program.size() - 1)
                localPredecessors[finalAddressForIteration + 1].add(finalAddressForIteration);
              break;
            }
            case JUO:
            case JC:
            case JCN:
            case JCB:
            case JNB:
            case JBI:
            case JNBI:
            case JO:
            case JOS:
            case JZ:
            case JN:
            case JP:
            case JM:
            case JPZ:
            case JMZ:
            case LOOP: {
              target = labelMap.get(
                  instruction.getOperand().getName());

              localPredecessors[target].add(finalAddressForIteration);

              // The target edge above is added even at the last address; only the fall-through
              // edge needs a next address, and the return just ends this visit.
              if (finalAddressForIteration >= program.size() - 1)
                return;

              localPredecessors[finalAddressForIteration + 1]
                  .add(finalAddressForIteration);

              break;
            }
            default:
              assert false;
          }
        }
      });
    }
  }

  /**
   * This method creates all basic blocks for the given code.
   */
  private void calculateBasicBlocks() {

    // Leaders are the first address, every address after a block end or jump, and every jump
    // target.
    final Set<Integer> leaders = new HashSet<Integer>();

    // insert first statement to leaders
    leaders.add(0);

    for (int i = 0; i < program.size(); i++) {
      final int addressForIteration = i;
      PlcS7Instruction instr = program.get(i);

      instr.accept(new PlcS7CompactInstructionVisitor() {
        protected void init() {
          unimplementedThrowAssertionError = false;
        }

        /* only BE, BEU and BEC change the basic block */
        public void visit(PlcS7Instruction.ProgramControlInstruction instruction) {
          // BEC also ends a block here, so the address after it becomes a leader, just as after BE
          // and BEU.
          switch (instruction.getOperation()) {
            case BE:
            case BEC:
            case BEU: {
              leaders.add(addressForIteration + 1);
              break;
            }
            default:
              // else -> do nothing
              break;
          }

          super.visit(instruction);
        }

        public void visit(PlcS7Instruction.LogicControlInstruction instruction) {
          int target = -1;

          switch (instruction.operation) {
            case JUO:
            case JC:
            case JCN:
            case JCB:
            case JNB:
            case JBI:
            case JNBI:
            case JO:
            case JOS:
            case JZ:
            case JN:
            case JP:
            case JM:
            case JPZ:
            case JMZ:
            case LOOP: {
              // These cases fall into the JU case without a break, so address + 1 is added twice
              // and the set keeps one copy.
              leaders.add(addressForIteration + 1);
            }
            case JU: {
              leaders.add(addressForIteration + 1);
              // add jump target to leaders
              target = labelMap.get(instruction.getOperand().getName());
              leaders.add(target);
              break;
            }
            case JL: {
              PlcS7Instruction.LogicControlInstruction.JumpList instr =
                  (PlcS7Instruction.LogicControlInstruction.JumpList) instruction;

              for (int i = 0; i < instr.getLabelList().size(); i++) {
                target = labelMap.get(instr.getLabelList().get(i).getName());
                leaders.add(target);
              }

              // The JL operand's target and the next address are leaders as well as every list
              // label.
              target = labelMap.get(instruction.getOperand().getName());
              leaders.add(target);
              leaders.add(addressForIteration + 1);

              break;
            }
            // Other logic-control operations add no leader here, whereas the successor pass
            // rejects them with an AssertionError.
            default: {
              break;
            }
          }

          super.visit(instruction);
        }
      });
    }

    // Leaders come from one forward pass over the program; for an empty program the set is just
    // {0}.
    startOfBasicBlocks = leaders;
  }
}
