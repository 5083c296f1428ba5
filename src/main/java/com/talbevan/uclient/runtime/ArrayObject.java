/*
 * Fixed-length script array backed by an Object array, with every slot prefilled with
 * NullLiteral.INSTANCE so unset slots read as the script null. The first argument of get and set
 * is the index and set takes the value from the second; callObject handles set and get and passes
 * length and unknown hashes on to callInt.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;

public class ArrayObject implements NativeObject {

    public Object[] elements;

    public ArrayObject(int length) {
        elements = new Object[length];
        for (int i = 0; i < elements.length; i++) {
            // Prefilled so get on a fresh array returns the script null rather than a raw Java
            // null.
            elements[i] = NullLiteral.INSTANCE;
        }
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case 102230: //get
                // The int path unboxes the element, so the slot must hold an Integer; a
                // NullLiteral or any other value throws ClassCastException.
                return (Integer) elements[op[0].evaluateInt(context)];
            case -1106363674: //length
                return elements.length;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 113762: //set
                // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException from the Java
                // array.
                elements[op[0].evaluateInt(context)] =
                        op[1].evaluate(context);
                // set yields Java null rather than NullLiteral.
                return null;
            case 102230: //get
                Object result = elements[op[0].evaluateInt(context)];
                // A slot can still hold Java null when set stored a null result, so it is mapped
                // back to NullLiteral.
                return result == null ? NullLiteral.INSTANCE : result;
        }
        return callInt(context, name, arrMapHashName, op);
    }
}
