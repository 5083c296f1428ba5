/*
 * The single script null value; evaluating it yields the instance itself.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class NullLiteral extends Node {
   public static final NullLiteral INSTANCE = new NullLiteral();

   private NullLiteral() {
      super(35, -1);
   }

   @Override
   public Object evaluate(Interpreter context) {
      return INSTANCE;
   }

   @Override
   public boolean equals(Object other) {
      // Java null counts as equal too, so script null and Java null compare as equal.
      return INSTANCE == other || other == null;
   }

   @Override
   public String toString() {
      return "null";
   }
}
