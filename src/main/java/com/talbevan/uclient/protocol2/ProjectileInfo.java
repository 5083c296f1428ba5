/*
 * Reads a projectile record: id, flag byte, speed and damage, then an optional block of range,
 * extra and label when bit 4 is set, and a readServerNotice call on the PacketReader when bit 8 is
 * set. The flag predicates both steer parsing and expose the behaviour bits afterwards.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

public class ProjectileInfo {
    
    private int flags;
    private int speed;
    private int range;
    private short id;
    private short damage;
    private short extra;
    private String label;
    
    private ProjectileInfo() {
    	
    }
    
    public static ProjectileInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
        ProjectileInfo info = new ProjectileInfo();
        info.id = stream.readShort();
        // Signed byte widened to int; only the low four bits are tested.
        info.flags = stream.readByte();
        info.speed = stream.readInt();
        info.damage = stream.readShort();
        
        // Without bit 4, range and extra stay 0 and label stays null.
        if(info.hasExtraData()) {
            info.range = stream.readInt();
            info.extra = stream.readShort();
            info.label = stream.readUTF();
        }
        
        // Runs after the optional block, so a record with flags 12 reads range, extra and label
        // before this call.
        if(info.isSplash()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }

    /**
     * @return the damage
     */
    public short getDamage() {
        return damage;
    }

    /**
     * @return the speed
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * @return the extra
     */
    public short getExtra() {
        return extra;
    }

    /**
     * @return the range
     */
    public int getRange() {
        return range;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }
    
    public boolean isHoming() {
        return (flags & 1) == 1;
    }
    
    public boolean isPiercing() {
        return (flags & 2) == 2;
    }
    
    public boolean hasExtraData() {
        return (flags & 4) == 4;
    }
    
    public boolean isSplash() {
        return (flags & 8) == 8;
    }
    
}
