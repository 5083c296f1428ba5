/*
 * Replays one stored drawing instruction, an opcode with int arguments, on an Android Canvas using
 * a shared Paint. Opcode 1 draws a line and 2 sets the color. 3 and 4 stroke or fill an x, y,
 * width, height rectangle, and 5 and 6 do the same for an arc with start and sweep degrees; any
 * other opcode does nothing.
 */
package com.talbevan.uclient.parser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PaintCommand {

	private byte opcode;
	private int args[];

	public PaintCommand(final byte opcode, final int args[]) {
		this.opcode = opcode;
		this.args = args;
	}

	public void execute(final Canvas g, final Paint paint) {
		switch (opcode) {
			case 1:
				g.drawLine(args[0], args[1], args[2], args[3], paint);
				break;
			case 2:
				// A single argument is an RGB value made opaque by forcing the alpha byte;
				// otherwise the three arguments are red, green and blue.
				paint.setColor(args.length == 1 ? (args[0] | 0xFF000000) : Color.argb(0xFF, args[0], args[1], args[2]));
				break;
			case 4:
				paint.setStyle(Paint.Style.FILL);
				g.drawRect(args[0], args[1], args[0] + args[2], args[1] + args[3], paint);
				break;
			case 3:
				paint.setStyle(Paint.Style.STROKE);
				g.drawRect(args[0], args[1], args[0] + args[2], args[1] + args[3], paint);
				break;
			case 5:
				paint.setStyle(Paint.Style.STROKE);
				// The arc's bounding box is one pixel taller than the given height.
				g.drawArc(new RectF(args[0], args[1], args[0] + args[2], args[1] + args[3] + 1), args[4], args[5], false, paint);
				break;
			case 6:
				paint.setStyle(Paint.Style.FILL);
				g.drawArc(new RectF(args[0], args[1], args[0] + args[2], args[1] + args[3] + 1), args[4], args[5], false, paint);
				break;
		}
	}

}
