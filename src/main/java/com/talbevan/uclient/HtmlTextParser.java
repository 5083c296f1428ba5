package com.talbevan.uclient;

import android.view.Gravity;

import com.talbevan.uclient.html.HtmlHandler;
import com.talbevan.uclient.html.HtmlParser;
import com.talbevan.uclient.style.TextStyle;
import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.ClientStyle;
import com.talbevan.uclient.ui.ImageWidget;
import com.talbevan.uclient.ui.NewLine;
import com.talbevan.uclient.ui.TextBlock;

import java.util.Map;

/**
 * Builds the widgets of an ActionButton from tag-marked text. The parser calls back into the
 * handler methods, and the style fields persist between calls, so a tag's effect lasts until its
 * end tag or the next parse.
 */
public class HtmlTextParser implements HtmlHandler {

    private ActionButton output;
    private final HtmlParser parser = new HtmlParser(this);
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean inLink;
    private boolean inFont;
    private String linkColor;
    private String fontColor;
    private String linkHref;
    private String fontSize;
    private boolean fontInLink;
    private int yAlign;

    private void reset() {
        bold = false;
        italic = false;
        underline = false;
        inLink = false;
        inFont = false;
        linkHref = null;
        linkColor = null;
        fontSize = null;
        fontColor = null;
        yAlign = 0;
    }

    /**
     * Colors are hex digits without a prefix, so "FF0000" parses to 0xFF0000 before conversion. A
     * non-hex value throws NumberFormatException out of the handler.
     */
    private int parseColor(String color) {
        return ClientStyle.toArgb(Integer.parseInt(color, 16));
    }

    @Override
    public void onText(String text) {
        // A size of 0 is passed for plain text when no font size is set.
        int fontSz = 0;
        boolean reqFont = false;
        int color = output.getStyle().getTextColor();
        if (inFont) {
            if (fontSize != null) {
                // The font size is parsed as decimal, unlike colors.
                fontSz = Integer.parseInt(fontSize);
                reqFont = true;
            }
            if (fontColor != null)
                color = parseColor(fontColor);
        }
        TextStyle textStyle;
        TextBlock line;
        // Inside a link, color precedence is: a font opened inside this link, then the link's
        // color attribute, then the style's link color. A font opened before the link does not
        // override the link color.
        if (inLink) {
            if (fontInLink && fontColor != null)
                color = parseColor(fontColor);
            else if (linkColor != null)
                color = parseColor(linkColor);
            else
                color =  output.getStyle().getLinkColor();
            // Link text is always underlined. Without an explicit size, links get size 1, not the
            // 0 used for plain text.
            if (reqFont)
                textStyle = new TextStyle(fontSz, color, bold, italic, true);
            else
                textStyle = new TextStyle(1, color , bold, italic, true);
            line = new TextBlock(output.getStyle(), text, textStyle);
            line.setAction(linkHref);
        } else {
            textStyle = new TextStyle(fontSz, color , bold, italic, underline);
            line = new TextBlock(output.getStyle(), text, textStyle);
        }
        // The vertical alignment comes from the last top/vcenter/bottom/baseline tag. No end tag
        // resets it, so it lasts until another such tag or the next parse.
        line.setLineY(yAlign);
        output.addChild(line);
    }

    /**
     * Output must be set and the state reset before parsing, since the handlers write to output,
     * and flags left from a previous text would otherwise carry over.
     */
    public void parse(String text, ActionButton output) {
        this.output = output;
        reset();
        parser.parse(text);
    }

    @Override
    public void onOpenTag(String name, Map<String, String> atts, String[] args) {
        if ("b".equals(name)) {
            bold = true;
        } else if ("i".equals(name)) {
            italic = true;
        } else if ("u".equals(name)) {
            underline = true;
        } else if ("br".equals(name)) {
            output.addChild(NewLine.NL);
        } else if ("p".equals(name)) {
            // A paragraph is a line break followed by a three-space indent in the default style.
            output.addChild(NewLine.NL);
            TextBlock line = new TextBlock(output.getStyle(), "   ", TextStyle.DEFAULT);
            output.addChild(line);
        } else if ("left".equals(name)) {
            output.addChild(NewLine.LEFT);
        } else if ("center".equals(name)) {
            output.addChild(NewLine.CENTER);
        } else if ("right".equals(name)) {
            output.addChild(NewLine.RIGHT);
        } else if ("top".equals(name)) {
            yAlign = Gravity.TOP;
        } else if ("vcenter".equals(name)) {
            yAlign = Gravity.CENTER_VERTICAL;
        } else if ("bottom".equals(name)) {
            yAlign = Gravity.BOTTOM;
        } else if ("baseline".equals(name)) {
            yAlign = 0;
        } else if ("a".equals(name)) {
            inLink = true;
            linkHref = atts.get("href");
            linkColor = atts.get("color");
        } else if ("font".equals(name)) {
            inFont = true;
            // Records whether the font opened inside a link, so its color can override the link
            // color.
            fontInLink = inLink;
            fontSize = atts.get("size");
            fontColor = atts.get("color");
        } else if ("img".equals(name)) {
            String src = atts.get("src");
            String href = atts.get("href");
            String rx = atts.get("rx");
            String ry = atts.get("ry");
            String rw = atts.get("rw");
            String rh = atts.get("rh");
            String w = atts.get("w");
            String h = atts.get("h");
            // Border and nobaseline are on only for the exact value "1".
            boolean border = "1".equals(atts.get("border"));
            boolean nobaseline = "1".equals(atts.get("nobaseline"));
            ImageWidget imgLabel = new ImageWidget(-1, output.getStyle(), false, border);
            imgLabel.setSize(w, h);
            imgLabel.setBounds(rx, ry, rw, rh);
            imgLabel.setHref(href);
            imgLabel.setNoBaseline(nobaseline);
            imgLabel.setVerticalGravity(yAlign);
            Launcher.getLoader().loadImage(src, imgLabel);
            output.addChild(imgLabel);
        } else if ("g".equals(name) || "gb".equals(name)) {
            // "g" and "gb" need at least six positional args: x, y, w and h in hex, then args[4]
            // and src. Fewer args throw ArrayIndexOutOfBoundsException, and non-hex values throw
            // NumberFormatException.
            int x = Integer.parseInt(args[0], 16);
            int y = Integer.parseInt(args[1], 16);
            int w = Integer.parseInt(args[2], 16);
            int h = Integer.parseInt(args[3], 16);
            String gid = args[4];
            String src = args[5];
            ImageWidget imgLabel = new ImageWidget(-1, output.getStyle(), false, false);
            imgLabel.setSize(w, h);
            imgLabel.setBounds(x, y, w, h);
            // "gb" differs from "g" only by the no-baseline flag.
            imgLabel.setNoBaseline("gb".equals(name));
            imgLabel.setVerticalGravity(yAlign);
            Launcher.getLoader().loadImage(src, imgLabel);
            output.addChild(imgLabel);
        } else if ("c".equals(name)) {
            // "c" has no end tag of its own. Its color stays until a font end tag or the next
            // parse.
            inFont = true;
            fontColor = args[0];
        }
    }

    @Override
    public void onCloseTag(String name) {
        if ("b".equals(name)) {
            bold = false;
        } else if ("i".equals(name)) {
            italic = false;
        } else if ("u".equals(name)) {
            underline = false;
        } else if ("a".equals(name)) {
            // Closing a link also clears fontInLink. This is the only place that flag is reset.
            inLink = false;
            fontInLink = false;
            linkHref = null;
            linkColor = null;
        } else if ("font".equals(name)) {
            // Closing a font does not reset fontInLink.
            inFont = false;
            fontSize = null;
            fontColor = null;
        }
    }

    /**
     * "&" is replaced first, so the ampersands added by later replacements are not escaped again.
     * For example, "<" becomes "&lt;", not "&amp;lt;".
     */
    public String escape(String text) {
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace(" ", "&nbsp;")
                   .replace("\"", "&quot;")
        		   .replace("\u00A9", "&copy;")
				   .replace("\u00AE", "&reg;");
    }

}
