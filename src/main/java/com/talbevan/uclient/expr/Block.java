/*
 * Runs a list of statements in order as one node, stopping early when a break is raised inside it.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class Block extends Node {
   public Node[] statements;

   public Block(int line, Node[] statements) {
      super(26, line);
      this.statements = statements;
   }

   @Override
   public Object evaluate(Interpreter context) {
      try {
         for(int i = 0; i < this.statements.length; ++i) {
            this.statements[i].evaluate(context);
         }
      } catch (RuntimeException e) {
         if (!BreakStmt.isBreak(e)) {
            throw e;
         }
      }

      return null;
   }
}
