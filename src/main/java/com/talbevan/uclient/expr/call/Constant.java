/*
 * Expression node that holds either a fixed value or a named placeholder; evaluation just returns
 * the stored value, which setValue or an AssignField can replace after construction.
 */
package com.talbevan.uclient.expr.call;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;

public class Constant extends Node {

    private String name;
    public Object value;

    protected Constant(int position, Object _value) {
        super(21, position);
        value = _value;
    }

    /**
     * The named form starts with a null value until something assigns it.
     */
    protected Constant(String _name, int position) {
        super(23, position);
        name = _name;
    }

    public static Constant of(Object value, int position) {
        return new Constant(position, value);
    }

    public static Constant ofName(String strValue, int position) {
        return new Constant(strValue, position);
    }

    public Constant setValue(Object _value) {
        value = _value;
        return this;
    }

    @Override
    public Object evaluate(Interpreter context) {
        return value;
    }

    public String toString() {
        // The named form prints its name rather than its current value.
        return type == 23 ? name : String.valueOf(value);
    }

}
