/*
 * A text entry with a fixed id plus mutable order, level and text, sorted by order through
 * Comparable.
 */
package com.talbevan.uclient.ui;

public class TextItem implements Comparable {

    private final long id;
    private int order;
    private String text;
    private int level;
    
    public TextItem(long id) {
        this.id = id;
    }

    /**
     * Negative when this order is smaller: orders 2 and 5 give -3.
     */
    public int compareOrder(TextItem other) {
        return order - other.order;
    }

    public long getId() {
        return id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getOrder() {
        return order;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public int compareTo(Object t) {
        return compareOrder((TextItem) t);
    }

    /**
     * Removes every substring from < to the next >, so "<b>Hi</b>" becomes "Hi".
     */
    public String getPlainText() {
        return text.replaceAll("<[^>]*>", "");
    }

    public int getLevel() {
        return level;
    }
}
