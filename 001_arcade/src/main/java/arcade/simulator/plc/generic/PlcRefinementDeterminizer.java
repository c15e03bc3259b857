package arcade.simulator.plc.generic;

import arcade.simulator.plc.PlcDeterminizer;
import arcade.simulator.plc.PlcHardware;
import arcade.simulator.plc.splitter.PlcSplitter;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * <pre>
 *           |
 *           |
 *           |
 *           |
 *           *
 *          / \
 *         / b \
 *        /--*--\
 *            a
 * <br>
 * Example: Only for 2 inputs a and b.
 * <br>
 * i_0 0
 * i_1 0
 * i_0 0 1
 * i_1 0 1
 * i_0 1
 * i_1 0 1
 * <br>
 * e.g. an inputstate list consists of all outputstate for one inputstate.
 * <br>
 * <br>
 * 
 */
public class PlcRefinementDeterminizer extends PlcDeterminizer
{
    /**
     * The splitters.
     */
    protected ArrayDeque<PlcSplitter> splitters = new ArrayDeque<PlcSplitter>();
    
    /**
     * Initialises with the given subject.
     * 
     * @param plc The hardware the determinizer acts on.
     */
    public PlcRefinementDeterminizer(PlcHardware plc)
    {
        super(plc);
    }
    
    /**
     * Adds the root splitter.
     * 
     * @param splitter The root splitter.
     */
    public void addRootSplitter(PlcSplitter splitter)
    {
        this.addSplitter(splitter);
    }
    
    @Override
    /**
     * Adds a splitter.
     * 
     * @param splitter Splitter to add.
     */
    public void addSplitter(PlcSplitter splitter)
    {
        splitters.addLast(splitter);
    }
    
    @Override
    /**
     * Resets the determizer state.
     */
    public void reset()
    {
        // Trims back to the first splitter added, so only the root survives a reset. With no
        // splitter added, peekLast returns null and the reset call throws.
        while (splitters.size() > 1)
        {
            splitters.removeLast();
        }
        splitters.peekLast().reset();
    }
    
    @Override
    /**
     * True if the determizer has nest state.
     * 
     * @return True if the determizer has nest state.
     */
    public boolean hasNext()
    {
        // Exhausted splitters are dropped from the end until one still has states. The first
        // splitter is never removed, so false means the root itself is exhausted.
        while (!splitters.peekLast().hasNext())
        {
            if (splitters.size() > 1)
            {
                splitters.removeLast();
            }
            else
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void prepareNextInternal()
    {
        int i = splitters.size();
        Iterator<PlcSplitter> it = splitters.iterator();
        // i counts the splitters still ahead. Every splitter but the last only calls set, and only
        // the last one, the most recently added, advances with prepareNext. Splitters are visited
        // from the root outward, so the outer ones are applied before the innermost one steps.
        while (i-- > 0)
        {
            PlcSplitter split = it.next();
            
            if (i == 0)
            {
                split.prepareNext();
            }
            else
            {
                split.set();
            }
        }
    }
    
    @Override
    /**
     * Computes a string representing instance.
     * 
     * @return The string representing instance.
     */
    public String toString()
    {
        String bla = "";
        for (PlcSplitter splitter : splitters)
        {
            bla += splitter + "\n";
        }
        return bla;
    }
    
    @Override
    /**
     * Gets the determizer splitters.
     * 
     * @return The splitters.
     */
    protected ArrayDeque<PlcSplitter> getSplitters()
    {
        return splitters;
    }
    
    @Override
    /**
     * Resets the inputs.
     */
    public void resetInputs()
    {
        // The first splitter is whichever was added first, normally the one given to
        // addRootSplitter.
        splitters.peekFirst().set();
    }
}
