/*
 * Runs one of two statement lists, depending on whether the condition evaluates to Boolean.TRUE.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class IfElseStmt extends Node {
   private Node[] thenBody;
   private Node[] elseBody;
   private Node condition;

   /**
    * The arguments arrive as else, then, condition. Each body becomes a statement array, and a
    * body that is not a Block is wrapped as a single statement.
    */
   public IfElseStmt(int line, Node elseBody, Node thenBody, Node condition) {
      super(34, line);
      if (thenBody.type == 26) {
         this.thenBody = ((Block)thenBody).statements;
      } else {
         this.thenBody = new Node[]{thenBody};
      }

      if (elseBody.type == 26) {
         this.elseBody = ((Block)elseBody).statements;
      } else {
         this.elseBody = new Node[]{elseBody};
      }

      this.condition = condition;
   }

   @Override
   public Object evaluate(Interpreter context) {
      int i;
      // Any value other than Boolean.TRUE, including null or an Integer, selects the else branch.
      if (Boolean.TRUE.equals(this.condition.evaluate(context))) {
         for(i = 0; i < this.thenBody.length; ++i) {
            this.thenBody[i].evaluate(context);
         }
      } else {
         for(i = 0; i < this.elseBody.length; ++i) {
            this.elseBody[i].evaluate(context);
         }
      }

      return null;
   }

   @Override
   public String toString() {
      return "If_Else(" + this.condition + ")";
   }
}
