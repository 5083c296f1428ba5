/*
 * Implements break by throwing one shared exception, which loops and blocks recognise by its exact
 * "break" message.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class BreakStmt extends Node {
   private static RuntimeException BREAK_EXCEPTION = new RuntimeException("break");

   public BreakStmt(int line) {
      super(27, line);
   }

   public static boolean isBreak(RuntimeException e) {
      return "break".equals(e.getMessage());
   }

   @Override
   public Object evaluate(Interpreter context) {
      throw BREAK_EXCEPTION;
   }
}
