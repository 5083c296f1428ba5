/*
 * A radio button that shows HTML-formatted text and carries an integer value, which a group reads
 * when the button is checked.
 */
package com.talbevan.uclient.ui;

import android.text.Html;
import android.widget.RadioButton;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

public class OptionButton extends RadioButton implements Element {

    private final int cId;
    private final ClientStyle style;
    private final String text;
    private final int value;

    public OptionButton(int cId, ClientStyle style, String text, int value) {
        super(Launcher.getContext());
        this.cId = cId;
        this.style = style;
        this.text = text;
        this.value = value;
        applyText();
    }

    private void applyText() {
        // Html.fromHtml turns the markup in text into styled text before it is shown.
        setText(Html.fromHtml(text));
    }

    @Override
    public void measureIn(FlowLayout layout) {
        // Both width queries return -1, meaning no fixed width, so the layout sizes the button to
        // fit.
        layout.addViewFitted(this);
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

    public int getValue() {
        return value;
    }
}
