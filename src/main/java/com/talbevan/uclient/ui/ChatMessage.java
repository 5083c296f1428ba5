/*
 * Lays out a chat text as a column of wrapped TextLine children plus image children, and draws a
 * highlight behind them while pressed. Layout needs a font. measureIn or setFont clears the
 * children, starts a layout at wrapWidth, hands the message to the HTML tag handler and then
 * measures the children into this view. wrapText, placeSegment and addLine are the methods here
 * that append children during that pass. A fixed-width instance lays itself out at once in
 * setFont, while others wait for the parent FlowLayout to call measureIn.
 */
package com.talbevan.uclient.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

public class ChatMessage extends TreeNodeView implements FontHolder {

	private ScriptPanel screen;

	private BitmapFont font;

	private Paint focusPaint;

	private String nick;
	private int nickColor;

	private int flag;
	private final boolean fixedWidth;

	private long authorId;

	private int actualWidth;

	private boolean splitByWord;
	private int wrapWidth;
	private final String message;

	public ChatMessage(int cId, ClientStyle style, String text, int flag) {
		super(cId, style, true);
		message = text;
		splitByWord = flag == 2;
		fixedWidth = false;
		setTag(this);
	}

	public ChatMessage(ClientStyle style, String text, int flag, int wrapWidth) {
		super(-1, style, true);
		message = text;
		splitByWord = flag == 2;
		if (wrapWidth < 0)
			this.wrapWidth = Integer.MAX_VALUE / 2;
		else
			this.wrapWidth = wrapWidth;
		fixedWidth = true;
		setTag(this);
	}

	private void addLine(String string, int from, int to, int color,
			int width, int gravity) {
		TextLine line = new TextLine(string, from, to, font, color, width);
		line.setVerticalGravity(gravity);
		addChild(line);
		// actualWidth keeps the widest line added so far, and Placement uses it for horizontal
		// alignment.
		actualWidth = Math.max(actualWidth, width);
	}

	public int placeSegment(ImageWidget image, int width, int currentX) {
		// the segment goes to a new line when it does not fit
		int nextX = (currentX + width > this.wrapWidth - getPaddingLeft()
				- getPaddingRight() ? 0 : currentX) + width;

		addChild(image);

		return nextX;
	}

	/**
	 * Returns the x where the last line ends, so the next segment can continue from it; x is where
	 * the first line starts. Take advance 6, maxWidth 20, word splitting on and the text "ab cd".
	 * The space leaves currentX at 18 and the break index at 3. "c" would reach 24, so "ab "
	 * becomes a line of width 18 and "cd" starts the next line, and the call returns 12.
	 */
	public int wrapText(String newMessage, int color, int x, int vGravity) {
		int maxWidth = wrapWidth - getPaddingLeft() - getPaddingRight();

		int currentX = x;
		int lastBreakIndex = -1;
		int lastBreakX = 0;
		int start = 0;

		for (int i = 0; i < newMessage.length(); i++) {
			char c = newMessage.charAt(i);
			int w = font.getAdvance(c);

			if (currentX + w > maxWidth) { // line break
				if (splitByWord && lastBreakIndex > -1) {
					// rollback to last break position
					addLine(newMessage, start, lastBreakIndex, color,
							lastBreakX - x, vGravity);

					start = lastBreakIndex;
					lastBreakIndex = -1;

					// Characters after the break move to the new line, so only their width beyond
					// lastBreakX carries over, plus the current character.
					currentX -= lastBreakX;
					currentX += w;

					x = 0;
				} else {
					addLine(newMessage, start, i, color, currentX - x,
							vGravity);

					start = i;
					currentX = w;
					x = 0;
				}
			} else {
				currentX += w;
			}

			if (c == ' ') {
				lastBreakIndex = i + 1;
				lastBreakX = currentX;
			}
		}

		if (start < newMessage.length()) {
			addLine(newMessage, start, newMessage.length(), color,
					currentX - x, vGravity);
		}

		return currentX;
	}

	@Override
	public void measureIn(FlowLayout layout) {
		if (font == null)
			return;
		wrapWidth = layout.getContentMaxWidth();
		// Children are cleared before begin, so each pass starts from no lines.
		clearChildren();
		startLayout(wrapWidth);

		Launcher.getHtmlTagHandler().begin(message, this);

		super.measureIn(this);

		layout.addViewFitted(this);
	}

	public void setNick(String nick, int nickColor) {
		this.nick = nick;
		this.nickColor = nickColor;
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// the pressed state is not passed on to the children
	}

	public int getActualWidth() {
		return actualWidth;
	}

	public long getAuthorId() {
		return authorId;
	}

	@Override
	public int getBaseline() {
		if (font != null)
			return font.getLineHeight() - font.getAscent();
		return super.getBaseline();
	}

	public int getFlag() {
		return flag;
	}

	@Override
	public int getMaxWidth() {
		return Launcher.getContentWidth();
	}

	public String getMessage() {
		return message;
	}

	@Override
	public int getMinWidth() {
		return getMaxWidth() / 3;
	}

	public String getNick() {
		String escapedNick = nick != null ? Launcher.getHtmlParser()
				.escape(nick) : null;
		// Only the low 24 bits of the color are written, so 0xFF3366CC gives 3366cc.
		return "<font color=\""
				+ Integer.toHexString(0x00FFFFFF & nickColor) + "\">" + escapedNick
				+ "</font>";
	}

	public String getSimpleNick() {
		return nick;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean pressed = isPressed();
		if (pressed && focusPaint != null) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), focusPaint);
		}
		super.onDraw(canvas);
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setFocusColor(int focusColor) {
		// A ViewGroup skips onDraw unless this flag is cleared, and onDraw is where the highlight
		// is painted.
		setWillNotDraw(false);
		setFocusable(true);

		focusPaint = new Paint();
		focusPaint.setColor(focusColor);
		focusPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void setFont(BitmapFont theFont) {
		this.font = theFont;

		if (fixedWidth) {
			// same as measureIn(this) but forcing layout and update screen
			clearChildren();
			startLayout(wrapWidth);
			setMinimumWidth(wrapWidth);

			Launcher.getHtmlTagHandler().begin(message, this);

			super.measureIn(this);

			// Width is capped at wrapWidth and height is left free. The view is then placed at the
			// origin, so it has a size without a parent layout pass.
			measure(View.MeasureSpec.makeMeasureSpec(wrapWidth,
					View.MeasureSpec.AT_MOST), View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

			screen = Launcher.getController().getActiveScreen();
			if (screen != null)
				screen.invalidateImageBox();
		} else {
			if (screen != null) {
				screen.refresh();
			} else
				Launcher.getController().redrawActive();
		}

	}

	/**
	 * Screen to refresh once the font has been set.
	 */
	public void setScreen(ScriptPanel screen) {
		this.screen = screen;
	}

	public void setSplitByWord(boolean splitByWord) {
		this.splitByWord = splitByWord;
	}
}
