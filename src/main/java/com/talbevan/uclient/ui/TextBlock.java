/*
 * A run of text that breaks itself into TextLabel pieces while it is measured into a flow layout,
 * wrapping at spaces or, for a word wider than a line, between characters. With an action set, the
 * pieces act as one link: pressing any of them shows all as pressed, and release opens the action
 * through the launcher's controller. Scripts can read or replace the text and set the action
 * through callObject; new text appears at the next measureIn.
 */
package com.talbevan.uclient.ui;

import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.StringValue;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.TextLabel;
import com.talbevan.uclient.style.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class TextBlock implements View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, Element, NativeObject {
	private int ascent, descent;
	private int lineY = 0;
	private final Paint textPaint = new Paint();
	private final Paint focusPaint = new Paint();
	private final ClientStyle style;
	private String text;
	private String action;
	
	private final List<TextLabel> lines = new ArrayList<TextLabel>();
	private final TextStyle textStyle;
	
	public TextBlock(ClientStyle style, String text, TextStyle defaultStyle) {
		this.style = style;
		this.text = text;
		this.textStyle = defaultStyle;
		
		initPaints();
	}
	
	/**
	 * Returns the index just past the first space, comma, period, ! or ? at or after start, or len
	 * if there is none; for "Hi, you" it returns 3 from 0, then 4 from 3.
	 */
	private int nextWordEnd(String str, int start, final int len) {
		for (; start < len; start++) {
			final char charAt = str.charAt(start);
			if (charAt == ' ' || charAt == ',' || charAt == '.' || charAt == '!' || charAt == '?') {
				start++;
				break;
			}
		}
		return start;
	}

	private void setLinesPressed(boolean b) {
		for (TextLabel l : lines) {
			l.setPressed(b);
		}
	}

	/**
	 * Writes the character count to out[0] and the pixel width to out[1]. On overflow, it breaks
	 * after the last space, including that space's width, or, with wrapAtSymbol, before the
	 * overflowing character; otherwise it runs past the limit. For example, with all widths 10, a
	 * limit of 45 and "ab cd", width 50 at d gives {3, 30}.
	 */
	private void measureLine(int[] out, String str, float[] widths, int startIndex, int layoutWidth, boolean wrapAtSymbol) {
		float width = 0;
		int lastSpaceIndex = -1;
		float lastSpaceEnd = 0;
		
		int end = startIndex;
		for (; end < widths.length; end++) {
			final float currWidth = width + widths[end] * textPaint.getTextScaleX();
			
			if (currWidth > layoutWidth) {
				if (lastSpaceIndex > -1) {
					out[0] = lastSpaceIndex+1 - startIndex;
					out[1] = (int) lastSpaceEnd;
					return;
				}

				if (wrapAtSymbol) {
					out[0] = end - startIndex;
					out[1] = (int) width;
					return;
				}
			}
			
			if (str.charAt(end) == ' ') {
				lastSpaceIndex = end;
				lastSpaceEnd = currWidth;
			}
			
			width = currWidth;
		}
		
		out[0] = widths.length - startIndex;
		out[1] = (int) width;
	}
	
	private void initPaints() {
		TextStyle.applyTo(textStyle, textPaint);
		focusPaint.setColor(style.getLinkHighlightColor());
		final Paint.FontMetricsInt fmInt = textPaint.getFontMetricsInt();
		// top is negative above the baseline, so negating it gives a positive ascent.
		ascent = -fmInt.top;
		descent = fmInt.bottom;
	}
	
	private void setupFocus() {
		// Only the first piece is focusable, so the link is a single focus stop; its focus change
		// presses every piece.
		final TextLabel label = lines.get(0);
		label.setFocusable(true);
		label.setOnFocusChangeListener(this);
		
		for (int i = 0, s = lines.size(); i < s; i++) {
			final TextLabel line = lines.get(i);

			line.setOnTouchListener(this);
			line.setOnKeyListener(this);
		}
	}
	
	@Override
	public int callInt(Interpreter interpreter, String functionName,
			int hash, Node[] parameters) {
		// No function here returns an int, so every call is rejected.
		throw new IllegalArgumentException();
	}
	
	@Override
	public Object callObject(Interpreter interpreter, String functionName,
			int hash, Node[] parameters) {
		// functions are dispatched by the hash of their name
		switch (hash) {
			case -768728284:
				this.text = parameters[0].evaluate(interpreter).toString();
				return null;
				
			case 1589433776:
				return new StringValue(text);
				
			case 1984749436:
				setAction(parameters[0].evaluate(interpreter).toString());
				return null;
				
			default:
				throw new IllegalArgumentException();
		}
	}
	
	private void activate() {
		Launcher.getController().handleUrl(action);
	}
	
	public Paint getTextPaint() {
		return textPaint;
	}
	
	public void setLineY(int lineY) {
		this.lineY = lineY;
	}
	
	@Override
	public void measureIn(FlowLayout layout) {
		lines.clear();
		
		final float[] widths = new float[text.length()];
		textPaint.getTextWidths(text, widths);
		final int layoutWidth = layout.getContentMaxWidth();
		// Empty text, or a first character wider than the content area, adds no pieces.
		if (widths.length == 0 || layoutWidth < widths[0]) {
			return; //nothing to display
		}
		
		int left = layout.getCurrLineOffsetX();
		
		final int vPad = Launcher.toPixels(3);
		final int hPad;
		// Links shorter than three characters get 14 dp of extra horizontal padding, split evenly
		// on both sides.
		if (action == null || text.length() >= 3) {
			hPad = 0;
		} else {
			hPad = Launcher.toPixels(14);
		}
		
		final int[] result = new int[2];
		TextLabel l;
		for (int mIndex = 0; mIndex < text.length();) {
			measureLine(result, text, widths, mIndex, layoutWidth - left - hPad, false);
			// A width beyond the full line means a spaceless run that no line can hold, so it is
			// measured again to break between characters. A piece that only misses the rest of the
			// current line moves to a new line and is measured against the full width.
			if (result[1] > layoutWidth) {
				measureLine(result, text, widths, mIndex, layoutWidth - left - hPad, true);
			} else if (result[1] + left + hPad > layoutWidth) {
				layout.newLine();
				measureLine(result, text, widths, mIndex, layoutWidth - hPad, false);
			}
			
			l = new TextLabel(this, text, mIndex, mIndex + result[0], result[1]);
			layout.addToLine(l, result[1] + hPad, lineY);
			
			mIndex += result[0];
			
			// Pieces are kept, padded and wired for input only when an action is set.
			if (this.action != null && this.action.length() > 0) {
				l.setPadding(hPad / 2, vPad, hPad / 2, vPad);
				lines.add(l);
			}
			
			// Only the first piece can start mid-line.
			left = 0;
		}
		
		if (lines.size() > 0) {
			setupFocus();
		}
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public Paint getFocusPaint() {
		return focusPaint;
	}

	public int getAscent() {
		return ascent;
	}
	
	public int getDescent() {
		return descent;
	}

	@Override
	public int getCId() {
		return -1;
	}
	
	@Override
	public int getMaxWidth() {
		// The whole text on one line, plus one pixel for the width truncated to an int.
		return (int) textPaint.measureText(text) + 1;
	}

	@Override
	public int getMinWidth() {
		int minWidth = 0;
		int mLen = text.length();
		
		// The widest word, with its trailing separator attached by nextWordEnd, is the narrowest
		// width that keeps every word whole.
		for (int iStart = 0; iStart < mLen;) {
			final int end = nextWordEnd(this.text, iStart, mLen);
			final int segWidth = (int) textPaint.measureText(this.text, iStart, end);
			if (segWidth > minWidth) {
				minWidth = segWidth;
			}
			iStart = end;
		}
		
		return minWidth;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		setLinesPressed(hasFocus);
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// The pressed look shows on key down, and the action opens on key up.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			final int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				setLinesPressed(true);
				return true;
			}

			if (action == KeyEvent.ACTION_UP) {
				setLinesPressed(false);
				activate();
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking removes the pointer index bits from the action; returning true for every event
		// means the piece consumes all touches.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			setLinesPressed(true);
		} else if (action == MotionEvent.ACTION_UP) {
			setLinesPressed(false);
			activate();
		}
		
		return true;
	}
}
