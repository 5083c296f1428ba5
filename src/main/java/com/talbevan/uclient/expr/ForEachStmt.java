/*
 * Runs a loop body once per element of an array, list or map value, storing each element in the
 * loop variable's slot before the body runs. A break in the body ends the whole loop, and other
 * exceptions propagate. Any other kind of value, including null, runs the body zero times.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.expr.call.SymbolRef;
import com.talbevan.uclient.runtime.ArrayObject;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;
import com.talbevan.uclient.runtime.ScriptList;

import java.util.Enumeration;
import java.util.Vector;

public class ForEachStmt extends Node {
   private Node iterable;
   private SymbolRef loopVar;
   private Node[] body;

   public ForEachStmt(int line, Node body, Node iterable, Node loopVar) {
      super(39, line);
      this.iterable = iterable;
      // The loop variable must be a SymbolRef; its index is the slot written on every pass.
      this.loopVar = (SymbolRef)loopVar;
      // A Block body is flattened into its statements, so a break reaches this loop's handler
      // instead of being absorbed by the Block.
      if (body.type == 26) {
         this.body = ((Block)body).statements;
      } else {
         this.body = new Node[]{body};
      }

   }

   @Override
   public Object evaluate(Interpreter context) {
      try {
         Object source = this.iterable.evaluate(context);
         int i;
         int j;
         if (source instanceof ArrayObject) {
            Object[] elements = ((ArrayObject)source).elements;
            int length = elements.length;

            for(i = 0; i < length; ++i) {
               context.setAt(this.loopVar.index, elements[i]);

               for(j = 0; j < this.body.length; ++j) {
                  this.body[j].evaluate(context);
               }
            }
         } else if (source instanceof ScriptList) {
            Vector items = ((ScriptList)source).getItems();

            // The size is re-read on every pass, so items the body appends are also visited.
            for(i = 0; i < items.size(); ++i) {
               context.setAt(this.loopVar.index, items.elementAt(i));

               for(j = 0; j < this.body.length; ++j) {
                  this.body[j].evaluate(context);
               }
            }
         } else if (source instanceof MapObject) {
            // Only the map's values are visited, in Hashtable enumeration order; the keys are
            // never exposed.
            Enumeration values = ((MapObject)source).getTable().elements();

            while(values.hasMoreElements()) {
               context.setAt(this.loopVar.index, values.nextElement());

               for(j = 0; j < this.body.length; ++j) {
                  this.body[j].evaluate(context);
               }
            }
         }
      } catch (RuntimeException e) {
         if (!BreakStmt.isBreak(e)) {
            throw e;
         }
      }

      return null;
   }
}
