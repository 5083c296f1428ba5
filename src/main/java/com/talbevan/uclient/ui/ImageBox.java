/*
 * Hosts a script-driven drawing surface as a fixed-size Android View: a root Frame covering the
 * view holds the script's widgets, and onDraw paints it followed by the active script engine's own
 * paint commands. Touch actions become event types 1 to 3 and go through the root frame's hit
 * testing, while mapped key presses and releases call the script functions onKeyPress and onKeyUp.
 * Scripts reach the root frame through callObject, whose child-management calls forward to it.
 * After a handled key or touch, the active panel is asked to redraw the box.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.FlowLayout;

public class ImageBox extends View implements View.OnKeyListener, Element, NativeObject {
    // Android key code -> script key code
    private static final int[][] keyCodeMap = {
        { KeyEvent.KEYCODE_DPAD_LEFT  , 3  },
        { KeyEvent.KEYCODE_DPAD_RIGHT , 4  },
        { KeyEvent.KEYCODE_DPAD_UP    , 5  },
        { KeyEvent.KEYCODE_DPAD_DOWN  , 6  },
        { KeyEvent.KEYCODE_DPAD_CENTER, 7  },
        { KeyEvent.KEYCODE_0          , 8  },
        { KeyEvent.KEYCODE_1          , 9  },
        { KeyEvent.KEYCODE_2          , 10 },
        { KeyEvent.KEYCODE_3          , 11 },
        { KeyEvent.KEYCODE_4          , 12 },
        { KeyEvent.KEYCODE_5          , 13 },
        { KeyEvent.KEYCODE_6          , 14 },
        { KeyEvent.KEYCODE_7          , 15 },
        { KeyEvent.KEYCODE_8          , 16 },
        { KeyEvent.KEYCODE_9          , 17 },
        { KeyEvent.KEYCODE_POUND      , 18 },
        { KeyEvent.KEYCODE_STAR       , 19 }
    };

    /**
     * Value returned by getCId; width and height are fixed at construction and used for layout,
     * measuring and clipping.
     */
    private final int cId;
    private final int width;
    private final int height;

    /**
     * Root frame at 0,0 with the view's size; every script child call lands here.
     */
    private Frame mainFrame;    
    /**
     * Paint handed to the engine's paint commands on each draw.
     */
    private final Paint blockPaint = new Paint();
    
    public ImageBox(int cId, int width, int height) {
        super(Launcher.getContext());
        this.cId = cId;
        this.width  = width;
        this.height = height;
        mainFrame = new Frame("mainFrame", 0, 0, width, height);
        
        // Focusable so that key events reach this view's listener.
        setFocusable(true);
        setOnKeyListener(this);
    }
    
    /**
     * Linear search of keyCodeMap; keys not in the table give -1, which onKey ignores. Example:
     * KEYCODE_DPAD_UP gives 5.
     */
    private static int toScriptKeyCode(int keyCode) {
        for (int i = 0, n = keyCodeMap.length; i < n; ++i) {
            if (keyCodeMap[i][0] == keyCode)
                return keyCodeMap[i][1];
        }
        return -1;        
    }    

    // Case labels are hash codes of script method names.
    @Override
    public int callInt(Interpreter context, String method, int id, Node[] args) {
        // Position ids read the root frame, while the size ids read the View's laid-out size
        // rather than the fixed fields; unknown ids throw.
        switch (id) {
        case -1331417355: return mainFrame.getX();
        case -1331417354: return mainFrame.getY();
        case 474985501: return getHeight();
        case 1968952336: return getWidth();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void measureIn(FlowLayout layout) {
        // Takes the fixed width on the current line; getMinWidth and getMaxWidth return that same
        // value.
        layout.addToLine(this, width);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // The clip keeps the frame and the script's drawing inside the box's fixed size; restore
        // removes it afterwards.
        canvas.save();
        canvas.clipRect(0, 0, width, height);        
        mainFrame.draw(canvas, 0, 0);
        // The script's own drawing calls come after the main frame.
        ScriptEngine engine = Launcher.getController().getActiveScreen().getScriptEngine();
        // A screen without an engine shows only the frame.
        if (engine != null) {
            engine.drawPaintCommands(canvas, blockPaint);
        }
        canvas.restore();        
    }
    
    public boolean dispatchTouch(Interpreter context, int eventType, int x, int y) {
        // The view's own coordinates are passed as both the absolute and the relative point, which
        // agree while the root frame stays at 0,0.
        return mainFrame.onEvent(context, eventType, x, y, x, y);
    }    

    @Override
    public Object callObject(Interpreter context, String name, int id, Node[] args) {
        switch (id) {
        // Accepted and ignored; returns null.
        case -1126567952:
            break;
        case 96417: {
            BaseWidget widget = (BaseWidget)args[0].evaluate(context);
            mainFrame.addChild(widget);            
        } break;
        case 1282345597: {
            mainFrame.clearChildren();
        } break;
        case 102230: {
            Object key = args[0].evaluate(context);
            Object child = mainFrame.getNamedChild(key);
            // Unlike Frame's lookup, a missing child comes back as the script null literal instead
            // of Java null.
            return child != null ? child : NullLiteral.INSTANCE;
        }
        case -934610812: {
            BaseWidget widget = (BaseWidget)args[0].evaluate(context);
            mainFrame.removeChild(widget);
        } break;
        case 113762: {
            BaseWidget frame = (BaseWidget)args[0].evaluate(context);
            int index = args[1].evaluateInt(context);
            mainFrame.setChildAt(frame, index);
        } break;        
        case 605387881: {
            // The short cast keeps the low 16 bits, so 70000 becomes 4464.
            mainFrame.setX((short)args[0].evaluateInt(context));
        } break;
        case 605387882: {
            mainFrame.setY((short)args[0].evaluateInt(context));
        } break;
        case 1926297099: {
            int eventType = args[0].evaluateInt(context);
            int x = args[1].evaluateInt(context);
            int y = args[2].evaluateInt(context);

            // Script-injected touch; the result is dropped, and no redraw is requested.
            dispatchTouch(context, eventType, x, y);            
            return null;
        }        
        case -283783042:
            return mainFrame;
        default:
            return callInt(context, name, id, args);
        }
        return null;
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        return width;
    }

    @Override
    public int getMinWidth() {
        return width;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        ScriptPanel panel = Launcher.getController().getActiveScreen();
        ScriptEngine engine = panel.getScriptEngine();
        int code = toScriptKeyCode(keyCode);

        boolean result = false;
        if (code > -1) {
            // Only down and up actions call the script; other actions leave the key unhandled.
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                result = callScriptOnKey(engine, "onKeyPress", code);
            } else if (action == KeyEvent.ACTION_UP) {
                result = callScriptOnKey(engine, "onKeyUp", code);
            }
        }
        
        // A handled key asks the active panel to redraw the box.
        if (result) {
            panel.invalidateImageBox();
        }

        return result;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always takes the fixed size.
        setMeasuredDimension(width, height);
    }
    
    public boolean callScriptOnKey(
        ScriptEngine engine, String name, int key) {
        // The key counts as handled only when the script returns a code other than the one passed
        // in; a missing function, or an exception before the result is read, leaves it unhandled.
        // The function runs with a null this and the key wrapped by intSlot.
        FunctionDef function = engine.findFunction(name);
        int newKeyCode = key;
        if (function != null) {
            try {
                Interpreter context = engine.obtainContext();
                Object result = function.invoke(
                    context, null, new Node[] { ScriptEngine.intSlot(key) });
                // The function must return an Integer; anything else lands in the catch.
                newKeyCode = ((Integer)result).intValue();
                context.register();
            } catch (Exception ex) {
                Log.e("ImageBox", "callScriptOnKey", ex);
            }
        }
        return newKeyCode != key;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        ScriptPanel panel = Launcher.getController().getActiveScreen();
        ScriptEngine engine = panel.getScriptEngine();
        Interpreter context = engine.obtainContext();

        // Actions other than down, move and up leave result false, and returning false for a down
        // means Android delivers no further events of that gesture to this view.
        int action = event.getAction();
        boolean result = false;

        // Event types: 1 press, 2 drag, 3 release
        if (action == MotionEvent.ACTION_DOWN) {
            result = dispatchTouch(context, 1,
                                   (int)event.getX(), (int)event.getY());
        } else if (action == MotionEvent.ACTION_MOVE) {
            result = dispatchTouch(context, 2,
                                   (int)event.getX(), (int)event.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            result = dispatchTouch(context, 3,
                                   (int)event.getX(), (int)event.getY());
        }

        context.register();
        // A handled event redraws the box and calls disallowIntercept on the host's shell.
        if (result) {
            ScriptPanel host = engine.getHost();
            host.invalidateImageBox();
            host.getShell().disallowIntercept();
        }
        return result;
    }    
}
