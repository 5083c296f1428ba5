package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;

/**
 * An object a script can call methods on. The method is chosen by hash, the hashCode of its name.
 */
public interface NativeObject {
    int callInt(Interpreter context, String name, int hash, Node[] args);

    Object callObject(Interpreter context, String name, int hash, Node[] args);
}
