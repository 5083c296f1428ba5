/*
 * Pseudo-random generator for scripts, seeded from the current time and stepped with a 48-bit
 * linear congruential update. next returns a non-negative int with no argument, or a remainder
 * below the given bound with one; setSeed reseeds from an int argument.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;

public class RandomObject implements NativeObject {

    private long seed;

    public RandomObject() {
        seed = System.currentTimeMillis();
    }

    protected int nextInt() {
        // The state update uses java.util.Random's multiplier, increment and 48-bit mask. The
        // result is the high 31 bits of the state, as the low bits repeat with short periods.
        seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
        // The state has 48 bits, so shifting right by 17 leaves 31 bits and the int is never
        // negative; the remainder only maps Integer.MAX_VALUE itself to 0.
        return ((int) (seed >>> 17)) % Integer.MAX_VALUE;
    }

    protected int nextBounded(int bound) {
        seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
        // Reduces the same 31-bit value by remainder, so bound 6 gives 0 to 5; a bound of 0 throws
        // ArithmeticException, and a negative bound still gives a non-negative result because
        // Java's remainder takes the dividend's sign.
        return ((int) (seed >>> 17)) % bound;
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case 3377907: // next
                return op.length == 0 ? nextInt() : nextBounded(op[0].evaluateInt(context));
        }
        throw new IllegalArgumentException();
    }

    public void setSeed(long newSeed) {
        // Scrambles the seed with the multiplier and masks it to 48 bits, the same seeding rule as
        // java.util.Random, so equal seeds give this object equal sequences.
        seed = (newSeed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    @Override
    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 1984953843: // setSeed
                // The script argument is an int, widened to long before scrambling.
                setSeed(op[0].evaluateInt(context));
                return NullLiteral.INSTANCE;
        }
        return callInt(context, name, arrMapHashName, op);
    }
}
