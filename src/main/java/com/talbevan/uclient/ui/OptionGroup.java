/*
 * Keeps a list of option buttons mutually exclusive and reports the value of the checked one. It
 * is not a view and adds nothing to layout. When it is the checked-change listener of its buttons,
 * checking one button unchecks every other button in the list.
 */
package com.talbevan.uclient.ui;

import android.widget.CompoundButton;

import com.talbevan.uclient.style.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionGroup implements CompoundButton.OnCheckedChangeListener, Element {

    private final int cId;
    private List<OptionButton> buttons = new ArrayList<OptionButton>();

    public OptionGroup(int cId) {
        this.cId = cId;
    }

    public int getCheckedValue() {
        int len = buttons.size();

        for (int i = 0; i < len; i++) {
            OptionButton opt = buttons.get(i);

            // Returns the value of the first checked button, or -1 when none is checked.
            if (opt.isChecked()) {
                return opt.getValue();
            }
        }

        return -1;
    }

    public void addButton(OptionButton button) {
        buttons.add(button);
    }

    @Override
    public void measureIn(FlowLayout layout) {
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

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // If the other buttons report to this listener too, their unchecking arrives with checked
        // false and is ignored, so it does not cascade.
        if (checked) {
            int size = buttons.size();

            for (int i = 0; i < size; i++) {
                OptionButton opt = buttons.get(i);

                if (!button.equals(opt)) {
                    opt.setChecked(false);
                }
            }
        }
    }
}
