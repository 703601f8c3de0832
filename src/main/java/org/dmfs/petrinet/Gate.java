package org.dmfs.petrinet;

import java.util.HashMap;
import java.util.Map;

/**
 * A gate of a Petri net. Gates can be combined in a {@link GateRegistry}.
 *
 */
public class Gate
{
    /**
     * The counters and their minimum values that must be reached to fire this gate.
     */
    Map<Counter, Integer> inputs = new HashMap();
    /**
     * The counters and their increase values that are incremented if this gate was fired successfully.
     */
    Map<Counter, Integer> outputs = new HashMap();
    /**
     * If this is true the gate immediately becomes pending again after having fired successfully.
     */
    boolean persistent = false;
    /**
     * If a gate couldn't fire it must be marked pending until the input is appropriate. Note that a pending gate must be flushed even outside it's registry if
     * it shouldn't be pending anymore.
     */
    boolean pending = false;
    /**
     * This stores the value for {@link #onFire(Object)} pending gates.
     */
    private Object pendingValue = null;


    /**
     * Create a new gate.
     *
     * @param iterations
     *            the minimum value the input counter must reach to fire this gate.
     * @param input
     *            the input counter that participates in this gate.
     * @param output
     *            the value the output counters get increased by after this gate fired successfully.
     * @param outputs
     *            the output counters.
     */
    public Gate(int iterations, Counter input, int output, Counter... outputs)
    {
        // Counters are keyed by identity, since Counter does not override equals; one constructor
        // call gives exactly one input.
        inputs.put(input, iterations);
        addOutputs(output, outputs);
    }


    /**
     * Create a new gate with a required input value and an increase value of 1.
     *
     * @param input
     *            the counter that feeds into this gate.
     * @param outputs
     *            the output counters.
     */
    public Gate(Counter input, Counter... outputs)
    {
        this(1, input, 1, outputs);
    }


    /**
     * Create a new gate with an own input counter that starts at 1.
     *
     * @param outputs
     *            the output counters.
     */
    public Gate(Counter... outputs)
    {
        // The private input starts at 1 and this gate only consumes it, so it fires once unless
        // something else raises that counter; being persistent does not change that.
        this(1, new Counter((byte) 0), 1, outputs);
    }


    /**
     * Add counters to the output side of this gate.
     *
     * @param p
     *            the increase value.
     * @param counters
     *            the output counters.
     */
    private Gate addOutputs(int p, Counter... counters)
    {
        for (Counter c : counters)
        {
            // A counter listed twice keeps one entry, so its increase is applied once.
            outputs.put(c, p);
        }
        return this;
    }


    /**
     * Mark this gate as persistent and pending. A persistent gate becomes pending again right after it fired, so it can be fired over and over again without
     * the need to push it manually.
     *
     * @return this
     */
    public final Gate markPersistent()
    {
        persistent = true;
        // Pending lets a registry flush try this gate without an explicit fire call.
        pending |= true;
        return this;
    }


    /**
     * Fire this gate and process the changes to map outputs to inputs in order to prepare further firing.
     *
     * @return <code>true</code> if this gate couldn't be fired now and remains pending, <code>false</code> if it fired.
     */
    final boolean fire(Object value)
    {
        // determine if we can fire
        for (Map.Entry<Counter, Integer> i : inputs.entrySet())
        {
            // check if one input isn't at least at the required level
            int c = i.getValue();
            int p = i.getKey().count;

            // A requirement c above 0 needs the counter to reach c; a requirement of 0 blocks
            // while the counter is positive.
            if (c > 0 && p < c)
            {
                // need more pumping
                pending = true;
                // Only the latest value is kept; an earlier pending value is overwritten.
                pendingValue = value;
                return true;
            }

            if (c == 0 && p > 0)
            {
                // must be 0
                pending = true;
                pendingValue = value;
                return true;
            }
        }

        // Runs before any counter changes; if onFire throws, counters and the pending state stay
        // as they were.
        onFire(value);

        // consume the inputs
        for (Map.Entry<Counter, Integer> e : inputs.entrySet())
        {
            // Example: requirement 2 on a count of 3 leaves 1; a requirement of 0 leaves the count
            // unchanged.
            e.getKey().count -= e.getValue();
        }

        // feed the outputs
        for (Map.Entry<Counter, Integer> e : outputs.entrySet())
        {
            Counter c = e.getKey();
            c.count += e.getValue();
        }

        // a persistent gate stays pending
        pending = persistent;
        pendingValue = null;

        return false;

    }


    /**
     * Called when this gate fires, before the counters are updated.
     *
     */
    protected void onFire(Object value)
    {
        ;
    }


    /**
     * Try to fire this pending gate again with the stored value.
     *
     * @return <code>true</code> if the gate is still pending, <code>false</code> if it fired.
     * @throws IllegalStateException
     *             if the gate is not in the pending state
     */
    final boolean flush()
    {
        if (!pending)
        {
            throw new IllegalStateException("not fire pending");
        }

        // The stored value is handed on, so a flushed gate sees the value from its last failed
        // fire attempt.
        return fire(pendingValue);
    }
}
