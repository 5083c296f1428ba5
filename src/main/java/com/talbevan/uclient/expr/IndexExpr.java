/*
 * Reads or writes one element of an array or list value by integer index, yielding Java null
 * instead of failing on bad input.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.ArrayObject;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.ScriptList;

public class IndexExpr extends Node {
   private Node target;
   private Node index;

   public IndexExpr(int line, Node index, Node target) {
      super(30, line);
      this.target = target;
      this.index = index;
   }

   /**
    * Only arrays accept assignment. A list target, a non-Integer index or an out-of-range position
    * returns null and leaves the container unchanged.
    */
   public Object assign(Interpreter context, Object value) {
      // The target is evaluated outside the try, so its own failures still propagate.
      Object container = this.target.evaluate(context);

      try {
         if (container instanceof ArrayObject) {
            int position = (Integer)this.index.evaluate(context);
            ((ArrayObject)container).elements[position] = value;
            return value;
         }
      } catch (Exception e) {
      }

      return null;
   }

   @Override
   public Object evaluate(Interpreter context) {
      Object container = this.target.evaluate(context);

      try {
         if (container instanceof ArrayObject) {
            int position = this.index.evaluateInt(context);
            return ((ArrayObject)container).elements[position];
         }

         if (container instanceof ScriptList) {
            int position = this.index.evaluateInt(context);
            // An out-of-range position is caught below, so reads also yield null rather than
            // failing.
            return ((ScriptList)container).items.elementAt(position);
         }
      } catch (Exception e) {
      }

      return null;
   }
}
