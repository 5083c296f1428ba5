/*
 * A focusable toggle that draws the platform checkbox image at its left edge and lays a default
 * ActionButton label to its right. A click flips the state and, when reportChanges is set, sends
 * the new state to the server at once. Otherwise the state is only read later, as
 * Button.submitValues does through isChecked. Focus or press fills the background and tints both
 * images with the focus color.
 */
package com.talbevan.uclient.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Checkable;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;

public class CheckBox extends FlowLayout
        implements View.OnClickListener, Checkable, Element {

    private final String name;
    private final ClientStyle style;

    private boolean checked;
    private final int cId;
    /**
     * When true, every click is sent to the server immediately instead of waiting for a form
     * submit.
     */
    private final boolean reportChanges;
    private ActionButton label;
    private Drawable checkedDrawable, uncheckedDrawable;
    private int drawableWidth, drawableHeight;
    
    
    public CheckBox(int cId, ClientStyle style, String name, boolean reportChanges) {
        super(false);

        this.cId = cId;
        this.style = style;
        this.name = name;
        this.reportChanges = reportChanges;

        init();
    }

    private void init() {
        setWillNotDraw(false);
        setFocusable(true);
        setOnClickListener(this);

        label = ActionButton.createDefault(style, name);
        Resources res = this.getContext().getResources();
        checkedDrawable = res.getDrawable(android.R.drawable.checkbox_on_background);
        uncheckedDrawable = res.getDrawable(android.R.drawable.checkbox_off_background);
        
        drawableWidth = checkedDrawable.getIntrinsicWidth();
        drawableHeight = checkedDrawable.getIntrinsicHeight();
        
        // Left padding reserves the image width plus 3, so the label starts past the checkbox
        // image.
        setMinPadding(drawableWidth + 3, 9, 0, 9);
    }

    /**
     * Lays the label out within the parent's content width, then adds this view to the parent with
     * addViewFitted.
     */
    public void measureIn(FlowLayout parent) {
        startLayout(parent.getContentMaxWidth());
        label.measureIn(this);

        parent.addViewFitted(this);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Redraws on every focus or press change, since onDraw reads those states.
        invalidate();
    }

    public int getCId() {
        return cId;
    }

    public int getMaxWidth() {
        return -1;
    }

    public int getMinWidth() {
        return -1;
    }

    public boolean isChecked() {
        return checked;
    }

    public void onClick(View v) {
        toggle();

        invalidate();

        if (reportChanges) {
            ClientApi api = Launcher.getClient();

            // The active screen's id, this id and the new state are sent, and flush pushes them
            // out.
            final int screenId = Launcher.getController().getActiveScreen().getCId();
            Launcher.getController().showProgress();
            api.transmitActionCheckbox(screenId, getCId(), isChecked());

            api.flush();
        }
    }
                
    protected void onDraw(Canvas c) {
        int h = getHeight();
        
        boolean focus = isFocused();

        // Tints are set on every draw and cleared when idle, so a focus tint does not stay on the
        // images.
        if (focus || isPressed()) {
            c.drawColor(style.getFillColor());
            
            int color = style.getFocusColor();
            checkedDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            uncheckedDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            checkedDrawable.setColorFilter(null);
            uncheckedDrawable.setColorFilter(null);
        }
        
        
        if (isChecked()) {
            // The image is vertically centered: with height 40 and image height 32 it spans 4 to
            // 36.
            checkedDrawable.setBounds( 0, (h - drawableHeight) / 2,
                    drawableWidth, (h + drawableHeight) / 2);
            
            checkedDrawable.draw(c);
        } else {
            uncheckedDrawable.setBounds(0, (h - drawableHeight) / 2,
                    drawableWidth, (h + drawableHeight) / 2);
            
            uncheckedDrawable.draw(c);
        }
    }

    /**
     * Sets the state without sending anything to the server, unlike a click.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }
}
