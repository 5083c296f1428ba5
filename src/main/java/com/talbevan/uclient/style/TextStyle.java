/*
 * Holds fixed text appearance values (pixel size, color, bold, italic, underline) and copies them
 * onto an Android Paint. Sizes are picked by index from a shared static table and converted with
 * Launcher.toPixels. Each instance keeps the size it resolved when it was built, so setTextSizes
 * must run before styles are constructed. The shared base typeface is read only in applyTo, so
 * changing it affects styles that already exist.
 */
package com.talbevan.uclient.style;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.talbevan.uclient.Launcher;

public class TextStyle {
    private final int textSize;
    private final int color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;

    private static int[] textSizes = new int[]{14, 18, 22};
    private static Typeface typeface = Typeface.DEFAULT;

    /**
     * Built during class loading after the two fields above, so it takes the first entry of the
     * initial table and ignores later setTextSizes calls.
     */
    public static final TextStyle DEFAULT = new TextStyle(0, -16772830, false, false, false);

	public TextStyle(int textSize, int color, int typeface) {
        this.textSize = resolveSize(textSize);
		this.color = color;
		// Each flag is a bit of the style, so BOLD_ITALIC sets both.
		this.bold = (typeface & Typeface.BOLD) != 0;
		this.italic = (typeface & Typeface.ITALIC) != 0;
		this.underline = false;
	}

	public TextStyle(int textSize, int color, boolean bold, boolean italic, boolean underline) {
        this.textSize = resolveSize(textSize);
        this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
	}

    // The size index wraps around the configured text sizes.
    private int resolveSize(int sizeIndex) {
        // For example, index 4 with three sizes gives 4 % 3 = 1, which selects 18 before
        // conversion to pixels.
        return Launcher.toPixels(textSizes[sizeIndex % textSizes.length]);
    }

    public static void setTypeface(Typeface typeface) {
        TextStyle.typeface = typeface;
    }

    public static void applyTo(TextStyle style, Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(style.getColor());
        paint.setTextSize(style.getTextSize());
        paint.setSubpixelText(true);

        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        if (style.isUnderline()) paint.setUnderlineText(true);
        // Creates the bold or italic variant from the current shared base on every call.
        paint.setTypeface(Typeface.create(typeface, typefaceStyle));
    }

    public static void setTextSizes(int[] textSizes) {
        TextStyle.textSizes = textSizes;
    }

    public static void resetDefaults() {
        TextStyle.textSizes = new int[]{14, 18, 22};
        TextStyle.typeface = Typeface.DEFAULT;
    }

	public int getTextSize() {
		return textSize;
	}
	
	public int getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}
	
	public boolean isItalic() {
		return italic;
	}
	
	public boolean isUnderline() {
		return underline;
	}

    public int measureSpaceWidth() {
        Paint paint = new Paint();
        TextStyle.applyTo(this, paint);
        // The cast truncates the fractional width toward zero.
        return (int) paint.measureText(" ");
    }
}
