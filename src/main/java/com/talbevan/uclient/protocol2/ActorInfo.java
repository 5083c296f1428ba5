/*
 * Decodes one actor record from a DataInputStream: a fixed header of id, type, name and a flag
 * byte, then optional sections whose presence depends on bits of that flag byte. The read order in
 * read must match the wire layout exactly, since each conditional block is present only when its
 * bit is set. Instances are built only through read and expose their fields through getters
 * afterwards.
 */
package com.talbevan.uclient.protocol2;

import com.talbevan.uclient.protocol.PacketReader;
import java.io.DataInputStream;
import java.io.IOException;

public class ActorInfo {

	private short speed;
	private short level;
	private String title;
	private short id;
	private String name;
	private byte flags;
	private short type;
	private short hp;
	private short mp;
	/**
	 * Stays -1 unless the solid bit (2) is set, since only then are attack and defense read from
	 * the stream.
	 */
	private short attackId = -1;
	private short defenseId = -1;

	private ActorInfo() {

	}

	public static ActorInfo read(DataInputStream stream, PacketReader regularizer) throws IOException {
		ActorInfo info = new ActorInfo();
		info.id = stream.readShort();
		info.type = stream.readShort();
		info.name = stream.readUTF();
		// Flags must be read before the checks below; e.g. flags 0x0A (2|8) reads hp, mp, attack
		// and defense, then speed and level, but no title.
		info.flags = stream.readByte();

		if (info.isSolid()) {
			info.hp = stream.readShort();
			info.mp = stream.readShort();
			// Attack and defense
			info.attackId = stream.readShort();
			info.defenseId = stream.readShort();
		}

		// Speed and level keep their default 0 when bit 8 is clear.
		if (info.isBoss()) {
			info.speed = stream.readShort();
			info.level = stream.readShort();
		}

		if (info.isElite()) {
			info.title = stream.readUTF();
		}

		// Bit 32 triggers a call into the PacketReader after all other fields of this record; its
		// result is not kept.
		if (info.isImmortal()) {
			regularizer.readServerNotice();
		}

		return info;
	}

	/**
	 * Each flag test masks one bit of the flag byte, and bits can combine freely.
	 */
	public boolean isVisible() {
		return (flags & 1) == 1;
	}

	public boolean isSolid() {
		return (flags & 2) == 2;
	}

	public boolean isFlying() {
		return (flags & 4) == 4;
	}

	public boolean isBoss() {
		return (flags & 8) == 8;
	}

	public boolean isElite() {
		return (flags & 16) == 16;
	}

	public boolean isImmortal() {
		return (flags & 32) == 32;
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
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the speed
	 */
	public short getSpeed() {
		return speed;
	}

	/**
	 * @return the defenseId
	 */
	public short getDefenseId() {
		return defenseId;
	}

	/**
	 * @return the attackId
	 */
	public short getAttackId() {
		return attackId;
	}

	/**
	 * @return the hp
	 */
	public short getHp() {
		return hp;
	}

	/**
	 * @return the mp
	 */
	public short getMp() {
		return mp;
	}

	public short getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

}
