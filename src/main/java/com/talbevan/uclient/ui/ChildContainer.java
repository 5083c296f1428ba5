/*
 * Holds an ordered list of child elements and performs the tree operations on it: lookup,
 * replacement, insertion and removal by position, and layout. Lookup and replacement by id scan
 * the direct children first. Only after that do they search nested TreeNode children in list
 * order, so a direct match hides a deeper one with the same id. Width queries combine the
 * children: the maximum width is the sum of their fixed widths, and the minimum width is the
 * largest child minimum.
 */
package com.talbevan.uclient.ui;

import com.talbevan.uclient.style.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ChildContainer implements TreeNode {
    
    private final List<Element> children = new ArrayList<Element>();
    private final int cId;
    private final ClientStyle style;

    public ChildContainer(int cId, ClientStyle style) {
        this.cId = cId;
        this.style = style;
    }

    @Override
    public Element findChild(int cId, boolean clickable) {
        int end = children.size();
        boolean isClickable;
        Element child;

        for (int i = 0; i < end; i++) {
            child = children.get(i);
            isClickable = (child instanceof ClickableCell);
            
            // A child matches only if its id equals cId and whether it is a ClickableCell agrees
            // with the flag. Example: a ClickableCell with id 5 is found by findChild(5, true) but
            // not by findChild(5).
            if (child.getCId() == cId && ((clickable && isClickable)
                    || (!clickable && !isClickable))) {
                return child;
            }
        }

        int len = children.size();

        // Second pass: each nested TreeNode is searched completely, including its own nested
        // nodes, before the next sibling, and the first non-null result wins.
        for (int i = 0; i < len; i++) {
            child = children.get(i);

            if (child instanceof TreeNode) {
                Element deep = ((TreeNode) child).findChild(cId, clickable);

                if (deep != null) {
                    return deep;
                }
            }
        }

        return null;
    }

    @Override
    public void setChild(int pos, Element el) {
        // Inserts at pos and shifts later children right instead of overwriting; pos must be from
        // 0 to the current size.
        children.add(pos, el);
    }

    @Override
    public void addChild(Element el) {
        children.add(el);
    }

    @Override
    public void measureIn(FlowLayout layout) {
        int len = children.size();

        for (int i = 0; i < len; i++) {
            children.get(i).measureIn(layout);
        }
    }

    @Override
    public Element removeChild(int pos) {
        return children.remove(pos);
    }

    @Override
    public Element replaceChild(int cId, Element el) {
        // Uses the same matching as findChild. The replacement takes the old index, and when
        // nothing matches, el is not added and null is returned.
        boolean clickable = (el instanceof ClickableCell);
        Element child;
        int end = children.size();
        boolean isClickable;

        for (int k = 0; k < end; k++) {
            child = children.get(k);
            isClickable = (child instanceof ClickableCell);

            if (child.getCId() == cId && ((clickable && isClickable) || (!clickable && !isClickable))) {
                // Removing and then adding at k keeps the replacement at the same position in the
                // list.
                Element old = children.remove(k);
                children.add(k, el);
                return old;
            }
        }

        int len = children.size();

        for (int i = 0; i < len; i++) {
            child = children.get(i);

            if (child instanceof TreeNode) {
                Element replaced = ((TreeNode) child).replaceChild(cId, el);

                if (replaced != null) {
                    return replaced;
                }
            }
        }

        return null;
    }

    @Override
    public void clearChildren() {
        children.clear();
    }

    @Override
    public Element getChild(int pos) {
        return children.get(pos);
    }

    @Override
    public Element findChild(int cId) {
        // The one-argument lookup finds only children that are not ClickableCell.
        return findChild(cId, false);
    }

    @Override
    public int getCId() {
        return cId;
    }

    @Override
    public int getMaxWidth() {
        int total = 0;
        int w;
        int len = children.size();

        for (int i = 0; i < len; i++) {
            w = children.get(i).getMaxWidth();

            // -1 marks a child without a fixed width and adds nothing. Example: children with 40,
            // -1 and 60 give 100, and an empty list gives 0.
            if (w != -1) {
                total += w;
            }
        }

        return total;
    }

    @Override
    public int getMinWidth() {
        int maxWidth = 0;
        int len = children.size();

        for (int i = 0; i < len; i++) {
            // A child that reports -1 never raises the result above 0, so an empty list, or a list
            // of only -1 children, yields 0.
            maxWidth = Math.max(maxWidth, children.get(i).getMinWidth());
        }

        return maxWidth;
    }

    @Override
    public int getNumChilds() {
        return children.size();
    }

    @Override
    public ClientStyle getStyle() {
        return style;
    }

}
