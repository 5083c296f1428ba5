/*
 * Holds a style as integer-keyed values: colors and small numbers in one map, Border objects in
 * another, read through fixed-key getters. A style is built from a stream in a fixed order, copied
 * from another style, or changed key by key through setValue. setValue applies toArgb to color
 * keys and resolves border keys through the loader.
 */
package com.talbevan.uclient.ui;

import android.graphics.Color;
import android.util.Log;

import com.talbevan.uclient.Launcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ClientStyle {

    private final Map<Integer, Integer> intValues;
    private final Map<Integer, Border> objectValues;

    /**
     * Copies both maps, so later setValue calls do not affect the other style; the Border objects
     * themselves are shared.
     */
    public ClientStyle(ClientStyle other) {
        intValues = new HashMap<Integer, Integer>(other.intValues);
        objectValues = new HashMap<Integer, Border>(other.objectValues);
    }

    public ClientStyle(InputStream in) {
        intValues = new HashMap<Integer, Integer>();
        objectValues = new HashMap<Integer, Border>();

        try {
            DataInputStream stream = new DataInputStream(in);

            // The stream order is fixed: twenty ints for keys 1 to 19 and 24, then two signed
            // bytes for keys 27 and 28. Keys 31, 32 and 33 then get defaults, with 32 copying the
            // already converted value of key 11.
            readColor(stream, 1);
            readColor(stream, 2);
            readColor(stream, 3);
            readColor(stream, 4);
            readColor(stream, 5);
            readColor(stream, 6);
            readColor(stream, 7);
            readColor(stream, 8);
            readColor(stream, 9);
            readColor(stream, 10);
            readColor(stream, 11);
            readColor(stream, 12);
            readColor(stream, 13);
            readColor(stream, 14);
            readColor(stream, 15);
            readColor(stream, 16);
            readColor(stream, 17);
            readColor(stream, 18);
            readColor(stream, 19);
            readColor(stream, 24);
            readByteValue(stream, 27);
            readByteValue(stream, 28);
            intValues.put(31, 2);
            intValues.put(32, intValues.get(11));
            intValues.put(33, 0);
        } catch (IOException ex) {
            Log.e("ClientStyle", "ClientStyle", ex);
        }
        
        // Key 29 is set to black after the try, so it holds even when reading failed.
        intValues.put(29, Color.BLACK);
    }

    /**
     * Non-negative values are made fully opaque: 0x123456 becomes 0xFF123456. Any negative value
     * becomes 0x00FFFFFF, whose alpha is zero.
     */
    public static int toArgb(int value) {
        return value > -1 ? (value | 0xFF000000) : 0x00FFFFFF;
    }

    private void readColor(DataInputStream stream, int key) throws IOException {
        int color = stream.readInt();
        color = toArgb(color);

        this.intValues.put(key, color);
    }

    private void readByteValue(DataInputStream stream, int key) throws IOException {
        // The byte is signed, so a stored 0xC8 reads as -56.
        byte byteValue = stream.readByte();
        intValues.put(key, (int) byteValue);
    }

    /**
     * Integer getters unbox the stored value, so they throw NullPointerException when their key
     * was never stored.
     */
    public int getBackgroundColor() {
        return intValues.get(1);
    }

    /**
     * Keys are grouped by kind, and a key outside every case is ignored. Border keys hold whatever
     * getTexture returns for the given value.
     */
    public void setValue(int key, int value) {
        switch (key) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 24:
        case 29:
        case 32:
            intValues.put(key, toArgb(value));
            break;
        case 27:
        case 28:
        case 31:
        case 33:
            intValues.put(key, value);
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 25:
        case 26:
            final Border border = Launcher.getLoader().getTexture(value);

            objectValues.put(key, border);
            break;
        }
    }

    public int getForegroundColor() {
        return intValues.get(2);
    }

    public int getBorderColor() {
        return intValues.get(3);
    }

    public int getShadowColor() {
        return intValues.get(4);
    }

    public int getLinkColor() {
        return intValues.get(5);
    }

    public int getFocusColor() {
        return intValues.get(6);
    }

    public int getPressedColor() {
        return intValues.get(7);
    }

    public int getFillColor() {
        return intValues.get(8);
    }

    public int getTextColor() {
        return intValues.get(10);
    }

    public int getPageBackgroundColor() {
        return intValues.get(9);
    }

    public int getSpacingValue() {
        return intValues.get(12);
    }

    public int getLinkHighlightColor() {
        return intValues.get(11);
    }

    public int getButtonMinWidthPercent() {
        return intValues.get(27);
    }

    public int getButtonWidthPercent() {
        return intValues.get(28);
    }

    public int getImageBorderColor() {
        return intValues.get(29);
    }
    
    public int getMinHeight() {
        return intValues.get(24);
    }
    
    /**
     * Border getters return null when their key is unset; Button needs both idle and focus borders
     * before it uses them.
     */
    public Border getIdleBorder() {
        return objectValues.get(20);

    }

    public Border getFocusBorder() {
        return objectValues.get(21);
    }

    public Border getBottomBorder() {
        return objectValues.get(25);
    }

    public Border getSelectedBorder() {
        return objectValues.get(26);
    }

    public int getFocusStrokeColor() {
        return intValues.get(32);
    }

    public int getFocusStrokeWidth() {
        return intValues.get(31);
    }

}
