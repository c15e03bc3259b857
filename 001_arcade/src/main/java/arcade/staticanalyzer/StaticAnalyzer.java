package arcade.staticanalyzer;

import arcade.core.MessageService;
import arcade.core.Problem;
import arcade.exceptions.ReportableException;
import arcade.exceptions.reportableinformations.SourceInformation;
import arcade.simulator.Hardware;
import arcade.simulator.Program;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.AbstractModelObject;
import arcade.util.SourceDescriptor;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * The static analyzer is the common entry point for all general static analysis
 * techniques. This includes dominator analysis, liveness analysis and
 * scc-information. To do call the analysis, one can call
 * {@link #doStaticAnalysis()}, which returns the analysis result.
 * 
 */
public abstract class StaticAnalyzer extends AbstractModelObject {

  /**
   * Stays null until buildProgram or setProgram runs.
   */
  protected PlcStaticAnalyzedProgram program = null;

  protected Hardware hardware = null;

  protected final Program<?, ?> hardwareProgram;

  protected final StaticAnalyzerParameters parameters;

  protected LinkedList<Problem> codeAnnotations = new LinkedList<>();

  protected final Map<String, Boolean> annotationOptions;

  protected final Set<Integer> memoryLocationsInPropositions;

  protected final StaticAnalyzerFactory factory;

  protected StaticAnalysisResult saResult;

  protected HashSet<Integer> linesToSlice;

  protected SourceDescriptor linesToSliceSource;

  protected HashSet<Integer> adressesForSlicingOnce;

  protected boolean doSlicingOnce;

  public void setAdressesForSlicingOnce(Set<Integer> adressesForSlicingOnce2) {
    // Accumulates across calls instead of replacing earlier addresses, and latches doSlicingOnce
    // to true.
    for (int i : adressesForSlicingOnce2) {
      adressesForSlicingOnce.add(i);
    }
    doSlicingOnce = true;
  }

  public void setLinesToSlice(HashSet<Integer> lines, SourceDescriptor sourceDescription) {
    // Keeps the caller's set by reference; later changes to it are visible here.
    linesToSlice = lines;
    linesToSliceSource = sourceDescription;
  }

  /**
   * Creates a new static analyzer for the given program.
   * 
   * @param program
   * @param hardware
   * @param parameters
   */
  public StaticAnalyzer(Program<?, ?> program, Hardware hardware, StaticAnalyzerParameters parameters) {
    // Two abstract hooks run inside this constructor, before any subclass field initializers.
    // annotationOptions must exist before insertAnnotionOptions, and saResult before the factory
    // is used.
    this.parameters = parameters;
    this.hardware = hardware;
    this.hardwareProgram = program;
    saResult = new StaticAnalysisResult(hardwareProgram);
    memoryLocationsInPropositions = new HashSet<>();
    factory = createStaticAnalyzerFactory();
    annotationOptions = new HashMap<>();
    insertAnnotionOptions();

    // These sets are assigned only after the hooks have run, so the hooks see them as null.
    adressesForSlicingOnce = new HashSet<>();
    linesToSlice = new HashSet<>();
  }

  public String getEntryPointName() {
    // Returns null when no entry point is configured.
    if (this.hardware.parameters.entryPoint == null) {
      return null;
    }
    return this.hardware.parameters.entryPoint.getEntryPointName();
  }

  public void setAddressesInFormula(BitSet addressesInFormula) {
    // Standard BitSet scan: each set bit index is added as an address. Earlier addresses are never
    // removed.
    for (int i = addressesInFormula.nextSetBit(0); i >= 0; i = addressesInFormula.nextSetBit(i + 1)) {
      memoryLocationsInPropositions.add(i);
    }
  }

  /**
   * Traverses the PLC program within the hardware object and creates a new
   * statically analyzed program object. <br>
   * After calling this method the {@link StaticAnalyzer#program} is not
   * <code>null</code>.
   * 
   * @return true, if the program was successfully traversed
   */
  public boolean buildProgram() {
    // Builds at most once; later calls keep the existing program even if the parameters changed.
    // Always returns true.
    if (this.program == null) {
      this.program = factory.createStaticAnalyzedProgram(hardwareProgram, parameters, saResult);
    }
    return true;
  }

  public boolean buildProgramForceTraversal() {
    if (this.program == null) {
      this.program = factory.createStaticAnalyzedProgram(hardwareProgram, parameters, saResult);
    }
    return true;
  }

  /**
   * Does the data flow analysis using the data flow analyzer specified by the
   * given parameters.
   * 
   * @return true, if the analysis was successfully
   * 
   * @throws InterruptedException
   */
  public abstract boolean dataFlowAnalysis() throws InterruptedException;


  /**
   * Prepares the analysis, runs the slicing if enabled, reports whether the
   * analysis succeeded and returns the result object.
   * 
   */
  public StaticAnalysisResult doStaticAnalysis() throws InterruptedException {

    // Starts true so that any failing step turns it false.
    boolean analyzed = true;
    analyzed &= prepareAnalysis();

    if (parameters.slicingEnabled) {
      // The default slicing returns false. Enabling slicing without an override therefore always
      // reports failure.
      if (!slicing()) {
        MessageService.println(MessageService.MessageStyle.RED, "Static Analysis: Slicing failed.");
        analyzed = false;
      }
    }

    if (analyzed) {
      MessageService.println(MessageService.MessageStyle.DARK_GREEN, "Static analysis is safe.");
    } else {
      MessageService.println(MessageService.MessageStyle.RED, "Static analysis failed. No results will be used.");
    }

    // The same result object is returned on success and failure; the outcome is shown only through
    // MessageService.
    return saResult;
  }

  public boolean runGenerateAll() throws ReportableException {
    try {
      return generateAll();
    } catch (Exception | Error e) {
      e.printStackTrace();
      ReportableException reportable = new ReportableException(e);
      if (this.hardware.parameters.entryPoint != null) {
        for (Map.Entry<SourceDescriptor, Vector<String>>
                descWithSource : this.hardware.parameters.entryPoint.getProgram().getProgramSources().entrySet()) {
          reportable.addReportableInformation(new SourceInformation(descWithSource.getKey(), descWithSource.getValue()
                  .stream().collect(Collectors.joining("\n"))));
        }
      }
      reportable.addReportableInformation(new ReportableException.ReportableInformation("Preferences") {
        @Override
        public String toString() {
          return "The preferences(or parameters) that were used during static analysis.";
        }

        @Override
        public String getFullInformation() {
          String result = "Static Analyzer Parameters:\n";
          // getFields lists only public fields, inherited ones included. Each value is read from
          // this analyzer's parameters.
          for (Field field : StaticAnalyzerParameters.class.getFields()) {
            try {
              result += field.getName() + ": " + field.get(StaticAnalyzer.this.parameters) + "\n";
            } catch (IllegalArgumentException | IllegalAccessException e) {
              throw new RuntimeException(e);
            }
          }
          result = result += "\n----------- end Static Analyzer Parameters\n\n";
          return result;
        }

      });
      throw reportable;
    }
  }

  protected abstract boolean generateAll() throws InterruptedException;

  /**
   * Returns the hardware on which this static analyzer operates.
   * 
   * @return the hardware on which this static analyzer operates.
   */
  public Hardware getHardware() {
    return hardware;
  }


  public Program<?, ?> getHardwareProgram() {
    return hardwareProgram;
  }

  /**
   * @return the program
   */
  public PlcStaticAnalyzedProgram getProgram() {
    return program;
  }

  /**
   * Returns the result of the static analysis.
   * 
   * @return the result of the static analysis
   */
  public StaticAnalysisResult getSimulatorResults() {
    return saResult;
  }

  /**
   * Returns a name for a memory location, as provided by the hardware.
   * 
   * @param address the address with a register/memory location
   * @return a name for the given address
   */
  public String getRegisterName(int address) {
    return getHardware().getRegisterName(address);
  }



  /**
   * Returns true in case that the Static Analyzer has basic block results.
   * 
   * @return true in case that the Static Analyzer has basic block results.
   */
  public boolean hasBasicBlocks() {
    return true;
  }

  /**
   * Returns true in case that the Static Analyzer has dominator/postdominator
   * tree results.
   * 
   * @return true in case that the Static Analyzer has dominator/postdominator
   *         tree results.
   */
  public boolean hasDomTree() {
    return false;
  }

  /**
   * Returns true in case that the Static Analyzer has the results for the Address
   * Analysis.
   * 
   * @return true in case that the Static Analyzer has the results for the Address
   *         Analysis.
   */
  public boolean hasAdaResults() {
    return false;
  }

  /**
   * Returns true in case that the Static Analyzer has the results for the Live
   * Variable Analysis.
   * 
   * @return true in case that the Static Analyzer has the results for the Live
   *         Variable Analysis.
   */
  public boolean hasLVAResults() {
    return false;
  }

  /**
   * Returns true in case that the Static Analyzer has a program dependence graph.
   * 
   * @return true in case that the Static Analyzer has a program dependence graph.
   */
  public boolean hasPDG() {
    return false;
  }

  /**
   * Returns true in case that the Static Analyzer has a postdominator tree.
   * 
   * @return true in case that the Static Analyzer has a postdominator tree.
   */
  public boolean hasPostDomTree() {
    return false;
  }

  /**
   * Returns true in case that the Static Analyzer has the results for the
   * Reaching Definitions Analysis.
   * 
   * @return true in case that the Static Analyzer has the results for the
   *         Reaching Definitions Analysis.
   */
  public boolean hasRDAResults() {
    return false;
  }

  /**
   * Returns true in case that the StaticAnalyzer has a supergraph.
   * 
   * @return true in case that the StaticAnalyzer has a supergraph.
   */
  public boolean hasSupergraph() {
    return false;
  }


  /**
   * @param program the program to set
   */
  public void setProgram(PlcStaticAnalyzedProgram program) {
    this.program = program;
    // Listeners are notified only here. buildProgram assigns the field without firing a change.
    firePropertyChange("program");
  }

  /**
   * Does the slicing; the default implementation does nothing and returns
   * false.
   * 
   * @throws InterruptedException
   */
  public boolean slicing() throws InterruptedException {
    // Subclasses override this to slice; false marks slicing as failed.
    return false;
  }

  protected abstract StaticAnalyzerFactory createStaticAnalyzerFactory();

  /**
   * initializes the attributes of the static analyzer
   */
  protected abstract void initializeAnalyzers();

  /**
   * Builds the program if necessary and initializes the analyzers.
   * 
   * @return true, if the program could be built
   */
  protected boolean prepareAnalysis() {
    // In this class buildProgram always returns true, so the analyzers are always initialized.
    if (buildProgram()) {
      initializeAnalyzers();
      return true;
    }
    return false;
  }

  /**
   * Sets a boolean annotation option.
   * 
   * @param key
   * @param val
   */
  public void setBooleanAnnotationOption(String key, boolean val) {
    annotationOptions.put(key, val);
  }

  public Map<String, Boolean> getBooleanAnnotationOptions() {
    return annotationOptions;
  }

  public void buildCodeAnnotations() {
    clearCodeAnnotations();
  }

  public void clearCodeAnnotations() {
    codeAnnotations.clear();
  }

  public List<Problem> getCodeAnnotations() {
    // Recreated lazily if a subclass set the list to null.
    if (codeAnnotations == null) {
      codeAnnotations = new LinkedList<Problem>();
    }
    return codeAnnotations;
  }

  protected void insertAnnotionOptions() {}

  public Set<Integer> getMemoryLocationsInPropositions() {
    // A read-only view that reflects addresses added later.
    return Collections.unmodifiableSet(memoryLocationsInPropositions);
  }

}
