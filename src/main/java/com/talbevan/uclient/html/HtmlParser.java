package com.talbevan.uclient.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a tag-and-text string in one pass and sends each text run, opening tag and closing tag to
 * the handler in source order. There is no nesting check: close tags are passed on as written.
 */
public class HtmlParser {
    private final HtmlHandler handler;

    public HtmlParser(HtmlHandler handler) {
        this.handler = handler;
    }

    /**
     * Handles the text and the tag that start at the given position.
     * Returns the position to continue from, or -1 when the source is done.
     */
    private int parseNext(String source, int s) {
        int tagEnd;
        int pos = source.indexOf("<", s);
        if(pos > -1) {
            if(pos > s) {//append text before <
                emitText(source, s, pos);
            }
            // Step past '<' so the tag body starts after it. For "<a href>" the body runs from 'a'
            // up to, but not including, '>'.
            pos++;
            tagEnd = source.indexOf(">", pos);
            // If no '>' follows, tagEnd is -1 and so is the return value, which ends parse() and
            // emits nothing after the '<'. For "<>", parsing resumes at the '>', which then starts
            // the next text run.
            if(tagEnd > pos) {
                emitTag(source, pos, tagEnd);
                //add tag to site
                pos = tagEnd + 1;
            } else {
                pos = tagEnd;
            }
        } else {//add text to end
            emitText(source, s, source.length());
        }
        return pos;
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" becomes the literal "&lt;" and not "<". Any
     * other entity passes through unchanged.
     */
    public static String decodeEntities(String source) {
        return source.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&quot;", "\"").replace("&copy;", "\u00a9").replace("&reg;", "\u00ae").replace("&amp;", "&");
    }

    private void emitText(String source, int start, int end) {
        String text = source.substring(start, end);
        if(text.length() > 0) {
            handler.onText(decodeEntities(text));
        }
    }

    private void emitTag(String source, int start, int end) {
        Map<String, String> attributes;
        String[] args;
        String tag;
        if(source.charAt(start) == '/') {//closing tag
            handler.onCloseTag(source.substring(start + 1, end));
        } else {
            // A trailing '/' (for example "<br/>") is dropped so it is not part of the tag name or
            // the last argument.
            if(source.charAt(end - 1) == '/') {//tag without closing
                end--;
            }
            int si = source.indexOf(' ', start);
            // The tag name ends at the first space before end. Attributes and args are both parsed
            // from the rest.
            if(si > -1 && si < end) {
                tag = source.substring(start, si);
                si++;
                attributes = parseAttributes(source, si, end);
                args = splitArguments(source, si, end);
            } else {
                tag = source.substring(start, end);
                attributes = Collections.emptyMap();
                args = new String[0];
            }
            handler.onOpenTag(tag, attributes, args);
        }
    }

    /**
     * Reads only key="value" pairs with double quotes. Keys are trimmed and lower-cased, values
     * are kept as written with no entity decoding, and a later duplicate key overwrites an earlier
     * one.
     */
    private Map<String, String> parseAttributes(String source, int s, int end) {
        Map<String, String> result = new HashMap<String, String>();
        while(true) {
            int to = source.indexOf('=', s);
            if(to <= -1 || to >= end) {
                break;
            }
            int q1 = source.indexOf('"', s);
            if(q1 <= -1 || q1 >= end) {
                break;
            }
            // A quote before the next '=' is a quoted string with no key, so it is skipped up to
            // its closing quote.
            if(to < q1) {
                String key = source.substring(s, to).trim().toLowerCase();
                q1++;
                int q2 = source.indexOf('"', q1);
                if(q2 <= -1 || q2 >= end) {//unclosed value runs to the tag end
                    q2 = end;
                }
                String value = source.substring(q1, q2);
                result.put(key, value);
                s = q2 + 1;
            } else {//no key == stub
                q1++;
                s = source.indexOf('"', q1) + 1;
                if(s == 0) {//unclosed quote: no pairs follow
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Splits on spaces and keeps a quoted run as one argument without its quotes. For example, `a
     * "b c" d` gives "a", "b c", "d". Repeated spaces add no empty arguments.
     */
    private String[] splitArguments(String source, int s, int end) {
        List<String> result = new ArrayList<String>();
        while(true) {
            int sp = source.indexOf(' ', s);
            if(sp <= -1 || sp >= end) {
                break;
            }
            int q1 = source.indexOf('"', s);
            if(q1 < 0 || q1 > sp) {//this is not quoted argument
                if(s < sp) {
                    result.add(source.substring(s, sp));
                }
            } else {//this is quoted argument
                q1++;
                int q2 = source.indexOf('"', q1);
                if(q2 > -1 && q2 < end) {
                    result.add(source.substring(q1, q2));
                    sp = q2;
                } else {//last argument
                    result.add(source.substring(q1, end));
                    break;
                }
            }
            s = sp + 1;
        }
        if(s < end) {
            result.add(source.substring(s, end));
        }
        return result.toArray(new String[result.size()]);
    }

    public void parse(String source) {
        int s = 0;
        while(s > -1) {
            s = parseNext(source, s);
        }
    }
}
