/*
 * Decodes item records in two layouts. readBasic reads only id, text and a short-counted slot
 * list. read reads a header with flags and then optional sections chosen by flag bits 2, 4, 8 and
 * 16, calling into the PacketReader for some of them. The defaults for text and slots keep those
 * getters non-null when their section is absent.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

public class ItemInfo {
    
    private String name;
    private String text = "";
    private String description;
    private short id;
    private short type;
    private byte data[];
    private int flags;
    /**
     * Empty by default, so getSlots returns a non-null array when read takes the stackable branch.
     */
    private int slots[] = new int[0];
    
    private ItemInfo() {
    	
    }
    
    public static ItemInfo readBasic(DataInputStream stream) throws IOException {
        ItemInfo info = new ItemInfo();
        info.id = stream.readShort();
		info.text = stream.readUTF();
        
        int size = stream.readShort();
        info.slots = new int[size];
        
        for(int i = 0; i < size; i++)
            info.slots[i] = stream.readShort();

        return info;
    }

    public static ItemInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
        ItemInfo info = new ItemInfo();
        info.id = stream.readShort();
        info.type = stream.readShort();
        // Read as a signed byte into an int; the bit tests below use only its low bits.
        info.flags = stream.readByte();
        info.name = stream.readUTF();
        
        // Stackable items carry text in place of a slot list, so the two are exclusive.
        if(info.isStackable()) {
            info.text = stream.readUTF();
        } else {
            int slotCount = stream.readShort();

            info.slots = new int[slotCount];
            for(int i = 0; i < slotCount; i++) {
                info.slots[i] = stream.readShort();
            }
        }
        
        // Four one-byte presence markers follow; each present marker is followed by a message type
        // byte that goes to readMessageOfType before the next marker is read. Unset entries stay
        // 0, e.g. markers 1, 0, 0, 1 fill only data[0] and data[3].
        if(info.isTradable()) {
            info.data = new byte[4];
            
            for(int i = 0; i < 4; i++) {
                // Any value above zero counts as present; zero and negative bytes do not.
                boolean b = stream.readByte() > 0;
                
                if(b) {
                    byte messageType = stream.readByte();
                    regularizer.readMessageOfType(messageType);
                    info.data[i] = messageType;
                }
            }
        }
        
        if(info.isUsable()) {
            info.description = stream.readUTF();
        }
        
        // Bit 16 calls readServerNotice last, after the description.
        if(info.isEquippable()) {
            regularizer.readServerNotice();
        }
        
        return info;
    }
    
    public boolean isStackable() {
        return (flags & 2) == 2;
    }
    
    public boolean isTradable() {
        return (flags & 4) == 4;
    }
    
    public boolean isUsable() {
        return (flags & 8) == 8;
    }
    
    public boolean isEquippable() {
        return (flags & 16) == 16;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }

    /**
     * @return the type
     */
    public short getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the slots
     */
    public int[] getSlots() {
        return slots;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }
}
