/*
 * Assignment into a Constant node: evaluates the right-hand side, stores it in the target
 * Constant's value field and yields it, so later evaluations of that same Constant return the new
 * value.
 */
package com.talbevan.uclient.expr.ops;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.call.Constant;
import com.talbevan.uclient.runtime.Interpreter;

public class AssignField extends Node {

    private Constant target;
    private Node value;

    public AssignField(int position, Node target, Node value) {
        super(1, position);
        // Construction fails with ClassCastException unless the target node is a Constant.
        this.target = (Constant) target;
        this.value = value;
    }

    @Override
    public Object evaluate(Interpreter context) {
        return target.value = value.evaluate(context);
    }

}
