/*
 * Reads a named field from a MapObject: the target is evaluated and its table is looked up by the
 * property name, which is fixed at parse time from the name node's string form.
 */
package com.talbevan.uclient.expr.call;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;

public class PropertyGet extends Node {

    public Node target;
    public String name;

    public PropertyGet(int position, Node _name, Node _target) {
        super(22, position);
        target = _target;
        name = _name.toString();
    }

    @Override
    public Object evaluate(Interpreter context) {
        Object owner = target.evaluate(context);
        // A non-map target, including null, is rejected with IllegalArgumentException; a missing
        // key yields Java null, not NullLiteral.
        if (!(owner instanceof MapObject)) {
            throw new IllegalArgumentException();
        }
        return ((MapObject) owner).get(name);
    }

}
