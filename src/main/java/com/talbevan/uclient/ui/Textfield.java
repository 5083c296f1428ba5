package com.talbevan.uclient.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talbevan.uclient.KeyboardInputType;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;

/**
 * Text input that takes the full content width. Buttons and menu items submit its text with their
 * own action; the keyboard's action key sends it on its own. Smiles, once set, are shown in place
 * of their codes.
 */
public class Textfield extends EditText implements Element, SmilesTarget, TextView.OnEditorActionListener,
        TextWatcher {

    private final int cId;
    private Smiles smiles;

    /**
     * A type of null, as KeyboardInputType.fromCode gives for unknown codes, means ANY. A
     * maxLength of 0 or less sets no limit.
     */
    public Textfield(int cId, ClientStyle style, int maxLength, KeyboardInputType type) {
        super(Launcher.getContext());
        this.cId = cId;

        setSingleLine(true);
        setTextColor(style.getTextColor());
        setInputType((type != null ? type : KeyboardInputType.ANY).inputType);
        if (maxLength > 0) {
            setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        setOnEditorActionListener(this);
        addTextChangedListener(this);
    }

    /**
     * Focuses the field and opens the soft keyboard on it.
     */
    public void startEditing() {
        requestFocus();
        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(this, 0);
    }

    @Override
    public void setSmiles(Smiles smiles) {
        this.smiles = smiles;
        smiles.applyTo(getEditableText());
    }

    @Override
    public void measureIn(FlowLayout layout) {
        layout.addToLine(this, layout.getContentMaxWidth());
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

    /**
     * A hardware key sends on its down event only. Fields without an id (-1) belong to the client's
     * own dialogs and send nothing. Returns false, so the keyboard still does its own part of the
     * action.
     */
    @Override
    public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        String text = getText().toString();
        ScriptPanel screen = Launcher.getController().getActiveScreen();
        if (cId != -1 && screen != null) {
            ClientApi client = Launcher.getClient();
            client.transmitActionTextfield(screen.getCId(), cId, text);
            client.flush();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (smiles != null) {
            smiles.applyTo(s);
        }
    }
}
