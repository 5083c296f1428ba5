/*
 * Mutable string for scripts over a StringBuffer. Editing calls change the buffer in place and
 * return this object, so scripts can chain them, while toString hands back a StringValue copy of
 * the current text. The three insert cases and the three append cases differ only in how the value
 * argument is read: as an int cast to char, as an int written in decimal, or as any value
 * converted with String.valueOf.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.StringValue;

public class StringBufferObject implements NativeObject {
    private StringBuffer buffer;

    public StringBufferObject() {
        buffer = new StringBuffer();
    }

    /**
     * The int is only the initial capacity; the buffer starts empty.
     */
    public StringBufferObject(int len) {
        buffer = new StringBuffer(len);
    }

    public StringBufferObject(String text) {
        buffer = new StringBuffer(text);
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case -1361633751: //charAt
                // An index outside 0..length-1 throws StringIndexOutOfBoundsException.
                return buffer.charAt(op[0].evaluateInt(context));
            case -1106363674: //length
                return buffer.length();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case -384491724:
                // The char form keeps only the low 16 bits of the int; 65 inserts the character A.
                buffer.insert(
                        op[0].evaluateInt(context),
                        (char) op[1].evaluateInt(context)
                );
                return this;
            case -384485770:
                // The int form inserts the number's decimal text, so 65 inserts "65".
                buffer.insert(
                        op[0].evaluateInt(context),
                        op[1].evaluateInt(context)
                );
                return this;
            case -384475976:
                // Any value is inserted through String.valueOf, so a StringValue inserts its text
                // and Java null inserts "null".
                buffer.insert(
                        op[0].evaluateInt(context),
                        String.valueOf(op[1].evaluate(context))
                );
                return this;
            case 2009180979:
                // Same three forms as insert, writing at the end of the buffer.
                buffer.append(
                        (char) op[0].evaluateInt(context)
                );
                return this;
            case 2009186933:
                buffer.append(
                        op[0].evaluateInt(context)
                );
                return this;
            case 2009196727:
                buffer.append(String.valueOf(op[0].evaluate(context)));
                return this;
            case -1776922004: // toString
                // Returns a new StringValue snapshot; later edits to the buffer do not change it.
                return new StringValue(buffer.toString());
            case 119764267: //setCharAt
                buffer.setCharAt(
                        op[0].evaluateInt(context),
                        (char) op[1].evaluateInt(context)
                );
                return this;
            case 375034344: //setLength
                // Shortening drops trailing characters, lengthening pads with null characters, and
                // a negative length throws.
                buffer.setLength(op[0].evaluateInt(context));
                return this;
        }
        // Unmatched hashes fall to callInt, which answers charAt and length and throws for
        // anything else.
        return callInt(context, name, arrMapHashName, op);
    }

    /**
     * Gives the current text directly, so String.valueOf on this object, as used by other objects'
     * insert, append and replace calls, sees the buffer contents.
     */
    public String toString() {
        return buffer.toString();
    }
}
