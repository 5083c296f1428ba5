/*
 * Wraps a Java string as a script value that is both an expression node and a native object, so
 * evaluating it yields the node itself and script method calls on it are dispatched by the hash of
 * the method name. callObject handles the calls that build new values, a new StringValue or an
 * ArrayObject, and falls through to callInt for calls returning an int; callInt throws
 * IllegalArgumentException for any hash it does not know. Equality and hashing delegate to the
 * wrapped text, so it matches another StringValue or a String with the same characters.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.ArrayObject;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;

public class StringValue extends Node implements NativeObject {
    private String value;

    /**
     * The parser constructor runs the text through unescape; the other constructor stores
     * runtime-built text exactly as given.
     */
    public StringValue(int position, String value) {
        super(37, position);
        this.value = unescape(value);
    }

    public StringValue(String s) {
        super(37, -1);
        value = s;
    }

    /**
     * Only a backslash followed by a single quote becomes a plain quote; every other backslash
     * sequence stays in the text.
     */
    private static String unescape(String rawString) {
        return rawString.replace("\\\'", "\'");
    }

    public int callInt(Interpreter context, String name, int arrMapHashName, Node[] op) {
        switch (arrMapHashName) {
            case 1943291465: //indexOf
                // The first argument is converted with String.valueOf, so any script value is
                // searched for by its string form, starting at the index given by the second
                // argument.
                return value.indexOf(
                        String.valueOf(op[0].evaluate(context)),
                        op[1].evaluateInt(context)
                );
            case 1214644543:
                // Same search, but the first argument is read as an int char code, matching
                // String.indexOf(int, int).
                return value.indexOf(
                        op[0].evaluateInt(context),
                        op[1].evaluateInt(context)
                );
            case -1361633751: //charAt
                return value.charAt(op[0].evaluateInt(context));
            case 110508916:
                // Returns the code of the first char; Math.abs leaves it unchanged because a char
                // is never negative, and an empty string makes charAt throw.
                return Math.abs(value.charAt(0));
            case -467511597: //lastIndexOf
                return value.lastIndexOf(
                        op[0].evaluateInt(context),
                        op[1].evaluateInt(context)
                );
            case -1106363674: //length
                return value.length();
        }
        // Reached for any hash not listed here, including those callObject passed down.
        throw new IllegalArgumentException();
    }

    @Override
    public Object evaluate(Interpreter context) {
        // A string literal evaluates to itself, so the result keeps both the text and this method
        // dispatch.
        return this;
    }

    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 530542161: //substring
                return new StringValue(value.substring(
                        op[0].evaluateInt(context),
                        op[1].evaluateInt(context)
                ));
            // Builds an ArrayObject with one element per char, each stored as a boxed Integer char
            // code; for example "ab" gives [97, 98].
            case -1182381922:
                int len = value.length();
                ArrayObject result = new ArrayObject(len);
                for (int i = 0; i < len; i++) {
                    result.elements[i] = (int) value.charAt(i);
                }
                return result;
            case -1233067443:
                // Replaces every occurrence of the first argument's string form with the second's
                // in a new StringValue; this object's text is unchanged.
                return new StringValue(value.replace(String.valueOf(op[0].evaluate(context)),
                        String.valueOf(op[1].evaluate(context))));
        }
        // Unmatched hashes are retried as int-returning calls, whose result is boxed as an
        // Integer.
        return callInt(context, name, arrMapHashName, op);
    }

    public boolean equals(Object o) {
        // A String argument is compared with the text directly; otherwise only the same object or
        // another StringValue with equal text matches.
        return o instanceof String
                ? value.equals(o)
                : this == o || !(o == null || getClass() != o.getClass())
                && value.equals(((StringValue) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

}
