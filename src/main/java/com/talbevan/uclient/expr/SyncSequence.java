/*
 * Executes a block's statements in order while holding the Java monitor of whatever the lock
 * expression evaluates to, so script threads using the same lock object run such blocks one at a
 * time.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class SyncSequence extends Node {

    private Node[] statements;
    private Node lock;

    public SyncSequence(int position, Node block, Node name) {
        super(38, position);
        // The block node must be a Block, otherwise the cast fails at construction; only its
        // statement array is kept, so evaluation skips the Block node itself.
        statements = ((Block) block).statements;
        lock = name;
    }

    @Override
    public Object evaluate(Interpreter context) {
        synchronized (lock.evaluate(context)) {
            for (int i = 0; i < statements.length; i++) {
                statements[i].evaluate(context);
            }
        }
        return NullLiteral.INSTANCE;
    }

}
