package com.talbevan.uclient.html;

import java.util.Map;

/**
 * Receives what HtmlParser reads, in source order: text runs (entities decoded), opening tags with
 * their attributes and positional arguments, and closing tags.
 */
public interface HtmlHandler {
    void onText(String text);

    void onOpenTag(String tag, Map<String, String> attrs, String[] args);

    void onCloseTag(String tag);
}
