/*
 * Maps char-array keys to objects through a fixed set of buckets with separate chaining. Each
 * bucket keeps two parallel Vectors, one of key copies and one of values, at matching indexes. put
 * never replaces, so a repeated key is appended and get returns the value stored first.
 */
package com.talbevan.uclient.parser;

import java.util.Vector;

public class CharHashtable {

	private int bucketCount = 0;
	private Vector[] keys;
	private Vector[] values;

	/**
	 * count must be non-zero, because get and put take the hash modulo it.
	 */
	public CharHashtable(final int count) {
		bucketCount = count;
		keys = new Vector[bucketCount];
		values = new Vector[bucketCount];
	}

	private Object findEntry(final int bucket, final char[] key, final int len) {
		if (null == keys[bucket]) return null;
		final Vector v = keys[bucket];

		final int size = v.size();
		chain: for (int i = 0; i < size; i++) {
			final char[] entry = (char[]) v.elementAt(i);
			if (entry.length != len) continue chain;
			for (int j = 0; j < len; j++) {
				if (entry[j] != key[j]) {
					continue chain;
				}
			}
			return values[bucket].elementAt(i);
		}
		return null;
	}

	/**
	 * XOR ignores char order, so anagrams collide. For "ab", 97^98=3 and 31*3*2=186, which with 16
	 * buckets lands in bucket 10.
	 */
	private int hashKey(final char[] key, final int len) {
		int hash = 0;
		for (int i = 0; i < len; i++) {
			hash ^= key[i];
		}
		return (31 * hash) * len;
	}

	public Object get(final char[] key, final int len) {
		final int bucket = hashKey(key, len) % bucketCount;
		return findEntry(bucket, key, len);
	}

	public void clear() {
		for (int i = 0; i < bucketCount; i++) {
			keys[i] = null;
			values[i] = null;
		}
	}

	public void put(final char[] key, final int len, final Object value) {
		char[] k = new char[len];
		System.arraycopy(key, 0, k, 0, len);
		final int bucket = hashKey(k, len) % bucketCount;
		if (keys[bucket] == null) {
			keys[bucket] = new Vector();
			values[bucket] = new Vector();
		}
		keys[bucket].addElement(k);
		values[bucket].addElement(value);
	}

}
