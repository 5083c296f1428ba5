package com.talbevan.uclient.ui;

import com.talbevan.uclient.style.FlowLayout;

/**
 * Lays its ColspanCell children out in rows. A row ends once the spans of its cells reach the
 * column count, and all cells of a row get the height of the tallest. The columns come either
 * from setGrid, as percentages of the width, or from setCellWidth, as many columns of about that
 * width as fit.
 */
public class GridPanel extends TreeNodeView {

    private int cellWidth;
    private boolean ignoreScreenOffset;
    private int[] percents;

    /**
     * fillWidth makes the grid as wide as the space given to it, not as its widest row.
     */
    public GridPanel(int cId, ClientStyle style, boolean fillWidth) {
        super(cId, style, fillWidth);
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    /**
     * When set, the grid ignores the side padding of the layout it is placed in.
     */
    public void setIgnoreScreenOffset(boolean ignoreScreenOffset) {
        this.ignoreScreenOffset = ignoreScreenOffset;
    }

    /**
     * One percentage per column; columns of 0 share what the others leave. The row count is not
     * needed, since the rows follow from the spans of the cells.
     */
    public void setGrid(int columns, int rows, int[] percents) {
        this.percents = percents;
    }

    public void addCell(Element cell) {
        addChild(cell);
    }

    private int[] columnWidths(int width) {
        if (percents != null) {
            final int[] widths = new int[percents.length];
            int rest = width;
            int free = 0;
            for (int i = 0; i < percents.length; i++) {
                if (percents[i] > 0) {
                    widths[i] = width * percents[i] / 100;
                    rest -= widths[i];
                } else {
                    free++;
                }
            }
            for (int i = 0; i < percents.length; i++) {
                if (percents[i] <= 0) {
                    widths[i] = rest / free;
                }
            }
            return widths;
        }
        // Example: width 500 and cell width 150 give three columns of 166.
        final int count = cellWidth > 0 ? Math.max(1, width / cellWidth) : 1;
        final int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = width / count;
        }
        return widths;
    }

    /**
     * Columns past the last one add nothing, so a span reaching beyond the grid is cut at its edge.
     */
    private static int spanWidth(int[] widths, int from, int span) {
        int width = 0;
        for (int i = from; i < from + span && i < widths.length; i++) {
            width += widths[i];
        }
        return width;
    }

    @Override
    public void measureIn(FlowLayout layout) {
        final int width = layout.getAvailableWidth(ignoreScreenOffset);
        startLayout(width);
        final int[] widths = columnWidths(getContentMaxWidth());
        final int n = getNumChilds();
        int first = 0;
        while (first < n) {
            int end = first;
            int column = 0;
            while (end < n && column < widths.length) {
                column += ((ColspanCell) getChild(end)).getColspan();
                end++;
            }
            // The first pass finds the height of the row, the second lays the cells out with it.
            int rowHeight = 0;
            column = 0;
            for (int i = first; i < end; i++) {
                final ColspanCell cell = (ColspanCell) getChild(i);
                cell.layoutSingle(spanWidth(widths, column, cell.getColspan()));
                rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
                column += cell.getColspan();
            }
            newLine();
            column = 0;
            for (int i = first; i < end; i++) {
                final ColspanCell cell = (ColspanCell) getChild(i);
                final int w = spanWidth(widths, column, cell.getColspan());
                cell.layoutSpanned(w, rowHeight);
                addToLine(cell, w);
                column += cell.getColspan();
            }
            first = end;
        }
        layout.addToLine(this, width, ignoreScreenOffset);
    }
}
