/*
 * Base of every script tree node, carrying a numeric type code and a line number.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public abstract class Node {
   private int line = -1;
   public int type;

   protected Node(int type, int line) {
      this.type = type;
      this.line = line;
   }

   /**
    * An Integer result comes back unboxed. Any other result fails with ClassCastException, and
    * Java null fails with NullPointerException.
    */
   public int evaluateInt(Interpreter context) {
      Object result = this.evaluate(context);
      return (Integer)result;
   }

   protected void setLine(int line) {
      this.line = line;
   }

   public abstract Object evaluate(Interpreter context);
}
