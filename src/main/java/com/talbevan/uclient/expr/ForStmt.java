/*
 * Runs a C-style loop in which break ends the loop.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class ForStmt extends Node {
   private Node update;
   private Node condition;
   private Node init;
   private Node[] body;

   /**
    * The arguments arrive in reverse order of the loop header. A Block body is flattened so that a
    * break reaches this loop.
    */
   public ForStmt(int line, Node body, Node update, Node condition, Node init) {
      super(31, line);
      this.init = init;
      this.condition = condition;
      this.update = update;
      if (body.type == 26) {
         this.body = ((Block)body).statements;
      } else {
         this.body = new Node[]{body};
      }

   }

   @Override
   public Object evaluate(Interpreter context) {
      try {
         // step starts as init and becomes update after the first pass. With i = 0 and i < 2, the
         // order is init, check, body, update, check, body, update, check.
         Node step = this.init;

         while(true) {
            step.evaluate(context);
            // Only Boolean.TRUE continues the loop; FALSE, null or a non-Boolean ends it.
            if (!Boolean.TRUE.equals(this.condition.evaluate(context))) {
               break;
            }

            for(int i = 0; i < this.body.length; ++i) {
               this.body[i].evaluate(context);
            }

            step = this.update;
         }
      } catch (RuntimeException e) {
         if (!BreakStmt.isBreak(e)) {
            throw e;
         }
      }

      return null;
   }
}
