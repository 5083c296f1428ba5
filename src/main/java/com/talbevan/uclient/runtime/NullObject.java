/*
 * Native object that answers every object-returning call with null, whatever the hash or
 * arguments, while every int-returning call fails with IllegalArgumentException.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;

public class NullObject implements NativeObject {

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        throw new IllegalArgumentException();
    }

    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        return null;
    }
}
