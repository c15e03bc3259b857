/*
 * Fans user-facing output out to listeners: text and separators go to every registered
 * StyledMessageStream, and throwables go to every ExceptionPresenter. One lazily created shared
 * instance holds both lists, and the static print methods read those same lists. Streams must be
 * added through getInstance before anything prints, or the output reaches no one. The two log
 * methods build model-checking reports from these primitives, and MessageStyle carries the Swing
 * text attribute each piece of text should get.
 */
package arcade.core;

import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.ModelcheckingStatisticsModel;
import arcade.util.SourceDescriptor;
import arcade.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.StyleConstants;

/**
 * Used by many submodules to interact with the user.
 * 
 * 
 */
public final class MessageService {

    /**
     * Platform line separator that println appends.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    private List<StyledMessageStream>               messageStreams = new ArrayList<>();
    private List<ExceptionPresenter>                exceptionPresenters = new ArrayList<>();

    /**
     * Created on the first getInstance call; the static print methods go through getInstance, so
     * they never see a null instance.
     */
    static MessageService singleton;

    public static final MessageService getInstance() {

        if (singleton == null) {
            singleton = new MessageService();
        }

        return singleton;
    }

    public void addMessageStream(final StyledMessageStream messageStream) {
        messageStreams.add(messageStream);
    }

    public void removeMessageStream(final StyledMessageStream messageStream) {
        messageStreams.remove(messageStream);
    }

    public void addExceptionPresenter(final ExceptionPresenter presenter) {
        exceptionPresenters.add(presenter);
    }

    /**
     * Sends the same text to each stream in registration order; with no streams registered nothing
     * is printed.
     */
    public static void print(final MessageStyle style, final String message) {
        for (final StyledMessageStream stream : getInstance().messageStreams) {
            stream.print(message, style);
        }
    }

    public static final void println(final String message) {
        // Passes a null style; how that is rendered is left to each stream.
        println(null/*MessageStyle*/, message);
    }

    public static final void println(final MessageStyle style, final String message) {
        // The separator is appended before dispatch, so each stream receives a whole line in one
        // print call.
        print(style, message + NEWLINE);
    }

    public static final void printSeparator() {
        // Passes a null color, leaving the separator color to each stream.
        printSeparator(null);
    }

    public static final void printSeparator(final Color color) {
        for (final StyledMessageStream stream : getInstance().messageStreams) {
            stream.printSeparator(color);
        }
    }

    /**
     * Each presenter gets the throwable; with none registered it is dropped without output.
     */
    public static void printThrowable(final Throwable throwable) {
        for (final ExceptionPresenter presenter : getInstance().exceptionPresenters) {
            presenter.showThrowable(throwable);
        }
    }

    public interface StyledMessageStream {
        void print(final String message, final MessageStyle style);
        void printSeparator(final Color color);
    }

    public interface ExceptionPresenter {
        void showThrowable(Throwable throwable);
    }

    /**
     * Prints a header of file, entry point and formula, with labels in black and values in bold,
     * followed by a blank line.
     */
    public void logModelCheckingStart(final SourceDescriptor sourceDesc,
            final String entryPointName, final String formula) {
        println("Model checking...");
        print(MessageStyle.BLACK, "File: ");
        println(MessageStyle.BOLD, sourceDesc.toString());
        print(MessageStyle.BLACK, "Entry point: ");
        println(MessageStyle.BOLD, entryPointName);
        print(MessageStyle.BLACK, "Formula: ");
        println(MessageStyle.BOLD, formula);
        println("");
    }

    /**
     * Only CANCEL and FINISHED produce output; any other status falls to the default branch and
     * prints nothing.
     */
    public void logModelCheckingResult(final ModelcheckingResult result) {
        ModelcheckingStatisticsModel model = result.getStatistics();

        switch (result.getStatus()) {
        // A cancelled run reports its stored exception if there is one. It then prints the
        // statistics gathered so far, if a statistics model exists.
        case CANCEL:
            final Exception exception = result.getException();
            if (exception != null) {
                printThrowable(exception);
            }

            if (model != null) {
                if (model.getParameters().formula != null) {
                    print(MessageStyle.BLACK, "Formula: ");
                    println(MessageStyle.BOLD, model.getParameters().formula);
                }
                println("Number of states created: " + StringUtil.formatNumber(model.getNumberOfStatesCreated()));
                println("Number of states stored : " + StringUtil.formatNumber(model.getNumberOfStatesStored()));
                println("Number of states open: " + StringUtil.formatNumber(model.getNumberOfStatesOpen()));
                // The time value is in nanoseconds and is divided by 10^9 with integer division,
                // so 2,900,000,000 prints as 2 s.
                println("Time: " + model.getTimeModelChecker() / 1000000000L + " s");
                println("Model checking cancelled.");
                printSeparator(Color.RED);
            }
            break;
        case FINISHED:
            // A finished run reports the state space only if it was built; otherwise a single line
            // says none was.
            if (model.isBuildSuccesfully()) {
                println(MessageStyle.BOLD, "State space");
                print(MessageStyle.BOLD, "Number of states stored: ");
                println(StringUtil.formatNumber(model.getNumberOfStatesStored()));

                print(MessageStyle.BOLD, "Number of transitions: ");
                println(StringUtil.formatNumber(model.getNumberOfTransitions()) + NEWLINE);

                println("Number of states created: " +
                        StringUtil.formatNumber(model.getNumberOfStatesCreated()));
                println("Number of revisits: " +
                        StringUtil.formatNumber(model.getNumberOfRevisits()) + NEWLINE);

                // A null result means no formula was checked, so only a successful build is
                // reported. Otherwise isTrue decides whether the formula is called valid or
                // invalid.
                if (model.getModelCheckingResult() != null) {
                    if (model.getModelCheckingResult().isTrue()) {
                        println(MessageStyle.DARK_GREEN, "Formula "
                                + model.getParameters().formula
                                + " is valid." + NEWLINE);
                    } else {
                        println(MessageStyle.RED, "Formula "
                                + model.getParameters().formula
                                + " is invalid." + NEWLINE);
                    }
                } else {
                    println(MessageStyle.DARK_GREEN, "State Space was built successfully." + NEWLINE);
                }

                // Counterexample size is shown only when a counterexample or witness was
                // generated.
                if (model.isGeneratedCounterExample()) {
                    println(MessageStyle.BOLD, "Counterexample/Witness");
                    println("Number of states: "
                            + StringUtil.formatNumber(model.getNumberOfCounterExampleStates()));
                    println("Number of transitions: "
                            + StringUtil.formatNumber(model.getNumberOfCounterExampleTransitions()) + NEWLINE);
                }
                // Static analysis time is printed only when the analyzer was enabled in this run's
                // parameters.
                if (model.getParameters().staticAnalyzerParameters.staticAnalyzerEnabled) {
                	print(MessageStyle.BOLD, "Time for static analysis: ");
                    println(StringUtil.formatTime(model.getTimeStaticAnalysis()));
				}
                print(MessageStyle.BOLD, "Time for model checking: ");
                println(StringUtil.formatTime(model.getTimeModelChecker()));
                // Generation time likewise appears only when a counterexample or witness exists.
                if (model.isGeneratedCounterExample()) {
                    print(MessageStyle.BOLD, "Time for generating counterexample/witness: ");
                    println(StringUtil.formatTime(model.getTimeCounterexampleGenerator()));
                }
                // Memory use is printed only when showMemoryConsumption is set.
                if (model.getParameters().showMemoryConsumption) {
                    println("Memory used by state space: "
                            + StringUtil.formatNumber(model.getSizeOfStateSpace()) + " kb (absolute value).");
                }
                println("");
                printSeparator();

            } else {
                println("No state space was built.");
                printSeparator();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each style pairs a javax.swing.text.StyleConstants attribute key with a value. The colour
     * styles set the foreground, and BOLD, ITALIC and UNDERLINE set their flag to true, so a
     * stream can apply any style as one attribute.
     */
    public enum MessageStyle {
        //                    COLOR
        ORANGE(StyleConstants.Foreground  , Color.ORANGE),
        //                    COLOR
        DARK_ORANGE(StyleConstants.Foreground, Color.getHSBColor(0.10f, 1f, 1f)),
        //                    COLOR
        RED(StyleConstants.Foreground     , Color.RED),
        //                    COLOR
        GRAY(StyleConstants.Foreground    , Color.GRAY),
        //                    COLOR
        LIGHTGRAY(StyleConstants.Foreground    , Color.LIGHT_GRAY),
        //                    COLOR
        BLACK(StyleConstants.Foreground   , Color.BLACK),
        //                    COLOR
        WHITE(StyleConstants.Foreground   , Color.WHITE),
        //                    COLOR
        GREEN(StyleConstants.Foreground   , Color.GREEN),
        //                    COLOR
        DARK_GREEN(StyleConstants.Foreground   , new Color(40, 180, 70)),
        //                 PARAMETER               VALUE
        BOLD(              StyleConstants.Bold,             true ),
        //                 PARAMETER               VALUE
        ITALIC(            StyleConstants.Italic,           true ),
        //                 PARAMETER               VALUE
        UNDERLINE(         StyleConstants.Underline,        true );

        /**
         * The attribute key, such as StyleConstants.Foreground or StyleConstants.Bold.
         */
        private final Object styleParameter;
        /**
         * The value for that key: a Color for the foreground styles and a boxed Boolean true for
         * the others.
         */
        private final Object styleValue;
        private MessageStyle(final Object styleParameter, final Object styleValue) {
            this.styleParameter = styleParameter;
            this.styleValue = styleValue;
        }

        public final Object getStyleParameter() {
            return styleParameter;
        }

        public final Object getStyleValue() {
            return styleValue;
        }
    }
}
