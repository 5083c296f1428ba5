/*
 * Arranges child views in horizontal lines that wrap when the next child would overflow the usable
 * width, and can paint a border or a one-pixel-inset stroke. Callers work in order: startLayout
 * resets the width, lines and children; addToLine or addViewFitted append children and open a new
 * line record when needed; newLine or setGravityAndRelayout force a break. Each line is an int
 * array in lines, and its child count maps the flat child list back to lines. onMeasure writes
 * each line's width and heights into its record, and onLayout reads them back to place children
 * with horizontal line gravity and baseline, centre, bottom or top alignment.
 */
package com.talbevan.uclient.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ui.Border;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays children out in lines, like flowing text, and can draw a border or a stroke.
 *
 */
public class FlowLayout extends ViewGroup {
    /**
     * One record per line, in child order; onMeasure and onLayout walk the children in order and
     * take index 0 of each record as how many of them belong to that line.
     */
    private final List<int[]> lines = new ArrayList<int[]>();
    /**
     * Copied into each new line record when it is created, so a change affects only lines started
     * afterwards.
     */
    private int currentGravity;
    /**
     * The value that startLayout resets currentGravity to.
     */
    private int initGravity = Gravity.LEFT;
    /**
     * The record that addChildToLine updates; it stays null until the first line is opened.
     */
    private int[] currentLine;
    private Border border;
    private boolean hasStroke;
    private Paint strokePaint;
    /**
     * When true, onMeasure takes the width spec size as it is instead of fitting the widest line.
     */
    private final boolean fillWidth;
    //result content height, set after call measure()
    private int contentHeight;
    //total width to layout
    private int width;
    //width used on the current line; starts at the total width so the first child opens a new line
    private int usedWidth;
    //space between lines
    private int lineSpacing = 1;
    //align children against the whole view height instead of their line
    private boolean singleLined;

    /**
     * Uses the launcher's shared context, so no context is passed in.
     */
    public FlowLayout(boolean fillWidth) {
    	super(Launcher.getContext());
        this.fillWidth = fillWidth;
    }

    /**
     * Children with a width of zero or less are dropped without being added. Example: usable width
     * 200, usedWidth 150 and child 80 give 230 > 200, so a new line starts and usedWidth becomes
     * 80. A child wider than the usable width is still added, on a line of its own.
     */
    private void addChildToLine(View view, int width, int leftPadding, int rightPadding, int childGravity) {
        if (width > 0) {
            if (usedWidth + width > this.width - leftPadding - rightPadding) {
                startNewLine(leftPadding, rightPadding);
            }
            currentLine[0]++;
            usedWidth += width;
            // Each added child overwrites the line's paddings, so the last child's choice decides
            // where onLayout starts the line.
            currentLine[5] = leftPadding;
            currentLine[6] = rightPadding;
            // The params carry the fixed width, which onMeasure applies EXACTLY, and the child
            // gravity, whose vertical bits onLayout reads.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = childGravity;
            super.addView(view, lp);
        }
    }

    /**
     * Measures with width capped at maxWidth and unbounded height, leaves the view measured, and
     * returns its width; addViewFitted sizes a child to its content this way.
     */
    public static int measureWidth(View view, int maxWidth) {
        view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }   

    /**
     * Values pass through Launcher.toPixels, and each side is only ever raised to that minimum,
     * never lowered.
     */
    public void setMinPadding(int left, int top, int right, int bottom) {
        left = Launcher.toPixels(left);
        right = Launcher.toPixels(right);
        top = Launcher.toPixels(top);
        bottom = Launcher.toPixels(bottom);
        setPadding(Math.max(getPaddingLeft(), left), Math.max(getPaddingTop(), top),
                Math.max(getPaddingRight(), right), Math.max(getPaddingBottom(), bottom));
    }

    public void addToLine(View view, int width) {
        addChildToLine(view, width, getPaddingLeft(), getPaddingRight(), 0);
    }

    public void addToLine(View view, int width, int childGravity) {
        addChildToLine(view, width, getPaddingLeft(), getPaddingRight(), childGravity);
    }

    /**
     * With ignorePadding the child is checked against the full width, and the line records zero
     * paddings, so onLayout starts it at x 0.
     */
    public void addToLine(View view, int width, boolean ignorePadding) {
        if (ignorePadding) {
            addChildToLine(view, width, 0, 0, 0);
        } else {
            addToLine(view, width);
        }
    }

    public int getAvailableWidth(boolean ignorePadding) {
        if (ignorePadding) {
            return width;
        } else {
            return width - getPaddingLeft() - getPaddingRight();
        }
    }

    /**
     * Stamps the new record with the current gravity and resets usedWidth. Called with no child
     * added afterwards, it leaves a zero-count line, which onMeasure gives a default height.
     */
    public void startNewLine(int leftPadding, int rightPadding) {
        //count child, gravity, width, height, height below baseline, left padding, right padding
        currentLine = new int[] { 0, currentGravity, 0, 0, 0, leftPadding, rightPadding };
        lines.add(currentLine);
        usedWidth = 0;
    }

    /**
     * Same as setMinPadding, but the values are used as given, without pixel conversion.
     */
    public void setMinPaddingValues(int left, int top, int right, int bottom) {
        setPadding(Math.max(getPaddingLeft(), left), Math.max(getPaddingTop(), top), Math.max(getPaddingRight(), right),
                Math.max(getPaddingBottom(), bottom));
    }

    /**
     * Sizes the child to its content, capped at the padded width, then appends it.
     */
    public void addViewFitted(View view) {
        int width = measureWidth(view, getAvailableWidth(false));
        addToLine(view, width);
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Must run before children are added: it sets the width that later adds wrap against, drops
     * every line and child, and restores the initial gravity.
     */
    public void startLayout(int width) {
        this.width = width;
        lines.clear();
        // Makes the first positive-width child overflow, so a line record exists before
        // addChildToLine touches currentLine.
        usedWidth = width;
        currentGravity = initGravity;
        removeAllViews();
    }

    /**
     * The gravity is captured when the new line is created, so it applies to this line and later
     * ones only.
     */
    public void setGravityAndRelayout(int gravity) {
        setCurrentGravity(gravity);
        newLine();
    }

    public void enableStroke(int strokeColor) {
        hasStroke = true;
        // A ViewGroup without a background skips onDraw unless drawing is switched on.
        setWillNotDraw(false);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
    }

    public Border getBorder() {
        return border;
    }

    public int getContentMaxWidth() {
        return getAvailableWidth(false);
    }

    /**
     * Offset of the next child within the current line, which is 0 right after startLayout because
     * usedWidth equals width. Throws ArithmeticException while width is 0.
     */
    public int getCurrLineOffsetX() {
        return usedWidth % width;
    }

    public int getCurrentGravity() {
        return currentGravity;
    }

    /**
     * A set border replaces the stroke. The stroke rectangle ends at width-1 and height-1 so its
     * right and bottom edges fall inside the view.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (border != null) {
            border.draw(canvas, getWidth(), getHeight());
        } else if (hasStroke) {
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, strokePaint);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // A negative top padding switches to vertical centring: contentHeight from onMeasure
        // (content plus both paddings) is centred in the measured height.
        int currentY = getPaddingTop();
        if (getPaddingTop() < 0) {
            currentY = (getMeasuredHeight() - contentHeight) / 2;
        }
        int childIndex = 0;
        for (int[] line : lines) {
            //child count
            int count = line[0];
            //gravity
            int lineGravity = line[1] & Gravity.HORIZONTAL_GRAVITY_MASK;
            int verticalLineGravity = line[1] & Gravity.VERTICAL_GRAVITY_MASK;
            //line width, height, container height (not include spacing)
            int lineWidth = line[2];
            int lineHeight = line[3];
            int lineContentHeight = line[4];

            int currentX = line[5];

            // Example: view width 300, paddings 10 and 10, line width 200. That gives
            // avaliableWidth 280, so CENTER_HORIZONTAL starts at 10 + 40 = 50 and RIGHT at 10 + 80
            // = 90.
            int avaliableWidth = (r - l) - currentX - line[6];

            if (lineGravity == Gravity.CENTER_HORIZONTAL) {
                currentX += (avaliableWidth - lineWidth) / 2;
            } else if (lineGravity == Gravity.RIGHT) {
                currentX += avaliableWidth - lineWidth;
            }

            // Consumes exactly count children from the shared index; hidden ones are skipped and
            // take no space.
            for (int k = childIndex + count; childIndex < k; childIndex++) {
                View child = getChildAt(childIndex);
                if (child == null || child.getVisibility() != View.VISIBLE)
                    continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
                // A child's own vertical gravity wins. Without one the line's vertical gravity
                // applies, and 0 means baseline alignment.
                int childVerticalGravity = childLayoutParams instanceof LinearLayout.LayoutParams ?
                        ((LinearLayout.LayoutParams) childLayoutParams).gravity & Gravity.VERTICAL_GRAVITY_MASK : 0;
                if (childVerticalGravity == 0) {
                    childVerticalGravity = verticalLineGravity;
                }
                int top;
                // Single-lined mode aligns against the whole measured height instead of the line's
                // height, then still adds currentY.
                if (singleLined) {
                    if (childVerticalGravity == Gravity.CENTER_VERTICAL) {
                        top = (getMeasuredHeight() - childHeight) / 2;
                    }
                    else if (childVerticalGravity == Gravity.BOTTOM) {
                        top = getMeasuredHeight() - childHeight;
                    }
                    else if (childVerticalGravity == 0) {
                        // no gravity: align on the baseline
                        if (child.getBaseline() > 0) {
                            top = getMeasuredHeight() - child.getBaseline();
                        }
                        else {
                            top = getMeasuredHeight() - childHeight;
                        }
                    }
                    else {
                        // TOP_GRAVITY:
                        top = 0;
                    }
                    top += currentY;
                }
                else {
                    // lineHeight is the tallest baseline (or the full height of children without
                    // one) and lineContentHeight the deepest part below a baseline. Baseline
                    // children line up at y lineHeight, and children without a baseline sit on it.
                    // CENTER_VERTICAL centres over both parts: lineHeight 20, below part 6 and
                    // child 10 give top 8.
                    if (childVerticalGravity == Gravity.CENTER_VERTICAL) {
                        top = (lineHeight + lineContentHeight - childHeight) / 2;
                    }
                    else if (childVerticalGravity == Gravity.BOTTOM) {
                        // BOTTOM puts the child's bottom on the baseline, not under the
                        // below-baseline part.
                        top = lineHeight - childHeight;
                    }
                    else if (childVerticalGravity == 0) {
                        // no gravity: align on the baseline
                        if (child.getBaseline() > 0) {
                            top = lineHeight - child.getBaseline();
                        }
                        else {
                            top = lineHeight - childHeight;
                        }
                    }
                    else {
                        // TOP_GRAVITY:
                        top = 0;
                    }
                    top += currentY;
                }
                child.layout(currentX, top, currentX + childWidth, top + childHeight);
                currentX += childWidth;
            }
            // Lines that measured zero height add neither height nor spacing here.
            if (lineHeight > 0) {
                currentY += lineHeight + lineContentHeight + lineSpacing;
            }
        }
    }

    /**
     * Measures each child at its fixed width with unbounded height. It writes each line's width,
     * baseline height and below-baseline height back into its record, and sums the lines with
     * lineSpacing between them.
     */
    @SuppressWarnings("fallthrough")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int height = 0;
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED); 
        int maxChildWidth = 0;
        int childIndex = 0;
        for (int i = 0, k = lines.size(); i < k; i++) {
            int[] line = lines.get(i);
            int count = line[0];
            int endIndex = childIndex + count;

            int lineWidth = 0;
            int lineHeight = 0;
            int remainingLineHeight = 0;
            // An empty line from newLine still takes Fonts.defaultFont's height, so it acts as a
            // blank line.
            if (count > 0) {
                for (; childIndex < endIndex; childIndex++) {
                    View child = getChildAt(childIndex);
                    if (child == null || child.getVisibility() != View.VISIBLE)
                        continue;

                    LayoutParams lp = child.getLayoutParams();
                    // Children without layout params are not measured here and add nothing to the
                    // line.
                    if (lp == null) {
                        continue;
                    }
                    child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), heightSpec);

                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();

                    int baseline = child.getBaseline();
                    lineWidth += childWidth;
                    // Example: a child 30 tall with baseline 22 raises lineHeight to at least 22
                    // and the below part to at least 8. A child 25 tall with no baseline counts
                    // its full 25 in lineHeight.
                    if (baseline > 0) {
                        lineHeight = Math.max(lineHeight, baseline);
                        remainingLineHeight = Math.max(remainingLineHeight, childHeight - baseline);
                    } else {
                        lineHeight = Math.max(lineHeight, childHeight);
                    }
                }
            } else {            
                lineHeight = Fonts.defaultFont.getHeight(); 
                remainingLineHeight = 0;
                lineWidth = 0;               
            }

            line[2] = lineWidth;
            line[3] = lineHeight;
            line[4] = remainingLineHeight;
            maxChildWidth = Math.max(maxChildWidth, lineWidth);

            height += lineHeight + remainingLineHeight + lineSpacing;
            childIndex = endIndex;
        }
        // Removes the spacing added after the last line; with no lines the total ends at
        // -lineSpacing.
        height -= lineSpacing;

        int resultWidth = fillWidth ? measuredWidth : 
                ScrollContainer.resolveSize(widthMeasureSpec, maxChildWidth + getPaddingLeft() + getPaddingRight());
        int resultHeight = height + getPaddingTop() + getPaddingBottom();
        // Stored before the minimum-height and spec adjustments, so onLayout centres the actual
        // content.
        contentHeight = resultHeight;
        int foregroundMinHeight = getSuggestedMinimumHeight();
        if (resultHeight < foregroundMinHeight) {
            resultHeight = foregroundMinHeight;
        }
        // The suggested minimum was applied first, so AT_MOST can still cut below it and EXACTLY
        // overrides it, while UNSPECIFIED keeps the computed value.
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                if (resultHeight > maxHeight) {
                    resultHeight = maxHeight;
                }
            //no break here
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.EXACTLY:
                resultHeight = maxHeight;
                break;
            default:
                break;
        }

        int foregroundMinWidth = getSuggestedMinimumWidth();
        if (resultWidth < foregroundMinWidth) {
            resultWidth = foregroundMinWidth;
        }
        setMeasuredDimension(resultWidth, resultHeight);
    }

    public void newLine() {
        startNewLine(getPaddingLeft(), getPaddingRight());
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * A set border gets this view through applyPadding; clearing it leaves the current padding
     * unchanged.
     */
    public void setBorder(Border border) {
        this.border = border;
        if (border != null) {
            border.applyPadding(this);
        }
    }

    public void setCurrentGravity(int currentGravity) {
        this.currentGravity = currentGravity;
    }

    public void setInitGravity(int initGravity) {
        this.initGravity = initGravity;
    }

    /**
     * Extra pixels between lines, 1 by default.
     */
    public void setInterLine(int interLine) {
        lineSpacing = interLine;
    }

    public void setSingleLined(boolean singleLined) {
        this.singleLined = singleLined;
    }
}
