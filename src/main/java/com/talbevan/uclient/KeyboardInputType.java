package com.talbevan.uclient;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_URI;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps protocol codes to Android input types. Codes must be unique, since byCode keeps only the
 * last constant per code.
 */
public enum KeyboardInputType {

    ANY(0, TYPE_CLASS_TEXT),
    DECIMAL(5, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL),
    EMAILADDR(1, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    INITIAL_CAPS_SENTENCE(2097152, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES),
    INITIAL_CAPS_WORD(1048576, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS),
    /**
     * This constant, SENSITIVE and UNEDITABLE all map to plain text, so their distinct codes
     * produce no distinct keyboard.
     */
    NON_PREDICTIVE(524288, TYPE_CLASS_TEXT),
    NUMERIC(2, TYPE_CLASS_NUMBER),
    PASSWORD(65536, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD),
    PHONENUMBER(3, TYPE_CLASS_PHONE),
    SENSITIVE(262144, TYPE_CLASS_TEXT),
    UNEDITABLE(131072, TYPE_CLASS_TEXT),
    URL(4, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI);

    public final int code;
    public final int inputType;
    private static final Map<Integer, KeyboardInputType> byCode = new HashMap<Integer, KeyboardInputType>();

    static {
        // Runs after all constants exist, so values() is complete here.
        for (KeyboardInputType it : KeyboardInputType.values())
            byCode.put(it.code, it);
    }

    private KeyboardInputType(int code, int inputType) {
        this.code = code;
        this.inputType = inputType;
    }

    public static KeyboardInputType fromCode(int code) {
        // Exact-code lookup that returns null for unknown codes. A combined code such as 2 | 65536
        // = 65538 is not split into parts and also gives null.
        return byCode.get(code);
    }
}
