/*
 * Writes an expression's value into the current frame slot at index, counted from the
 * interpreter's base, and yields the value written.
 */
package com.talbevan.uclient.expr.ops;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;

public class LocalSet extends Node {

    private int index;
    private Node value;

    public LocalSet(int position, int _index, Node _value) {
        super(3, position);
        index = _index;
        value = _value;
    }

    @Override
    public Object evaluate(Interpreter context) {
        // The slot must already exist from an earlier reserve; Vector.setElementAt throws for an
        // index past the end.
        return context.setAt(index, value.evaluate(context));
    }

}
