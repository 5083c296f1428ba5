/*
 * Turns a small HTML-like markup into a ChatMessage. begin binds the page, resets formatting and
 * parses, and the tag and text callbacks then add wrapped text, images, line breaks and alignment
 * markers to that page. Text color, the no-break flag, vertical alignment and the cursor position
 * carry over between callbacks. cursorY is handed to each wrapText or placeSegment call and
 * replaced by what it returns.
 */
package com.talbevan.uclient;

import android.view.Gravity;

import com.talbevan.uclient.html.HtmlHandler;
import com.talbevan.uclient.html.HtmlParser;
import com.talbevan.uclient.ui.ChatMessage;
import com.talbevan.uclient.ui.ClientStyle;
import com.talbevan.uclient.ui.ImageWidget;
import com.talbevan.uclient.ui.NewLine;

import java.util.Map;

public class HtmlTagHandler implements HtmlHandler {
    /**
     * Built with this handler, so the parser reports tags and text back to this object.
     */
    private final HtmlParser parser = new HtmlParser(this);

    private ChatMessage page;
    private int textColor;
    private boolean noBreak;
    /**
     * Running layout position, threaded through every wrapText and placeSegment call.
     */
    private int cursorY;
    /**
     * 0 means baseline; the other values are Gravity constants applied to images placed
     * afterwards.
     */
    private int verticalAlign;

    /**
     * The default color is whatever the page style returns from getTextColor().
     */
    private void resetState() {
        textColor = page.getStyle().getTextColor();
        noBreak = false;
        cursorY = 0;
        verticalAlign = 0;
    }

    @Override
    public void onText(String s) {
        // Inside an n tag the text is also passed to setNick, then wrapped like any other text.
        if (noBreak) {
            page.setNick(s, textColor);
        }
        cursorY = page.wrapText(s, textColor, cursorY, verticalAlign);
    }

    public void begin(String html, ChatMessage chatMessage) {
        this.page = chatMessage;
        // Formatting is reset for every message, so no color or alignment carries over from the
        // previous page.
        resetState();
        parser.parse(html);
    }

    @Override
    public void onOpenTag(String name, Map<String, String> attrs, String[] handler) {
        if ("g".equals(name) || "gb".equals(name)) {
            // g and gb take positional values, with x, y, width and height in hexadecimal: for
            // example, 1A gives 26. gb differs only in turning off the baseline.
            int x = Integer.parseInt(handler[0], 16);
            int y = Integer.parseInt(handler[1], 16);
            int w = Integer.parseInt(handler[2], 16);
            int h = Integer.parseInt(handler[3], 16);
            String flags = handler[4];
            String src = handler[5];
            ImageWidget icon = new ImageWidget(-1, page.getStyle(), false, false);
            icon.setSize(w, h);
            icon.setBounds(x, y, w, h);
            icon.setNoBaseline("gb".equals(name));
            icon.setVerticalGravity(verticalAlign);
            Launcher.getLoader().loadImage(src, icon);
            cursorY = page.placeSegment(icon, w, cursorY);
        } else if ("c".equals(name)) {
            String colorStr = handler[0];
            // The hex string is parsed and then converted by ClientStyle.toArgb; for example,
            // ff0000 parses to 16711680.
            textColor = ClientStyle.toArgb(Integer.parseInt(colorStr, 16));
        } else if ("n".equals(name)) {
            noBreak = true;
        } else if ("w".equals(name)) {
            page.setSplitByWord(true);
        } else if ("~w".equals(name)) {
            page.setSplitByWord(false);
        } else if ("br".equals(name)) {
            page.addChild(NewLine.NL);
        } else if ("p".equals(name)) {
            page.addChild(NewLine.NL);
            // A paragraph is a line break followed by three spaces of text, wrapped at baseline
            // alignment regardless of verticalAlign.
            cursorY = page.wrapText("   ", textColor, cursorY, 0);
        } else if ("left".equals(name)) {
            page.addChild(NewLine.LEFT);
        } else if ("center".equals(name)) {
            page.addChild(NewLine.CENTER);
        } else if ("right".equals(name)) {
            page.addChild(NewLine.RIGHT);
        } else if ("top".equals(name)) {
            verticalAlign = Gravity.TOP;
        } else if ("vcenter".equals(name)) {
            verticalAlign = Gravity.CENTER_VERTICAL;
        } else if ("bottom".equals(name)) {
            verticalAlign = Gravity.BOTTOM;
        } else if ("baseline".equals(name)) {
            verticalAlign = 0;
        } else if ("img".equals(name)) {
            String src = attrs.get("src");
            String href = attrs.get("href");
            String x = attrs.get("rx");
            String y = attrs.get("ry");
            String w = attrs.get("rw");
            String h = attrs.get("rh");
            String no = attrs.get("nobaseline");

            ImageWidget icon = new ImageWidget(-1, page.getStyle(), false, false);
            // img passes its geometry on as the raw attribute strings, any of which may be null.
            icon.setSize(w, h);
            icon.setBounds(x, y, w, h);
            icon.setHref(href);
            icon.setNoBaseline("1".equals(no));
            icon.setVerticalGravity(verticalAlign);
            Launcher.getLoader().loadImage(src, icon);

            // Unlike g, the width here is parsed as decimal, and an absent rw places the image
            // with width 0.
            int width = 0;
            if (w != null) {
                width = Integer.parseInt(w);
            }
            cursorY = page.placeSegment(icon, width, cursorY);
        } else if ("font".equals(name)) {
            String color = attrs.get("color");
            if (color == null) {
                // A font tag without color leaves the current color unchanged.
                return;
            }
            textColor = ClientStyle.toArgb(Integer.parseInt(color, 16));
        }
    }

    @Override
    public void onCloseTag(String name) {
        if ("n".equals(name)) {
            noBreak = false;
        } else if ("c".equals(name) || "font".equals(name)) {
            // Closing restores the style default, not the color in force before the tag, so nested
            // colors do not unwind.
            textColor = page.getStyle().getTextColor();
        }
    }
}
