package com.talbevan.uclient.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.ArrayObject;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;
import com.talbevan.uclient.runtime.NullObject;
import com.talbevan.uclient.runtime.RandomObject;
import com.talbevan.uclient.runtime.ScriptFunctions;
import com.talbevan.uclient.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {

    /** A screen engine with the globals ScriptBinding.loadScript sets that need no UI. */
    private static ScriptEngine engine() {
        ScriptEngine engine = new ScriptEngine(null);
        engine.setVariable("out", new NullObject());
        engine.setVariable("toServer", new MapObject());
        return engine;
    }

    /** Server-pushed code, run as UiManager.discardTextValue runs it. */
    private static void push(ScriptEngine engine, String code) {
        Interpreter interpreter = new Interpreter(engine, new ExpressionParser(code, engine).compile());
        engine.addActiveContext(interpreter);
        interpreter.run();
    }

    private static Object get(ScriptEngine engine, String name) {
        return String.valueOf(engine.getVariable(name));
    }

    @Test
    public void screenScriptRunsThenPushedCodeSeesItsGlobals() {
        ScriptEngine engine = engine();
        ArrayObject arr = new ArrayObject(3);
        arr.elements = new Object[] {3, 4, 5};
        engine.setVariable("arr", arr);
        String script = "function fact(_n) { if (_n < 2) return 1; return _n * fact(_n - 1); }\n"
                + "function sum(_a) { _s = 0; for (_v in _a) { _s = _s + _v; } return _s; }\n"
                + "function onStart() { started = 1; }\n"
                + "total = 0;\n"
                + "for (i = 0; i < 5; i++) { if (i == 3) break; total = total + i; }\n"
                + "arr.set(0, fact(5));\n"
                + "s = sum(arr) + arr.length();\n"
                + "str = 'ab' + 'cd' + 1;\n"
                + "sub = str.substring(1, 3) + str.length();\n"
                + "toServer.put('k', 7); toServer.put('k', toServer.get('k') + 1);\n";
        engine.setNodes(new ExpressionParser(script, engine).compile());
        engine.run();

        assertEquals("1", get(engine, "started"));
        assertEquals("3", get(engine, "total"));
        assertEquals("132", get(engine, "s"));
        assertEquals("abcd1", get(engine, "str"));
        assertEquals("bc5", get(engine, "sub"));

        push(engine, "later = fact(4) + total;");
        assertEquals("27", get(engine, "later"));

        java.util.List<Integer> tags = new java.util.ArrayList<Integer>();
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        engine.serializeToServer(tags, values);
        assertEquals("[1, 2]", tags.toString());
        assertEquals("[k, 8]", values.toString());
    }

    /** A key whose value has nothing to send (script null) is left out with it. */
    @Test
    public void aPairWithNothingToSendIsLeftOut() {
        ScriptEngine engine = engine();
        push(engine, "toServer.put('n', null); toServer.put('k', 1);");
        java.util.List<Integer> tags = new java.util.ArrayList<Integer>();
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        engine.serializeToServer(tags, values);
        assertEquals("[1, 2]", tags.toString());
        assertEquals("[k, 1]", values.toString());
    }

    @Test
    public void nullComparedWithACallCallsItOnce() {
        ScriptEngine engine = engine();
        push(engine, "c = 0; function inc() { c = c + 1; return c; } r = unset == inc();");
        assertEquals("1", get(engine, "c"));
        assertEquals("false", get(engine, "r"));
    }

    @Test
    public void aScriptThatDoesNotParseCompilesToNothing() {
        ScriptEngine engine = engine();
        // a missing ';', a local outside a function, an operator the language lacks
        for (String bad : new String[] {"a = 1\nb = 2", "_x = 1;", "i += 2;"}) {
            Node[] nodes = new ExpressionParser(bad, engine).compile();
            assertEquals(bad, 0, nodes.length);
        }
    }

    @Test
    public void mendedSlips() {
        ScriptEngine engine = engine();
        push(engine, "u = 'http://a//b'; // a comment\n"
                + "a = 2; b = 5; x = (a + b) - 1;\n"
                + "function argc(_p) { return 1; }\n"
                + "n = argc((a) - 1);\n"
                + "i = 4; --i; --i;\n"
                + "if (a == 2) -(c = 9);\n");
        assertEquals("http://a//b", get(engine, "u"));
        assertEquals("6", get(engine, "x"));
        assertEquals("1", get(engine, "n"));
        assertEquals("2", get(engine, "i"));
        assertEquals("9", get(engine, "c"));
    }

    /** Each of these scripts compiled to nothing, or was cut short, before. */
    @Test
    public void literalsAndCommentsThatEndedTheScript() {
        Robolectric.buildActivity(Launcher.class).create(); // util reads the app's registry
        ScriptEngine engine = engine();
        engine.setVariable("util", new ScriptFunctions()); // array literals call it
        push(engine, "s = 'if';");
        assertEquals("if", get(engine, "s"));
        push(engine, "a = 1; // mail me @ home\nb = 2;");
        assertEquals("2", get(engine, "b"));
        push(engine, "h = 0xFF000000;");
        assertEquals("-16777216", get(engine, "h"));
        String text = new String(new char[300]).replace('\0', 'x');
        push(engine, "t = '" + text + "';");
        assertEquals(text, get(engine, "t"));
        push(engine, "e = []; n = e.length();");
        assertEquals("0", get(engine, "n"));
        push(engine, "[1, 2];\nk = 1;");
        assertEquals("1", get(engine, "k"));
    }

    /** util's two-argument arc function (reached through its case value): degrees of acos(a / b). */
    @Test
    public void arcOfTwoArguments() {
        Robolectric.buildActivity(Launcher.class).create(); // util reads the app's registry
        ScriptEngine engine = engine();
        Node[] args = new ExpressionParser("1; 2;", engine).compile();
        assertEquals(60, new ScriptFunctions().callInt(new Interpreter(engine, new Node[0]), "", 2988422, args));
    }

    /** util's progress call (reached through its case value) on an engine without a host panel. */
    @Test
    public void progressWithoutAHostPanelDoesNothing() {
        Robolectric.buildActivity(Launcher.class).create();
        Interpreter interp = new Interpreter(engine(), new Node[0]);
        assertNull(new ScriptFunctions().callObject(interp, "", 338672656, new Node[0]));
    }

    /** next with bound 2 (its case value), seeded: the low bit of the state alternated. */
    @Test
    public void randomBitsDoNotAlternate() {
        RandomObject random = new RandomObject();
        random.setSeed(1);
        Node[] two = new ExpressionParser("2;", engine()).compile();
        int last = -1, repeats = 0;
        for (int i = 0; i < 16; i++) {
            int next = random.callInt(null, "", 3377907, two);
            repeats += next == last ? 1 : 0;
            last = next;
        }
        assertTrue(repeats > 0);
    }
}
