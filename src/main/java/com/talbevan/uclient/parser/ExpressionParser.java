/*
 * Compiles script source text into an array of expression nodes in two passes. tokenize scans the
 * characters once, keeping words in a TokenBuffer and holding operators on opStack by precedence,
 * so that tokens ends up as a postfix list of words, numbers, strings, operators and structural
 * markers. buildExpressions then walks that list with an operand stack: each operator becomes a
 * node built from the operands beneath it, and marker objects delimit argument, parameter and
 * block lists. compile runs the two passes in that order, turns failures into an empty result, and
 * releases the engine's cache and symbol table, which both passes share with the engine.
 */
package com.talbevan.uclient.parser;

import com.talbevan.uclient.expr.BinaryExpr;
import com.talbevan.uclient.expr.Block;
import com.talbevan.uclient.expr.BreakStmt;
import com.talbevan.uclient.expr.ForEachStmt;
import com.talbevan.uclient.expr.ForStmt;
import com.talbevan.uclient.expr.FunctionDef;
import com.talbevan.uclient.expr.IfElseStmt;
import com.talbevan.uclient.expr.IfStmt;
import com.talbevan.uclient.expr.IndexExpr;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.expr.ReturnStmt;
import com.talbevan.uclient.expr.StringValue;
import com.talbevan.uclient.expr.SyncSequence;
import com.talbevan.uclient.expr.call.Constant;
import com.talbevan.uclient.expr.call.FunctionInvoke;
import com.talbevan.uclient.expr.call.PropertyGet;
import com.talbevan.uclient.expr.call.ScriptFunction;
import com.talbevan.uclient.expr.call.SymbolRef;
import com.talbevan.uclient.expr.ops.AssignField;
import com.talbevan.uclient.expr.ops.CallExpr;
import com.talbevan.uclient.expr.ops.LocalSet;
import com.talbevan.uclient.expr.ops.MethodCall;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ExpressionParser {

    /**
     * The first argument is the code and the second the precedence; a larger precedence binds
     * tighter. Markers with 0xffff go straight to the output,
     * because any pop would take them at once.
     */
    public static final GlyphInfo PLUS = new GlyphInfo(2, 80);
    /**
     * Codes 2 to 16 become BinaryExpr nodes in buildExpressions. Multiplicative (90) binds over
     * additive (80), comparisons (60), && (50), || (40) and assignment (35). So "a = b + c * d" is
     * put out as a b c d * + = and groups as a = (b + (c * d)).
     */
    public static final GlyphInfo MINUS = new GlyphInfo(3, 80);
    public static final GlyphInfo TIMES = new GlyphInfo(4, 90);
    public static final GlyphInfo SLASH = new GlyphInfo(5, 90);
    public static final GlyphInfo PERCENT = new GlyphInfo(6, 90);
    public static final GlyphInfo ASSIGN = new GlyphInfo(7, 35);
    public static final GlyphInfo GREATER = new GlyphInfo(8, 60);
    public static final GlyphInfo LESS = new GlyphInfo(9, 60);
    public static final GlyphInfo NOT = new GlyphInfo(10, 100);
    public static final GlyphInfo EQUALS = new GlyphInfo(11, 60);
    public static final GlyphInfo GREATER_OR_EQUAL = new GlyphInfo(12, 60);
    public static final GlyphInfo LESS_OR_EQUAL = new GlyphInfo(13, 60);
    public static final GlyphInfo NOT_EQUALS = new GlyphInfo(14, 60);
    public static final GlyphInfo LOGICAL_AND = new GlyphInfo(15, 50);
    public static final GlyphInfo LOGICAL_OR = new GlyphInfo(16, 40);
    /**
     * Structural marks such as CALL_MARK, IF_MARK and OPEN_MARK use precedence 20, below every
     * arithmetic, logical, bitwise and assignment operator, so an operator's pop stops at them.
     * Only a pop at 20 or lower, such as flushAs closing a deferred header, moves them to the
     * output.
     */
    public static final GlyphInfo CALL_MARK = new GlyphInfo(18, 20);
    public static final GlyphInfo ARG_LIST_START = new GlyphInfo(36, 0xffff);
    public static final GlyphInfo IF_MARK = new GlyphInfo(19, 20);
    public static final GlyphInfo ELSE_MARK = new GlyphInfo(20, 20);
    public static final GlyphInfo FOR_MARK = new GlyphInfo(21, 20);
    public static final GlyphInfo IN_MARK = new GlyphInfo(39, 20);
    public static final GlyphInfo FUNCTION_MARK = new GlyphInfo(22, 20);
    public static final GlyphInfo SYNC_MARK = new GlyphInfo(32, 20);
    public static final GlyphInfo DOT = new GlyphInfo(23, 110);
    public static final GlyphInfo OPEN_MARK = new GlyphInfo(25, 20);
    public static final GlyphInfo BLOCK_MARK = new GlyphInfo(26, 0);
    public static final GlyphInfo NEGATE = new GlyphInfo(27, 100);
    public static final GlyphInfo INCREMENT = new GlyphInfo(28, 100);
    public static final GlyphInfo DECREMENT = new GlyphInfo(29, 100);
    /**
     * BREAK_MARK and RETURN_MARK sit at 30, below assignment at 35. In "return a = b" the
     * assignment is stacked above RETURN_MARK, put out as a b = return, and its node becomes the
     * returned value.
     */
    public static final GlyphInfo BREAK_MARK = new GlyphInfo(30, 30);
    public static final GlyphInfo RETURN_MARK = new GlyphInfo(31, 30);
    public static final GlyphInfo PARAM_LIST_START = new GlyphInfo(34, 0xffff);
    public static final GlyphInfo BRACE_MARK = new GlyphInfo(35, 0xffff);
    public static final GlyphInfo CONST_ASSIGN = new GlyphInfo(37, 35);
    public static final GlyphInfo BIT_NOT = new GlyphInfo(40, 100);
    public static final GlyphInfo BIT_AND = new GlyphInfo(41, 85);
    public static final GlyphInfo BIT_OR = new GlyphInfo(42, 70);
    public static final GlyphInfo BIT_XOR = new GlyphInfo(43, 75);
    /**
     * The three shifts at 86 bind tighter than + and - at 80, so "1 + 2 << 3" groups as 1 + (2 <<
     * 3). BIT_AND (85), BIT_XOR (75) and BIT_OR (70) fall between the shifts and the comparisons.
     */
    public static final GlyphInfo SHIFT_RIGHT = new GlyphInfo(44, 86);
    public static final GlyphInfo SHIFT_LEFT = new GlyphInfo(45, 86);
    public static final GlyphInfo UNSIGNED_SHIFT = new GlyphInfo(46, 86);

    /**
     * Shared literal nodes with line -1. Every true, every false and the 1 used by codes 28 and
     * 29 refer to these same instances.
     */
    private static Constant ONE_VALUE = Constant.of(Integer.valueOf(1), -1);
    private static Constant TRUE_VALUE = Constant.of(Boolean.TRUE, -1);
    private static Constant FALSE_VALUE = Constant.of(Boolean.FALSE, -1);
    /**
     * Postfix output of tokenize and input of buildExpressions: operands come before the operator
     * that consumes them, and marker glyphs show where variable-length lists begin.
     */
    private Vector tokens = new Vector();
    /**
     * Operators and structural marks waiting for their right side. tokenize drains whatever
     * remains here into tokens once the text ends.
     */
    private Stack opStack = new Stack();
    /**
     * Sentinel compared by identity only. buildExpressions pushes it for each list marker, and
     * popArgs finds the start of a list by searching for this exact object.
     */
    private Object stackMarker = new Object();
    private boolean inLineComment = false;
    private boolean inString = false;
    /**
     * expectFunction, expectIf, expectFor and expectSync are set when their keyword is read. The
     * next '(' that follows a word clears the flag and pushes the matching mark instead of an
     * ordinary group or call.
     */
    private boolean expectFunction = false;
    private boolean expectIf = false;
    private boolean expectFor = false;
    private boolean expectSync = false;
    /**
     * Set by the return keyword and cleared whenever a word is emitted. This lets a code 102 or
     * 105 right after return supply a "null" operand.
     */
    private boolean returnSeen = false;
    /**
     * Set by const and consumed by the next single '=', which becomes CONST_ASSIGN.
     */
    private boolean expectConst = false;
    /**
     * True while an if, else, for or for-in header has ended but its statement is kept open in
     * case an else follows. The next word's flushAs closes it, and an else keyword clears it
     * instead.
     */
    private boolean pendingSemicolon = false;
    /**
     * Raised at each '{' and lowered when code 105 closes a block.
     */
    private int braceDepth = 0;
    /**
     * Counts newlines outside strings and comments' directives, starting at 1. Each token records
     * the value current when the token is created.
     */
    private int lineNumber = 1;
    /**
     * Set by a save_cache directive in a line comment. When it is false, compile clears the
     * engine's cache after building.
     */
    private boolean saveCache = false;
    private String source;
    private ScriptEngine engine;
    private CharHashtable cache;
    private Hashtable symbols;

    /**
     * cache and symbols belong to the engine and are shared with it. compile drops the references
     * when it finishes.
     */
    public ExpressionParser(String source, ScriptEngine engine) {
        this.source = source;
        this.engine = engine;
        this.cache = engine.getCache();
        this.symbols = engine.getVariables();
    }

    private Constant defaultValue(GlyphInfo token) {
        return ONE_VALUE;
    }

    private Constant booleanValue(GlyphInfo token, boolean value) {
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    /**
     * Moves stacked operators with at least the given precedence to the output, so equal ones
     * group left to right. Returns the new top, or null when the stack is empty.
     */
    private Object popUntilPrecedence(int precedence) {
        while (!this.opStack.empty() && ((GlyphInfo) this.opStack.peek()).precedence >= precedence) {
            GlyphInfo top = (GlyphInfo) this.opStack.pop();
            this.tokens.addElement(top);
        }
        return !this.opStack.empty() ? (GlyphInfo) this.opStack.peek() : null;
    }

    /**
     * Returns 2 for a hex literal, 1 for a decimal one and 0 for anything else, which emitToken
     * then treats as an identifier. The hex form needs a lowercase "0x" followed by at least one
     * digit. So "0x1F" gives 2, "0X1F" and "0x" give 0, "0042" gives 1 and "12ab" gives 0.
     */
    private static int classifyNumber(char[] chars, int length) {
        int i;
        if (length > 2 && chars[0] == '0' && chars[1] == 'x') {
            for (i = 2; i < length; i++) {
                if (!Character.isDigit(chars[i])) {
                    char lower = Character.toLowerCase(chars[i]);
                    if (lower != 'a' && lower != 'b' && lower != 'c' && lower != 'd' && lower != 'e' && lower != 'f') {
                        return 0;
                    }
                }
            }
            return 2;
        }
        for (i = 0; i < length; i++) {
            if (!Character.isDigit(chars[i])) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Returns null instead of throwing on an empty stack, so callers can test the top code without
     * checking emptiness first.
     */
    private GlyphInfo peekOperator() {
        return !this.opStack.empty() ? (GlyphInfo) this.opStack.peek() : null;
    }

    /**
     * Swaps the top operator in place; checkKeyword uses it to turn IF_MARK into ELSE_MARK. The
     * stack must not be empty, since Stack.pop throws EmptyStackException.
     */
    private void replaceTop(GlyphInfo token) {
        this.opStack.pop();
        this.opStack.push(token);
    }

    /**
     * Accumulates from the last digit leftwards with a growing place value. For example, "407"
     * gives 7*1 + 0*10 + 4*100 = 407. Digits past the int range wrap silently under Java int
     * arithmetic.
     */
    private int parseDecimal(char[] chars, int length) {
        int place = 1;
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value += (chars[i] - '0') * place;
            place *= 10;
        }
        return value;
    }

    // Builds the expression nodes from the postfix token list.
    private Node[] buildExpressions() throws Exception {
        // Holds built nodes and stackMarker sentinels. Each operator pops its operands and pushes
        // its result, so at the end only top-level statements remain.
        Stack operands = new Stack();
        // Function frames for '_' slot lookup. The null at the bottom is the frame that top-level
        // code sees.
        Stack frames = new Stack();
        frames.push(null);
        try {
            int size = this.tokens.size();
            for (int i = 0; i < size; i++) {
                GlyphInfo token = (GlyphInfo) this.tokens.elementAt(i);
                Object result;
                switch (token.code) {
                    case 0:
                        result = resolveIdentifier(token, (FunctionDef) frames.peek());
                        break;
                    case 1:
                        result = new StringValue(token.getLine(), token.text);
                        break;
                    case 2:
                        // Java evaluates arguments left to right, so the first pop, the right
                        // operand, fills the first slot and the left operand the second. For "a +
                        // b", postfix a b + yields BinaryExpr(13, line, b, a). Every two-pop case
                        // below follows the same order.
                        result = new BinaryExpr(13, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 3:
                        result = new BinaryExpr(14, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 4:
                        result = new BinaryExpr(15, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 5:
                        result = new BinaryExpr(16, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 6:
                        result = new BinaryExpr(17, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 7:
                        // The top operand is the assigned value and the one under it is the
                        // target. So "x = 5" calls makeAssignment with 5 as value and x as target.
                        result = makeAssignment(token, (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 8:
                        result = new BinaryExpr(7, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 9:
                        result = new BinaryExpr(5, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 10:
                        // NOT takes a single operand; its second slot is null.
                        result = new BinaryExpr(12, token.getLine(), (Node) operands.pop(), null);
                        break;
                    case 11:
                        result = new BinaryExpr(4, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 12:
                        result = new BinaryExpr(8, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 13:
                        result = new BinaryExpr(6, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 14:
                        result = new BinaryExpr(9, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 15:
                        result = new BinaryExpr(10, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 16:
                        result = new BinaryExpr(11, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 18:
                        // popArgs removes the arguments above the ARG_LIST_START marker, and the
                        // callee node sits just below that marker. "f(a, b)" arrives as f, marker,
                        // a, b, CALL_MARK and builds a ScriptFunction with args [a, b] and name f.
                        Node[] fnArgs = popArgs(operands);
                        result = new ScriptFunction(token.getLine(), fnArgs, (Node) operands.pop(), this.engine);
                        break;
                    case 19:
                        // The body is on top and the condition below it, both already built.
                        result = new IfStmt(token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 20:
                        // Pops the else branch, then the then branch, then the condition.
                        result = new IfElseStmt(token.getLine(), (Node) operands.pop(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 21:
                        // Takes four operands, top first. The deepest one is popped last, inside
                        // the constructor call, and becomes its final argument.
                        Node forBody = (Node) operands.pop();
                        Node forStep = (Node) operands.pop();
                        Node forCond = (Node) operands.pop();
                        result = new ForStmt(token.getLine(), forBody, forStep, forCond, (Node) operands.pop());
                        break;
                    case 22:
                        FunctionDef def = (FunctionDef) frames.pop();
                        // Arguments are evaluated in order: the body is on top, then the
                        // parameters down to the marker pushed at PARAM_LIST_START, then the name below
                        // that marker.
                        result = def.configure(token.getLine(), (Node) operands.pop(), popArgs(operands), (Node) operands.pop());
                        break;
                    case 23:
                        // A member whose node type is 19 turns base.member into a FunctionInvoke
                        // on base; any other member gives a PropertyGet. DOT at 110 outranks every
                        // other operator, so "a.b + c" builds a.b before the addition.
                        Node member = (Node) operands.pop();
                        Node base = (Node) operands.pop();
                        if (member.type == 19) {
                            result = new FunctionInvoke(token.getLine(), member, base, this.engine);
                        } else {
                            result = new PropertyGet(token.getLine(), member, base);
                        }
                        break;
                    case 24:
                        // The index is on top and the indexed value below it. So "a[i]" is put out
                        // as a i and the mark, and IndexExpr gets i first and a second.
                        result = new IndexExpr(token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 26:
                        // Collects every statement built since the BRACE_MARK put out at '{', in
                        // source order. An empty block gives an empty array.
                        Node[] blockExprs = popArgs(operands);
                        result = new Block(token.getLine(), blockExprs);
                        break;
                    case 27:
                        Node expr = (Node) operands.pop();
                        // Unary minus: one operand, with a null second slot.
                        result = new BinaryExpr(18, token.getLine(), expr, null);
                        break;
                    case 28:
                        // "x++" and "++x" both arrive as x followed by code 28 and become an
                        // assignment of x + 1 to x. The shared 1 takes the first slot and x the
                        // second, matching the operand order of binary '+', and the same x node
                        // serves as the target.
                        Node left = (Node) operands.pop();
                        Node assign = new BinaryExpr(13, token.getLine(), defaultValue(token), left);
                        result = makeAssignment(token, assign, left);
                        break;
                    case 29:
                        // Same as code 28 but with subtraction, giving x = x - 1.
                        left = (Node) operands.pop();
                        assign = new BinaryExpr(14, token.getLine(), defaultValue(token), left);
                        result = makeAssignment(token, assign, left);
                        break;
                    case 30:
                        // break takes no operand.
                        result = new BreakStmt(token.getLine());
                        break;
                    case 31:
                        // Takes exactly one operand. When nothing follows return, the "null"
                        // identifier inserted by tokenize fills it.
                        Node value = (Node) operands.pop();
                        result = new ReturnStmt(token.getLine(), value);
                        break;
                    case 32:
                        // Two operands, taken top first as in the binary cases.
                        result = new SyncSequence(token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 33:
                        // The values sit above the marker the '[' put out, so "[]" has none.
                        // The literal becomes a call of initArray on the "util" symbol.
                        Node[] values = popArgs(operands);
                        Constant initName = Constant.ofName("initArray", -1);
                        ScriptFunction init = new ScriptFunction(0, values, initName, this.engine);
                        result = new FunctionInvoke(token.getLine(), init, (Node) this.symbols.get("util"), this.engine);
                        break;
                    case 34:
                        // PARAM_LIST_START reaches the output right after a function's name, so every
                        // '_' name up to the matching FUNCTION_MARK resolves against this frame.
                        // Nested functions push their own frame.
                        frames.push(new FunctionDef(token.getLine()));
                        result = this.stackMarker;
                        break;
                    case 35:
                    case 36:
                        // The brace and argument markers leave only the sentinel, which popArgs
                        // later removes together with the list above it.
                        result = this.stackMarker;
                        break;
                    case 37:
                        // When the target has type 23, the value is registered with the engine
                        // under the target's string form. The continue skips the push, so a const
                        // statement leaves no node, and a target of any other type is dropped
                        // along with its value.
                        Node val = (Node) operands.pop();
                        Node dest = (Node) operands.pop();
                        if (dest.type == 23) {
                            this.engine.setNamedNode(dest.toString(), val);
                        }
                        continue;
                    case 38:
                        // Number literals carry their value in precedence. "0x1F" arrives as 31 and
                        // "42" as 42.
                        result = Constant.of(Integer.valueOf(token.precedence), token.getLine());
                        break;
                    case 39:
                        // A header whose mark was rewritten to IN_MARK takes three operands, top
                        // first.
                        result = new ForEachStmt(token.getLine(), (Node) operands.pop(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 40:
                        // Bitwise not, like NOT, has one operand.
                        result = new BinaryExpr(40, token.getLine(), (Node) operands.pop(), null);
                        break;
                    case 41:
                        result = new BinaryExpr(41, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 42:
                        result = new BinaryExpr(42, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 43:
                        result = new BinaryExpr(43, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 44:
                        result = new BinaryExpr(44, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 45:
                        result = new BinaryExpr(45, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    case 46:
                        result = new BinaryExpr(46, token.getLine(), (Node) operands.pop(), (Node) operands.pop());
                        break;
                    default:
                        // Any other code aborts the whole build.
                        throw new Exception();
                }
                operands.push(result);
            }
            // A stackMarker left without its list operator cannot be stored in a Node array. The
            // copy then throws, and the whole build fails.
            Node[] nodes = new Node[operands.size()];
            operands.copyInto(nodes);
            return operands.empty() ? new Node[0] : nodes;
        } catch (Exception e) {
            // Every failure leaves as a plain Exception, including empty-stack and cast errors
            // from malformed input, and compile turns it into an empty result.
            throw new Exception();
        }
    }

    /**
     * Lowercases the digits in the buffer itself. Values above 0x7FFFFFFF wrap to negative ints,
     * so "0xFF000000" gives -16777216.
     */
    private int parseHex(char[] chars, int length) {
        // Parsing as a long lets values up to 0xFFFFFFFF fit before the narrowing cast. A value
        // beyond the long range throws NumberFormatException out of tokenize.
        for (int i = 2; i < length; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return (int) Long.parseLong(new String(chars, 2, length - 2), 16);
    }

    /**
     * Picks the assignment node by the target's type. Type 23 gives AssignField, 24 a LocalSet on
     * the SymbolRef's slot, 22 a MethodCall on the PropertyGet's target and name, and 30 a
     * CallExpr. Any other target type throws.
     */
    public Node makeAssignment(GlyphInfo op, Node value, Node target) throws Exception {
        if (target.type == 23) {
            return new AssignField(op.getLine(), target, value);
        }
        if (target.type == 24) {
            SymbolRef symbol = (SymbolRef) target;
            return new LocalSet(op.getLine(), symbol.index, value);
        } else if (target.type == 22) {
            PropertyGet get = (PropertyGet) target;
            return new MethodCall(op.getLine(), get.target, get.name, value);
        } else if (target.type != 30) {
            throw new Exception();
        } else {
            return new CallExpr(op.getLine(), target, value);
        }
    }

    /**
     * Names starting with '_' are slots of the innermost function. With no frame, current is null
     * and the lookup ends in an Exception. Other names resolve to literals first, then to a named
     * node in the engine, then to the symbol table.
     */
    public Node resolveIdentifier(GlyphInfo token, FunctionDef current) throws Exception {
        Object result;
        String name = token.text;
        if (name.charAt(0) == '_') {
            try {
                int slot = current.slotOf(name);
                result = SymbolRef.intern(token.getLine(), current, slot, name);
            } catch (NullPointerException e) {
                throw new Exception();
            }
        } else if (Boolean.TRUE.toString().equals(name)) {
            result = booleanValue(token, true);
        } else if (Boolean.FALSE.toString().equals(name)) {
            result = booleanValue(token, false);
        } else if ("null".equals(name)) {
            result = NullLiteral.INSTANCE;
        } else {
            // A named node registered with the engine, for example by a const statement, shadows a
            // symbol of the same name.
            Object lookup = this.engine.getNamedNode(name);
            if (lookup == null) {
                lookup = this.symbols.get(name);
                if (lookup == null) {
                    // An unknown name becomes a name constant stored in the shared symbol table.
                    // Later lookups through that table return this same node.
                    Constant symbol = Constant.ofName(name, token.getLine());
                    this.symbols.put(name, symbol);
                    return symbol;
                }
            }
            result = lookup;
        }
        return (Node) result;
    }

    /**
     * Converts the text to postfix in tokens. Words collect in a TokenBuffer and are emitted when
     * a space, newline or operator ends them. A stacked operator leaves opStack when a new one of
     * lower or equal precedence arrives, and keywords set flags that change how the next '(' or
     * '=' is treated. If an exception is thrown partway, the tokens emitted so far stay in place.
     */
    public void tokenize(String text) throws Exception {
        // The buffer is fresh per call, but the parse flags and lineNumber live on the parser and
        // carry over.
        TokenBuffer buffer = new TokenBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Carriage returns are skipped everywhere, even inside strings, so CRLF and LF sources
            // count lines alike.
            if (ch != '\r') {
                // Inside a line comment only a newline or an '@' matters; every other character is
                // dropped.
                if (this.inLineComment) {
                    if (ch == '\n') {
                        this.inLineComment = false;
                        this.lineNumber++;
                    } else if (ch == '@') {
                        // directive enclosed in '@' inside a line comment
                        i++;
                        // The directive runs to the next '@' (char 64). i is left on that '@', so
                        // the loop moves past it. Only save_cache has an effect. An '@' with no
                        // other on its line is plain comment text.
                        int comEnd = text.indexOf(64, i);
                        int lineEnd = text.indexOf(10, i);
                        if (comEnd < 0 || (lineEnd > -1 && lineEnd < comEnd)) {
                            i--;
                            continue;
                        }
                        String comment = text.substring(i, comEnd);
                        if (comment.equals("save_cache")) {
                            this.saveCache = true;
                        }
                        i = comEnd;
                    }
                } else if (!this.inString && ch == '/' && text.charAt(i + 1) == '/') {
                    this.inLineComment = true;
                } else if (this.inString) {
                    // A quote right after a backslash does not close the string, and both
                    // characters stay in the text because no escape is decoded, so 'it\'s' yields
                    // it\'s. A newline inside a string is appended as text and does not advance
                    // lineNumber.
                    if (ch == '\'' && i > 0 && text.charAt(i - 1) != '\\') {
                        this.inString = false;
                        // emitToken ignores an empty buffer, so '' is added here directly as an
                        // empty string token.
                        if (buffer.length() == 0) {
                            this.tokens.addElement(new GlyphInfo("", 1, 0xffff, this.lineNumber));
                        }
                        buffer.flushAs(1);
                    } else {
                        buffer.append(ch);
                    }
                } else if (ch == '\'') {
                    this.inString = true;
                } else if (ch == '\t' || ch == ' ') {
                    // A space or tab ends a word. While a header is pending, the word stays in the
                    // buffer for the next flushAs, which closes the header first so the word lands
                    // after it.
                    buffer.emitToken(0, false);
                } else if (ch == '\n') {
                    buffer.emitToken(0, false);
                    this.lineNumber++;
                } else if (ch == '(') {
                    // flushAs returns true when an operand just ended, so "f(" is a call and "("
                    // after an operator is a group. A keyword such as if consumes the word and
                    // sets the flag tested below.
                    if (buffer.flushAs(0)) {
                        if (this.expectIf) {
                            this.opStack.push(IF_MARK);
                            this.opStack.push(OPEN_MARK);
                            this.expectIf = false;
                        } else if (this.expectFor) {
                            this.opStack.push(FOR_MARK);
                            this.opStack.push(OPEN_MARK);
                            this.expectFor = false;
                        } else if (this.expectFunction) {
                            this.opStack.push(FUNCTION_MARK);
                            // PARAM_LIST_START goes straight to the output after the function name, so
                            // buildExpressions can open a frame and a parameter marker there.
                            // FUNCTION_MARK stays stacked until the body's closing brace.
                            this.tokens.addElement(PARAM_LIST_START);
                            this.expectFunction = false;
                        } else if (this.expectSync) {
                            this.opStack.push(SYNC_MARK);
                            this.expectSync = false;
                        } else if (buffer.keywordChecked) {
                            this.opStack.push(OPEN_MARK);
                        } else {
                            this.opStack.push(CALL_MARK);
                            this.tokens.addElement(ARG_LIST_START);
                        }
                    } else {
                        // Nothing precedes the '(' as an operand, so it is a plain group, as in "a
                        // * (b + c)".
                        this.opStack.push(OPEN_MARK);
                    }
                } else if (ch == '[') {
                    // After an operand, or right after another index, '[' indexes. Operators of
                    // precedence 100 and above are moved out first, so member access binds before the
                    // index. Otherwise '[' opens an array literal.
                    if (buffer.flushAs(0) || (peekOperator() != null && peekOperator().code == 24)) {
                        popUntilPrecedence(100);
                        this.opStack.push(new GlyphInfo(null, 24, 20, this.lineNumber));
                    } else {
                        this.opStack.push(new GlyphInfo(null, 33, 20, this.lineNumber));
                        this.tokens.addElement(ARG_LIST_START);
                    }
                } else if (ch == '{') {
                    // A keyword written flush against the brace, as in "else{", is recognised
                    // before the block opens.
                    buffer.checkKeyword();
                    // BLOCK_MARK has precedence 0, so no positive-precedence pop removes it.
                    // BRACE_MARK in the output is the point popArgs collects the block back to.
                    this.opStack.push(BLOCK_MARK);
                    this.tokens.addElement(BRACE_MARK);
                    this.braceDepth++;
                } else {
                    // precedenceOf returns -1 for characters that are not operators, and those
                    // join the current word.
                    int precedence = GlyphInfo.precedenceOf(ch);
                    if (precedence != -1) {
                        int op = GlyphInfo.codeOf(ch);
                        // With no operand just before it, '-' is negation. In "a * -b" the '-'
                        // follows '*' and becomes NEGATE at 100.
                        if (!buffer.flushAs(0) && op == MINUS.code) {
                            op = NEGATE.code;
                            precedence = 100;
                        }
                        // Two-character forms are looked for only when a next character exists, so
                        // an operator at the very end stays single.
                        if (i < length - 1) {
                            char next = text.charAt(i + 1);
                            // A following '=' turns LESS, GREATER, NOT and ASSIGN into codes 13,
                            // 12, 14 and 11 and consumes the '='. Each replacement is a code the
                            // later checks do not test, so at most one applies.
                            if (next == '=') {
                                if (op == LESS.code) {
                                    op = LESS_OR_EQUAL.code;
                                    precedence = 60;
                                    i++;
                                }
                                if (op == GREATER.code) {
                                    op = GREATER_OR_EQUAL.code;
                                    precedence = 60;
                                    i++;
                                }
                                if (op == NOT.code) {
                                    op = NOT_EQUALS.code;
                                    precedence = 60;
                                    i++;
                                }
                                if (op == ASSIGN.code) {
                                    op = EQUALS.code;
                                    precedence = 60;
                                    i++;
                                }
                            } else if (op == LOGICAL_AND.code) {
                                if (next != '&') {
                                    op = BIT_AND.code;
                                    precedence = 85;
                                } else {
                                    precedence = 50;
                                    i++;
                                }
                            } else if (op == LOGICAL_OR.code) {
                                if (next != '|') {
                                    op = BIT_OR.code;
                                    precedence = 70;
                                } else {
                                    precedence = 40;
                                    i++;
                                }
                            } else if (next == '+' && op == PLUS.code) {
                                op = INCREMENT.code;
                                i++;
                                precedence = 100;
                            } else if (next == '-' && (op == MINUS.code || op == NEGATE.code)) {
                                op = DECREMENT.code;
                                i++;
                                precedence = 100;
                            } else if (op == GREATER.code && next == '>') {
                                precedence = 86;
                                if (i < length - 2) {
                                    i += 2;
                                    char third = text.charAt(i);
                                    if (third == '>') {
                                        op = UNSIGNED_SHIFT.code;
                                    } else {
                                        op = SHIFT_RIGHT.code;
                                        i--;
                                    }
                                } else {
                                    op = SHIFT_RIGHT.code;
                                    i++;
                                }
                            } else if (op == LESS.code && next == '<') {
                                op = SHIFT_LEFT.code;
                                precedence = 86;
                                i++;
                            }
                        }
                        // The null token is emitted before the pop, so it precedes RETURN_MARK in
                        // the output and becomes its operand.
                        if (this.returnSeen && (op == 102 || op == 105)) {
                            this.tokens.addElement(new GlyphInfo("null", 0, 0xffff, this.lineNumber));
                        }
                        // Everything stacked with equal or higher precedence goes to the output
                        // first. The top that remains decides how a closing code is treated.
                        GlyphInfo top = (GlyphInfo) popUntilPrecedence(precedence);
                        if (top != null) {
                            // Code 103 ends a group: OPEN_MARK is dropped, CALL_MARK goes to the
                            // output and counts as an operand, and FUNCTION_MARK stays until the
                            // closing brace.
                            if (op == 103 && top.code == OPEN_MARK.code) {
                                this.opStack.pop();
                                // A closed group is an operand, so a '-' after it is binary. The
                                // ')' of an if, for or for-in header is not.
                                top = peekOperator();
                                if (top == null || (top.code != IF_MARK.code && top.code != FOR_MARK.code && top.code != IN_MARK.code)) buffer.markSeparator();
                                continue;
                            } else if (op == 103 && top.code == CALL_MARK.code) {
                                this.tokens.addElement(this.opStack.pop());
                                buffer.markSeparator();
                                continue;
                            } else if (op == 103 && top.code == FUNCTION_MARK.code) {
                                continue;
                            } else {
                                // Code 104 finishes an index or array literal by emitting its
                                // mark. markSeparator then makes the result an operand, so a
                                // following '[' indexes again and a following '-' is subtraction.
                                if (op == 104 && (top.code == 24 || top.code == 33)) {
                                    this.tokens.addElement(this.opStack.pop());
                                    buffer.markSeparator();
                                }
                                // Code 105 closes a block: the operator left on top after the pop
                                // goes to the output, and the depth drops. If nothing is stacked
                                // beneath it, there is nothing more to close.
                                if (op == 105) {
                                    this.tokens.addElement(this.opStack.pop());
                                    this.braceDepth--;
                                    top = peekOperator();
                                    if (top == null) {
                                        continue;
                                    }
                                }
                                // With an if, else, for or for-in mark underneath, the statement
                                // is not closed yet. pendingSemicolon defers it to the next word,
                                // so an else that follows can still turn IF_MARK into ELSE_MARK.
                                if ((op == 102 || op == 105) && (top.code == IF_MARK.code || top.code == ELSE_MARK.code || top.code == FOR_MARK.code || top.code == IN_MARK.code)) {
                                    this.pendingSemicolon = true;
                                    continue;
                                }
                                // Code 105 ending a function or synchronized body also emits that
                                // mark after the block. buildExpressions therefore sees the body
                                // before FUNCTION_MARK or SYNC_MARK.
                                if (op == 105 && (top.code == FUNCTION_MARK.code || top.code == SYNC_MARK.code)) {
                                    this.tokens.addElement(this.opStack.pop());
                                }
                            }
                        }
                        // Only a single '=' qualifies, since "==" was already turned into EQUALS
                        // above.
                        if (this.expectConst && op == ASSIGN.code) {
                            op = CONST_ASSIGN.code;
                            this.expectConst = false;
                        }
                        // codes of 100 and above are separators and are never pushed
                        if (op < 100) {
                            switch (op) {
                                case 2:
                                    this.opStack.push(PLUS);
                                    break;
                                case 3:
                                    this.opStack.push(MINUS);
                                    break;
                                case 4:
                                    this.opStack.push(TIMES);
                                    break;
                                case 5:
                                    this.opStack.push(SLASH);
                                    break;
                                case 6:
                                    this.opStack.push(PERCENT);
                                    break;
                                case 7:
                                    this.opStack.push(ASSIGN);
                                    break;
                                case 8:
                                    this.opStack.push(GREATER);
                                    break;
                                case 9:
                                    this.opStack.push(LESS);
                                    break;
                                case 10:
                                    this.opStack.push(NOT);
                                    break;
                                case 11:
                                    this.opStack.push(EQUALS);
                                    break;
                                case 12:
                                    this.opStack.push(GREATER_OR_EQUAL);
                                    break;
                                case 13:
                                    this.opStack.push(LESS_OR_EQUAL);
                                    break;
                                case 14:
                                    this.opStack.push(NOT_EQUALS);
                                    break;
                                case 15:
                                    this.opStack.push(LOGICAL_AND);
                                    break;
                                case 16:
                                    this.opStack.push(LOGICAL_OR);
                                    break;
                                case 23:
                                    this.opStack.push(DOT);
                                    break;
                                case 27:
                                    this.opStack.push(NEGATE);
                                    break;
                                case 28:
                                    this.opStack.push(INCREMENT);
                                    break;
                                case 29:
                                    this.opStack.push(DECREMENT);
                                    break;
                                case 40:
                                    this.opStack.push(BIT_NOT);
                                    break;
                                case 41:
                                    this.opStack.push(BIT_AND);
                                    break;
                                case 42:
                                    this.opStack.push(BIT_OR);
                                    break;
                                case 43:
                                    this.opStack.push(BIT_XOR);
                                    break;
                                case 44:
                                    this.opStack.push(SHIFT_RIGHT);
                                    break;
                                case 45:
                                    this.opStack.push(SHIFT_LEFT);
                                    break;
                                case 46:
                                    this.opStack.push(UNSIGNED_SHIFT);
                                    break;
                                default:
                                    // Codes below 100 without a shared constant get a new glyph
                                    // that carries the operator character.
                                    this.opStack.push(new GlyphInfo(ch + "", op, precedence, this.lineNumber));
                                    break;
                            }
                        }
                    } else {
                        buffer.append(ch);
                    }
                }
            }
        }
        // Emits a word still in the buffer when the text ends. Then every operator or mark still
        // stacked goes out, innermost first.
        buffer.flushAs(0);
        while (!this.opStack.empty()) {
            this.tokens.addElement(this.opStack.pop());
        }
    }

    /**
     * After this runs, tokens, opStack, cache and symbols are null, so an instance compiles only
     * once. A null source returns an empty array without touching the engine.
     */
    public Node[] compile() {
        if (this.source == null) {
            return new Node[0];
        }
        try {
            // A tokenize failure is ignored, and the build still runs on the tokens emitted before
            // it.
            tokenize(this.source);
        } catch (Exception e) {
        }
        Node[] expressions = null;
        try {
            // On a build failure, expressions stays null and the result is an empty array.
            expressions = buildExpressions();
        } catch (Exception e2) {
        }
        this.opStack = null;
        this.tokens = null;
        // The cache is cleared on every compile unless this source carried the save_cache
        // directive.
        if (!this.saveCache) {
            this.cache.clear();
        }
        this.cache = null;
        this.symbols = null;
        return expressions == null ? new Node[0] : expressions;
    }

    /**
     * Stack.search counts from 1 at the top. So the marker directly on top gives 1 and an empty
     * list, while endPos 3 means two nodes above it. Those nodes are popped into args from the
     * last index down, keeping source order, and then the marker is removed too. For example,
     * marker, a, b gives 3 and [a, b].
     */
    protected Node[] popArgs(Stack stack) {
        int endPos = stack.search(this.stackMarker);
        Node[] args;
        if (endPos > 1) {
            args = new Node[endPos - 1];
            for (int i = endPos - 2; i >= 0; i--) {
                args[i] = (Node) stack.pop();
            }
            stack.pop();
            return args;
        } else {
            stack.pop();
            return new Node[0];
        }
    }

    /**
     * Pops count nodes and returns them bottom first. With a, b, c on the stack and count 2, it
     * returns [b, c] and leaves a.
     */
    protected Node[] popCount(Stack stack, int count) {
        Node[] nodes = new Node[count];
        for (int i = count - 1; i >= 0; i--) {
            nodes[i] = (Node) stack.pop();
        }
        return nodes;
    }

    /**
     * Collects the characters of the current word or string and decides when they become a token.
     * separatorPending tells whether an operand just ended. keywordChecked tells whether the
     * collected word was a keyword and has already been consumed.
     */
    private class TokenBuffer {
        private char[] chars;
        private int length;
        /**
         * Becomes false right after an operand ends, meaning a character was collected or a group,
         * call or index closed; takeSeparator reads it and sets it back to true. Starting at true
         * makes a leading '-' a negation.
         */
        private boolean separatorPending;
        /**
         * True once the buffer's word matched a keyword, which also empties the buffer. append
         * resets it.
         */
        private boolean keywordChecked;

        /**
         * Compares exactly length characters, so a longer or shorter word never matches; "iffy" is
         * not "if".
         */
        private boolean matchesBuffer(char[] dst, String word) {
            if (this.length != word.length()) {
                return false;
            }
            for (int i = 0; i < this.length; i++) {
                if (dst[i] != word.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private TokenBuffer() {
            // The buffer starts at 256 characters and doubles when a longer word or string needs it.
            this.chars = new char[256];
            this.length = 0;
            this.separatorPending = true;
            this.keywordChecked = false;
        }

        public int length() {
            return this.length;
        }

        /**
         * Each appended character invalidates the keyword check and marks that an operand is in
         * progress.
         */
        public void append(char ch) {
            char[] cArr = this.chars;
            int i = this.length;
            if (i == cArr.length) {
                cArr = this.chars = Arrays.copyOf(cArr, i * 2);
            }
            this.length = i + 1;
            cArr[i] = ch;
            this.keywordChecked = false;
            markSeparator();
        }

        /**
         * Kind 0 words are first offered to checkKeyword, which consumes keywords. With
         * flushSeparator false, as at whitespace, nothing is emitted while a header is pending,
         * and the word waits for flushAs. After an emit, the buffer is emptied and returnSeen is
         * cleared.
         */
        public void emitToken(int kind, boolean flushSeparator) throws Exception {
            if (this.length > 0) {
                // A string's text is never a keyword.
                if (kind == 1 || !checkKeyword()) {
                    if (flushSeparator || !ExpressionParser.this.pendingSemicolon) {
                        if (kind == 1) {
                            ExpressionParser.this.tokens.addElement(new GlyphInfo(new String(this.chars, 0, this.length), kind, 0xffff, ExpressionParser.this.lineNumber));
                        } else {
                            int type = ExpressionParser.classifyNumber(this.chars, this.length);
                            if (type > 0) {
                                ExpressionParser.this.tokens.addElement(type == 1 ? new GlyphInfo(38, ExpressionParser.this.parseDecimal(this.chars, this.length)) : new GlyphInfo(38, ExpressionParser.this.parseHex(this.chars, this.length)));
                            } else {
                                // Identifier tokens are shared through the engine's cache, keyed by
                                // their characters. A reused token keeps the line number of its
                                // first occurrence.
                                Object token = ExpressionParser.this.cache.get(this.chars, this.length);
                                if (token == null) {
                                    token = new GlyphInfo(new String(this.chars, 0, this.length), kind, 0xffff, ExpressionParser.this.lineNumber);
                                    ExpressionParser.this.cache.put(this.chars, this.length, token);
                                }
                                ExpressionParser.this.tokens.addElement(token);
                            }
                        }
                        this.length = 0;
                        ExpressionParser.this.returnSeen = false;
                    }
                }
            }
        }

        /**
         * Returns whether an operand has ended since the last call, emitting the collected word if
         * there is one. Callers use the answer to tell unary from binary minus and a call from a
         * group.
         */
        public boolean flushAs(int kind) throws Exception {
            if (ExpressionParser.this.pendingSemicolon) {
                // Closes a deferred if/else/for/in header before the next word. Every operator of
                // precedence 20 or more leaves the stack.
                ExpressionParser.this.popUntilPrecedence(20);
                ExpressionParser.this.pendingSemicolon = false;
            }
            boolean inserted = takeSeparator();
            if (inserted) {
                emitToken(kind, true);
            }
            return inserted;
        }

        /**
         * Consumes the flag set by markSeparator, so it returns true at most once per operand.
         */
        public boolean takeSeparator() {
            if (this.separatorPending) {
                return false;
            }
            this.separatorPending = true;
            return true;
        }

        public void markSeparator() {
            this.separatorPending = false;
        }

        /**
         * Matches the buffer against the keywords at most once per word. A match empties the
         * buffer and acts at once: it sets a flag for the next '(' or '=', pushes BREAK_MARK or
         * RETURN_MARK, or rewrites the stack for else and in. A non-keyword leaves the word in
         * place for emitToken.
         */
        public boolean checkKeyword() throws Exception {
            if (!this.keywordChecked) {
                this.keywordChecked = true;
                if (matchesBuffer(this.chars, "function")) {
                    ExpressionParser.this.expectFunction = true;
                } else if (matchesBuffer(this.chars, "if")) {
                    ExpressionParser.this.expectIf = true;
                } else if (matchesBuffer(this.chars, "else")) {
                    // else must follow a stacked IF_MARK or it throws; an empty stack also throws,
                    // from peek.
                    if (((GlyphInfo) ExpressionParser.this.opStack.peek()).code != ExpressionParser.IF_MARK.code) {
                        throw new Exception();
                    }
                    ExpressionParser.this.replaceTop(ExpressionParser.ELSE_MARK);
                    ExpressionParser.this.pendingSemicolon = false;
                } else if (matchesBuffer(this.chars, "for")) {
                    ExpressionParser.this.expectFor = true;
                } else if (matchesBuffer(this.chars, "break")) {
                    // break takes no operand, so its mark leaves the stack at the next pop at 30
                    // or below.
                    ExpressionParser.this.opStack.push(ExpressionParser.BREAK_MARK);
                } else if (matchesBuffer(this.chars, "return")) {
                    // Closes any deferred header before RETURN_MARK is pushed. The word "return"
                    // itself is not emitted, because keywordChecked is already set.
                    flushAs(0);
                    ExpressionParser.this.opStack.push(ExpressionParser.RETURN_MARK);
                    ExpressionParser.this.returnSeen = true;
                } else if (matchesBuffer(this.chars, "synchronized")) {
                    ExpressionParser.this.expectSync = true;
                } else if (matchesBuffer(this.chars, "const")) {
                    ExpressionParser.this.expectConst = true;
                } else if (matchesBuffer(this.chars, "in")) {
                    // In "for (x in list)" the pop leaves OPEN_MARK on top with FOR_MARK under it.
                    // That second element is overwritten with IN_MARK, so the header builds a
                    // ForEachStmt; at least two elements must be stacked.
                    ExpressionParser.this.popUntilPrecedence(30);
                    ExpressionParser.this.opStack.setElementAt(ExpressionParser.IN_MARK, ExpressionParser.this.opStack.size() - 2);
                } else {
                    this.keywordChecked = false;
                }
                if (this.keywordChecked) {
                    this.length = 0;
                }
            }
            return this.keywordChecked;
        }
    }
}
