/*
 * Holds a script function. During parsing, slotOf numbers its locals; configure then fixes the
 * name, parameters and body; invoke runs the function on an Interpreter in a fresh frame of local
 * slots. slotOf must only be called before configure, because configure discards the slot table.
 * Evaluating the definition registers it with the environment, which is how calls by name find it.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

import java.util.Hashtable;

public class FunctionDef extends Node {
   private boolean endsWithReturn;
   private int localCount;
   private int paramCount;
   private String name;
   private Node[] body;
   private Hashtable<String, Integer> localSlots = new Hashtable();

   public FunctionDef(int line) {
      super(32, line);
   }

   /**
    * Slot 0 is reserved for _this. Other names get 1, 2, and so on in first-seen order, and
    * repeated names reuse their slot, so a, b, a yields 1, 2, 1.
    */
   public int slotOf(String local) {
      if (local.equals("_this")) {
         return 0;
      } else {
         int slot;
         if (this.localSlots.get(local) == null) {
            slot = this.localSlots.size() + 1;
            this.localSlots.put(local, slot);
         } else {
            slot = this.localSlots.get(local);
         }

         return slot;
      }
   }

   /**
    * body must be a Block. A trailing ReturnStmt sets endsWithReturn, which lets invoke evaluate its
    * value directly instead of throwing. localCount includes slot 0.
    */
   public Node configure(int line, Node body, Node[] params, Node name) {
      this.name = name.toString();
      this.paramCount = params.length;
      this.body = ((Block)body).statements;
      if (this.body.length > 0 && this.body[this.body.length - 1] instanceof ReturnStmt) {
         this.endsWithReturn = true;
      }

      this.localCount = this.localSlots.size() + 1;
      this.localSlots = null;
      this.setLine(line);
      return this;
   }

   public Object invoke(Interpreter context, Object self, Node[] args) {
      try {
         // The argument count must match exactly; otherwise an exception is thrown before any
         // frame is reserved.
         if (this.paramCount != args.length) {
            throw new IllegalArgumentException();
         } else {
            int savedBase = context.base;
            int frameBase = context.reserve(this.localCount);
            // Base still points at the caller, so slot k of the new frame is written at offset +
            // k. self goes to slot 0 and argument i to slot i + 1.
            int offset = frameBase - savedBase;
            context.setAt(offset, self);

            Object result;
            try {
               try {
                  for(int i = 0; i < this.paramCount; ++i) {
                     // Arguments are evaluated before base moves, so they read the caller's
                     // locals.
                     context.setAt(i + 1 + offset, args[i].evaluate(context));
                  }

                  context.base = frameBase;
                  int count;
                  if (this.endsWithReturn) {
                     count = this.body.length - 1;
                  } else {
                     count = this.body.length;
                  }

                  for(int i = 0; i < count; ++i) {
                     this.body[i].evaluate(context);
                  }

                  if (this.endsWithReturn) {
                     ReturnStmt last = (ReturnStmt)this.body[count];
                     result = last.value.evaluate(context);
                  } else {
                     result = NullLiteral.INSTANCE;
                  }
               } catch (ReturnException returned) {
                  return returned.returnValue;
               }
            } finally {
               // Runs on every exit, including returns and exceptions, so the caller's frame and
               // base are always restored.
               context.pop(this.localCount);
               context.base = savedBase;
            }

            return result;
         }
      } catch (Exception e) {
         throw e;
      }
   }

   public String getName() {
      return this.name;
   }

   @Override
   public Object evaluate(Interpreter context) {
      if (!"m".equals(this.name)) {
         // A function named "m" is not registered under its name.
         context.getEnvironment().putFunction(this.name, this);
      }

      return this;
   }
}
