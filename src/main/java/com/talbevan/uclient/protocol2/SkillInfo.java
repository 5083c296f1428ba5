package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a skill record in two layouts, read and readWithCost, which differ by a cost int before
 * the flag byte. Each sets mask to a different bit, 4 for read and 2 for readWithCost, and calls
 * readServerNotice only when that bit of flags is set. matchesMask therefore reflects whichever
 * reader built the instance.
 */
public class SkillInfo {
    
    private int cost;
    private short id;
    private short level;
    private byte flags;
    /**
     * Holds the single bit that matchesMask tests; only the two readers set it.
     */
    private byte mask;
    private String title;
    
    private SkillInfo() {
    	
    }
    
    public static SkillInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
        SkillInfo info = new SkillInfo();
        
        info.id = stream.readShort();
        info.level = stream.readShort();
        info.title = stream.readUTF();
        info.flags = stream.readByte();
        // mask must be set before matchesMask is used; e.g. flags 6 matches mask 4, flags 2 does
        // not.
        info.mask = 4;
        
        if(info.matchesMask()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }
    
    public static SkillInfo readWithCost(DataInputStream stream, PacketReader regularizer) throws IOException {
        SkillInfo info = new SkillInfo();
        
        info.id = stream.readShort();
        info.level = stream.readShort();
        info.title = stream.readUTF();
        info.cost = stream.readInt();
        info.flags = stream.readByte();
        // With mask 2, matchesMask is true exactly when isPassive is true.
        info.mask = 2;
        
        if(info.matchesMask()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }
    
    public boolean isActive() {
        return (flags & 1) == 1;
    }
    
    public boolean isPassive() {
        return (flags & 2) == 2;
    }
    
    public boolean matchesMask() {
        return (flags & mask) == mask;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }

    /**
     * @return the level
     */
    public short getLevel() {
        return level;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the cost
     */
    public int getCost() {
        return cost;
    }
    
}
