/*
 * Wraps a Vector as a script list object. callObject handles the mutating and element-returning
 * calls, several of them reached by two different hashes, and hands other hashes to callInt.
 * callInt answers integer reads such as size and index lookup and throws IllegalArgumentException
 * otherwise. The items Vector is public and also returned by getItems, so changes made through it
 * and through script calls affect the same list.
 */
package com.talbevan.uclient.runtime;

import com.talbevan.uclient.expr.Node;

import java.util.Vector;

public class ScriptList implements NativeObject {

    /**
     * Vector's methods are synchronized, so each single call is atomic across threads; the field
     * is final and never replaced.
     */
    public final Vector items;

    public ScriptList() {
        this(new Vector());
    }

    public ScriptList(ArrayObject fill) {
        // Copies each element of fill in order, so later changes to fill do not affect this list.
        this.items = new Vector(fill.elements.length);
        for (int i = 0; i < fill.elements.length; i++) {
            items.addElement(fill.elements[i]);
        }
    }

    public ScriptList(Vector toBeWrapped) {
        // Wraps the given Vector without copying, so the caller and this list share it.
        this.items = toBeWrapped;
    }

    @Override
    public int callInt(Interpreter interp, String name, int hs, Node[] args) {
        switch (hs) {
            case -258516913:
            case 102230: {
                final int off = args[0].evaluateInt(interp);
                // A non-Integer element throws ClassCastException, and a bad index throws
                // ArrayIndexOutOfBoundsException.
                return ((Integer) items.elementAt(off)).intValue();
            }
            case 3530753: {
                return items.size();
            }
            case 1943291465: {
                final Object obj = args[0].evaluate(interp);
                // indexOf matches with equals and gives -1 when the object is absent.
                return items.indexOf(obj);
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    public Vector getItems() {
        return items;
    }

    @Override
    public Object callObject(Interpreter interp, String name, int hs,
                                 Node[] args) {

        switch (hs) {
            case -2104860012:
            case 94746189:
                items.removeAllElements();
                break;
            case -1182381922: {
                ArrayObject result = new ArrayObject(items.size());
                // Copies the current items into a new array of exactly the list's size.
                items.copyInto(result.elements);
                return result;
            }
            case -934610812:
            case -467344936: {
                Object value = args[0].evaluate(interp);
                // Removes only the first element equal to value; nothing happens if none matches.
                items.removeElement(value);
                break;
            }
            case -512823337:
            case 1853084715: {
                int off = args[0].evaluateInt(interp);
                items.removeElementAt(off);
                break;
            }
            case -258516913:
            case 102230: {
                int off = args[0].evaluateInt(interp);
                // Returns the element itself, whatever its type, unlike the int form in callInt.
                return items.elementAt(off);
            }
            case 96417:
            case 245397275: {
                Object value = args[0].evaluate(interp);
                items.addElement(value);
                break;
            }
            case 113762:
            case 1280870925: {
                Object value = args[0].evaluate(interp);
                // The arguments are value, then index. The index must already exist, since
                // setElementAt does not grow the list.
                int off = args[1].evaluateInt(interp);

                items.setElementAt(value, off);
                break;
            }
            case 2103817622: {
                Object value = args[0].evaluate(interp);
                int off = args[1].evaluateInt(interp);

                // insertElementAt accepts indexes 0 through size and shifts later elements up, so
                // inserting at size appends.
                items.insertElementAt(value, off);
                break;
            }

            default:
                return callInt(interp, name, hs, args);
        }

        return null;
    }

}
