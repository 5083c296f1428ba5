package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class ReturnStmt extends Node {
   protected Node value;

   /**
    * Each return allocates its own exception, so threads running the same statement do not share
    * one. The value is stored on it just before the throw and read back in FunctionDef.invoke.
    */
   public ReturnStmt(int line, Node value) {
      super(36, line);
      this.value = value;
   }

   @Override
   public Object evaluate(Interpreter context) {
      ReturnException exception = new ReturnException();
      exception.returnValue = this.value.evaluate(context);
      throw exception;
   }
}
