/*
 * Runs a statement list only when the condition evaluates to Boolean.TRUE; any other value skips
 * it.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class IfStmt extends Node {
   private Node[] body;
   private Node condition;

   public IfStmt(int line, Node body, Node condition) {
      super(33, line);
      // A Block body is flattened so its statements run directly, which lets a break reach the
      // enclosing loop instead of stopping at the Block.
      if (body.type == 26) {
         this.body = ((Block)body).statements;
      } else {
         this.body = new Node[]{body};
      }

      this.condition = condition;
   }

   @Override
   public Object evaluate(Interpreter context) {
      if (Boolean.TRUE.equals(this.condition.evaluate(context))) {
         for(int i = 0; i < this.body.length; ++i) {
            this.body[i].evaluate(context);
         }
      }

      return null;
   }

   @Override
   public String toString() {
      return "If(" + this.condition + ")";
   }
}
