/*
 * Holds a bitmap either as a ready Bitmap or as encoded bytes that are decoded on first use. It
 * also keeps a usage tick and persistent and keepAlive flags for the cache that manages it.
 * Drawing and toDrawable go through decodeBitmap, which decodes once and reuses the result. The
 * file form is a persistent flag, a byte count and the bytes, so only byte-backed instances can be
 * saved and loaded.
 */
package com.talbevan.uclient.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CachedBitmap {

	private Bitmap bitmap;
	private final byte[] data;
	private final BitmapFactory.Options decodeOptions;
	//width and height
	private final int width, height;
	private final boolean persistent;
	private final boolean keepAlive;
	
	private short lastUsedTick;

	public CachedBitmap(Bitmap bitmap, boolean keepAlive) {
		this.bitmap = bitmap;
		this.keepAlive = keepAlive;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		persistent = true;
		data = null;
		decodeOptions = null;
	}

	public CachedBitmap(boolean persistent, byte[] data) {
		this.persistent = persistent;
		this.data = data;
		keepAlive = false;

		decodeOptions = new BitmapFactory.Options();
		// A bounds-only decode reads the header to get width and height without allocating pixels;
		// the flag is then cleared so that later decodes produce a real bitmap.
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		width = decodeOptions.outWidth;
		height = decodeOptions.outHeight;
		decodeOptions.inJustDecodeBounds = false;

		// Purgeable and input-shareable let the system drop decoded pixels under memory pressure
		// and decode them again from the shared byte array.
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
	}



	/**
	 * An instance built from a Bitmap already has one, so data is never touched for it. If a
	 * decode fails, the field stays null, callers skip drawing, and the next call tries again.
	 */
	private Bitmap decodeBitmap() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		}

		return bitmap;
	}

	public BitmapDrawable toDrawable() {
		Bitmap bitmap = decodeBitmap();
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}
	
	public void draw(Canvas canvas, int tx, int ty, Paint paint) {
		Bitmap bitmap = decodeBitmap();
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, tx, ty, paint);
		}
	}

	public void drawMatrix(Canvas c, Matrix m, Paint paint) {
		final Bitmap bitmap = decodeBitmap();
		if (bitmap != null) {
			c.drawBitmap(bitmap, m, paint);
		}
	}
	
	public void saveToFile(File file) {
		DataOutputStream o = null;
		// An instance built from a ready bitmap has no encoded bytes, so nothing is written.
		if (data == null) {
			return;
		}
		file.getParentFile().mkdirs();

		try {
			o = new DataOutputStream(new FileOutputStream(file));
			o.writeBoolean(persistent);
			o.writeInt(data.length);
			o.write(data);

		} catch (IOException e) {
			Log.e("Image", "save", e);
		} finally {
			try {
				if (o != null) {
					o.close();
				}
			} catch (IOException e) {
				Log.e("Image", "save", e);
			}
		}
	}
	
	public static CachedBitmap loadFromFile(File file) {
		CachedBitmap result = null;
		if (file.exists()) {
			DataInputStream o = null;
			
			try {
				o = new DataInputStream(new FileInputStream(file));
				final boolean persistent = o.readBoolean();
				
				final int size = o.readInt();
				// A zero or negative length gives null. So do a missing file and any read error,
				// including a file shorter than its stated length, which makes readFully throw.
				if (size > 0) {
					byte[] data = new byte[size];
					o.readFully(data);
					
					result = new CachedBitmap(persistent, data);
				}

			} catch (IOException e) {
				Log.e("Image", "load", e);
			} finally {
				try {
					if (o != null) {
						o.close();
					}
				} catch (IOException e) {
					Log.e("Image", "load", e);
				}
			}
		}
		
		return result;
	}
	
	public void setLastUsedTick(short tick) {
		this.lastUsedTick = tick;
	}
	
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public boolean isPersistent() {
		return persistent;
	}
	public boolean isKeepAlive() {
		return keepAlive;
	}
	public short getLastUsedTick() {
		return lastUsedTick;
	}
}
