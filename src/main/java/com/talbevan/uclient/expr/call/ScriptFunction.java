/*
 * Call node for a free script function: the constructor asks the engine for the FunctionDef
 * matching the name, and setHandler lets that handler be replaced afterwards. Evaluation invokes
 * the handler with no this-object, passing the argument nodes unevaluated.
 */
package com.talbevan.uclient.expr.call;

import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.runtime.Interpreter;

public class ScriptFunction extends Node {

    public String name;
    public Node[] args;
    private FunctionDef handler;

    public ScriptFunction(int position, Node[] _args, Node _name, ScriptEngine environment) {
        super(19, position);
        name = _name.toString();
        args = _args;
        handler = environment.getFunction(name, this);
    }

    public void setHandler(FunctionDef _handler) {
        handler = _handler;
    }

    @Override
    public Object evaluate(Interpreter context) {
        // Read once into a local so a concurrent setHandler cannot swap the handler between the
        // null check and the call.
        FunctionDef current = handler;
        if (current == null) {
            // Evaluating while no handler is set fails outright instead of returning null.
            throw new IllegalStateException();
        }
        Object result = null;
        try {
            // Any exception thrown by the function body is discarded and the call yields null.
            result = current.invoke(context, null, args);
        } catch (Exception e) {
        }
        return result;
    }
}
