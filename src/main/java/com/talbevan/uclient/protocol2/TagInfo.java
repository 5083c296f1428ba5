/*
 * Reads a tag as a short id, a name and a flag byte whose bit 1 marks visibility.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class TagInfo {
    
    private int id;
    private String name;
    private int flags;
    
    private TagInfo() {
    	
    }
    
    public static TagInfo read(DataInputStream stream) throws IOException {
        TagInfo info = new TagInfo();
        // The signed short is widened to int, so wire values above 32767 come back negative.
        info.id = stream.readShort();
        info.name = stream.readUTF();
        info.flags = stream.readByte();
        return info;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }
    
    public boolean isVisible() {
        return (flags & 1) == 1;
    }
    
}
