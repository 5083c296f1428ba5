/*
 * Reads a teleport record of three fields in fixed order: a short id, an active byte and a short
 * target.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class TeleportInfo {
    
    private short id;
    private boolean active;
    private short target;
    
    private TeleportInfo() {
    	
    }
    
    public static TeleportInfo read(DataInputStream stream) throws IOException {
        TeleportInfo info = new TeleportInfo();
        info.id = stream.readShort();
        // Only the exact byte 1 counts as active; values such as 2 or -1 read as false.
        info.active = stream.readByte() == 1;
        info.target = stream.readShort();
        return info;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the target
     */
    public short getTarget() {
        return target;
    }
    
}
