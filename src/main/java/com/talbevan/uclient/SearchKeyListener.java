package com.talbevan.uclient;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class SearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes only the search key. All other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
