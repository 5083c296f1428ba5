/*
 * Binds a screen's script source to a ScriptEngine created for its panel, and compiles the source
 * on request. The constructor registers this binding, and through it the engine, with the panel.
 * loadScript then parses the source again and replaces the engine's program.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.runtime.MapObject;
import com.talbevan.uclient.runtime.NullObject;
import com.talbevan.uclient.runtime.ScreenBindings;
import com.talbevan.uclient.runtime.ScriptFunctions;
import com.talbevan.uclient.style.FlowLayout;

/**
 * Takes no layout space. Its constructor registers it with the panel, and ScriptPanel.show then
 * calls loadScript.
 */
public class ScriptBinding implements Element {

    private final int cId;
    private final String scriptSource;
    private ScriptEngine engine;
    private final ScriptPanel panel;

    public ScriptBinding(int cId, String script, ScriptPanel panel) {
        this.cId = cId;
        this.scriptSource = script;
        this.panel = panel;
        this.engine = new ScriptEngine(panel);
        // The panel reads the engine from this object, so engine has to be set before this call.
        panel.setScript(this);
    }

    public void loadScript() {
        ExpressionParser parser = new ExpressionParser(scriptSource, engine);

        // The globals are set before compiling and replaced with new objects on each load, so no
        // state held in them survives a reload.
        engine.setVariable("out", new NullObject());
        engine.setVariable("window", new ScreenBindings(panel));
        engine.setVariable("util", new ScriptFunctions());
        engine.setVariable("toServer", new MapObject());

        // Every call parses the whole source again, and the compiled nodes replace whatever the
        // engine held before.
        engine.setNodes(parser.compile());
    }

    @Override
    public void measureIn(FlowLayout layout) {
    }

    public ScriptEngine getEngine() {
        return engine;
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return -1;
    }

    @Override
    public int getMinWidth() {
        return -1;
    }

}
