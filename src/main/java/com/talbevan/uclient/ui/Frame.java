/*
 * Implements a scriptable container widget that keeps child widgets in ten draw layers, with
 * optional lookup by tag, a text label and recorded paint commands, and draws them in that order
 * onto an Android Canvas. Scripts drive it through callObject and callInt, which switch on a
 * numeric method id. callObject hands any id it does not know to callInt, which throws for ids
 * unknown to both. An optional offscreen bitmap changes the mode: while it exists, added shapes
 * and widgets are painted into it once instead of being kept, and draw blits it in place of the
 * background colour. Touch events walk the layers top-down, so the frontmost shown child frame
 * with handlers receives them before this frame's own handlers.
 */
package com.talbevan.uclient.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ResourceHandler;
import com.talbevan.uclient.parser.PaintCommand;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.expr.call.Constant;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;

import java.util.Hashtable;
import java.util.Vector;

public class Frame extends BaseWidget implements NativeObject {
    /**
     * Paint commands recorded while no buffer exists and replayed with drawPaint on every draw;
     * created lazily by addDrawable and dropped by clear.
     */
    protected Vector drawables;
    /**
     * One child list per layer, indexed by each child's layer value, so layers run from 0 to 9 and
     * a child with any other layer makes addChild throw; a slot stays null until its first child
     * arrives.
     */
    protected Vector[] layers = new Vector[10];

    /**
     * Tag-to-child map, created on the first tagged child; a later child with the same tag
     * replaces the earlier entry while both stay in their layers.
     */
    protected Hashtable namedChildren;

    /**
     * Script function name; once it is set, onEvent calls it by name for every event type instead
     * of the press, drag and release handlers.
     */
    protected String handlerName;    

    /**
     * Set by the three handler ids, each of which also turns on hasHandlers; they are used only
     * while handlerName is null.
     */
    protected FunctionDef pressHandler;
    protected FunctionDef releaseHandler;
    protected FunctionDef dragHandler;

    /**
     * Paint handed to recorded commands; it is created together with drawables, so it exists
     * whenever the list does.
     */
    private Paint drawPaint;
    /**
     * Exists only while buffer does; used for shapes painted straight into the buffer and by clear
     * to fill it.
     */
    private Paint fillPaint;
    private Canvas bufferCanvas;
    /**
     * Offscreen bitmap sized from the frame at creation time; while it is non-null, addShape, the
     * add-child call and clear work on it instead of on recorded state.
     */
    private Bitmap buffer;

    private ChatMessage label;
    /**
     * Starts at 0xffffff, whose alpha byte is zero, so until setBgColor gets another value, draw's
     * drawColor leaves the frame area unchanged.
     */
    private int bgColor = 0xffffff;

    /**
     * Read by the parent's onEvent, which hit-tests only child frames with this set; every handler
     * setter turns it on, and one script call sets it either way.
     */
    private boolean hasHandlers = false;

    public Frame(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Frame(Object tag, int x, int y) {
        this.tag = tag;
        this.x = x;
        this.y = y;
    }

    public Frame(Object tag, int x, int y, int width, int height) {
        this.tag = tag;

        this.x = x;
        this.y = y;

        this.width  = width;
        this.height = height;
    }

    /**
     * Records the command for later replay, or in buffer mode runs it once on the buffer with
     * fillPaint and discards it, so buffered shapes survive only as pixels.
     */
    private void addShape(byte shapeType, int[] args) {
        PaintCommand command = new PaintCommand(shapeType, args);

        if (buffer == null) addDrawable(command);
        else command.execute(bufferCanvas, fillPaint);
        
    }
    
    private void drawDrawables(Canvas canvas) {
        if (drawables != null) {
            for (int i = 0, n = drawables.size(); i < n; ++i) {
                PaintCommand widget = (PaintCommand)drawables.elementAt(i);
                widget.execute(canvas, drawPaint);
            }
        }
    }

    private void setLabel(ChatMessage label) {
        this.label = label;
    }

    /**
     * Builds a new label sized to the frame's current width with 2 pixels of top padding, then
     * asks the loader to load the named font for that label.
     */
    private void addLabel(String text, String name, byte align) {
        ResourceHandler loader = Launcher.getLoader();

        label = new ChatMessage(loader.getDefaultResources(), text, align, width);
        label.setPadding(0, 2, 0, 0);

        loader.loadFont(name, label);
    }    

    // Visibility test of a child rectangle against the clip bounds.
    private boolean intersects(Rect clip, int l, int t, int w, int h) {
        // Each axis passes when the child's far edge reaches the clip's near edge and the clip's
        // far edge reaches the child's near edge, with touching edges counting as overlap; a
        // non-positive child or clip extent skips its half of the test. Example: clip 0 to 100 and
        // a child at left 120 with width 10: right 130 reaches 0, but clip right 100 is below 120,
        // so the child is skipped.
        int cr = clip.right, cb = clip.bottom;

        int r = l + w;
        int b = t + h;

        int cl = clip.left, ct = clip.top;
        return (r <= l || r >= cl) && (b <= t || b >= ct) &&
               (cr <= cl || cr >= l) && (cb <= ct || cb >= t);
    }
    
    /**
     * Adds this frame's x and then each parent's x, stopping after the first frame whose relative
     * is false. Example: x=10 inside a parent at x=30 that has no parent: getAbsoluteX(5) = 45.
     */
    private int getAbsoluteX(int x) {
        Frame widget = this;
        do {
            x += widget.x;
            if (!widget.relative) break;
            widget = widget.parent;
        } while (widget != null);
        return x;
    }
    
    /**
     * Same walk as getAbsoluteX, summing y values.
     */
    private int getAbsoluteY(int y) {
        Frame widget = this;
        do {
            y += widget.y;
            if (!widget.relative) break;
            widget = widget.parent;
        } while (widget != null);
        return y;
    }

    // Case labels are hash codes of script method names.
    @Override
    public int callInt(Interpreter context, String method, int id, Node[] args) {
        // The label cases need a label to be set, and the tag case needs an Integer tag; the two
        // absolute-position cases evaluate one argument and add the frame chain's offsets to it.
        // Any other id throws IllegalArgumentException, which is also where callObject's unknown
        // ids end up.
        switch (id) {
        case 3169218    : return getX();
        case 3169219    : return getY();
        case 1966081797 : return label.getHeight();
        case 1966081812 : return label.getWidth();
        case 1988127675 : return getLayer();
        case 98245361   : return ((Integer)tag).intValue();
        case -75694436: {
            int x = args[0].evaluateInt(context);
            return getAbsoluteX(x);
        }
        case -75694435: {
            int y = args[0].evaluateInt(context);
            return getAbsoluteY(y);
        }
        case 1970778164 : return getBgColor();
        case 474985501  : return getHeight();
        case 1968952336 : return getWidth();
        }
        throw new IllegalArgumentException();
    }    
    
    /**
     * Null when no tagged child has been added or when the key is unknown.
     */
    public BaseWidget getNamedChild(Object key) {
        return namedChildren != null ? (BaseWidget)namedChildren.get(key) : null;
    }    

    /**
     * The parent's removeChild finds this frame in the list for its current layer, so the layer
     * must change between removal and re-adding; the frame then sits last, and so frontmost, in
     * its new layer.
     */
    public void setLayer(byte layer) {
        if (parent != null) {
            parent.removeChild(this);
            this.layer = layer;
            parent.addChild(this);
        } else {
            this.layer = layer;
        }
    }    

    @Override
    public void draw(Canvas canvas, int xOff, int yOff) {
        // xOff and yOff become this frame's top-left corner in canvas space; children and the
        // label are placed from there.
        xOff += x;
        yOff += y;

        // In buffer mode the bitmap replaces the background fill; otherwise the clip limits
        // drawColor to the frame's rectangle, and save and restore undo that clip before the
        // children draw.
        if (buffer != null) {
            canvas.drawBitmap(buffer, xOff, yOff, null);
        } else {
            canvas.save();
            canvas.clipRect(xOff, yOff, xOff + width, yOff + height);
            canvas.drawColor(bgColor);
            canvas.restore();
        }

        // Layers are drawn from 0 upward and each layer in insertion order, so later layers and
        // later children paint over earlier ones; onEvent walks the same order backwards.
        for (int i = 0; i < layers.length; ++i) {
            Vector layer = layers[i];
            if (layer != null) {
                for (int j = 0; j < layer.size(); ++j) {
                    BaseWidget
                        widget = (BaseWidget)layer.elementAt(j);
                    // shown is the show/hide flag (see setVisible); hidden children are
                    // neither drawn nor hit-tested.
                    if (widget.shown) {
                        int tx = 0, ty = 0;
                        // Children whose relative is false are drawn without this frame's offset.
                        if (widget.relative) {
                            tx = xOff;
                            ty = yOff;
                        }

                        // Children entirely outside the current clip are skipped; the check uses
                        // the same offset to which the child's own draw adds its position.
                        Rect clip = canvas.getClipBounds();
                        if (intersects(
                            clip, tx + widget.getX(), ty + widget.getY(),
                            widget.getWidth(), widget.getHeight()))
                            widget.draw(canvas, tx, ty);
                    }
                }
            }
        }

        // The label and recorded commands use frame-local coordinates and are drawn last, above
        // every child.
        canvas.save();
        canvas.translate(xOff, yOff);
        if (label    != null) label.draw(canvas);
        drawDrawables(canvas);
        canvas.restore();
    }
    
    /**
     * The widget's layer must be between 0 and 9. A widget already in another frame is not removed
     * from that frame; only its parent link moves here.
     */
    public void addChild(BaseWidget widget) {
        if (layers[widget.layer] == null) {
            layers[widget.layer] = new Vector();
        }
        layers[widget.layer].addElement(widget);

        if (widget.tag != null) {
            if (namedChildren == null) namedChildren = new Hashtable();
            namedChildren.put(widget.tag, widget);
        }
        widget.parent = this;
    }

    /**
     * Overwrites the child at index in the widget's layer, which must already exist, so index must
     * be below that layer's size. The tag map is not updated for either widget, and the replaced
     * widget keeps its parent link.
     */
    public void setChildAt(BaseWidget widget, int index) {
        if (layers[widget.layer] == null) {
            layers[widget.layer] = new Vector();
        }
        layers[widget.layer].setElementAt(widget, index);

        widget.parent = this;
    }

    /**
     * Asks the interpreter to invoke handlerName on this frame; any exception is discarded, so a
     * missing or failing function has no visible effect.
     */
    public void invokeScript(Interpreter context) {
        try {
            context.invoke(this, handlerName);
        } catch (Exception ex) {}
    }    
    
    /**
     * drawPaint is created only together with the list, so both exist until clear drops them.
     */
    public void addDrawable(PaintCommand drawable) {
        if (drawables == null) {
            drawables = new Vector();

            drawPaint = new Paint();
        }
        drawables.addElement(drawable);
    }    
    
    public void setName(String name) {
        handlerName = name;
    }    
    
    public void setVisible(boolean visible) {
        this.shown = visible;
    }    

    @Override
    public boolean onEvent(
        Interpreter context, int eventType, int absX, int absY,
        int relX, int relY) {
        // Searched from the top layer down and from the last child first, the reverse of draw
        // order, so the frontmost matching child wins.
        for (int i = layers.length - 1; i >= 0; --i) {
            Vector layer = layers[i];
            if (layer != null) {
                for (int j = layer.size() - 1; j >= 0; --j) {                
                    BaseWidget
                        widget = (BaseWidget)layer.elementAt(j);
                    // Only shown child frames with handlers are candidates; pictures and other
                    // widgets never receive events, and an event over them falls through to frames
                    // beneath or to this frame.
                    if (widget instanceof Frame && widget.shown) {
                        Frame frame = (Frame)widget;
                        if (frame.hasHandlers) {
                            // A relative child is tested in this frame's coordinates (absX minus
                            // this.x); a non-relative child uses relX and relY unchanged. Both
                            // edges count: a child at x 10 with width 20 takes x from 10 to 30
                            // inclusive.
                            int x = relX, y = relY;
                            if (widget.relative) {
                                x = absX - this.x;
                                y = absY - this.y;
                            }

                            if (widget.x <= x && x <= widget.x + widget.width &&
                                widget.y <= y && y <= widget.y + widget.height)
                            {
                                // The local point is passed on as the child's absX and absY, so
                                // the child subtracts its own position in turn; the child's result
                                // is returned, and no frame beneath is tried even if it returns
                                // false.
                                return widget.onEvent(
                                    context, eventType, x, y, relX, relY);
                            }
                        }
                    }
                }
            }
        }

        try {
            // Handler coordinates are relative to this frame: absX 50 on a frame at x 20 passes
            // 30.
            if (handlerName == null) {
                Constant[] args = {
                    ScriptEngine.intSlot(absX - x),
                    ScriptEngine.intSlot(absY - y)
                };
                // Event types: 1 press, 2 drag, 3 release
                switch (eventType) {
                case 1:
                    if (pressHandler != null) {
                        pressHandler.invoke(context, this, args);
                    } break;
                case 2:
                    if (dragHandler != null) {
                        dragHandler.invoke(context, this, args);
                    } break;
                case 3:
                    if (releaseHandler != null) {
                        releaseHandler.invoke(context, this, args);
                    } break;
                }
            } else {
                // Named-function mode passes the same relative coordinates as boxed Integers.
                Object[] args = { absX - x, absY - y };
                context.invokeWithArgs(this, handlerName, args);
            }
        } catch (Exception ex) {
            // Any exception from a handler turns into false; otherwise the result is true, even
            // when the event type has no handler set or is not 1 to 3.
            return false;
        }
        return true;
    }
    
    @Override
    public Object callObject(Interpreter context, String name, int id, Node[] args) {
        // Ids not listed fall through to callInt, whose int result is returned boxed; cases that
        // break return null.
        switch (id) {
        case 98245361: {
            return tag;
        }
        case 109327613: {
            // Assigns the new tag and returns it without updating the parent's tag map, so the
            // parent still finds this frame only under its old tag.
            return tag = args[0].evaluate(context);            
        } 
        case 3526710: {
            setX(args[0].evaluateInt(context));
        } break;
        case 3526711: {
            setY(args[0].evaluateInt(context));
        } break;
        case 1397462543: {
            int layer = args[0].evaluateInt(context);
            setLayer((byte)layer);
        } break;
        case 96417: {
            BaseWidget widget = (BaseWidget)args[0].evaluate(context);
            // In buffer mode the widget is painted into the buffer once at offset 0,0 and not
            // kept, so it gets no parent and later changes to it do not show.
            if (buffer == null) addChild(widget);
            else widget.draw(bufferCanvas, 0, 0);
        } break;
        case -1180125369: {
            return isVisible() ? Boolean.TRUE : Boolean.FALSE;
        }
        case 1984957055: {
            setVisible(((Boolean)args[0].evaluate(context)).booleanValue());
        } break;
        case 1282345597: {
            clearChildren();            
        } break;
        case 102230: {
            Object key = args[0].evaluate(context);
            return getNamedChild(key);
        }
        case -934610812: {
            BaseWidget widget = (BaseWidget)args[0].evaluate(context);
            removeChild(widget);
        } break;
        case 113762: {
            BaseWidget frame = (BaseWidget)args[0].evaluate(context);
            // The index argument must evaluate to an Integer.
            int index = ((Integer)args[1].evaluate(context)).intValue();
            setChildAt(frame, index);
        } break;
        case -775196504:
            setBgColor(args[0].evaluateInt(context)); break;
        case -827125928:
            // Each shape id maps to a PaintCommand type from 1 to 6, with every argument evaluated
            // to an int.
            addShape((byte)1, context.evaluateAll(args)); break;
        case 1389555745:
            addShape((byte)2, context.evaluateAll(args)); break;
        case -826951352:
            addShape((byte)3, context.evaluateAll(args)); break;
        case -729134585:
            addShape((byte)4, context.evaluateAll(args)); break;
        case 1912970862:
            addShape((byte)5, context.evaluateAll(args)); break;
        case -854820401:
            addShape((byte)6, context.evaluateAll(args)); break;
        case 1875222623: {
            clear();
        } break;
        case -1071426792: {
            // Sized from the current width and height, which must both be positive; later size
            // changes do not resize it, and a second call replaces the buffer and its pixels.
            // Recorded drawables and kept children are still drawn over it.
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);

            fillPaint = new Paint();
            // Opaque white, the colour clear() fills the buffer with.
            fillPaint.setColor(Color.WHITE);
        } break;
        case -1329142020: {
            // Drops the buffer and everything painted into it; draw goes back to filling with
            // bgColor.
            buffer = null;
            bufferCanvas = null;
            fillPaint = null;
        } break;
        case -1349761029: {
            // A non-null handlerName routes every later event to this name instead of to the
            // press, drag and release functions.
            String scriptName = args[0].evaluate(context).toString();
            setName(scriptName);
            hasHandlers = true;
        } break;
        case 1969426795: {
            invokeScript(context);
        } break;
        case -1339721308: {
            FunctionDef handler = (FunctionDef)args[0].evaluate(context);
            pressHandler = handler;
            hasHandlers = true;
        } break;
        case 3415258: {
            FunctionDef handler = (FunctionDef)args[0].evaluate(context);
            releaseHandler = handler;
            hasHandlers = true;
        } break;
        case -1013139888: {
            FunctionDef handler = (FunctionDef)args[0].evaluate(context);
            dragHandler = handler;
            hasHandlers = true;
        } break;
        case 182549637: {
            // Only the Boolean.TRUE instance counts as true; any other value, including a
            // different Boolean object holding true, sets false.
            if (args[0].evaluate(context) == Boolean.TRUE) {
                hasHandlers = true;
            } else {
                hasHandlers = false;
            }
        }  break;
        case 543052713: {
            if (args[0].evaluate(context) == Boolean.TRUE) {
                relative = true;
            } else {
                relative = false;
            }
        }  break;
        case 1984984239: {
            // Three arguments build a label from text, font name and alignment; one argument sets
            // an existing label, and the script null literal removes it.
            if (args.length == 3) {
                String text = args[0].evaluate(context).toString();
                String resId = args[1].evaluate(context).toString();
                int align = args[2].evaluateInt(context);
                addLabel(text, resId, (byte)align);
            } else {
                Object arg = args[0].evaluate(context);
                if (NullLiteral.INSTANCE.equals(arg)) {
                    setLabel(null);
                } else {
                    setLabel((ChatMessage)arg);
                }
            }
        } break;
        case 1407839876: {
            int width = args[0].evaluateInt(context);
            setWidth(width);
        } break;
        case 260368425: {
            int height = args[0].evaluateInt(context);
            setHeight(height);
        } break;       
        default:
            return callInt(context, name, id, args);
        }
        return null;
    }
    
    public void removeChild(BaseWidget widget) {
        // The widget must currently be in this frame, and in its current layer. Its parent link
        // (parent) is left as is.
        layers[widget.layer].removeElement(widget);
        if (widget.tag != null) {
            namedChildren.remove(widget.tag);
        }
    }    
    
    /**
     * Children keep their parent link to this frame after being dropped.
     */
    public void clearChildren() {
        for (int i = 0; i < layers.length; ++i) {
            layers[i] = null;
        }
        if (namedChildren != null) {
            namedChildren.clear();
        }
    }
    
    public void setBgColor(int color) {
        // -1 resets to the zero-alpha default; any other value gets its alpha byte forced to 0xff,
        // so 0x336699 becomes 0xff336699.
        bgColor = color == -1 ? 0xffffff : color | 0xff000000;
    }     

    public byte getLayer() {
        return layer;
    }

    public boolean isVisible() {
        return shown;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Without a buffer this forgets all recorded commands; with one, it fills the rectangle of the
     * frame's current width and height using fillPaint in FILL style, leaving recorded commands
     * and children untouched.
     */
    public void clear() {
        if (buffer == null) {
            drawables = null;
            drawPaint = null;
        } else {
            fillPaint.setStyle(Paint.Style.FILL);
            bufferCanvas.drawRect(0, 0, width, height, fillPaint);
        }
    }
}
