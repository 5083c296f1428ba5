/*
 * Implements a script-visible widget that draws a single positioned shape: either an image slot
 * that the loader fills through the setImage callback, or a text shape with its own style.
 * Position, drawing and the text-or-image change call all delegate to that shape, while layer,
 * visibility and tag live in BaseWidget fields. Scripts reach it through callObject, which passes
 * unknown ids to callInt, where the size ids work only for image pictures.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Color;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.TextStyle;

public class Picture extends BaseWidget implements ImageTarget, NativeObject {
    /**
     * Set by setImage and read by isLoaded; volatile so that the value written by whichever thread
     * runs setImage is seen by readers.
     */
    private volatile boolean imageReady;
    /**
     * An ImageSlot or a TextShape, fixed by the constructor; the kind decides how the change call
     * and the size ids behave.
     */
    private Positioned shape;

    /**
     * Image constructors create a slot without an image and ask the loader to fill it through
     * setImage.
     */
    public Picture(String res) {
        shape = new ImageSlot(0, 0, false, 0, 0, 0, 0);
        Launcher.getLoader().loadImage(res, this);
    }

    /**
     * Text constructors force the colour's alpha to 0xff; this one always uses black.
     */
    public Picture(String text, byte size, byte shapeIndex, byte align, byte aa) {
        TextStyle style = new TextStyle(size, Color.BLACK, shapeIndex);
        shape = new TextShape(text, 0, 0, style, align, aa);
    }

    public Picture(String text, byte size, int color) {
        TextStyle style = new TextStyle(size, color | 0xff000000, 0);
        shape = new TextShape(text, 0, 0, style, 0, 0);
    }

    public Picture(String text, int x, int y, int color, byte size, byte shapeIndex, byte align, byte aa) {
        TextStyle style = new TextStyle(size, color | 0xff000000, shapeIndex);
        shape = new TextShape(text, x, y, style, align, aa);        
    }

    public Picture(String res, int width, int height, int imageWidth, int imageHeight) {
        shape = new ImageSlot(0, 0, false, width, height, imageWidth, imageHeight);
        Launcher.getLoader().loadImage(res, this);
    }

    public Picture(String res, int x, int y, int width, int height, int imageWidth, int imageHeight) {
        shape = new ImageSlot(x, y, false, width, height, imageWidth, imageHeight);
        Launcher.getLoader().loadImage(res, this);
    }    

    public Picture(String res, int x, int y, int width, int height, int imageWidth, int imageHeight, boolean mirror) {
        shape = new ImageSlot(x, y, mirror, width, height, imageWidth, imageHeight);
        Launcher.getLoader().loadImage(res, this);
    }

    @Override
    public int getX() {
        return shape.getX();
    }
    
    @Override
    public void setX(int x) {
        shape.setX(x);
    }

    @Override
    public void draw(Canvas canvas, int xOff, int yOff) {
        shape.draw(canvas, xOff, yOff);
    }    
    
    public void setVisible(boolean visible) {
        this.shown = visible;
    }

    /**
     * Re-adding through the parent moves the picture into its new layer's list, placed last and so
     * drawn on top within that layer.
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
    public int getY() {
        return shape.getY();
    }

    public boolean isLoaded() {
        return imageReady;
    }

    @Override
    public void setY(int y) {
        shape.setY(y);
    }

    // Case labels are hash codes of script method names.
    @Override
    public int callInt(Interpreter context, String method, int id, Node[] args) {
        switch (id) {
        case 3169218    : return getX();
        case 3169219    : return getY();
        case 1988127675 : return getLayer();
        case 98245361   : return ((Integer)tag).intValue();
        // Height and width ids cast to ImageSlot and so fail for text pictures. Height returns the
        // slot height when the slot width is set, else the image height; width returns the slot
        // width when the slot height is set, else the image width. Example: a 0 by 0 slot with a
        // 32 by 16 image gives 32 and 16.
        case 474985501: {
            ImageSlot slot = (ImageSlot)shape;
            if (slot.getWidth() != 0) return slot.getHeight();
            else return slot.getImageHeight();
        }
        case 1968952336: {
            ImageSlot slot = (ImageSlot)shape;
            if (slot.getHeight() != 0) return slot.getWidth();
            return slot.getImageWidth();
        }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void setImage(CachedBitmap image) {
        ImageSlot slot = (ImageSlot)shape;
        slot.setImage(image);
        // A keep-alive image leaves the picture reported as not loaded.
        imageReady = !image.isKeepAlive();
    }

    @Override
    public Object callObject(Interpreter context, String name, int id, Node[] args) {
        // Ids not handled here go to callInt, and their results come back boxed.
        switch (id) {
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
        case 98245361: {
            return tag;
        }
        case 109327613: {
            return tag = args[0].evaluate(context);
        }
        case 1984957055: {
            setVisible(((Boolean)args[0].evaluate(context)).booleanValue());
        } break;
        case -1180125369: {
            return isVisible() ? Boolean.TRUE : Boolean.FALSE;
        }
        case 590631156: {
            String text = args[0].evaluate(context).toString();
            if (shape instanceof ImageSlot) {
                // Loads a new resource into the existing slot; the slot's size fields stay
                // unchanged.
                Launcher.getLoader().loadImage(text, this);
            } else if (shape instanceof TextShape) {
                ((TextShape) shape).setText(text);
            }
        } break;
        default:
            return callInt(context, name, id, args);
        }
        return null;
    }
    
    public byte getLayer() {
        return layer;
    }

    public boolean isVisible() {
        return shown;
    }
}
