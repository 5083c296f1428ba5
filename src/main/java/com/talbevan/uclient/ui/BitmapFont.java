/*
 * Draws text from a glyph atlas bitmap whose layout comes from an AnimationData record, and
 * exposes line height and text width to scripts through NativeObject. The constructor reads the
 * metrics and builds the character-to-glyph map in loadGlyphs. measureText and drawText then walk
 * a string with the same per-glyph advance, so a measured width matches the drawn one. A character
 * without an entry uses the chosen fallback glyph, or is skipped when there is none.
 */
package com.talbevan.uclient.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talbevan.uclient.protocol2.AnimationData;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.NativeObject;

import java.util.HashMap;
import java.util.Map;

public class BitmapFont implements NativeObject {

	/**
	 * Each value holds atlas x, atlas y, glyph width and the extra spacing after the glyph, in
	 * that order.
	 */
	private final Map<Character, short[]> glyphs = new HashMap<Character, short[]>();
	private short[] fallbackGlyph;
	private final int lineHeight, ascent;

	private final Bitmap bitmap;
	private final boolean alphaMask;
	private Paint paint;

	public BitmapFont(AnimationData fontData, Bitmap bitmap) {
		// Type 0 uses the bitmap as an alpha mask tinted with the requested color. Other types
		// draw it with its own colors. The flags and delay fields carry line height and ascent.
		this.alphaMask = fontData.getType() == 0;
		this.lineHeight = fontData.getFlags();
		this.ascent = fontData.getDelay();
		loadGlyphs(fontData);

		if (alphaMask) {
			paint = new Paint();
			this.bitmap = bitmap.extractAlpha();
		} else
			this.bitmap = bitmap;
	}

	private void loadGlyphs(AnimationData fontData) {
		char[] map = fontData.getName().toCharArray();
		int fallbackCode = fontData.getDuration();
		short[] x = fontData.getXs();
		short[] y = fontData.getYs();
		byte[] w = fontData.getOffsets();
		byte[] s = fontData.getAlphas();

		for (int i = 0; i < map.length; i++) {
			// The four arrays are read at index i, so each must be at least as long as the name.
			short[] coords = new short[] { x[i], y[i], w[i], s[i] };
			glyphs.put(map[i], coords);

			// fallbackCode is an index into the name, not a character code. Out of range,
			// fallbackGlyph stays null and glyphFor returns null for unmapped characters, which are
			// then neither measured nor drawn.
			if (fallbackCode == i)
				fallbackGlyph = coords;
		}
	}

	private short[] glyphFor(char c) {
		short[] glyph = glyphs.get(c);
		if (glyph == null)
			glyph = fallbackGlyph;
		return glyph;
	}

	public int getAscent() {
		return ascent;
	}

	public int getAdvance(char c) {
		short[] glyph = glyphFor(c);
		// Advance is width plus spacing, so width 6 and spacing 1 give 7. An unmapped character
		// with no fallback adds 0.
		return glyph == null ? 0 : glyph[2] + glyph[3];
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int measureText(String text) {
		int totalWidth = 0;

		for (int i = 0; i < text.length(); i++) {
			totalWidth += getAdvance(text.charAt(i));
		}

		return totalWidth;
	}

	public void drawText(Canvas canvas, String text, int start, int end,
			int color) {
		int curX = 0;

		for (int i = start; i < end; i++) {
			short[] glyph = glyphFor(text.charAt(i));
			if (glyph == null)
				continue;
			int x = glyph[0];
			int y = glyph[1];
			int w = glyph[2];
			int a = glyph[3];
			canvas.save();
			// The clip keeps neighbouring atlas glyphs out of this cell. Shifting by (curX - x,
			// -y) puts atlas point (x, y) at (curX, 0): a glyph at (40, 12) drawn at curX 10 puts
			// the bitmap origin at (-30, -12).
			canvas.clipRect(curX, 0, curX + w, lineHeight);

			if (alphaMask) {
				paint.setColor(color);
				canvas.drawBitmap(bitmap, curX - x, -y, paint);
			} else {
				canvas.drawBitmap(bitmap, curX - x, -y, null);
			}

			canvas.restore();

			curX += w + a;
		}
	}

	@Override
	public int callInt(Interpreter interpreter, String caller, int methodHash,
			Node[] args) {
		switch (methodHash) {
		case 474985501:
			return lineHeight;

		case -1518059467:
			String text = args[0].evaluate(interpreter).toString();
			return measureText(text);
		}

		// An unknown method hash is rejected here, and callObject inherits this because it only
		// boxes the int result.
		throw new IllegalArgumentException();
	}

	@Override
	public Object callObject(Interpreter interpreter, String caller,
			int methodHash, Node[] args) {
		int res = callInt(interpreter, caller, methodHash, args);
		return res;
	}

}
