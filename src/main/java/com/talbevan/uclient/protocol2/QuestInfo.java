/*
 * Reads a quest: id, two status bytes, title and a byte-counted list of steps, each step a full
 * ConditionNode tree parsed in place. Steps must be read in order because each ConditionNode.read
 * consumes its whole subtree.
 */
package com.talbevan.uclient.protocol2;

import java.io.DataInputStream;
import java.io.IOException;

public class QuestInfo {
    
    private String title;
    private ConditionNode[] steps;
    private short id;
    private boolean repeatable;
    private boolean active;
    
    private QuestInfo() {
    	
    }
    
    public static QuestInfo read(DataInputStream stream) throws IOException {
        QuestInfo info = new QuestInfo();
        info.id = stream.readShort();
        
        int repeat = stream.readByte();
        // Only byte 1 marks repeatable, while active accepts any positive byte.
        info.repeatable = repeat == 1;
        info.active = stream.readByte() > 0;
        info.title = stream.readUTF();
        
        // Signed byte count; a negative value makes the array allocation throw
        // NegativeArraySizeException.
        int stepCount = stream.readByte();
        info.steps = new ConditionNode[stepCount];
        
        for(int i = 0; i < stepCount; i++)
            info.steps[i] = ConditionNode.read(stream);
        
        return info;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the steps
     */
    public ConditionNode[] getSteps() {
        return steps;
    }

    /**
     * @return the repeatable
     */
    public boolean isRepeatable() {
        return repeatable;
    }

    /**
     * @return the id
     */
    public short getId() {
        return id;
    }
    
}
