/*
 * Supplies the interpreter's built-in functions. callObject dispatches on the hashed function name
 * to constructors for script objects, pictures, frames and lists, to script loading and
 * scheduling, to font and image queries and to a few host UI actions. It passes any other hash to
 * callInt, which holds the integer math helpers and throws IllegalArgumentException when nothing
 * matches. Script import is a hand-off between threads: callObject asks the loader to import, then
 * polls pendingName until setPending supplies the matching name and source. startScript and
 * scheduleScript compile source against the caller's ScriptEngine and run it as a new registered
 * Interpreter, while runScript evaluates compiled code inline.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.FacebookShareHelper;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ResourceHandler;
import com.talbevan.uclient.UiManager;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.StringValue;
import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.ui.ChatBar;
import com.talbevan.uclient.ui.ChatMessage;
import com.talbevan.uclient.ui.ClientStyle;
import com.talbevan.uclient.ui.Frame;
import com.talbevan.uclient.ui.Picture;
import com.talbevan.uclient.ui.ScriptPanel;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScriptFunctions implements NativeObject {

    private final ResourceHandler registry;
    /**
     * Written by setPending and read by the polling loop in callObject. Both are volatile so the
     * waiting thread sees them, and because pendingValue is written before pendingName, seeing the
     * name also makes the value visible.
     */
    private volatile String pendingName;
    private volatile String pendingValue;

    public ScriptFunctions() {
        registry = Launcher.getLoader();
    }

    private void waitUntilReady(Picture pic) {
        // Blocks the calling thread until the picture reports it is loaded, checking every 200 ms.
        // An interrupt only restarts the wait, so the method returns only once isLoaded is true.
        for (;;) {
            try {
                if (pic.isLoaded()) {
                    return;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    private void runScript(Interpreter interp, String src) {
        // Compiles src against the current environment and evaluates each top-level node in order
        // on this same interpreter, discarding the results; no new Interpreter is created.
        Node[] ast = new ExpressionParser(src, interp.getEnvironment()).compile();
        for (int i = 0; i < ast.length; i++) {
            ast[i].evaluate(interp);
        }
    }

    // dispatches on the hash code of the function name
    @Override
    public int callInt(Interpreter interp, String name, int hs, Node[] args) {
        switch (hs) {
            case -902294537: {
                // Sine of the argument read as thousandths of a radian, scaled by 1000 and
                // rounded: 1571 is about 1.571 rad, which gives 1000.
                final int arg0 = args[0].evaluateInt(interp);
                final double sinus = Math.sin(arg0 / 1000.0d) * 1000;
                return (int) Math.round(sinus);
            }
            case -75121853: {
                // Seconds since the epoch, narrowed to int.
                final long time = System.currentTimeMillis();
                return (int) (time / 1000);
            }
            case 96370: {
                final int arg0 = args[0].evaluateInt(interp);
                // Math.abs leaves Integer.MIN_VALUE negative.
                return Math.abs(arg0);
            }
            case 98695: {
                final int arg0 = args[0].evaluateInt(interp);
                // Cosine of an angle in degrees, scaled by 1000 and rounded: 60 gives 500.
                final double cosin = Math.cos(Math.PI * arg0 / 180.0d) * 1000;
                return (int) Math.round(cosin);
            }
            case 113880: {
                final int arg0 = args[0].evaluateInt(interp);
                // The same scaling for sine: 30 gives 500 and 90 gives 1000.
                final double sinus = Math.sin(Math.PI * arg0 / 180.0d) * 1000;
                return (int) Math.round(sinus);
            }
            case 2988422: {
                final int arg0 = args[0].evaluateInt(interp);
                final int arg1 = args[1].evaluateInt(interp);
                // Arc cosine of arg0/arg1 in degrees, truncated toward zero: 0 and 1 give 90. A
                // ratio outside -1..1, or a zero divisor, gives NaN, which the int cast turns into
                // 0.
                final double d = ((double) arg0) / arg1;
                return (int) Math.toDegrees(Math.acos(d));
            }
            case 3218128: {
                final double arg0 = args[0].evaluateInt(interp);
                final double arg1 = args[1].evaluateInt(interp);
                // Length of the vector (arg0, arg1), rounded: 3 and 4 give 5. The ints are widened
                // to double first, so the squares cannot overflow.
                return (int) Math.round(Math.sqrt(arg0 * arg0 + arg1 * arg1));
            }
            case 3004320: {
                final int arg0 = args[0].evaluateInt(interp);
                final int arg1 = args[1].evaluateInt(interp);
                // Arc tangent of arg0/arg1 in degrees, truncated: 1 and 1 give 45. A zero divisor
                // with a nonzero numerator gives 90 or -90 from the infinite ratio.
                final double d = ((double) arg0) / arg1;
                return (int) Math.toDegrees(Math.atan(d));
            }
            case 3538208: {
                final int arg0 = args[0].evaluateInt(interp);
                // Square root truncated, not rounded: 10 gives 3, and a negative input yields NaN
                // and so 0.
                return (int) Math.sqrt(arg0);
            }
            case 99762019: {
                final double arg0 = args[0].evaluateInt(interp);
                final double arg1 = args[1].evaluateInt(interp);
                final double arg2 = args[2].evaluateInt(interp);
                // Three-dimensional length, rounded: 2, 3 and 6 give 7.
                return (int) Math.round(Math.sqrt(arg0 * arg0 + arg1 * arg1 + arg2 * arg2));
            }
            case 107876: {
                final int arg0 = args[0].evaluateInt(interp);
                final int arg1 = args[1].evaluateInt(interp);
                return Math.max(arg0, arg1);
            }
            case 108114: {
                final int arg0 = args[0].evaluateInt(interp);
                final int arg1 = args[1].evaluateInt(interp);
                return Math.min(arg0, arg1);
            }
            case 1187783740: {
                // Parses the argument's string form; non-numeric text throws NumberFormatException
                // to the caller.
                return Integer.parseInt(args[0].evaluate(interp).toString());
            }
            default:
        }

        // Reached for any hash not matched above, including every hash that callObject did not
        // match.
        throw new IllegalArgumentException();
    }

    /**
     * Same as scheduleScript except for the true flag passed to Interpreter. Both register the
     * interpreter with parent before starting it.
     */
    public Object startScript(ScriptEngine parent, String source, Integer delay) {
        // If compile throws, nothing is registered or started.
        Node[] body = new ExpressionParser(source, parent).compile();
        Interpreter inter = new Interpreter(parent, body, true, delay.intValue());
        parent.addActiveContext(inter);
        inter.start();
        return inter;
    }

    public void sendPending(ScriptEngine parent) {
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        // serializeToServer fills the two lists, which are sent side by side with the host panel's
        // id, and then flush is called on the client.
        parent.serializeToServer(types, values);
        // The engine must have a host panel, since the panel's id addresses the request.
        ScriptPanel panel = parent.getHost();

        ClientApi cli = Launcher.getClient();
        cli.transmitScriptAjax(panel.getCId(), types, values);
        cli.flush();
    }

    public void setPending(String name, String expr) {
        // The value goes first: the poller reads it as soon as it sees the name.
        pendingValue = expr;
        pendingName = name;
    }

    @Override
    public Object callObject(Interpreter interp, String name, int hs, Node[] args) {
        switch (hs) {
            case -2064768816:
            // Both hashes run the same import, which blocks this interpreter thread until the
            // script arrives.
            case -1184795739: {
                final String expr = args[0].evaluate(interp).toString();
                // Passing this lets the import report back through setPending.
                registry.importScript(expr, this);

                // wait until the loader hands the script over via setPending
                for (;;) {
                    // There is no timeout: the loop ends only when pendingName equals the
                    // requested name, and interrupts are ignored.
                    if (expr.equals(pendingName)) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {

                    }

                }

                try {
                    // The source runs in the current interpreter; any exception from it is
                    // dropped, so the import itself always completes.
                    interp.execute(pendingValue);
                } catch (Exception exc) {
                }

                // Clearing both fields makes a later import of the same name wait again instead of
                // matching the old value.
                pendingName = null;
                pendingValue = null;
                break;
            }
            case -2020236668: {
                final String fontName = args[0].evaluate(interp).toString();
                return registry.hasFont(fontName);
            }
            case -1991025295: {
                // No argument gives an empty buffer, and a StringValue gives a buffer holding its
                // text. Anything else must be an Integer, passed as an int, or the cast throws
                // ClassCastException.
                if (args.length == 0) {
                    return new StringBufferObject();
                }
                final Object init = args[0].evaluate(interp);
                if (init instanceof StringValue) {
                    return new StringBufferObject(init.toString());
                }
                return new StringBufferObject(((Integer) init).intValue());
            }
            case -1735228601: {
                // The script source comes first, then the delay passed to startScript; the new
                // Interpreter is returned to the script.
                final Object arg1 = args[0].evaluate(interp);
                final String script = arg1.toString();
                final ScriptEngine parent = interp.getEnvironment();
                final int arg2 = args[1].evaluateInt(interp);
                return startScript(parent, script, Integer.valueOf(arg2));
            }
            case -1368437434: {
                final ScriptEngine parent = interp.getEnvironment();
                sendPending(parent);
                break;
            }
            case -1276283108: {
                args[0].evaluateInt(interp);
                break;
            }
            case -828693706: {
                final String arg1 = args[0].evaluate(interp).toString();
                // Runs inline: the caller continues only after the given source finishes.
                runScript(interp, arg1);
                break;
            }
            case -744454491:
                // The constructor overload is picked by argument count: 3, 5 or 8. Some arguments
                // are narrowed to byte, so values outside -128..127 wrap. Any other count falls to
                // the break and returns null.
                if (args.length == 3) {
                    return new Picture(args[0].evaluate(interp).toString(), (byte) args[1].evaluateInt(interp),
                            args[2].evaluateInt(interp));
                }
                if (args.length == 5) {
                    return new Picture(args[0].evaluate(interp).toString(), (byte) args[1].evaluateInt(interp),
                            (byte) args[2].evaluateInt(interp), (byte) args[3].evaluateInt(interp),
                            (byte) args[4].evaluateInt(interp));
                }
                if (args.length == 8) {
                    return new Picture(args[0].evaluate(interp).toString(), args[1].evaluateInt(interp),
                            args[2].evaluateInt(interp), args[3].evaluateInt(interp),
                            (byte) args[4].evaluateInt(interp), (byte) args[5].evaluateInt(interp),
                            (byte) args[6].evaluateInt(interp), (byte) args[7].evaluateInt(interp));
                }
                break;
            case -727088897:
                return new ScriptObject();
            case -642006397:
                return new RandomObject();
            case -524108029: {
                if (args.length == 0) {
                    return new ScriptList();
                }
                // The argument must evaluate to an ArrayObject, whose elements are copied into the
                // new list.
                final ArrayObject arg1 = (ArrayObject) args[0].evaluate(interp);
                return new ScriptList(arg1);
            }
            case -504857911: {
                // Only a state of 1 expands the chat bar; any other value collapses it. Nothing
                // happens when the environment has no host panel.
                final int state = args[0].evaluateInt(interp);
                if (args.length >= 2) {
                    args[1].evaluateInt(interp);
                }
                final ScriptPanel panel = interp.getEnvironment().getHost();
                if (panel != null) {
                    final ChatBar menu = panel.getMenu();
                    menu.post(new Runnable() {
                        @Override
                        public void run() {
                            menu.setExpanded(state == 1);
                        }
                    });
                }
                break;
            }
            case -390826768:
                registry.clearImages();
                break;
            case -285423831: {
                // Builds an array holding every evaluated argument in order.
                final ArrayObject array = new ArrayObject(args.length);
                for (int ofs = 0; ofs < args.length; ++ofs) {
                    array.elements[ofs] = args[ofs].evaluate(interp);
                }
                return array;
            }
            case -75533115: {
                final String fontName = args[0].evaluate(interp).toString();
                return registry.readFont(fontName);
            }
            case 109522647: {
                final int arg1 = args[0].evaluateInt(interp);
                try {
                    // Sleeps the interpreter's own thread for the given milliseconds; an interrupt
                    // ends the sleep early without error.
                    Thread.sleep(arg1);
                } catch (InterruptedException ignored) {
                }
                break;
            }
            case 338672656: {
                final ScriptPanel module = interp.getEnvironment().getHost();
                // Without a host panel there is nothing to post to, and the call does nothing.
                if (module != null) {
                    // The progress display is requested on the panel's UI thread, and the
                    // controller is fetched when the runnable runs.
                    module.post(new Runnable() {
                        @Override
                        public void run() {
                            final UiManager host = Launcher.getController();
                            host.showProgress();
                        }
                    });
                }
                break;
            }
            case 632896960:
                return new MapObject();
            case 1332898003: {
                final String imageName = args[0].evaluate(interp).toString();
                return registry.hasImage(imageName);
            }
            case 1349573785:
                // A single argument is a size, not an element: 5 gives a five-slot array, while 5
                // and 6 give the array [5, 6].
                if (args.length == 1) {
                    final int arg1 = args[0].evaluateInt(interp);
                    return new ArrayObject(arg1);
                }
                final ArrayObject array = new ArrayObject(args.length);
                for (int ofs = 0; ofs < args.length; ++ofs) {
                    array.elements[ofs] = args[ofs].evaluate(interp);
                }
                return array;
            case 1354175405:
                // Frame overloads by count: 2 and 4 start with width and height, 3 and 5 take a
                // style object first, and 4 and 5 add two hint coordinates. Other counts return
                // null.
                if (args.length == 2) {
                    final int width = args[0].evaluateInt(interp);
                    final int height = args[1].evaluateInt(interp);
                    return new Frame(width, height);
                }
                if (args.length == 3) {
                    final Object style = args[0].evaluate(interp);
                    final int width = args[1].evaluateInt(interp);
                    final int height = args[2].evaluateInt(interp);
                    return new Frame(style, width, height);
                }
                if (args.length == 4) {
                    final int width = args[0].evaluateInt(interp);
                    final int height = args[1].evaluateInt(interp);
                    final int hintX = args[2].evaluateInt(interp);
                    final int hintY = args[3].evaluateInt(interp);
                    return new Frame(width, height, hintX, hintY);
                }
                if (args.length == 5) {
                    final Object style = args[0].evaluate(interp);
                    final int width = args[1].evaluateInt(interp);
                    final int height = args[2].evaluateInt(interp);
                    final int hintX = args[3].evaluateInt(interp);
                    final int hintY = args[4].evaluateInt(interp);
                    return new Frame(style, width, height, hintX, hintY);
                }
                break;
            case 1366009810:
                // Picture overloads by count: 1, 5, 6, 7 or 8. Other counts return null.
                if (args.length == 1) {
                    final String expr = args[0].evaluate(interp).toString();
                    return new Picture(expr);
                }
                if (args.length == 5) {
                    final String expr = args[0].evaluate(interp).toString();
                    final int off1 = args[1].evaluateInt(interp);
                    final int off2 = args[2].evaluateInt(interp);
                    final int width = args[3].evaluateInt(interp);
                    final int height = args[4].evaluateInt(interp);
                    return new Picture(expr, off1, off2, width, height);
                }
                if (args.length == 6) {
                    // The six-argument form reads its wait flag first, before the name and
                    // geometry, and it must be a Boolean or the cast throws. When the flag is
                    // true, this thread blocks in waitUntilReady until the picture loads.
                    final boolean wait = ((Boolean) args[5].evaluate(interp))
                            .booleanValue();
                    final String expr = args[0].evaluate(interp).toString();
                    final int off1 = args[1].evaluateInt(interp);
                    final int off2 = args[2].evaluateInt(interp);
                    final int width = args[3].evaluateInt(interp);
                    final int height = args[4].evaluateInt(interp);

                    final Picture temp = new Picture(expr, off1, off2, width,
                            height);
                    if (wait)
                        waitUntilReady(temp);

                    return temp;
                }

                if (args.length == 7) {
                    final String expr = args[0].evaluate(interp).toString();
                    final int off1 = args[1].evaluateInt(interp);
                    final int off2 = args[2].evaluateInt(interp);
                    final int width = args[3].evaluateInt(interp);
                    final int height = args[4].evaluateInt(interp);
                    final int offx = args[5].evaluateInt(interp);
                    final int offy = args[6].evaluateInt(interp);
                    return new Picture(expr, off1, off2, width, height, offx, offy);
                }
                if (args.length == 8) {
                    final String expr = args[0].evaluate(interp).toString();
                    final int off1 = args[1].evaluateInt(interp);
                    final int off2 = args[2].evaluateInt(interp);
                    final int width = args[3].evaluateInt(interp);
                    final int height = args[4].evaluateInt(interp);
                    final int offx = args[5].evaluateInt(interp);
                    final int offy = args[6].evaluateInt(interp);
                    // Here the wait flag goes to the constructor instead of being handled by
                    // waitUntilReady.
                    final boolean wait = ((Boolean) args[7].evaluate(interp)).booleanValue();
                    return new Picture(expr, off1, off2, width, height, offx, offy, wait);
                }
                break;

            case 1612785525: {

                // A helper is fetched for the argument string. Its user id, user name and friend
                // ids are stored in the engine's outgoing table and sent at once.
                final FacebookShareHelper helper = FacebookShareHelper.getInstance(args[0].evaluate(interp).toString());
                final ScriptEngine engine = interp.getEnvironment();
                final Hashtable toServer = engine.getToServerTable();

                final String userId = helper.getUserId();
                // Hashtable rejects null values, so a missing id or name is stored as an empty
                // string.
                final String facebookUserId = userId != null ? userId : "";
                toServer.put("facebookUserId", facebookUserId);
                final String userName = helper.getUserName();
                final String facebookUserName = userName != null ? userName : "";
                toServer.put("facebookUserName", facebookUserName);
                toServer.put("facebookUserFriends", new ScriptList(helper.getFriendIds()));

                sendPending(engine);
                break;
            }

            case 1659754143: {
                final Object arg1 = args[0].evaluate(interp);
                final String script = arg1.toString();
                final ScriptEngine parent = interp.getEnvironment();
                // Same argument order as startScript; scheduleScript differs only in the flag
                // passed to Interpreter.
                final int arg2 = args[1].evaluateInt(interp);
                return scheduleScript(parent, script, Integer.valueOf(arg2));
            }
            case 1844723054:
                return new Clock();
            case 1845192795:
                return new MonitorObject();
            case 1845203693: {
                // The message uses the loader's default style. Its arguments are width, font tag,
                // text and horizontal alignment, in that order.
                final ClientStyle style = registry.getDefaultResources();
                final int width = args[0].evaluateInt(interp);
                final String tag = args[1].evaluate(interp).toString();
                final String text = args[2].evaluate(interp).toString();
                final int halign = args[3].evaluateInt(interp);
                final ChatMessage message = new ChatMessage(style, text, halign,
                        width);

                // The tag names the font; the loader hands it to the message, which measures
                // nothing until then.
                registry.loadFont(tag, message);
                message.setPadding(0, 2, 0, 0);
                return message;
            }
            default:
                // Unmatched hashes go to callInt, which returns a boxed int or throws
                // IllegalArgumentException.
                return callInt(interp, name, hs, args);
        }

        // Action-only cases and unmatched overload counts return null.
        return null;
    }

    public Object scheduleScript(ScriptEngine parent, String source, Integer delay) {
        // Compiles the source, registers a new Interpreter with parent using the false flag,
        // starts it and returns it.
        Node[] body = new ExpressionParser(source, parent).compile();
        Interpreter inter = new Interpreter(parent, body, false, delay.intValue());
        parent.addActiveContext(inter);
        inter.start();
        return inter;
    }
}
