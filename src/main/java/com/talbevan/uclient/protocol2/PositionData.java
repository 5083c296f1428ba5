/*
 * Holds a position and a list of index/value pairs. Unlike most records here it is built with the
 * public constructor and then filled by readFrom, which replaces all fields on every call.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class PositionData {

	private short x;
	private short y;
	private short[] indices;
	private int[] values;

	public PositionData() {
	}

	public void readFrom(DataInputStream stream) throws IOException {
		this.x = stream.readShort();
		this.y = stream.readShort();

		// indices and values are parallel, so indices[i] pairs with values[i].
		int size = stream.readShort();
		this.indices = new short[size];
		this.values = new int[size];

		for (int i = 0; i < size; i++) {
			this.indices[i] = stream.readShort();
			this.values[i] = stream.readInt();
		}
	}

	/**
	 * @return the indices
	 */
	public short[] getIndices() {
		return indices;
	}

	/**
	 * @return the values
	 */
	public int[] getValues() {
		return values;
	}

	/**
	 * @return the y
	 */
	public short getY() {
		return y;
	}

	/**
	 * @return the x
	 */
	public short getX() {
		return x;
	}
}
