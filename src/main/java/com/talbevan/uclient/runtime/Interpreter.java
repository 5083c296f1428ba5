/*
 * Runs compiled statements on its own thread and also serves as the frame stack and a native
 * object that scripts can call. start launches run, which either repeats the statements every
 * delay milliseconds while running is true, sleeping for whatever part of the period is left, or
 * sleeps once for delay and runs them a single time; either way it then hands itself back through
 * releaseContext. Locals live in one Vector: reserve grows it and returns a frame offset, base
 * selects the frame that getAt and setAt address, and pop shrinks it. execute, invoke and
 * invokeWithArgs parse source text on the calling thread and evaluate it against this context.
 */
package com.talbevan.uclient.runtime;

import android.util.Log;

import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.parser.ExpressionParser;
import com.talbevan.uclient.parser.ScriptEngine;

import java.util.Vector;

public class Interpreter implements NativeObject, Runnable {

    private long startTime;
    private boolean running = true;

    /**
     * Checked by the loop between statements so setStopped can cut a pass short from another
     * thread; volatile makes that write visible there.
     */
    private volatile boolean stopped = false;
    /**
     * Milliseconds left of the last loop period after the statements ran, negative when a pass
     * overran the delay; scripts read it through callInt.
     */
    private int lastTimeLeft = 0;
    private boolean paused = false;

    private Vector stack = new Vector();
    private ScriptEngine environment;
    private Node[] statements;

    /**
     * Offset of the current frame in stack; callers set it, for example from reserve's return
     * value, before using getAt or setAt.
     */
    public int base;

    private boolean loop;
    private int delay;

    public Interpreter(ScriptEngine environ, Node[] _code) {
        this(environ, _code, false, 0);
    }

    public Interpreter(ScriptEngine environment, Node[] statements, boolean loop, int delay) {
        this.environment = environment;
        this.statements = statements;
        this.loop = loop;
        this.delay = delay;
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Example: with 5 slots in use, reserve(3) grows the stack to 8 with null slots and returns 5,
     * the new frame's base.
     */
    public int reserve(int size) {
        int offset = stack.size();
        stack.setSize(offset + size);
        return offset;
    }

    public int callInt(Interpreter context,
                       String name,
                       int arrMapHashName,
                       Node[] op) {
        switch (arrMapHashName) {
            case -262912953:
                return lastTimeLeft;
        }
        throw new IllegalArgumentException();
    }

    public Object setAt(int index, Object x) {
        // The index is relative to base; with base 5, index 2 writes element 7.
        stack.setElementAt(x, base + index);
        return x;
    }

    public Object invoke(NativeObject target, String name) {
        // The target becomes the script variable "this" for the parsed code; the previous value is
        // overwritten, not restored.
        environment.setVariable("this", target);
        return execute(name);
    }

    public Object invokeWithArgs(NativeObject target, String name, Object[] args) {
        environment.setVariable("this", target);
        for (int i = 0; i < args.length; i++) {
            // Arguments are exposed in order as the variables funcPr0, funcPr1 and so on.
            environment.setVariable("funcPr" + i, args[i]);
        }
        return execute(name);
    }

    /**
     * Parses the text anew on every call and returns the value of the last top-level unit, or null
     * when it compiles to none.
     */
    public Object execute(String code) {
        ExpressionParser parser = new ExpressionParser(code, environment);
        Node[] units = parser.compile();
        Object result = null;
        for (int i = 0; i < units.length; i++) {
            result = units[i].evaluate(this);
        }
        return result;
    }

    public void clear() {
        stack.removeAllElements();
        // Also resets base so later frames start at the bottom of the now empty stack.
        base = 0;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public int[] evaluateAll(Node[] nodes) {
        int[] result = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            result[i] = nodes[i].evaluateInt(this);
        }
        return result;
    }

    public ScriptEngine getEnvironment() {
        return environment;
    }

    public void pop(int size) {
        // Must mirror an earlier reserve of the same size; shrinking below zero makes setSize
        // throw.
        stack.setSize(stack.size() - size);
    }

    public Object getAt(int index) {
        return stack.elementAt(base + index);
    }

    public Object callObject(Interpreter context,
                             String name,
                             int arrMapHashName,
                             Node[] op) {
        switch (arrMapHashName) {
            case 1390180929: //setDelay
                // The new delay takes effect in the next loop period, since run reads it only
                // after the current pass.
                delay = op[0].evaluateInt(context);
                return null;
            case 3540994: //stop
                // Only clears running; a loop finishes its current pass and sleep before it sees
                // the change.
                stop();
                return null;
        }
        return callInt(context, name, arrMapHashName, op);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Starts a queued context once the one ahead of it has finished.
     */
    public void resume() {
        paused = false;
        start();
    }

    public void start() {
        running = true;
        // Each call starts a new thread on run, so two starts run the statements on two threads
        // sharing this stack.
        new Thread(this).start();
    }

    public synchronized void stop() {
        running = false;
    }

    public void register() {
        environment.recycleContext(this);
    }

    public void run() {
        try {
            if (loop) {
                while (isRunning()) {
                    startTime = System.currentTimeMillis();
                    // stopped skips the remaining statements of this pass but not the sleep or the
                    // next pass; only stop ends the loop.
                    for (int i = 0; !stopped && i < statements.length; i++) {
                        statements[i].evaluate(this);
                    }

                    // startTime is reused as the time remaining: with delay 100 and a 30 ms pass,
                    // 70 ms are slept; a 130 ms pass leaves -30 and no sleep.
                    startTime = delay + startTime -
                            (System.currentTimeMillis());
                    lastTimeLeft = (int) startTime;
                    if (startTime > 0) {
                        Thread.sleep(startTime);
                    }
                }
            } else {
                // One-shot mode waits for delay first and skips the statements if stop or
                // setStopped arrived meanwhile.
                Thread.sleep(delay);
                if (isRunning() && !stopped) {
                    for (int i = 0; i < statements.length; i++) {
                        statements[i].evaluate(this);
                    }
                }
            }
        } catch (Exception e) {
            // A script error ends the run; it is logged, not rethrown.
            Log.e("Interpreter", "run", e);
        }
        // Runs after normal completion and after a caught exception alike, so the engine gets the
        // context back in both cases.
        environment.releaseContext(this);
    }
}
