/*
 * Reference to a slot in the interpreter's current frame: evaluation reads context.getAt(index),
 * the stack element at the frame base plus this index. intern keeps one SymbolRef per index in a
 * process-wide table, so parsing hands out the same node for the same slot number.
 */
package com.talbevan.uclient.expr.call;

import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;

import java.util.Vector;

public class SymbolRef extends Node {

    /**
     * Shared by all engines and threads; entry n is the SymbolRef created for slot n.
     */
    private static final Vector<SymbolRef> symbols = new Vector<SymbolRef>();

    static {
        // Occupies index 0 with an entry that has no handler or name, so interned references start
        // at index 1.
        symbols.addElement(new SymbolRef(-88, null, 0, null));
    }

    public FunctionDef handler;
    public int index;
    public String name;

    public SymbolRef(int position, FunctionDef _handler, int _frameIndex, String _name) {
        super(24, position);
        handler = _handler;
        index = _frameIndex;
        name = _name;
    }

    /**
     * A known index returns the existing entry and ignores the given handler and name; an index
     * exactly one past the end appends a new entry; anything larger throws, so indexes must be
     * interned in ascending order without gaps. Example: with 3 entries, index 3 appends and index
     * 5 throws.
     */
    public synchronized static SymbolRef intern(int position, FunctionDef handler, int index, String name) {
        int len = symbols.size();
        if (index < len) {
            return symbols.elementAt(index);
        } else if (index != len) {
            throw new IllegalArgumentException();
        } else {
            SymbolRef s = new SymbolRef(position, handler, index, name);
            symbols.addElement(s);
            return s;
        }
    }

    @Override
    public Object evaluate(Interpreter context) {
        return context.getAt(index);
    }

    @Override
    public String toString() {
        return handler.getName() + "." + name;
    }

}
