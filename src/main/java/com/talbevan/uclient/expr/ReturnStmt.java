package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class ReturnStmt extends Node {
   protected Node value;
   private ReturnException exception;

   /**
    * Each statement allocates its exception once and reuses it. The value is stored on it just
    * before the throw and read back in FunctionDef.invoke.
    */
   public ReturnStmt(int line, Node value) {
      super(36, line);
      this.value = value;
      this.exception = new ReturnException();
   }

   @Override
   public Object evaluate(Interpreter context) {
      this.exception.returnValue = this.value.evaluate(context);
      throw this.exception;
   }
}
