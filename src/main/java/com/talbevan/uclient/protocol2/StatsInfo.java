/*
 * Reads a stat block: min, max, three boolean bytes and three ints, followed by bonus and extra
 * only when the caller passes v2. The record carries no version marker, so the caller must know
 * which layout the stream holds.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class StatsInfo {

	private int max;
	private int min;
	private int baseValue;
	private int bonus;
	private int extra;
	private boolean enabled;
	private boolean visible;
	private boolean locked;
	private int current;
	private int maxValue;

	private StatsInfo() {

	}

	public static StatsInfo read(DataInputStream stream, boolean v2) throws IOException {
		StatsInfo info = new StatsInfo();
		info.min = stream.readInt();
		info.max = stream.readInt();
		// Any non-zero byte reads as true for these three flags.
		info.enabled = stream.readByte() != 0;
		info.visible = stream.readByte() != 0;
		info.locked = stream.readByte() != 0;
		info.baseValue = stream.readInt();
		info.current = stream.readInt();
		info.maxValue = stream.readInt();
		// Explicit zeros cover the non-v2 layout, where the stream holds no bonus or extra.
		info.bonus = 0;
		info.extra = 0;
		if (v2) {
			info.bonus = stream.readInt();
			info.extra = stream.readInt();
		}

		return info;
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return the locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @return the bonus
	 */
	public int getBonus() {
		return bonus;
	}

	/**
	 * @return the current
	 */
	public int getCurrent() {
		return current;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

}
