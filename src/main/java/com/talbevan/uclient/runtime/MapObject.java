/*
 * Script dictionary over a java.util.Hashtable that Java code also reaches through get, put and
 * getTable. Scripts call put, get, remove, clear and size by hash, and lookups that find nothing
 * return NullLiteral.INSTANCE instead of null. Any other method name is looked up as a key in the
 * table, so stored values can be fetched as if they were methods.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;

import java.util.Hashtable;

public class MapObject implements NativeObject {

    protected Hashtable table;

    public MapObject() {
        table = new Hashtable();
    }

    /**
     * Wraps the given table directly, so changes made through either side are seen by both.
     */
    public MapObject(Hashtable _table) {
        table = _table;
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case 102230: //get
                // The int path unboxes the stored value: a missing key gives null and the unboxing
                // throws NullPointerException, and a non-Integer value throws ClassCastException.
                return (Integer) table.get(op[0].evaluate(context));
            case 3530753: //size
                return table.size();
        }
        throw new IllegalArgumentException();
    }

    public Object get(Object key) {
        return table.get(key);
    }

    public Hashtable getTable() {
        return table;
    }

    public void put(Object key, Object value) {
        table.put(key, value);
    }

    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 111375: //put
                // Hashtable rejects null keys and values with NullPointerException, so neither
                // argument may evaluate to Java null.
                Object prev = table.put(
                        op[0].evaluate(context),
                        op[1].evaluate(context)
                );
                // Returns the value this put replaced, or NullLiteral when the key was new.
                return prev == null ? NullLiteral.INSTANCE : prev;
            case 102230: //get
                Object result = table.get(
                        op[0].evaluate(context)
                );
                return result == null ? NullLiteral.INSTANCE : result;
            case 94746189: //clear
                table.clear();
                return null;
            case 3530753: //size
                // Reached only through callObject, so the size comes back boxed as an Integer.
                return table.size();
            case -934610812: //remove
                Object removed = table.remove(op[0].evaluate(context));
                return removed == null ? NullLiteral.INSTANCE : removed;
        }
        // Any other method name is treated as a key; for example a call named foo returns the
        // entry stored under foo.
        Object entry = table.get(name);
        if (entry == null) {
            // A name with no entry fails the same way as an unknown method on the other native
            // objects.
            throw new IllegalArgumentException();
        }
        return entry;
    }

}
