/*
 * Script clock object holding a Date fixed at construction plus the construction time in
 * milliseconds. getTime and setTime read and write that Date, while the unlabeled int call returns
 * the milliseconds elapsed since this object was created.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;

import java.util.Date;

public class Clock implements NativeObject {
    private Date date;
    private long startTime;

    public Clock() {
        date = new Date();
        startTime = System.currentTimeMillis();
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case -75121853: // getTime
                // Epoch milliseconds cut to int keep only the low 32 bits, so the result wraps and
                // can be negative.
                return (int) date.getTime();
            case -2077773801:
                // Elapsed time fits in an int for 2^31 ms, about 24.8 days, before it wraps
                // negative.
                return (int) (System.currentTimeMillis() - startTime);
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 1984987727: //setTime
                // The argument is read as an int, so only times within the int range of
                // milliseconds from the epoch can be set.
                date.setTime(op[0].evaluateInt(context));
                return NullLiteral.INSTANCE;
        }
        // Unmatched hashes go to callInt, which answers the two int queries and throws for
        // anything else.
        return callInt(context, name, arrMapHashName, op);
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
