package org.dmfs.petrinet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A container for several gates that allows it's contents to be fired. It is usually more efficient than firing the contained gates manually because it will
 * automatically flush those gates that have a pending fire attempt but could pass by now.
 * <p>
 * Note 1: be sure to not create loops.
 * <p>
 * Note 2: do not register a gate to more than one registry or let the same counter appear in more than one registry.
 *
 */
public final class GateRegistry
{
    /**
     * Maps a {@link Counter} to the set of {@link Gate}s that have this counter on the input side.
     */
    private final Map<Counter, Set<Gate>> gatesByCounter = new HashMap(32);


    /**
     * Create a new registry with the given gates.
     *
     * @param gates
     *            the gates to register.
     */
    public GateRegistry(Gate... gates)
    {
        // iterate over the gates and register them in the map
        for (Gate gate : gates)
        {
            // for each input counter
            for (Counter c : gate.inputs.keySet())
            {
                // Gates are indexed only by input counters; every Gate constructor adds one, so
                // every gate is reachable.
                Set<Gate> gateset = gatesByCounter.get(c);
                if (gateset == null)
                {
                    gateset = new HashSet();
                    gatesByCounter.put(c, gateset);
                }
                gateset.add(gate);
            }
        }
    }


    /**
     * Propagates the changes made to the output side of the gate. All affected gates will be flushed.
     *
     * @param gate
     *            the gate that has fired.
     */
    private void propagate(Gate gate)
    {
        // A set, so a gate fed by several changed counters is flushed once per propagation.
        Set<Gate> chain = new HashSet();

        // iterate over the output side and collect the affected gates
        for (Counter c : gate.outputs.keySet())
        {
            Set<Gate> gateset = gatesByCounter.get(c);
            if (gateset != null)
            {
                chain.addAll(gateset);
            }
        }

        // collect gates attached to empty input counters
        for (Counter c : gate.inputs.keySet())
        {
            // An input consumed down to 0 may unblock gates that require 0 on that counter.
            if (c.count == 0)
            {
                Set<Gate> gateset = gatesByCounter.get(c);
                if (gateset != null)
                {
                    chain.addAll(gateset);
                }
            }
        }

        // The fired gate is left out of its own chain; a persistent gate waits for a later fire or
        // another gate's propagation.
        chain.remove(gate);

        // and flush them
        for (Gate pendingGate : chain)
        {
            // Gates that are not pending are not tried even if their inputs now allow it; each
            // gate that fires propagates in turn, depth first.
            if (pendingGate.pending && !pendingGate.flush())
            {
                propagate(pendingGate);
            }
        }
    }


    /**
     * Try to fire the given gate and flush all it's output to open gates. If the gate doesn't fire nothing will happen but the gate's fire request is stored
     * in the gate for later.
     *
     * @param gate
     *            the gate to fire.
     * @param value
     *            the value to hand to the gate.
     * @return <code>true</code> if the gate couldn't fire and is pending, <code>false</code> if it fired.
     */
    public synchronized boolean fire(Gate gate, Object value)
    {
        if (gate.fire(value))
        {
            return true;
        }
        else
        {
            // propagate the change
            propagate(gate);
        }
        return false;
    }
}
