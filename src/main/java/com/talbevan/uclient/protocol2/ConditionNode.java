/*
 * Parses a tree of condition nodes recursively. Each node reads its header, then either a text
 * string (type 3) or a list of short arguments, then an optional numeric value whose width depends
 * on the type, and finally its children by calling read again. The static type predicates decide
 * which optional parts are present, so a node's type byte controls how many bytes follow it.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class ConditionNode {
    
    private short id;
    private String label;
    private int[] args;
    private ConditionNode[] children;
    private byte type;
    private boolean negated;
    private int value;
    private String text;
    
    private ConditionNode() {
    	
    }
    
    public static ConditionNode read(DataInputStream stream) throws IOException {
        ConditionNode node = new ConditionNode();
        node.id = stream.readShort();
        node.label = stream.readUTF();
        node.type = stream.readByte();
        // Only the byte 1 sets negated.
        node.negated = stream.readByte() == 1;
        
        // Type 3 nodes leave args null; all other types leave text null.
        if(node.type == 3) {
            node.text = stream.readUTF();
        } else {
            int argCount = stream.readShort();
            node.args = new int[argCount];
            
            for(int i = 0; i < argCount; i++)
                node.args[i] = stream.readShort();
        }
        
        node.value = 0;
        
        if(ConditionNode.hasValue(node.type)) {
            // Two unsigned bytes form a big-endian 16-bit value for types 10 through 16; for types
            // 12 and 14 two more bytes become bits 16 to 31, e.g. bytes 0x12, 0x34, 0x00, 0x01
            // give 0x00011234.
            node.value = (stream.read()<<8) | stream.read();
            
            // Long types carry two more high-order bytes
            if(isLongType(node.type))
                node.value = (stream.read()<<24) | (stream.read()<<16) | node.value;
        }
        
        // Signed byte count; children are read depth-first, each consuming its whole subtree
        // before the next sibling starts.
        int childrenCount = stream.readByte();
        node.children = new ConditionNode[childrenCount];
        
        for(int i = 0; i < childrenCount; i++)
            node.children[i] = read(stream);
        
        return node;
    }
    
    public static boolean isWideType(byte i) {
        return i == 2 || i == 10;
    }
    
    public static boolean isLongType(int i) {
        return i == 12 || i == 14;
    }
    
    /**
     * Inclusive range: types 10 through 16 carry a value.
     */
    public static boolean hasValue(byte i) {
        return 10 <= i && i <= 16;
    }
    
    public static boolean hasArgs(byte i) {
        return i == 11 || i == 10 || i == 13 || i == 16;
    }

    /**
     * @return the negated
     */
    public boolean isNegated() {
        return negated;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    public int[] getArgs() {
        return args;
    }

    /**
     * @return the children
     */
    public ConditionNode[] getChildren() {
        return children;
    }

    /**
     * @return the type
     */
    public byte getType() {
        return type;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }
}
