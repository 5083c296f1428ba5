package com.talbevan.uclient.ui;

import com.talbevan.uclient.HtmlTextParser;
import com.talbevan.uclient.Launcher;

public class ActionButton extends ChildContainer {
    private ActionButton(int cId, ClientStyle style) {
        super(cId, style);
    }

    /**
     * The text is parsed into the new button, which receives the resulting children.
     */
    public static ActionButton create(int cId, ClientStyle style, HtmlTextParser htmlTextParser, String text) {
        final ActionButton actionButton = new ActionButton(cId, style);
        htmlTextParser.parse(text, actionButton);
        return actionButton;
    }

    /**
     * Uses -1 as its component id. The text is parsed by the shared settings parser rather than by
     * one passed in.
     */
    public static ActionButton createDefault(ClientStyle style, String text) {
        final ActionButton actionButton = new ActionButton(-1, style);
        Launcher.getHtmlParser().parse(text, actionButton);
        return actionButton;
    }
}
