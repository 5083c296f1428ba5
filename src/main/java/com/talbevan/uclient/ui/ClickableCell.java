/*
 * A layout cell that measures its children inside a flow layout. Once setStyle gives it a link, it
 * becomes a focusable, clickable block that opens that link through the launcher's controller.
 * While focused or pressed, it draws a highlight from its skin or a plain fill instead of its
 * normal content. Constructor arguments, background, link style and the press setting are kept in
 * fields so the copy constructor can rebuild an equivalent cell.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

public class ClickableCell extends TreeNodeView implements View.OnClickListener {
	
	private Paint fillPaint;
	private int paintColor, backgroundColor;
	private Border skin;
	private String link;
	private boolean leftAligned = false;
	private boolean pressDispatchDisabled = true;
	private final Border borderDrawable;
	private final boolean borderEnabled;
	
	public ClickableCell(int cId, ClientStyle style, Border border, boolean enabled) {
		super(cId, style, true);
		this.borderDrawable = border;
		this.borderEnabled = enabled;
		setBorder(border);
	}
	
	/**
	 * Копирующий конструктор. Создаёт блок, который идентичен переданному по конструктору.
	 * @param other
	 */
	public ClickableCell(ClickableCell other) {
		this(other.getCId(), other.getStyle(), other.borderDrawable, other.borderEnabled);
		setVisible(other.isVisibleFlag());
		
		setBackgroundColor(other.backgroundColor);
		final String link = other.link;
		if (link != null) {
			setStyle(link, other.paintColor, other.skin);
		}
		
		this.pressDispatchDisabled = other.pressDispatchDisabled;
		
		// Copies always align left and ignore the gravity the surrounding layout would give them.
		leftAligned = true;
	}

	/**
	 * Получить требуемую ширину ячейки.
	 * @param inWidth входная ширина колонки. Если border - PaddedBox, то в нём
	 * измеряется добавочное значение и получается минимальная допустимая ширина и высота.
	 * @return результирующая ширина
	 */
	public int measureWidth(int inWidth) {
		//set minimal width and height due border
		final Border border = getBorder();
		// A PaddedBox border caps the width and sets the minimum size; for example, inWidth 300
		// with a box 120 wide gives 120. Any other border leaves inWidth as it was.
		if (border instanceof PaddedBox) {
			final PaddedBox borderPad = (PaddedBox) border;
			inWidth = Math.min(inWidth, borderPad.getWidth());
			final int overHeight = borderPad.getHeight();
			
			setMinimumWidth(inWidth);
			setMinimumHeight(overHeight);
		}
		
		startLayout(inWidth);
		// Passing this cell as the layout lays out its own children within the width set by
		// startLayout.
		super.measureIn(this);
		
		return inWidth;
	}
	
	@Override
	public void measureIn(FlowLayout layout) {
		//set width and height due border
		final int width = layout.getAvailableWidth(borderEnabled);

		setInitGravity(leftAligned ? Gravity.LEFT : layout.getCurrentGravity());
		layout.addToLine(this, measureWidth(width), borderEnabled);
		// Handing the cell's resulting gravity back to the parent makes it carry over to the items
		// placed after this cell.
		layout.setCurrentGravity(getCurrentGravity());
	}
	
	public final void setStyle(String link, int color, Border imgBorder) {
		this.link = link;
		this.paintColor = color;
		this.skin = imgBorder;
		// A fill paint is made only when there is no skin; with a skin, onDraw draws the skin
		// instead.
		if (skin == null) {
			fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(color);
		}

		// Drawing must be enabled for onDraw to run; focusable plus the click listener let the
		// cell respond to keys and taps.
		setWillNotDraw(false);
		setFocusable(true);
		setOnClickListener(this);
	}
	
	public boolean isVisibleFlag() {
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// The pressed state reaches children only after setDispatchPressedDisabled(false); by
		// default it stops at this cell.
		if (!pressDispatchDisabled) {
			super.dispatchSetPressed(pressed);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (link != null && link.length() > 0) {
			Launcher.getController().handleUrl(link);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		boolean drawPaint = isFocused() || isPressed();
		
		final int width = getWidth();
		final int height = getHeight();
		
		if (drawPaint) {
			if (skin != null) {
				skin.draw(canvas, width, height);
			} else if (fillPaint != null) {
				canvas.drawRect(0, 0, width-1, height-1, fillPaint);
			}
	    } else {
	    	super.onDraw(canvas);
	    }
	}
	
	@Override
	public final void setBackgroundColor(int backColor) {
		super.setBackgroundColor(backColor);
		this.backgroundColor = backColor;
	}
	
	public void setDispatchPressedDisabled(boolean b) {
		this.pressDispatchDisabled = b;
	}
	
	public final void setVisible(boolean visible) {
		// A hidden cell uses GONE, so it takes no space in layout.
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
