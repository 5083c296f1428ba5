package com.talbevan.uclient.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.talbevan.uclient.Launcher;

/**
 * A set of smiles cut from one image: each text code stands for the part of the image at x, y with
 * the given width and height. The image arrives through setImage; until then no code is replaced.
 */
public class Smiles implements ImageTarget {

	private final String[] codes;
	private final short[] xs;
	private final short[] ys;
	private final byte[] widths;
	private final byte[] heights;
	private String imageSource;
	private CachedBitmap image;

	/**
	 * The style, the last two byte arrays and the three strings have no use here.
	 */
	public Smiles(ClientStyle style, String[] codes, short[] xs, short[] ys, byte[] widths,
			byte[] heights, byte[] unused1, byte[] unused2, String unused3, String unused4,
			String unused5) {
		this.codes = codes;
		this.xs = xs;
		this.ys = ys;
		this.widths = widths;
		this.heights = heights;
	}

	/**
	 * Names the image the loader delivers to setImage.
	 */
	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	@Override
	public void setImage(CachedBitmap image) {
		// The keep-alive placeholder is not cut into smiles.
		if (image.isKeepAlive()) return;
		this.image = image;
	}

	/**
	 * Drops the smile spans the text had and marks every code again, the longest code winning
	 * where several start at the same place.
	 */
	public void applyTo(Spannable text) {
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			text.removeSpan(span);
		}
		BitmapDrawable sheet = image != null ? image.toDrawable() : null;
		if (sheet == null) {
			return;
		}
		String s = text.toString();
		for (int i = 0; i < s.length();) {
			int found = -1;
			for (int k = 0; k < codes.length; k++) {
				if (codes[k].length() > 0 && s.startsWith(codes[k], i)
						&& (found == -1 || codes[k].length() > codes[found].length())) {
					found = k;
				}
			}
			if (found == -1) {
				i++;
				continue;
			}
			Bitmap part = Bitmap.createBitmap(sheet.getBitmap(), xs[found], ys[found], widths[found], heights[found]);
			BitmapDrawable drawable = new BitmapDrawable(Launcher.getAppResources(), part);
			drawable.setBounds(0, 0, widths[found], heights[found]);
			text.setSpan(new ImageSpan(drawable), i, i + codes[found].length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			i += codes[found].length();
		}
	}
}
