/*
 * Decodes a full player snapshot in one strictly ordered pass: scalar profile fields, a string map
 * obtained through the PacketReader, then three counted tables (achievements, items, gear) and an
 * optional table of extra rows. Each table is stored as parallel arrays that share an index. A
 * count that reads as negative makes its array allocation throw.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class PlayerData {
    
    private int gold;
    private int exp;
    private int hp;
    private int mp;
    private long lastLogin;
    private long[] achievementTimes;
    private long[] itemTimes;
    private String[] achievementNames;
    private String[] itemNames;
    private String name;
    private String guild;
    private String title;
    private String nickname;
    private String motto;
    private String email;
    private short mapId;
    private short x;
    private short y;
    private short classId;
    private short zone;
    private short[] gearIds;
    private byte state;
    private byte rank;
    private byte[] gearLevels;
    private int[] achievementFlags;
    private int[] itemFlags;
    private int[] achievementIds;
    private Map<String, String> properties;
    private String[] extraNames;
    private String[][] extraTable;
    private boolean hasExtra;
    
    private PlayerData() {
    	
    }
    
    public static PlayerData read(DataInputStream stream, PacketReader regularizer) throws IOException {
        PlayerData data = new PlayerData();
        data.classId = stream.readShort();
        data.mapId = stream.readShort();
        data.x = stream.readShort();
        data.y = stream.readShort();
        data.state = stream.readByte();
        data.name = stream.readUTF();
        data.guild = stream.readUTF();
        data.title = stream.readUTF();
        data.nickname = stream.readUTF();
        data.exp = stream.readInt();
        data.gold = stream.readInt();
        // Obtained from the PacketReader rather than from this method's own stream reads; its
        // place in the sequence, between gold and lastLogin, must be kept.
        data.properties = regularizer.readStringMap();
        data.lastLogin = stream.readLong();
        data.email = stream.readUTF();
        data.rank = stream.readByte();
        data.zone = stream.readShort();
        data.motto = stream.readUTF();
        // hp takes a single unsigned byte (0 to 255), while mp takes a four-byte int.
        data.hp = stream.read();
        data.mp = stream.readInt();
        
        // Achievement rows hold a long time, an int id, a UTF name and one unsigned flag byte, so
        // four arrays are indexed together.
        int count = stream.readShort();
        data.achievementTimes = new long[count];
        data.achievementIds = new int[count];
        data.achievementNames = new String[count];
        data.achievementFlags = new int[count];
        
        for(int i = 0; i < count; ++i) {
            data.achievementTimes[i] = stream.readLong();
            data.achievementIds[i] = stream.readInt();
            data.achievementNames[i] = stream.readUTF();
            // read returns the byte as 0 to 255, so a flag byte of 0x80 is stored as 128, not
            // -128.
            data.achievementFlags[i] = stream.read();
        }
        
        // The item count reuses the variable; each item row is a long time, a UTF name and one
        // unsigned flag byte.
        count = stream.readShort();
        data.itemTimes = new long[count];
        data.itemNames = new String[count];
        data.itemFlags = new int[count];
        
        for(int i = 0; i < count; ++i) {
            data.itemTimes[i] = stream.readLong();
            data.itemNames[i] = stream.readUTF();
            data.itemFlags[i] = stream.read();
        }
        
        // The gear count is a signed byte, so there are at most 127 rows; levels and ids are
        // parallel.
        count = stream.readByte();
        data.gearLevels = new byte[count];
        data.gearIds = new short[count];
        
        for(int i = 0; i < count; ++i) {
            data.gearLevels[i] = stream.readByte();
            data.gearIds[i] = stream.readShort();
        }
        
        // Any non-zero byte enables the extra table; otherwise extraNames and extraTable stay
        // null.
        data.hasExtra = stream.readByte() != 0;
        
        if(data.hasExtra) {
            count = stream.readByte();
            data.extraNames = new String[count];
            // Each extra row has a name followed by exactly 12 strings; e.g. count 2 reads 2 names
            // and 24 strings in total, row by row.
            data.extraTable = new String[count][12];
            
            for(int i = 0; i < count; i++) {
                data.extraNames[i] = stream.readUTF();
                
                for(int j = 0; j < 12; j++)
                    data.extraTable[i][j] = stream.readUTF();
            }
        }
        
        return data;
    }

    /**
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return the itemTimes
     */
    public long[] getItemTimes() {
        return itemTimes;
    }

    /**
     * @return the exp
     */
    public int getExp() {
        return exp;
    }

    /**
     * @return the nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @return the zone
     */
    public short getZone() {
        return zone;
    }

    /**
     * @return the state
     */
    public byte getState() {
        return state;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the rank
     */
    public byte getRank() {
        return rank;
    }

    /**
     * @return the classId
     */
    public short getClassId() {
        return classId;
    }

    /**
     * @return the achievementNames
     */
    public String[] getAchievementNames() {
        return achievementNames;
    }

    /**
     * @return the lastLogin
     */
    public long getLastLogin() {
        return lastLogin;
    }

    /**
     * @return the motto
     */
    public String getMotto() {
        return motto;
    }

    /**
     * @return the achievementIds
     */
    public int[] getAchievementIds() {
        return achievementIds;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the gold
     */
    public int getGold() {
        return gold;
    }

    /**
     * @return the guild
     */
    public String getGuild() {
        return guild;
    }

    /**
     * @return the mapId
     */
    public short getMapId() {
        return mapId;
    }

    /**
     * @return the y
     */
    public short getY() {
        return y;
    }

    /**
     * @return the x
     */
    public short getX() {
        return x;
    }

    /**
     * @return the itemNames
     */
    public String[] getItemNames() {
        return itemNames;
    }

    /**
     * @return the achievementTimes
     */
    public long[] getAchievementTimes() {
        return achievementTimes;
    }

    /**
     * @return the achievementFlags
     */
    public int[] getAchievementFlags() {
        return achievementFlags;
    }

    /**
     * @return the itemFlags
     */
    public int[] getItemFlags() {
        return itemFlags;
    }
	
	/**
	 * Returns the single byte read for hp, widened to int.
	 */
	public int getHp() {
		return hp;
	}
	
	public int getMp() {
		return mp;
	}
    
}
