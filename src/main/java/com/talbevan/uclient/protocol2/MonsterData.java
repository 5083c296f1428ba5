/*
 * Parses a monster definition: a loot flag, level, max hp and title, then a short-counted table of
 * rows, then three strings. The table is stored as seven parallel arrays that share one index, so
 * row i is dropNames[i], dropIds[i], dropCounts[i], dropRates[i], attackRates[i], defenses[i] and
 * resistances[i]. The source string comes from the caller and never from the stream.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class MonsterData {
    
    private byte[] resistances;
    private boolean hasLoot;
    private short level;
    private short maxHp;
    private String title;
    private String[] dropNames;
    private String sprite;
    private String sound;
    private String icon;
    private short[] dropIds;
    private short[] dropCounts;
    private byte[] dropRates;
    private byte[] attackRates;
    private byte[] defenses;
    private String source;

    public MonsterData(String source) {
        this.source = source;
    }

    public static MonsterData read(String source, DataInputStream stream) throws IOException {
        MonsterData data = new MonsterData(source);
        // Any positive byte sets hasLoot; zero or a negative byte leaves it false.
        data.hasLoot = stream.readByte() > 0;
        data.level = stream.readShort();
        data.maxHp = stream.readShort();
        data.title = stream.readUTF();
        
        // The count is a signed short, and all seven arrays are allocated with it, so they always
        // have equal length.
        int count = stream.readShort();
        data.dropNames = new String[count];
        data.dropIds = new short[count];
        data.dropCounts = new short[count];
        data.dropRates = new byte[count];
        data.attackRates = new byte[count];
        data.defenses = new byte[count];
        data.resistances = new byte[count];
        
        // Each row is a UTF name (2-byte length prefix plus its bytes) followed by 8 fixed bytes,
        // two shorts and four single bytes; e.g. a 4-byte name makes a 14-byte row.
        for(int i=0; i < count; i++) {
            data.dropNames[i] = stream.readUTF();
            data.dropIds[i] = stream.readShort();
            data.dropCounts[i] = stream.readShort();
            data.dropRates[i] = stream.readByte();
            data.attackRates[i] = stream.readByte();
            data.defenses[i] = stream.readByte();
            data.resistances[i] = stream.readByte();
        }
                
        // The three strings follow the table, so the whole table must be consumed first.
        data.sprite = stream.readUTF();
        data.sound = stream.readUTF();
        data.icon = stream.readUTF();
        
        return data;
    }

    /**
     * @return the resistances
     */
    public byte[] getResistances() {
        return resistances;
    }

    public String getSource() {
        return source;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the sound
     */
    public String getSound() {
        return sound;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @return the level
     */
    public short getLevel() {
        return level;
    }

    /**
     * @return the sprite
     */
    public String getSprite() {
        return sprite;
    }

    /**
     * @return the dropNames
     */
    public String[] getDropNames() {
        return dropNames;
    }

    /**
     * @return the attackRates
     */
    public byte[] getAttackRates() {
        return attackRates;
    }

    /**
     * @return the dropRates
     */
    public byte[] getDropRates() {
        return dropRates;
    }

    /**
     * @return the dropIds
     */
    public short[] getDropIds() {
        return dropIds;
    }

    /**
     * @return the dropCounts
     */
    public short[] getDropCounts() {
        return dropCounts;
    }

    /**
     * @return the defenses
     */
    public byte[] getDefenses() {
        return defenses;
    }    
}
