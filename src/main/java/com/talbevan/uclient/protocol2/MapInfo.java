/*
 * Reads a map record with a flag byte and a list of int-keyed string properties, in two layouts.
 * read has an extra short right after the property count, which readLegacy omits. Both call
 * readServerNotice when bit 2 of the flags is set. Each getter's comment names the field it
 * returns.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

public class MapInfo {
    
    private int keys[];
    private short spawnId;
    private short mapId;
    private short spawnIdValue;
    private byte flags;
    private String[] values;
    
    private MapInfo() {
    	
    }
    
    public static MapInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
        MapInfo info = new MapInfo();
        info.spawnId = stream.readShort();
        info.mapId = stream.readShort();
        info.flags = stream.readByte();
        // The count comes before spawnIdValue on the wire, so the extra short sits between the
        // count and the first key.
        int propertyCount = stream.readShort();
        info.spawnIdValue = stream.readShort();
        
        // keys and values are parallel arrays, so keys[i] belongs to values[i].
        info.keys = new int[propertyCount];
        info.values = new String[propertyCount];
        
        for(int i = 0; i < propertyCount; i++) {
            info.keys[i] = stream.readInt();
            info.values[i] = stream.readUTF();
        }
        
        if(info.isSafe()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }
    
    public static MapInfo readLegacy(DataInputStream stream, PacketReader regularizer) throws IOException {
        MapInfo info = new MapInfo();
        info.spawnId = stream.readShort();
        info.mapId = stream.readShort();
        info.flags = stream.readByte();
        int propertyCount = stream.readShort();
        
        info.keys = new int[propertyCount];
        info.values = new String[propertyCount];
        
        for(int i = 0; i < propertyCount; i++) {
            info.keys[i] = stream.readInt();
            info.values[i] = stream.readUTF();
        }
        
        if(info.isSafe()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }

    /**
     * @return the spawnIdValue
     */
    public short getSpawnId() {
        // Returns spawnIdValue, the short read after the property count; records from readLegacy
        // give 0.
        return spawnIdValue;
    }

    /**
     * @return the mapId
     */
    public short getMapId() {
        // Returns the first short of the record, stored in spawnId.
        return spawnId;
    }

    /**
     * @return the keys
     */
    public int[] getKeys() {
        return keys;
    }

    /**
     * @return the values
     */
    public String[] getValues() {
        return values;
    }

	/**
	 * Returns the second short of the record, stored in mapId.
	 */
	public short getVersion() {
		return mapId;
	}
	
	public boolean isPrivate() {
		return (flags & 1) == 1;
	}
	
	public boolean isSafe() {
		return (flags & 2) == 2;
	}
}
