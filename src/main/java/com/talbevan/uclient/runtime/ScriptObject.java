/*
 * Map whose method calls run script functions kept in its own table: the method name is looked up
 * as a key, and the FunctionDef found there is invoked with this map as the this-object and the
 * call's argument nodes. callInt goes through the same path and unboxes the result.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;

public class ScriptObject extends MapObject {
    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        // A null result, including any failed call, makes the unboxing throw NullPointerException.
        return (Integer) callObject(context, name, arrMapHashName, op);
    }

    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        try {
            // A missing name, a non-function entry or an error inside the function all land in the
            // catch and yield null.
            return ((FunctionDef) table.get(name)).invoke(context, this, op);
        } catch (Exception ignored) {}
        return null;
    }
}
