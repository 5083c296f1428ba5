/*
 * Reads one shop entry as a flat sequence with no optional fields: name, id, price, category,
 * level, rarity, a sellable byte and a description. Every read is unconditional, so each record
 * takes two UTF strings plus 9 fixed bytes.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class ShopItem {
    
    private byte category;
    private String name;
    private short price;
    private short id;
    private String description;
    private byte level;
    private short rarity;
    private boolean sellable;
    
    private ShopItem() {
    	
    }
    
    public static ShopItem read(DataInputStream stream) throws IOException {
        ShopItem item = new ShopItem();
        item.name = stream.readUTF();
        item.id = stream.readShort();
        // Price is a signed short, ranging from -32768 to 32767.
        item.price = stream.readShort();
        item.category = stream.readByte();
        item.level = stream.readByte();
        item.rarity = stream.readShort();
        // Any non-zero byte means sellable.
        item.sellable = stream.readByte() != 0;
        item.description = stream.readUTF();
        return item;
    }

    /**
     * @return the category
     */
    public byte getCategory() {
        return category;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the price
     */
    public short getPrice() {
        return price;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the level
     */
    public byte getLevel() {
        return level;
    }
    
}
