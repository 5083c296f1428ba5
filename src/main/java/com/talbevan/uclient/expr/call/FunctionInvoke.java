/*
 * Compiles a call of the form target.name(args) by taking the name and argument nodes from a
 * parsed ScriptFunction and dispatching them to whatever NativeObject the target evaluates to. The
 * name's hash is computed once and passed along as the switch key that the native objects' callInt
 * and callObject match on. The int path answers 0 and the object path null when the target is not
 * a native object or the dispatched call throws.
 */
package com.talbevan.uclient.expr.call;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;

public class FunctionInvoke extends Node {
    private Node[] args;
    private String name;
    private Node target;
    private int hash;

    public FunctionInvoke(int position, Node _callee, Node _thisObj, ScriptEngine environment) {
        super(20, position);
        ScriptFunction callee = (ScriptFunction) _callee;
        args = callee.args;
        name = callee.name;
        // The ScriptFunction only carries the name and arguments here, so it is detached from the
        // engine through removeListener.
        environment.removeListener(callee);
        target = _thisObj;
        // Computed once so each evaluation can switch on it directly; for example "length" hashes
        // to -1106363674, the case label used by StringValue, ArrayObject and StringBufferObject.
        hash = computeHash(name);
    }

    // same value as String.hashCode(); native objects dispatch on it
    private static int computeHash(String s) {
        int val = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            val = val * 31 + s.charAt(i);
        }
        return val;
    }

    public int evaluateInt(Interpreter context) {
        Object owner = target.evaluate(context);
        // Only the dispatched call sits inside the try; an exception from evaluating the target
        // still propagates to the caller.
        try {
            if (owner instanceof NativeObject) {
                return ((NativeObject) owner).callInt(context, name, hash, args);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    public Object evaluate(Interpreter context) {
        Object owner = target.evaluate(context);
        try {
            if (owner instanceof NativeObject) {
                return ((NativeObject) owner).callObject(context, name, hash, args);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public String toString() {
        return "{" + target + " : " + name + "}";
    }
}
