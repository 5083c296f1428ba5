/*
 * Runs a parsed script on its own thread and holds the state its Interpreters share: functions,
 * variables, named nodes, paint commands and pooled contexts. run evaluates the top-level nodes
 * once, which registers their functions, then calls onStart; a later run calls onRestart instead
 * when it is defined. A ScriptFunction that looks up a not-yet-defined name can wait, and
 * putFunction hands it the definition later. serializeToServer flattens the "toServer" map into
 * parallel tag and value lists.
 */
package com.talbevan.uclient.parser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.StringValue;
import com.talbevan.uclient.expr.call.Constant;
import com.talbevan.uclient.expr.call.ScriptFunction;
import com.talbevan.uclient.runtime.Interpreter;
import com.talbevan.uclient.runtime.MapObject;
import com.talbevan.uclient.runtime.ScriptList;
import com.talbevan.uclient.ui.ScriptPanel;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScriptEngine implements Runnable {
   /**
    * Maps a function name to the ScriptFunction objects waiting for it; every access locks this
    * table.
    */
   private final Hashtable listeners = new Hashtable();
   private Hashtable functions = new Hashtable();
   private Hashtable namedNodes = new Hashtable();
   private CharHashtable cache = new CharHashtable(500);
   /**
    * Maps a variable name to a Constant holding its value; setVariable updates that Constant in
    * place.
    */
   private Hashtable variables = new Hashtable();
   private final Vector activeContexts = new Vector();
   /**
    * Null until the first command is added, and null again after clearPaintCommands.
    */
   private Vector paintCommands = null;
   private volatile boolean running = true;
   /**
    * Interpreters waiting their turn, which releaseContext resumes oldest first.
    */
   private final Vector queue = new Vector();
   private boolean busy = false;
   private final ScriptPanel host;
   private Node[] nodes;
   private boolean started = false;
   /**
    * Holds at most two recycled Interpreters, reused by obtainContext.
    */
   private final Vector idleContexts = new Vector();
   // Shared constants for the integers 0..1000
   private static final Constant[] INT_SLOTS = new Constant[1001];
   /**
    * Empty argument list for onStart and onRestart; invoke rejects it unless the function declares
    * no parameters.
    */
   private static final Node[] EMPTY_NODES = new Node[0];

   public ScriptEngine(ScriptPanel host) {
      this.host = host;
   }

   private int tagOf(Object value) {
      // Node is checked first. Anything not listed gets -1 and is not serialized.
      return value instanceof Node ? 10 : (value instanceof String ? 1 : (value instanceof Integer ? 2 : (value instanceof MapObject ? 3 : (value instanceof ScriptList ? 4 : -1))));
   }

   public static Constant intSlot(int value) {
      // intSlot(5) returns the shared INT_SLOTS[5], while intSlot(1001) or intSlot(-1) builds a
      // new Constant on each call.
      return value >= 0 && value <= 1000 ? INT_SLOTS[value] : Constant.of(Integer.valueOf(value), -2);
   }

   /**
    * Appends to two parallel lists, one value per tag. Tag 10 is never written, because a Node is
    * first reduced to a string or to its evaluated result. For example, the map {"a": 1} writes
    * tags 3, 1, 2, 11 with values null, "a", 1, null.
    */
   private void serializeValue(int tag, Object value, List<Integer> tags, List<Object> values) {
      switch (tag) {
         case 1:
         case 2:
            tags.add(Integer.valueOf(tag));
            values.add(value);
            return;
         case 3:
            tags.add(Integer.valueOf(tag));
            values.add(null);

            for (Object item : ((MapObject)value).getTable().entrySet()) {
               Map.Entry entry = (Map.Entry)item;
               this.serializePair(entry.getKey(), entry.getValue(), tags, values);
            }

            // 11 closes a map or list
            tags.add(Integer.valueOf(11));
            values.add(null);
            return;
         case 4:
            tags.add(Integer.valueOf(tag));
            values.add(null);
            List items = ((ScriptList)value).getItems();

            for (int i = 0; i < items.size(); ++i) {
               Object item = items.get(i);
               // Items tagged -1 write nothing, so they drop out of the list instead of leaving a
               // gap.
               this.serializeValue(this.tagOf(item), item, tags, values);
            }

            tags.add(Integer.valueOf(11));
            values.add(null);
            return;
         case 10:
            Object result;
            int resultTag;
            if (value instanceof StringValue) {
               result = value.toString();
               resultTag = 1;
            } else {
               // Each Node is evaluated in a new Interpreter rather than a pooled one.
               result = ((Node)value).evaluate(this.newContext());
               // Script null (and any Node that evaluates to itself) has nothing else to write.
               resultTag = result == value ? -1 : this.tagOf(result);
            }

            this.serializeValue(resultTag, result, tags, values);
            return;
         default:
            return;
      }
   }

   private void serializePair(Object key, Object value, List<Integer> tags, List<Object> values) {
      int keyTag = this.tagOf(key);
      int valueTag = this.tagOf(value);
      // A pair is written only when both key and value have tags. For example, with keyStart 5 and
      // a one-entry key, valueStart is 6; if the value then adds nothing, both lists are cut back
      // to size 5.
      if (keyTag > -1 && valueTag > -1) {
         int keyStart = tags.size();
         this.serializeValue(keyTag, key, tags, values);
         int valueStart = tags.size();
         this.serializeValue(valueTag, value, tags, values);
         // A Node whose result cannot be serialized writes nothing, so its key is taken back.
         if (tags.size() == valueStart) {
            tags.subList(keyStart, valueStart).clear();
            values.subList(keyStart, valueStart).clear();
         }
      }

   }

   private Interpreter newContext() {
      return new Interpreter(this, null);
   }

   public ScriptPanel getHost() {
      return this.host;
   }

   public Node getNamedNode(String name) {
      return (Node)this.namedNodes.get(name);
   }

   /**
    * Returns a defined function at once. Otherwise a non-null listener is queued under the name,
    * null is returned, and putFunction later passes the definition to that listener.
    */
   public FunctionDef getFunction(String name, ScriptFunction listener) {
      FunctionDef function = (FunctionDef)this.functions.get(name);
      if (function != null) {
         return function;
      } else if (listener == null) {
         return null;
      } else {
         synchronized(this.listeners) {
            Vector waiting = (Vector)this.listeners.get(name);
            if (waiting == null) {
               waiting = new Vector();
               this.listeners.put(name, waiting);
            }

            waiting.addElement(listener);
            return null;
         }
      }
   }

   public void removeListener(ScriptFunction listener) {
      synchronized(this.listeners) {
         Vector waiting = (Vector)this.listeners.get(listener.name);
         if (waiting != null) {
            waiting.removeElement(listener);
         }

      }
   }

   public void addActiveContext(Interpreter context) {
      synchronized(this.activeContexts) {
         this.activeContexts.addElement(context);
      }
   }

   public void addPaintCommand(PaintCommand command) {
      if (this.paintCommands == null) {
         this.paintCommands = new Vector();
      }

      this.paintCommands.addElement(command);
   }

   public void setNamedNode(String name, Node node) {
      this.namedNodes.put(name, node);
   }

   /**
    * The function is stored before listeners are told, and the listener lists are kept, so
    * redefining a name notifies the same listeners again.
    */
   public void putFunction(String name, FunctionDef function) {
      this.functions.put(name, function);
      synchronized(this.listeners) {
         Vector waiting = (Vector)this.listeners.get(name);
         if (waiting != null) {
            int size = waiting.size();
            for(int i = 0; i < size; ++i) {
               ((ScriptFunction)waiting.elementAt(i)).setHandler(function);
            }
         }

      }
   }

   public void setVariable(String name, Object value) {
      // The first set of a name creates its Constant and later sets reuse it, so anything holding
      // that Constant sees the new value.
      Constant variable = (Constant)this.variables.get(name);
      if (variable == null) {
         variable = Constant.of(name, -1);
         this.variables.put(name, variable);
      }

      variable.value = value;
   }

   public void serializeToServer(List<Integer> tags, List<Object> values) {
      // Entries are written as bare key-value pairs, with no opening 3 or closing 11 as a nested
      // map would have.
      for (Object item : this.getToServerTable().entrySet()) {
         Map.Entry entry = (Map.Entry)item;
         this.serializePair(entry.getKey(), entry.getValue(), tags, values);
      }

   }

   public void setNodes(Node[] nodes) {
      this.nodes = nodes;
   }

   public CharHashtable getCache() {
      return this.cache;
   }

   public Object getVariable(String name) {
      Constant variable = (Constant)this.variables.get(name);
      // An unknown name fails with NullPointerException, because no Constant exists for it.
      return variable.value;
   }

   public void releaseContext(Interpreter context) {
      synchronized(this.activeContexts) {
         this.activeContexts.removeElement(context);
      }

      // Only a paused context passes the turn on. The oldest queued Interpreter is resumed outside
      // the queue lock; if none is waiting, busy is cleared.
      if (context.isPaused()) {
         Interpreter next;
         synchronized(this.queue) {
            if (!this.queue.isEmpty()) {
               next = (Interpreter)this.queue.elementAt(0);
               this.queue.removeElementAt(0);
            } else {
               this.busy = false;
               return;
            }
         }

         next.resume();
      }
   }

   public Hashtable getVariables() {
      return this.variables;
   }

   public FunctionDef findFunction(String name) {
      return this.getFunction(name, null);
   }

   public void recycleContext(Interpreter context) {
      synchronized(this.idleContexts) {
         if (this.idleContexts.size() < 2) {
            this.idleContexts.addElement(context);
         }

      }
   }

   /**
    * Each call starts another thread running run.
    */
   public void start() {
      this.running = true;
      (new Thread(this, "ScriptEngine.execute")).start();
   }

   public void stop() {
      // Active contexts are stopped and forgotten. run also sees running become false and stops
      // evaluating further top-level nodes.
      this.running = false;
      synchronized(this.activeContexts) {
         for(int i = 0; i < this.activeContexts.size(); ++i) {
            ((Interpreter)this.activeContexts.elementAt(i)).stop();
         }

         this.activeContexts.removeAllElements();
      }
   }

   public void clearPaintCommands() {
      this.paintCommands = null;
   }

   /**
    * Runs the queued PaintCommands in the order they were added.
    */
   public void drawPaintCommands(Canvas canvas, Paint paint) {
      // The field is read once, so clearing it during drawing does not cut this loop short.
      Vector list = this.paintCommands;
      if (list != null) {
         for(int i = 0; i < list.size(); ++i) {
            ((PaintCommand)list.elementAt(i)).execute(canvas, paint);
         }
      }
   }

   public Hashtable getToServerTable() {
      // Requires "toServer" to hold a MapObject; otherwise getVariable or the cast fails.
      return ((MapObject)this.getVariable("toServer")).getTable();
   }

   public Interpreter obtainContext() {
      synchronized(this.idleContexts) {
         if (!this.idleContexts.isEmpty()) {
            // Takes the most recently recycled context and clears it before reuse; with an empty
            // pool, a new one is built.
            Interpreter context = (Interpreter)this.idleContexts.elementAt(this.idleContexts.size() - 1);
            this.idleContexts.removeElementAt(this.idleContexts.size() - 1);
            context.clear();
            return context;
         }
      }

      return this.newContext();
   }

   /**
    * Sets each active context's stopped flag without removing it from the list, unlike stop.
    */
   public void pauseAll() {
      synchronized(this.activeContexts) {
         for(int i = 0; i < this.activeContexts.size(); ++i) {
            ((Interpreter)this.activeContexts.get(i)).setStopped(true);
         }
      }

   }

   public void resumeAll() {
      synchronized(this.activeContexts) {
         for(int i = 0; i < this.activeContexts.size(); ++i) {
            ((Interpreter)this.activeContexts.get(i)).setStopped(false);
         }
      }

   }

   @Override
   public void run() {
      Interpreter context = this.newContext();

      try {
         FunctionDef entry;
         Node[] args;
         // A restart with no onRestart falls to the else branch, which re-runs every top-level
         // node and then onStart.
         if (this.started && this.findFunction("onRestart") != null) {
            entry = this.findFunction("onRestart");
            args = EMPTY_NODES;
         } else {
            this.started = true;

            for(int i = 0; i < this.nodes.length && this.running; ++i) {
               // Evaluating a FunctionDef registers it, which is how onStart and onRestart become
               // findable.
               this.nodes[i].evaluate(context);
            }

            if (this.findFunction("onStart") == null) {
               return;
            }

            entry = this.findFunction("onStart");
            args = EMPTY_NODES;
         }

         entry.invoke(context, null, args);
      } catch (Exception e) {
         // Failures, including an argument-count mismatch on the entry function, are logged and
         // the thread ends.
         Log.e("ScriptEngine", "run", e);
      }

   }

   static {
      for(int i = 0; i < INT_SLOTS.length; ++i) {
         INT_SLOTS[i] = Constant.of(Integer.valueOf(i), -2);
      }

   }
}
