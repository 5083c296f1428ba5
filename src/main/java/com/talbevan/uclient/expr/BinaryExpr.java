/*
 * Evaluates a one- or two-operand expression node whose operation is chosen by its numeric type
 * code. evaluateInt handles integer arithmetic, bitwise and shift codes. evaluate handles
 * equality, ordering, boolean logic and `+`, and passes the purely integer codes back to
 * evaluateInt. In every two-operand case the left operand is evaluated before the right, so the
 * left operand's side effects happen first.
 */
package com.talbevan.uclient.expr;

import com.talbevan.uclient.runtime.Interpreter;

public class BinaryExpr extends Node {
   private Node left;
   private Node right;

   /**
    * The operands arrive right before left. Codes 18 and 40 read only right.
    */
   public BinaryExpr(int type, int line, Node right, Node left) {
      super(type, line);
      this.left = left;
      this.right = right;
   }

   @Override
   public int evaluateInt(Interpreter context) {
      // Any failure, such as division by zero under code 16 or an operand that is not an Integer,
      // is rethrown as an IllegalArgumentException with no message, so the original cause is lost.
      try {
         int leftValue;
         switch(this.type) {
         case 13:
            leftValue = this.left.evaluateInt(context);
            return leftValue + this.right.evaluateInt(context);
         case 14:
            leftValue = this.left.evaluateInt(context);
            return leftValue - this.right.evaluateInt(context);
         case 15:
            leftValue = this.left.evaluateInt(context);
            return leftValue * this.right.evaluateInt(context);
         case 16:
            leftValue = this.left.evaluateInt(context);
            return leftValue / this.right.evaluateInt(context);
         case 17:
            leftValue = this.left.evaluateInt(context);
            return leftValue % this.right.evaluateInt(context);
         // Code 18 negates right and code 40 flips its bits; left is never evaluated for either.
         case 18:
            return -this.right.evaluateInt(context);
         case 40:
            return ~this.right.evaluateInt(context);
         case 41:
            leftValue = this.left.evaluateInt(context);
            return leftValue & this.right.evaluateInt(context);
         case 42:
            leftValue = this.left.evaluateInt(context);
            return leftValue | this.right.evaluateInt(context);
         case 43:
            leftValue = this.left.evaluateInt(context);
            return leftValue ^ this.right.evaluateInt(context);
         case 44:
            leftValue = this.left.evaluateInt(context);
            // Code 44 keeps the sign and code 46 fills with zeros: -8 >> 1 gives -4, while -8 >>>
            // 1 gives 2147483644.
            return leftValue >> this.right.evaluateInt(context);
         case 45:
            leftValue = this.left.evaluateInt(context);
            return leftValue << this.right.evaluateInt(context);
         case 46:
            leftValue = this.left.evaluateInt(context);
            return leftValue >>> this.right.evaluateInt(context);
         // Codes not listed here, including the equality and ordering codes, cannot be computed as
         // ints.
         default:
            throw new IllegalArgumentException();
         }
      } catch (Exception e) {
         throw new IllegalArgumentException();
      }
   }

   @Override
   public Object evaluate(Interpreter context) {
      try {
         switch(this.type) {
         // Code 4 yields TRUE when the operands are equal and code 9 when they differ. A non-null
         // left decides through its own equals, so a left NullLiteral matches a right that is
         // NullLiteral or Java null.
         case 4:
         case 9:
            Object leftObject = this.left.evaluate(context);
            if (leftObject != null) {
               return !leftObject.equals(this.right.evaluate(context)) ? (this.type == 9 ? Boolean.TRUE : Boolean.FALSE) : (this.type == 9 ? Boolean.FALSE : Boolean.TRUE);
            }

            // With a Java null left, the operands count as equal only when right is also Java null
            // or the NullLiteral instance.
            Object rightObject = this.right.evaluate(context);
            if (rightObject == NullLiteral.INSTANCE || rightObject == null) {
               return this.type == 9 ? Boolean.FALSE : Boolean.TRUE;
            }

            return this.type == 9 ? Boolean.TRUE : Boolean.FALSE;
         case 5:
            // Ordering codes 5 to 8 compare the operands as ints, so a non-Integer operand ends in
            // IllegalArgumentException.
            return this.left.evaluateInt(context) < this.right.evaluateInt(context) ? Boolean.TRUE : Boolean.FALSE;
         case 6:
            return this.left.evaluateInt(context) <= this.right.evaluateInt(context) ? Boolean.TRUE : Boolean.FALSE;
         case 7:
            return this.left.evaluateInt(context) > this.right.evaluateInt(context) ? Boolean.TRUE : Boolean.FALSE;
         case 8:
            return this.left.evaluateInt(context) >= this.right.evaluateInt(context) ? Boolean.TRUE : Boolean.FALSE;
         case 10:
            // Code 10 skips right when left is false, and code 11 skips right when left is true.
            // Each evaluated operand must be a non-null Boolean, or the cast or unboxing fails.
            return (Boolean)this.left.evaluate(context) && (Boolean)this.right.evaluate(context) ? Boolean.TRUE : Boolean.FALSE;
         case 11:
            return !(Boolean)this.left.evaluate(context) && !(Boolean)this.right.evaluate(context) ? Boolean.FALSE : Boolean.TRUE;
         case 12:
            return !(Boolean)this.right.evaluate(context) ? Boolean.TRUE : Boolean.FALSE;
         case 13:
            // Two Integers are added; anything else is joined as text, so 2 plus the script null
            // literal gives StringValue "2null".
            Object first = this.left.evaluate(context);
            Object second = this.right.evaluate(context);
            return first instanceof Integer && second instanceof Integer ? (Integer)first + (Integer)second : new StringValue("" + first + second);
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            // These codes only ever produce ints, so evaluateInt does the work and the result is
            // boxed here.
            return this.evaluateInt(context);
         default:
            switch(this.type) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
               return this.evaluateInt(context);
            default:
               throw new IllegalArgumentException();
            }
         }
      } catch (Exception e) {
         throw new IllegalArgumentException();
      }
   }
}
