/*
 * Assigns through an IndexExpr: the argument expression is evaluated first, then handed to the
 * IndexExpr's assign method, whose return value becomes this node's result.
 */
package com.talbevan.uclient.expr.ops;

import com.talbevan.uclient.expr.IndexExpr;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;

public class CallExpr extends Node {

    private IndexExpr callee;
    private Node argument;

    public CallExpr(int position, Node _callee, Node _arg) {
        super(0, position);
        // Construction fails with ClassCastException unless the callee node is an IndexExpr.
        callee = (IndexExpr)_callee;
        argument = _arg;
    }

    @Override
    public Object evaluate(Interpreter context) {
        return callee.assign(context, argument.evaluate(context));
    }

}
