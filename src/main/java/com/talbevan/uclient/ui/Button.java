/*
 * Lays out and draws a focusable button that either follows a link or submits form values to the
 * server when clicked. initialize picks the inner content and a drawing mode. The content is a
 * text label or a default ActionButton. The drawing mode is a style border when both idle and
 * focus borders exist, and painted rectangles otherwise. Side views given to addChild widen the
 * padding; this class then lays them out in onLayout and paints them in onDraw, with the focused
 * variants replacing the idle ones while focused or pressed. On a click without an href,
 * collectChildren and submitValues read the elements named by setChildIds from the active screen
 * and send them after a transmitActionButton header, then flush.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.TextStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Button extends FlowLayout
        implements View.OnClickListener, Element, NativeObject {

    /**
     * Identifier of this button; onClick sends it to the server alongside the active screen's id.
     */
    private final int cId;
    private final ClientStyle style;
    private final String href;
    /**
     * Only created when no style border is used; onDraw touches it only in that branch.
     */
    private Paint paint;
    private final String target;

    private boolean hasBorder;
    private TreeNode content;
    /**
     * Ids of form elements submitted on click; the empty default makes a click send a count of
     * zero and no values.
     */
    private int[] childIds = new int[0];
    /**
     * Side views stored by addChild positions 0 to 3; the focused pair is drawn instead of the
     * idle pair while focused or pressed.
     */
    private View leftView, rightView, focusedLeftView, focusedRightView;

    public Button(int cId, ClientStyle style, String href, String target) {
        super(false);
        this.cId = cId;
        this.style = style;
        this.href = href;
        this.target = target;
        initialize(null);
    }

    public Button(int cId, ClientStyle style, String href, String target, String label) {
        super(false);

        this.cId = cId;
        this.style = style;
        this.href = href;
        this.target = target;
        initialize(label);
    }

    /**
     * Shared constructor setup; a non-null label gives a ChatMessage filled by the loader, and
     * null gives the style's default content.
     */
    private void initialize(String label) {
        // ViewGroups skip onDraw by default, so drawing must be enabled for the border and side
        // views to appear.
        setWillNotDraw(false);
        setFocusable(true);
        setOnClickListener(this);
        setClipToPadding(false);
        setInitGravity(Gravity.CENTER_HORIZONTAL);

        // content
        if (label != null) {
            final ChatMessage text = new ChatMessage(-1, style, target, 2);
            text.setInitGravity(Gravity.CENTER_HORIZONTAL);
            Launcher.getLoader().loadFont(label, text);
            content = text;
        } else {
            // default content
            content = ActionButton.createDefault(style, target);
        }

        setMinPadding(9, 9, 9, 9);

        // draw
        hasBorder = style.getIdleBorder() != null && style.getFocusBorder() != null;
        if (hasBorder) {
            setBorder(style.getIdleBorder());
        } else {
            paint = new Paint();
        }
    }

    @Override
    public int getCId() {
        return cId;
    }

    public String getHref() {
        return href;
    }

    /**
     * Records a side view and grows the padding so the content leaves room for it; a child that is
     * not a View is ignored. The child is measured with no constraints, so its natural size
     * decides the padding. Example for position 0 with left padding 18 and a child 30 wide: the
     * new left padding is 30 + 9 = 39.
     */
    public void addChild(Element child, byte ot, int position) {
        if (!(child instanceof View)) {
            return;
        }
        View v = (View) child;
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();

        if (position == 0) { // left View
            leftView = v;
            width += getPaddingLeft() / 2;
            // Vertical padding is the average of the current top and bottom padding, unless the
            // child is taller than the default text size; then it is half the excess plus
            // Launcher.toPixels(3). For example, height 40 and text size 20 give 10 plus that
            // margin.
            int pv = (getPaddingTop() + getPaddingBottom()) / 2;
            if (height > TextStyle.DEFAULT.getTextSize()) {
                pv = ((height) - TextStyle.DEFAULT.getTextSize()) / 2 + Launcher.toPixels(3);
            }

            setPadding(width, pv, getPaddingRight(), pv);
        } else if (position == 1) { // right View
            rightView = v;
            width += getPaddingRight() / 2;
            int pv = (getPaddingTop() + getPaddingBottom()) / 2;
            if (height > TextStyle.DEFAULT.getTextSize()) {
                pv = ((height) - TextStyle.DEFAULT.getTextSize()) / 2 + Launcher.toPixels(3);
            }
            
            setPadding(getPaddingLeft(), pv, width, pv);
        } else if (position == 2) { // left View while focused
            focusedLeftView = v;
        } else if (position == 3) { // right View while focused
            focusedRightView = v;
        }

        // The button stays at least as tall as the tallest side view added so far.
        setMinimumHeight(Math.max(getSuggestedMinimumHeight(), height));
    }

    /**
     * Draws a side view at its laid-out position, clipped to its own bounds; save and restore keep
     * the translation and clip from leaking into later drawing.
     */
    private void drawChild(Canvas canvas, View v) {
        canvas.save();
        canvas.translate(v.getLeft(), v.getTop());
        canvas.clipRect(0, 0, v.getWidth(), v.getHeight());
        v.draw(canvas);
        canvas.restore();
    }

    /**
     * Centers a side view vertically and places it in the padding strip. Example: with left
     * padding 39 and a child 30 wide, the left edge is (39 - 30) / 2 = 4. On the right, with width
     * 200 and right padding 39, the edge is 200 - (30 + 39) / 2 = 166.
     */
    private void layoutChild(View v, boolean left) {
        if (v != null) {

            int vWidth = v.getMeasuredWidth();
            int vHeight = v.getMeasuredHeight();
            int top = (getMeasuredHeight() - vHeight) / 2;
            int leftEdge;

            if (left) {
                leftEdge = (getPaddingLeft() - vWidth) / 2;
            } else {
                leftEdge = getMeasuredWidth() - (vWidth + getPaddingRight()) / 2;
            }

            v.layout(leftEdge, top, vWidth + leftEdge, vHeight + top);
        }
    }

    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Pressed counts as focused, so touch feedback uses the same look as focus.
        boolean focused = isFocused() || isPressed();
        if (hasBorder) {
            // getBorder is the current border, set to the idle border in initialize.
            Border border = focused ? style.getFocusBorder() : getBorder();

            border.draw(canvas, w, h);
        } else {
            // border
            int colorLine = focused ? style.getLinkColor() : style.getBackgroundColor();
            int colorCenter = focused ? style.getFocusColor() : style.getForegroundColor();
            int colorShadow = focused ? style.getPressedColor() : style.getBorderColor();

            int colorFill = focused ? style.getFillColor() : style.getShadowColor();

            // Fill first, then stroke rectangles each inset by one more pixel, so focus gives
            // three outline rings and idle gives two.
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(colorFill);
            canvas.drawRect(0, 0, w - 1, h - 1, paint);

            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(colorLine);
            canvas.drawRect(0, 0, w - 1, h - 1, paint);

            if (focused) {
                paint.setColor(colorCenter);
                canvas.drawRect(1, 1, w - 2, h - 2, paint);

                paint.setColor(colorShadow);
                canvas.drawRect(2, 2, w - 3, h - 3, paint);
            } else {
                paint.setColor(colorShadow);
                canvas.drawRect(1, 1, w - 2, h - 2, paint);
            }
        }

        // The focused pair replaces the idle pair; if the matching view for the current state is
        // missing, nothing is drawn on that side.
        if (leftView != null && !focused) {
            drawChild(canvas, leftView);
        } else if (focusedLeftView != null && focused) {
            drawChild(canvas, focusedLeftView);
        }


        if (rightView != null && !focused) {
            drawChild(canvas, rightView);
        } else if (focusedRightView != null && focused) {
            drawChild(canvas, focusedRightView);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Side views are placed after the superclass layout so they use this button's final
        // measured size.
        super.onLayout(changed, left, top, right, bottom);

        layoutChild(leftView, true);
        layoutChild(focusedLeftView, true);
        layoutChild(rightView, false);
        layoutChild(focusedRightView, false);
    }

    /**
     * Left empty so the pressed state is not passed on to child views; only the button itself
     * shows it.
     */
    protected void dispatchSetPressed(boolean pressed) {
    }

    /**
     * There are three cases. A PaddedBox border sets minimum sizes and then takes the full width.
     * A button outside a ColspanCell's inner layout gets percentage widths, for example rw 200,
     * percentages 50 and 30 give a layout width of 100 and a minimum width of 60. A button inside
     * a spanned cell takes the full width.
     */
    public void measureIn(FlowLayout parent) {
        // Starts from the parent's content width; a parent tag equal to ColspanCell.marker marks
        // the inner layout of a spanned cell.
        int rw = parent.getContentMaxWidth();

        boolean colspan = parent.getTag() == ColspanCell.marker;

        final Border border = getBorder();
        if (border instanceof PaddedBox) {
            PaddedBox padding = (PaddedBox) border;
            // Here the width is clamped to the box width before falling through to the full-width
            // path below.
            rw = Math.min(rw, padding.getWidth());
            int h = padding.getHeight();

            setMinimumWidth(rw);
            setMinimumHeight(h);

        } else if (!colspan) {
            int
                    ilw = percentOf(rw, style.getButtonWidthPercent()),
                    bw = percentOf(rw, style.getButtonMinWidthPercent());


            // The layout width never drops below the minimum. Example on 200: a width percent of
            // 20 gives 40 and a minimum percent of 30 gives 60, so both become 60.
            ilw = Math.max(ilw, bw);

            startLayout(ilw);
            setMinimumWidth(bw);
            content.measureIn(this);


            // Percent-sized buttons are added with addViewFitted; the other two cases use
            // addToLine with the full width.
            parent.addViewFitted(this);

            return;
        }

        startLayout(rw);
        content.measureIn(this);

        parent.addToLine(this, rw);
    }

    /**
     * Content width plus horizontal padding, which includes any room added for side views.
     */
    public int getMaxWidth() {
        return content.getMaxWidth() + getPaddingLeft() + getPaddingRight();
    }

    public int getMinWidth() {
        return content.getMinWidth() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * A non-empty href goes to the controller; otherwise the button submits form values, and with
     * no active screen the click does nothing.
     */
    public void onClick(View v) {
        if (href != null && !"".equals(href)) {
            Launcher.getController().handleUrl(href);
        } else {
            final ClientApi api = Launcher.getClient();
            final ScriptPanel screen = Launcher.getController().getActiveScreen();
            if (screen == null) {
                return;
            }

            final List<Element> submit = collectChildren(screen, childIds);

            // The header announces how many values follow, so it is sent before submitValues, and
            // flush comes last.
            Launcher.getController().showProgress();

            api.transmitActionButton(
                    screen.getCId(),
                    getCId(),
                    submit.size());

            submitValues(submit, api, screen);

            api.flush();
        }
    }

    /**
     * Integer math truncates: 199 at 50 percent gives 99.
     */
    private int percentOf(int base, int percent) {
        return base * percent / 100;
    }

    /**
     * Looks up each id in the screen, in the given order. Ids not found are skipped. An
     * OptionGroup is included only when getCheckedValue is not -1, so the result may be shorter
     * than ids, and its size is the count sent in the header. Duplicate ids give duplicate
     * entries.
     */
    public static List<Element> collectChildren(ScriptPanel tree, int[] ids) {

        final List<Element> submit = new ArrayList<Element>();

        final int L = ids.length;

        for (int i = 0; i < L; i++) {
            final Element e = tree.findChild(ids[i]);

            if (e instanceof OptionGroup) {
                final OptionGroup og = (OptionGroup) e;
                if (og.getCheckedValue() != -1) {
                    submit.add(e);
                }
            } else if (e != null) {
                submit.add(e);
            }
        }

        return submit;
    }

    /**
     * Sends one record per element, by type, in list order; elements of any other type send
     * nothing. The two box kinds share transmitBoxData and differ only by the constant passed.
     */
    public static void submitValues(List<Element> submit, ClientApi api, ScriptPanel screen) {
        final int L = submit.size();
        for (int j = 0; j < L; j++) {
            Element e = submit.get(j);
            int id = e.getCId();
            if (e instanceof CheckBox) {
                boolean checked = ((CheckBox) e).isChecked();
                api.transmitCheckboxData(id, checked);

            } else if (e instanceof OptionGroup) {
                int value = ((OptionGroup) e).getCheckedValue();
                api.transmitRadioButtonData(id, value);

            } else if (e instanceof Textfield) {

                Textfield tf = (Textfield) e;
                final String value = tf.getText().toString();

                api.transmitTextfieldData(id, value);

            } else if (e instanceof SelectBox) {

                SelectBox selectBox = (SelectBox) e;
                int sel = selectBox.getSelected();

                api.transmitBoxData(id, 3, sel);

            } else if (e instanceof SelectList) {

                SelectList selectList = (SelectList) e;
                int sel = selectList.getSelected();

                api.transmitBoxData(id, 5, sel);

            } else if (e instanceof SnapshotView) {

                final SnapshotView viewfinder = (SnapshotView) e;
                final File file = viewfinder.getCaptured();

                // With no captured file, a null stream and length 0 are sent.
                if (file == null) {

                    api.transmitPhotoData(id, null, 0);

                } else {

                    final FileInputStream input = openFileStream(file);
                    // The length is the file size cast to int.
                    api.transmitPhotoData(id, input, (int) file.length());

                }
            } else if (e instanceof FileChooser) {

                final FileChooser filechooser = (FileChooser) e;
                final File file = filechooser.getSelectedFile();

                if (file == null) {

                    api.transmitFileBrowserData(id, null, null, 0);

                } else {
                    final FileInputStream input = openFileStream(file);
                    String name = file.getName();
                    api.transmitFileBrowserData(id, name,
                            input, (int) file.length());
                }
            } else if (e instanceof ScriptBinding) {
                ScriptBinding scriptBinding = (ScriptBinding)e;
                final ArrayList<Integer> intData = new ArrayList<Integer>();
                final ArrayList<Object> objData = new ArrayList<Object>();
                // The script engine fills both lists, which are then sent together under this
                // element's id.
                scriptBinding.getEngine().serializeToServer(intData, objData);
                api.transmitScriptData(id, intData, objData);
            }
        }
    }

    /**
     * Opens the file for reading; if it cannot be found, the error is logged and null is returned.
     */
    public static FileInputStream openFileStream(File file) {
        FileInputStream input = null;

        try {

            input = new FileInputStream(file);

        } catch (FileNotFoundException e) {

            Log.e("Button.toInputStream", "File not found", e);
        }

        return input;
    }

    public void setChildIds(int[] ids) {
        childIds = ids;
    }

    /**
     * Integer-valued script calls on a button return 0 whatever the name or arguments.
     */
    public int callInt(Interpreter interpreter, String name, int methodHash, Node[] args) {
        return 0; 
    }
    
    /**
     * Object-valued script calls return NullLiteral.INSTANCE whatever the name or arguments.
     */
    public Object callObject(Interpreter interpreter, String name, int methodHash, Node[] args) {
        return NullLiteral.INSTANCE;
    }
    
    /**
     * Calls onShow on each side view that is an AnimatedButton; other views and empty slots are
     * skipped.
     */
    public void refreshChildren() {
        if (leftView instanceof AnimatedButton) {
            ((AnimatedButton)leftView).onShow();
        }
        if (focusedLeftView instanceof AnimatedButton) {
            ((AnimatedButton)focusedLeftView).onShow();
        }
        if (rightView instanceof AnimatedButton) {
            ((AnimatedButton)rightView).onShow();
        }
        if (focusedRightView instanceof AnimatedButton) {
            ((AnimatedButton)focusedRightView).onShow();
        }
    }
}
