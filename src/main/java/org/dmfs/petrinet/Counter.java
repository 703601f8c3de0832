package org.dmfs.petrinet;

/**
 * A counter.
 *
 */
public final class Counter
{
    /**
     * The actual current value.
     */
    int count;


    public Counter()
    {
        count = 0;
    }


    /**
     * Starts at 1 whatever byte is passed; Gate(Counter...) relies on that.
     */
    public Counter(byte init)
    {
        count = 1;
    }
}
