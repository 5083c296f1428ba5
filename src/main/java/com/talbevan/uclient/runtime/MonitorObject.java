/*
 * Gives scripts a plain Java monitor: wait, notify and notifyAll run on this object while holding
 * its lock, so script threads can block and wake each other through one shared instance. It has no
 * int-returning methods, so callInt rejects every hash.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;

public class MonitorObject implements NativeObject {

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        throw new IllegalArgumentException();
    }

    @Override
    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 3641717: //wait
                try {
                    // With no argument it waits until notified; otherwise the argument is the
                    // timeout in milliseconds, where 0 also means wait without limit per
                    // Object.wait.
                    if (op.length == 0) {
                        synchronized (this) {
                            wait();
                        }
                    } else {
                        synchronized (this) {
                            // A negative timeout makes Object.wait throw IllegalArgumentException.
                            wait(op[0].evaluateInt(context));
                        }
                    }
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait early; the stack trace is printed and the call
                    // returns null as if notified.
                    ie.printStackTrace();
                }
                return null;
            case -1039689911: //notify
                synchronized (this) {
                    // Wakes at most one waiting thread; with no thread waiting it has no effect.
                    notify();
                    return null;
                }
            case 1902066072: //notifyAll
                synchronized (this) {
                    notifyAll();
                    return null;
                }
        }
        return callInt(context, name, arrMapHashName, op);
    }
}
