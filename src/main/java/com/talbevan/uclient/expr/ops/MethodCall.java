/*
 * Stores a named property on a MapObject: the target must evaluate to a map, and the evaluated
 * argument is put into its table under the name fixed at construction.
 */
package com.talbevan.uclient.expr.ops;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;

public class MethodCall extends Node {

    private Node target;
    private String name;
    private Node argumentExpr;

    public MethodCall(int position, Node _target, String _name, Node _argumentExpr) {
        super(2, position);
        target = _target;
        this.name = _name;
        argumentExpr = _argumentExpr;
    }

    @Override
    public Object evaluate(Interpreter context) {
        // The target is evaluated and type-checked before the value expression runs, so a non-map
        // target throws without evaluating the value.
        Object owner = target.evaluate(context);
        if (!(owner instanceof MapObject)) {
            throw new IllegalArgumentException();
        }
        Object tmp = argumentExpr.evaluate(context);
        ((MapObject) owner).put(name, tmp);
        // The stored value, not the replaced entry, is the result, so chained assignments see it;
        // Hashtable.put rejects a null value with NullPointerException.
        return tmp;
    }

}
