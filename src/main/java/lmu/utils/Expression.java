/*
 * Parses infix expression text into a tree of ExprNode objects and evaluates that tree against
 * supplied objects. The text can hold ${name} references, bare or quoted constants, operator
 * symbols and $func(...) aggregator calls. The Tokenizator splits the text into tokens, using the
 * static operator instances found in symbol2op. init then groups parentheses into sub-Expressions
 * and keeps folding the operator with the lowest priority number, together with its neighbours,
 * into a node until one root is left. Evaluation first writes values into the reference nodes
 * through setConstant, by position, by name or through the default list, and then calls
 * root.getValue, which recurses down the tree. Nodes keep the last values written to them, so an
 * Expression carries state from one eval call to the next.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class Expression {
    /**
     * The top-level Expression that owns the overload table and named variables; it is this
     * instance for a top-level parse and the enclosing root for parenthesised or aggregator
     * sub-expressions.
     */
    Expression root_expr;
    Logger log = LogConfig.getLogger();
    /**
     * Global table from symbol to operator that the tokenizer scans. The private Operator
     * constructor fills it as the static operator instances below are created, and a later
     * instance with the same symbol replaces the earlier one.
     */
    static HashMap<String, Operator> symbol2op = new HashMap();
    /**
     * Global table from aggregator name to function, filled by the AggregatorFunction constructor;
     * the last instance created under a name wins.
     */
    static HashMap<String, AggregatorFunction> symbol2aggregator = new HashMap();
    /**
     * Per-instance alternatives for an aggregator name; AggratorExpression.getValue picks one of
     * them by the class of the collection's first element and otherwise falls back to
     * symbol2aggregator.
     */
    HashMap<String, Vector<AggregatorFunction>> overload_aggregators = new HashMap();
    /**
     * Marker for the parenthesis tokens. It goes through the registering constructor, so "(" and
     * ")" are in symbol2op, parseToken returns these exact instances, and init can then find them
     * by identity.
     */
    public static class FakeOperator extends Operator {
        FakeOperator(String symbol) {
            super(0,0,0, symbol);
        }

        @Override
        public Object eval(Object left, Object right) {
            return null;
        }
    }
    static class OverloadedOperator {
    	Class leftOperandType;
    	Class rightOperandType;
    	Operator op;
    }
    /**
     * Per-instance operator overloads keyed by symbol. ExprNode.init reads them from root_expr on
     * a node's first evaluation, so they must be registered on the root before that.
     */
    HashMap<String, Vector<Operator>> overload_symbol2op = new HashMap();
    /**
     * Appends an overload; when several accept the operand classes, the one registered first is
     * chosen. It does not touch symbol2op, so an overload only applies to a symbol the tokenizer
     * already knows.
     */
    public void registerOperator(Operator op) {
    	Vector<Operator> v = overload_symbol2op.get(op.symbol);
    	if( v == null) { 
    		overload_symbol2op.put(op.symbol, v = new Vector<Operator>());
    	}
    	v.add(op);
        log.debug("register "+op.symbol+" to operands: " + op.leftOperandType +" " +op.rightOperandType);
        log.debug("overload_symbol2op: " + overload_symbol2op);
    }
    
    static FakeOperator OPEN_PAR = new FakeOperator("(");
    static FakeOperator CLOSE_PAR = new FakeOperator(")");
    /**
     * A tree node that is a reference (ref_obj set), a literal (constant_def holding its source
     * text) or an operator applied to one or two child nodes.
     */
    class ExprNode {
        Operator op;
        ReflectedObject ref_obj;
        Object constant;
        String constant_def;
        ExprNode leftOperand;
        ExprNode rightOperand;
        /**
         * Once true, getValue returns constant directly; eval sets it on reference nodes before
         * every evaluation.
         */
        boolean constant_set = false;
        void setConstant(Object o) {
            this.constant = o;
            this.constant_set = true;
        }
        /**
         * Guards init so that operand parsing and overload selection run once; later evaluations
         * keep the chosen operator even when operand classes change.
         */
        boolean inited = false;
        public ExprNode(ReflectedObject ref_obj) {
            this.ref_obj = ref_obj;
        }
        public ExprNode(String constant_def) {
            this.constant_def = constant_def;
        }
        
        public ExprNode() {
        	
        }
        /**
         * Collects plain aggregators such as $max or $count and walks into their inner trees,
         * whose reference nodes must be merged into the root tokenizer. It stops at $apply or
         * $filter nodes, because their inner expression is built as its own aggregator root and is
         * fed per element instead.
         */
        public void collectAggregatorExpressions(HashSet<AggratorExpression> aggregators) {
        	if( this instanceof AggratorExpression ) {
        		AggratorExpression ae = (AggratorExpression) this;
        		if( ae.apply_refobj != null) {
        			return;
        		}
        		aggregators.add(ae);
        		ae.expr.root.collectAggregatorExpressions(aggregators);
        		return;
        	}
        	if(leftOperand != null) leftOperand.collectAggregatorExpressions(aggregators);
        	if(rightOperand != null) rightOperand.collectAggregatorExpressions(aggregators);
        }
        
        /**
         * Turns one folded operand into a node. Aggregator tokens get their inner expression built
         * against the root here, and a parenthesised sub-Expression contributes its root node.
         * Anything else, such as an Operator sitting where an operand is expected, throws.
         */
        ExprNode createNode(Object operand) {
            if (operand == null)
                return null;
            else if (operand instanceof AggratorExpression) {
            	AggratorExpression ae = (AggratorExpression) operand;
            	ae.buildExpression(Expression.this.root_expr);
                return ae;
            }
            else if (operand instanceof ExprNode)
                return (ExprNode) operand;
            else if (operand instanceof ReflectedObject)
                return new ExprNode((ReflectedObject) operand);
            else if (operand instanceof String)
                return new ExprNode((String) operand);
            else if (operand instanceof ExprNode) {
                return (ExprNode) operand;
            } else if (operand instanceof Expression) {
                return ((Expression) operand).root;
            }

            throw new RuntimeException("unknown operand type: " + operand.getClass().getName());
        }

        /**
         * Operands are converted at construction; a null operand is kept as null, which is how
         * unary "!" gets no left child.
         */
        public ExprNode(Operator op, Object left_op, Object right_op) {
            this.op = op;
            leftOperand = createNode(left_op);
            rightOperand = createNode(right_op);

        }

        /**
         * Runs lazily on the first getValue. Literal operands are parsed by this node's operator,
         * so in "${x} > 5" the text "5" becomes Integer 5, with && it becomes a Boolean and with ~
         * a Pattern. Quoted literals are parsed again here as well: "12" == ${x} compares against
         * Integer 12.
         */
        void init() {
            if(inited)
                return;
            inited = true;
            if(leftOperand == null && rightOperand == null) {
                return;
            }
            if(leftOperand != null && leftOperand.constant_def != null) {
                leftOperand.setConstant(op.parse(leftOperand.constant_def));
            }
            if(rightOperand != null & rightOperand.constant_def != null) {
                rightOperand.setConstant(op.parse(rightOperand.constant_def));
            }
            // With no overloads registered for this symbol, the static operator chosen by the
            // tokenizer stays in place.
            Vector<Operator> v = root_expr.overload_symbol2op.get(op.symbol);
            if(v == null || v.size() == 0)
            	return;
            // Operand classes come from evaluating the children, so for reference nodes the values
            // assigned before the first evaluation decide which overload is used.
            Class leftOperandType = leftOperand == null ? null : leftOperand.getValue().getClass();
            Class rightOperandType = rightOperand == null ? null : rightOperand.getValue().getClass();
            // Takes the first overload whose declared types accept both runtime classes; a null
            // declared type only matches when that operand is absent.
            for( Operator oo : v) {
            	if(leftOperandType != null && 
            			(oo.leftOperandType == null ||  !oo.leftOperandType.isAssignableFrom(leftOperandType))) {
            		continue;
            	}
            	if(rightOperandType != null && 
            			(oo.rightOperandType == null ||  !oo.rightOperandType.isAssignableFrom(rightOperandType))) {
            		continue;
            	}
            	op = oo;
            	break;
            }
        }
        /**
         * Evaluates the left side first so that && with false and || with true can return without
         * evaluating the right subtree at all.
         */
        public Object getValue() {

            if(constant_set)
                return constant;
            init();
            if (op == null)
                throw new RuntimeException("invalid expression operator is null on:" + this);

            Object lo = leftOperand == null ? null : leftOperand.getValue();
            if(op.canEvalShortCut(lo))
                return op.evalShortCut(lo);
            return op.eval(lo, rightOperand == null ? null : rightOperand.getValue());
        }

        @Override
        public String toString() {
            if (constant_set) {
                return "constant: " + constant;
            }
            if (ref_obj != null) {
                return "ref obj: " + ref_obj.in_expr;
            }
            return "op:" + op + " on " + (leftOperand != null) + " and " + (rightOperand != null);
        }

        /**
         * Indented tree dump; constant_def is checked before op, so literal nodes print their
         * source text rather than a parsed value.
         */
        public String print(String prefix) {
            StringBuffer sb = new StringBuffer();
            if (constant_def != null)
                return prefix + " constant: " + constant_def + "\n";
            if (ref_obj != null)
                return prefix + " ref obj: " + ref_obj.in_expr + "\n";
            sb.append(prefix + " op: " + op + "\n");
            if (leftOperand != null)
                sb.append(prefix + " left: \n" + leftOperand.print(prefix+"\t"));
            if (rightOperand != null)
                sb.append(prefix + " right: \n" + rightOperand.print(prefix+"\t"));
            return sb.toString();
        }

    }

    /**
     * A named reduction over a collection; building an instance registers it globally under its
     * name.
     */
    public static abstract class AggregatorFunction {
        public abstract Object eval(Collection data);
        String name;
        /**
         * Element class an overload is meant for; AggratorExpression.getValue compares it with the
         * class of the first element.
         */
        Class _type = null;
        public  AggregatorFunction(String name) {
            this.name = name;
            Expression.symbol2aggregator.put(name, this);
        }
        
    }

    /**
     * Finds min and max in one pass and skips null elements; an empty or all-null collection gives
     * null. For [3, null, 7, 1] min is 1 and max is 7. Elements must be comparable with each
     * other, because compareTo between, say, Integer and Double throws ClassCastException. data
     * must not be null here.
     */
    static Object getMinMax(Collection data , boolean min) {
        Comparable maxval = null, minval=null;
        for (Object o : data){
            if(o == null)
                continue;
            if(! (o instanceof Comparable)) {
                throw new RuntimeException("cannot apply "+ (min ? "min" : "max")+" on type: " + o.getClass().getName());
            }
            Comparable c = (Comparable) o;
            if(maxval== null || c.compareTo(maxval) > 0) {
                maxval = c;
            }
            if(minval == null || c.compareTo(minval) <0) {
                minval = c;
            }

        }

        return min ? minval : maxval;
    }
    public static class MaxAggregator extends AggregatorFunction {
        MaxAggregator() {
            super("max");
        }

        @Override
        public Object eval(Collection data) {
            return getMinMax(data, false);
        }
    }
    /**
     * Created only for the registration its constructor performs; the same holds for minA and
     * countA below.
     */
    static MaxAggregator maxA = new MaxAggregator();

    public static class MinAggregator extends AggregatorFunction {
        MinAggregator() {
            super("min");
        }

        @Override
        public Object eval(Collection data) {
            return getMinMax(data, true);
        }
    }
    static MinAggregator minA = new MinAggregator();

    public static class CountAggregator extends AggregatorFunction {
        CountAggregator() {
            super("count");
        }

        @Override
        public Object eval(Collection data) {
            // A null collection counts as 0; null elements are counted.
            return data == null ? 0 : data.size();
        }
    }
    static CountAggregator countA = new CountAggregator();

    /**
     * Base of all operators. A lower priority number binds tighter and is folded first: ! is 2, *
     * / ^ are 3, + - and the string matches are 4, the ordering comparisons 6, == and != 7, && 11,
     * || 12. nl and nr give how many operands sit left and right, 0 or 1.
     */
    public static abstract class Operator implements EvalInterface {
        int priority;
        int nl;
        int nr;
        String symbol;
        
        Logger log  = LogConfig.getLogger();
        Class leftOperandType;
        Class rightOperandType;
        
        
        /**
         * Builds an overload instance without registering it in symbol2op; it is meant for
         * registerOperator.
         */
        public Operator(int prio, int nl, int nr, String symbol, Class leftOperandType, Class rightOperandType) {
        	this.leftOperandType = leftOperandType;
        	this.rightOperandType = rightOperandType;
        	this.priority = prio;
        	this.nl = nl;
        	this.nr = nr;
        	this.symbol = symbol;
        }
        /**
         * Registering constructor used by every built-in operator; it puts the instance into
         * symbol2op under its symbol.
         */
        private Operator(int prio, int nl, int nr, String symbol) {
            this.priority = prio;
            this.nl = nl;
            this.nr = nr;
            this.symbol = symbol;
            symbol2op.put(symbol, this);
        }
        /**
         * By default no shortcut exists and eval always receives both operands.
         */
        public boolean canEvalShortCut(Object leftOperand) {
            return false;
        }

        public Object evalShortCut(Object leftOperand) {
            return null;
        }

        public int getPriority() {
            return priority;
        }

        public int getNumLeftOperands() {
            return nl;
        }

        public int getNumRightOperands() {
            return nr;
        }

        public abstract Object eval(Object left, Object right);

        /**
         * Default literal parsing yields null, so a literal next to an operator that does not
         * override this, such as ^, becomes a null value.
         */
        public Object parse(String s) {
            return null;
        }
        /**
         * Position of the earliest known symbol in str, or str.length() when none occurs; null
         * gives -1. For "abc>3" the result is 3.
         */
        static int getFirstIndex(String str) {
            if(str == null)
                return -1;
            int idx = str.length();
            for(String symbol : symbol2op.keySet()) {
                int hiti = str.indexOf(symbol);
                if(hiti <0) continue;
                idx = Math.min(hiti, idx);
            }
            return idx;
        }
        public static Operator getOperator(String symbol) {
            return symbol2op.get(symbol);
        }
        /**
         * Picks the longest registered symbol that starts s; on equal length the one seen first
         * stays. For ">=5" both ">" and ">=" match and ">=" wins, and ".=.x" yields ".=." rather
         * than ".=".
         */
        static Operator parseToken(String s) {
            Operator bestOp = null;
            for(Operator op : symbol2op.values()) {
                if(s.startsWith(op.symbol)) {
                    if(bestOp == null || !(bestOp.symbol.length() >= op.symbol.length())) {
                        bestOp = op;
                    }
                }
            }
            return bestOp;
        }

        @Override
        public String toString() {
            return "OP["+symbol+" prio: "+priority +"]";
        }
    }

    /**
     * Literal "null" becomes null; any other text goes through Boolean.parseBoolean, so everything
     * except "true" in any case becomes false.
     */
    public static abstract class BoolOperator extends Operator {
        public BoolOperator(int prio, int nl, int nr, String symbol) {
            super(prio, nl, nr, symbol);
        }

        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;
            return Boolean.parseBoolean(s);
        }
    }

    /**
     * Priority 11 binds tighter than || at 12, so "a || b && c" folds b && c first.
     */
    public static class AndOperator extends BoolOperator {
        public AndOperator() {
            super(11, 1, 1, "&&");
        }

        /**
         * A false left operand makes the result known without evaluating the right one; the cast
         * requires a Boolean left value.
         */
        @Override
        public boolean canEvalShortCut(Object leftOperand) {
            return ! (Boolean) leftOperand;
        }

        @Override
        public Object evalShortCut(Object leftOperand) {
            boolean b = (Boolean) leftOperand;
            if(b)
                throw new RuntimeException("program error, AND shortcut only works for false left operand!");
            return false;
        }

        @Override
        public Object eval(Object left, Object right) {
            return (Boolean) left && (Boolean) right;
        }
    }
    static AndOperator andOp = new AndOperator();

    public static class OrOperator extends BoolOperator {
        public OrOperator() {
            super(12, 1, 1, "||");
        }

        /**
         * A true left operand decides the result, so the right subtree is not evaluated.
         */
        @Override
        public boolean canEvalShortCut(Object leftOperand) {
            return (Boolean) leftOperand;
        }

        @Override
        public Object evalShortCut(Object leftOperand) {
            boolean b = (Boolean) leftOperand;
            if(!b)
                throw new RuntimeException("program error, OR shortcut only works for true left operand!");
            return true;
        }

        @Override
        public Object eval(Object left, Object right) {
            return (Boolean) left || (Boolean) right;
        }
    }
    static OrOperator orOp = new OrOperator();

    /**
     * Has no left operand, so folding takes only the field that follows it, and at priority 2 it
     * binds before any binary operator.
     */
    public static class NotOperator extends BoolOperator {
        public NotOperator() {
            super(2, 0, 1, "!");
        }

        @Override
        public Object eval(Object left, Object right) {
            return ! (Boolean) right;
        }
    }
    static NotOperator notOp = new NotOperator();


    /**
     * Literal parsing for arithmetic and comparisons tries int, short and long in turn, then
     * double and float after replacing commas with dots. "12" gives Integer 12, "3000000000" gives
     * Long, "1,5" gives Double 1.5. Text that is not a number throws unless accept_string is set.
     */
    public static abstract class NumberBasedOperator extends Operator {
        public NumberBasedOperator(int prio, int nl, int nr, String symbol) {
            super(prio, nl, nr, symbol);
        }

        /**
         * When true, unparsable literal text is kept as a String; == and != set it so they can
         * compare text.
         */
        boolean accept_string = false;
        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
            try {
                return Short.parseShort(s);
            } catch (NumberFormatException e) {
            }
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
            }
            String ls = s.replaceAll(",", ".");
            try {
                return Double.parseDouble(ls);
            } catch (NumberFormatException e) {
            }
            try {
                return Float.parseFloat(ls);
            } catch (NumberFormatException e) {
            }

            if(accept_string) {
                return s;
            }
            throw new RuntimeException("cannot parse numeric value from >" + s + "<");
        }

    }

    /**
     * Text prefix test at priority 4; literals stay raw text. "abcdef" .= "abc" is true, an empty
     * prefix accepts anything and an empty value is rejected.
     */
    public static class PrefixMatchOperator extends Operator {
        public PrefixMatchOperator() {
            super(4, 1, 1, ".=");
        }
        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object left, Object right) {
            String tocheck = getS(left);
            String pref = getS(right);
            if(pref == null || pref.length() == 0)
                return true;  // should be interpreted as no prefix constraint

            if(tocheck == null || tocheck.length() == 0)
                return false;
            return tocheck.startsWith(pref);
        }
    }
    /**
     * Text suffix test, matching the prefix operator's rules: "file.txt" =. ".txt" is true.
     */
    public static class SuffixMatchOperator extends Operator {
        public SuffixMatchOperator() {
            super(4, 1, 1, "=.");
        }
        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object left, Object right) {
            String tocheck = getS(left);
            String suff = getS(right);

            if(suff == null || suff.length() == 0)
                return true;  // should be interpreted as no suffix constraint

            if(tocheck == null || tocheck.length() == 0)
                return false;
            return tocheck.endsWith(suff);
        }
    }
    /**
     * Strings pass through unchanged and any other value goes through string concatenation, so a
     * null operand becomes the text "null".
     */
    static String getS(Object o) {
        return o instanceof String ? (String) o : "" + o;
    }
    /**
     * Substring test, e.g. "abcdef" .=. "cd" is true; an empty needle accepts anything.
     */
    public static class InfixMatchOperator extends Operator {
        public InfixMatchOperator() {
            super(4, 1, 1, ".=.");
        }
        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;
            return s;
        }

        @Override
        public Object eval(Object left, Object right) {
            String tocheck = getS(left);
            String infix = getS(right);

            if(infix == null || infix.length() == 0)
                return true;  // should be interpreted as no infix constraint

            if(tocheck == null || tocheck.length() == 0)
                return false;
            return tocheck.indexOf(infix)>=0;
        }
    }

    /**
     * Regex search at priority 4. Literal text is compiled as a regex, and text that fails to
     * compile is compiled again as a quoted literal, with the fallback printed to standard output.
     */
    public static class MatchOperator extends Operator {
        public MatchOperator() {
            super(4, 1, 1, "~");
        }

        @Override
        public Object parse(String s) {
            if(s == null || s.equals("null"))
                return null;

            try {
                return Pattern.compile(s);
            }
            catch (Exception e) {
                System.out.printf(">%s<quoted: >%s<\n", s, Pattern.quote(s));
                return Pattern.compile(Pattern.quote(s));
            }
        }

        @Override
        public Object eval(Object left, Object right) {
            // Whichever operand is the Pattern is used, so the regex literal may stand on either
            // side; the other side is turned into text. The search uses find, so "a123" ~ "[0-9]+"
            // is true.
            Pattern p = (Pattern) (left instanceof Pattern ? left : right);
            String s = getS(left == p ? right : left);

            if (s == null || s.length()==0)
                return false;
            return p.matcher(s).find();
        }
    }
    static MatchOperator matchOperator = new MatchOperator();
    static PrefixMatchOperator pmo = new PrefixMatchOperator();
    static SuffixMatchOperator smo = new SuffixMatchOperator();
    static InfixMatchOperator imo = new InfixMatchOperator();

    /**
     * Widest numeric class of the two: Double over Float over Long over Integer. Integer with
     * Double gives Double; a pair in which none of these four appears, such as Short with Byte,
     * throws.
     */
    static Class getMaxDetailNumber(Class c1, Class c2) {
        if(c1 == Double.class || c2 == Double.class)
            return Double.class;
        if(c1 == Float.class || c2==Float.class)
            return Float.class;
        if(c1 == Long.class || c2 == Long.class)
            return Long.class;
        if(c1 == Integer.class || c2 == Integer.class)
            return Integer.class;
        throw new RuntimeException("no number class: " + c1 + " or: " + c2);

    }
    /**
     * Turns a compareTo result into a Boolean through the subclass's eval(int). Null sorts before
     * every value: null vs null is 0, a null left side is -1, so null < 3 is true and null > 3 is
     * false.
     */
    abstract static class CompareOperator extends NumberBasedOperator {
        public CompareOperator(String symbol) {
            this(symbol, 6);
        }

        public CompareOperator(String symbol, int prio) {
            super(prio, 1, 1, symbol);
        }

        public abstract Object eval(int c);

        @Override
        public Object eval(Object left, Object right) {
            if (left == null && right == null)
                return eval(0);
            if (left == null)
                return eval(-1);
            if (right == null)
                return eval(1);

            Object leftNumber = left;
            Object rightNumber = right;
            // Operands of different classes are both converted to the wider class first: Integer 5
            // vs Double 4.5 become 5.0 and 4.5, compareTo gives 1, and > yields true.
            if(left.getClass() != right.getClass()) {
                Class max = getMaxDetailNumber(left.getClass(), right.getClass());
                leftNumber = NumUtils.convertNumber(left, max);
                rightNumber = NumUtils.convertNumber(right, max);
            }
            // Only == and != get here; if conversion left a side null, both original values are
            // compared as text instead.
            if(accept_string && (leftNumber == null || rightNumber == null)){
                String leftString = "" + left;
                String rightString = "" + right;
                return eval(leftString.compareTo(rightString));
            }
            // Operands of the same class are compared directly, so two Strings compare
            // lexicographically; any failure is rethrown with both raw and converted values for
            // diagnosis.
            try {
                return eval(((Comparable) leftNumber).compareTo((Comparable) rightNumber));
            }
            catch (Exception e) {
            	throw new FRuntimeException("error: %s while comparing left: %s num: %s to right: %s : %s", e, e.getMessage(), left, leftNumber, right, rightNumber);
            }
        }
    }

    public static class GTOperator extends CompareOperator {
        public GTOperator() {
            super(">");
        }

        @Override
        public Object eval(int c) {
            return c > 0;
        }
    }
    static GTOperator gtOp = new GTOperator();

    public static class GTEOperator extends CompareOperator {
        public GTEOperator() {
            super(">=");
        }

        @Override
        public Object eval(int c) {
            return c >= 0;
        }
    }
    static GTEOperator gteOp = new GTEOperator();

    public static class LTOperator extends CompareOperator {
        public LTOperator() {
            super("<");
        }

        @Override
        public Object eval(int c) {
            return c < 0;
        }
    }
    static LTOperator ltOp = new LTOperator();

    public static class LTEOperator extends CompareOperator {
        public LTEOperator() {
            super("<=");
        }

        @Override
        public Object eval(int c) {
            return c <= 0;
        }
    }
    static LTEOperator lteOp = new LTEOperator();

    /**
     * Priority 7 is looser than the ordering comparisons, so "a < b == c" folds a < b first.
     */
    public static class NEQOperator extends CompareOperator {
        public NEQOperator() {
            super("!=", 7);
            this.accept_string = true;
        }

        @Override
        public Object eval(int c) {
            return c != 0;
        }
    }

    static NEQOperator neqOp = new NEQOperator();

    public static class EQOperator extends CompareOperator {
        public EQOperator() {
            super("==", 7);
            this.accept_string = true;
        }

        @Override
        public Object eval(int c) {
            return c == 0;
        }
    }

    static EQOperator eqOp = new EQOperator();

    public interface EvalInterface {
        Object eval(Object left, Object right);
    }

    static class IntPlus implements EvalInterface {
        @Override
        public Object eval(Object left, Object right) {
            return (Integer) left + (Integer) right;
        }
    }
    static class IntMinus implements EvalInterface {
        @Override
        public Object eval(Object left, Object right) {
            return ((Integer) left) - ((Integer) right);
        }
    }
    static class DoubleMinus implements EvalInterface {
        @Override
        public Object eval(Object left, Object right) {
            return ((Double) left) - ((Double) right);
        }
    }
    static class DoublePus implements EvalInterface {
        @Override
        public Object eval(Object left, Object right) {
            return ((Double) left) + ((Double) right);
        }
    }

    static double toDouble(Object o) {
        if (o instanceof Number)
            return Expression.dval(o);
        throw new RuntimeException("cannot convert to double: " + o);
    }

    static double toFloat(Object o) {
        try {
            return (Float) o;
        } catch (ClassCastException cce) {
        }
        if (o instanceof Integer)
            return ((Integer) o).floatValue();
        throw new RuntimeException("cannot convert to double: " + o);

    }

    /**
     * Set union when the left value is a Set, built in a new HashSet so neither input changes.
     * Otherwise both values are added as doubles, so 2 + 3 gives Double 5.0.
     */
    public static class PlusOperator extends NumberBasedOperator {
        boolean inited = false;

        public PlusOperator() {
            super(4, 1, 1, "+");
        }

        void init(Object left, Object right) {
        	if(inited) return;
        }

        @Override
        public Object eval(Object left, Object right) {
          if(left instanceof Set ) {
              HashSet rv = new HashSet();
              rv.addAll((Set)left);
              rv.addAll((Set)right);
              return rv;
          }
            return ((Number) left).doubleValue() + ((Number) right).doubleValue();
        }
    }
    static PlusOperator plusOp = new PlusOperator();

    public static class MinusOperator extends NumberBasedOperator {
        boolean inited = false;

        public MinusOperator() {
            super(4, 1, 1, "-");
        }

        void init(Object left, Object right) {
        	if(inited) return;
        }

        /**
         * Set difference, left minus right, in a new set when the left value is a Set; otherwise
         * double subtraction.
         */
        @Override
        public Object eval(Object left, Object right) {
            if( left instanceof Set) {
                HashSet rv = new HashSet();
                Set s1 = (Set)left;
                Set s2 = (Set)right;
                rv.addAll(s1);
                for( Object o : s2)
                    rv.remove(o);
                return rv;
            }

            return dval(left) - dval(right);
        }
    }
    static MinusOperator minusOp = new MinusOperator();
    /**
     * Any Number becomes a double; anything else throws ClassCastException.
     */
    static double dval(Object o) {
        return ((Number) o).doubleValue();
    }

    public static class DivideOperator extends NumberBasedOperator {
        boolean inited = false;

        public DivideOperator() {
            super(3, 1, 1, "/");
        }

        void init(Object left, Object right) {
        	if(inited) return;
        }

        /**
         * Always double division, so 7 / 2 gives 3.5 and division by zero gives infinity or NaN
         * instead of throwing.
         */
        @Override
        public Object eval(Object left, Object right) {
            return dval(left) / dval(right);
        }
    }
    static DivideOperator divOp = new DivideOperator();

    /**
     * Set intersection with symbol "^" at priority 3; both operands must be Sets, and the result
     * is a new HashSet.
     */
    public static class IntersectOperator extends Operator {

        public IntersectOperator() {
            super(3, 1, 1, "^");
        }

        @Override
        public Object eval(Object left, Object right) {
            Set s1 = (Set) left;
            Set s2 = (Set) right;
            // Iterates the smaller set and probes the larger; with equal sizes s2 is iterated and
            // s1 is probed.
            Set smaller = s1.size() < s2.size() ? s1 : s2;
            Set bigger = smaller == s1 ? s2 : s1;
            HashSet rv = new HashSet();
            for( Object o : smaller) {
                if( !bigger.contains(o))
                    continue;
                rv.add(o);
            }
            return rv;
        }
    }

    static IntersectOperator intersectOp = new IntersectOperator();
    public static class MultiplyOperator extends NumberBasedOperator {
        boolean inited = false;

        public MultiplyOperator() {
            super(3, 1, 1, "*");
        }

        void init(Object left, Object right) {
        	if(inited) return;
        }

        /**
         * Double multiplication; both operands must be Numbers.
         */
        @Override
        public Object eval(Object left, Object right) {
            return ((Number) left).doubleValue() * ((Number) right).doubleValue();
        }
    }
    static MultiplyOperator multOp = new MultiplyOperator();


    /**
     * View of the token range this expression was parsed from.
     */
    List tokens;
    /**
     * Tree root; it stays null until init has folded at least one operator or adopted a single
     * operand.
     */
    ExprNode root = null;
    /**
     * Working list of operands, operators and sub-Expressions while folding; after init it holds
     * the final node, and toString prints it.
     */
    Vector expr_fields = new Vector();
    /**
     * Only set for expressions parsed from text; parenthesised sub-expressions built from a token
     * range have none.
     */
    Tokenizator tokenizer = null;
    
    /**
     * Clears the parse state before a new setExpression on a used instance. Overloads and
     * ordered_nodes are kept.
     */
    public void reset() {
    	tokenizer = null;
    	expr_fields.clear();
    	tokens = null;
    	root = null;
    }
    /**
     * Uses a fresh instance, so no values or parse state carry over between calls.
     */
    public static <A> A quickEval(String expr, Object... variables) {
    	Expression e = new Expression();
    	return e.evalExpression(expr, variables);
    }
    /**
     * Every run of digits in the text is a positional variable index and is rewritten to ${n},
     * including digits meant as literals. "0 > 1" with (5, 3) becomes "${0} > ${1}" and evaluates
     * to true, while "0 > 5" with two values throws because index 5 is out of range.
     */
    public<A> A evalExpression(String expr, Object... variables) {
    	Matcher ma = numPat.matcher(expr);
    	StringBuffer  exp = new StringBuffer();
    	int start = 0;
    	HashMap<Integer, Object> resolved = new HashMap();
    	while(ma.find(start)) {
    		String val = ma.group();
    		int ref_idx = Integer.parseInt(val);
    		if(resolved.get(ref_idx) == null) {
    			if(ref_idx < variables.length)
    				resolved.put(ref_idx, variables[ref_idx]);
    			else 
    		    	throw new FRuntimeException("invalid expression: >%s< it references variable: %d but only %d variables are given", 
    		    			expr, ref_idx, variables.length);
    		}
    		exp.append(expr.substring(start, ma.start()));
    		exp.append("${"+ref_idx+"}");
    		start = ma.end();
    	}
    	exp.append(expr.substring(start));
    	// Each index used becomes a named variable, so it ends up in named_refobjs rather than the
    	// default list.
    	HashMap<String,ReflectedObject> m = new HashMap();
    	for(int idx : resolved.keySet()) {
    		m.put(""+idx, new ReflectedObject(true));
    	}
    	setExpression(exp.toString(),m);
    	// Values can only be assigned after parsing, since assign looks up the nodes the tokenizer
    	// created for each name.
    	for(Map.Entry<Integer, Object> e : resolved.entrySet()) {
    		assign(""+e.getKey()+"", e.getValue());
    	}
    	return (A) eval();
    }
    public void setExpression(String expr) {
    	setExpression(expr, null);
    }
    /**
     * Builds a new tokenizer and folds its tokens into this instance. init appends to expr_fields
     * and keeps root, so a used instance needs reset first. Empty text gives no fields and throws.
     */
    public void setExpression(String expr, HashMap<String, ReflectedObject>namedvars) {
    	tokenizer = new Tokenizator(expr, namedvars);
    	Vector tokens = tokenizer.tokens;
    	log.info("expr: %s tokens: %s\n",expr, tokens);
    	init(tokens, 0, tokens.size()-1);
    }
    /**
     * Parses nothing; setExpression, evalExpression or buildExpression must run before eval.
     */
    public Expression() {
    	root_expr = this;
    	aggregator_root = true;
    }
    public Expression(String expr) {
        this(expr, null);
    }
    public Expression(String expr, HashMap<String,ReflectedObject>namedvars) {
    	this(expr, namedvars, null, true);
    }
    String input_expression = null;
    /**
     * A null root_expr makes this the root. aggregator_root decides whether the tokenizers of
     * inner aggregator expressions are merged into this one after parsing.
     */
    public Expression(String expr, HashMap<String,ReflectedObject>namedvars, Expression root_expr, boolean aggregator_root) {
        this.input_expression = expr;
        this.root_expr = root_expr == null ? this : root_expr;
        this.aggregator_root = aggregator_root;
        log.info("will parse expr: >%s<\n",expr);
    	setExpression(expr, namedvars);
    }

    public   String getInputExpression() {
    	return input_expression;
    }
    /**
     * For each position of eval's arguments, the reference nodes to fill. A null entry marks a
     * name that the text never references.
     */
    Vector<Vector<ExprNode>> ordered_nodes = null;
    
    public void setOrder(String ...names ) {
    	setOrder(new  CollectionIterator(names));
    }
    public void setOrder(Vector<String> names) {
    	setOrder(names.iterator());
    }
    /**
     * Names are resolved against named_refobjs, so this must follow parsing and the names must
     * have been passed as named variables. A null name selects the default references. With names
     * cond1, cond2, cond3 and text that never uses cond2, position 1 becomes a null slot and its
     * argument is skipped.
     */
    public void setOrder(Iterator<String> names) {
    	ordered_nodes = new Vector<Vector<ExprNode>>();
    	while(names.hasNext()) {
    		String n = names.next();
    		if(n == null) {
    			ordered_nodes.add(tokenizer.default_refobjs);
    			continue;
    		}
    		Vector<ExprNode> v = tokenizer.named_refobjs.get(n);
    		if(v == null) {
    			ordered_nodes.add(null);
    			continue;
    		}
    		ordered_nodes.add(v);
    	}
    }
    
    /**
     * Writes the value into every node referencing the name, each through its own ReflectedObject,
     * so occurrences with a suffix such as ${v}.size() receive their derived value. A declared
     * name that the text never uses is ignored; an undeclared one throws.
     */
    public void assign(String name, Object o) {
    	Vector<ExprNode> v = tokenizer.named_refobjs.get(name);
    	if(v == null) {
    		if(tokenizer.namedvars.get(name) != null) { 
    			return;
    		}
    		throw new RuntimeException("unknown variable: "+ name);
    	}
    	for(ExprNode en : v) {
    		en.setConstant( en.ref_obj.get(o));
    	}
    }
    /**
     * Applies filter_expr first when one is given, then evaluates apply_expr once per remaining
     * element. uniq removes duplicates through a HashSet, which drops the original order.
     */
    public static Vector quickApply(String apply_expr, String filter_expr, Collection var2values, boolean uniq) {
    	Collection toapplyon = filter_expr == null ? var2values : quickFilter(filter_expr, var2values);
    	Expression e = new Expression(apply_expr);
    	Vector v = new Vector();
    	v.addAll(toapplyon);
    	v = e.apply(v, false);
    	if(!uniq)
    		return v;
    	HashSet hs = new HashSet();
    	hs.addAll(v);
    	v.clear();
    	v.addAll(hs);
    	return v;
    }
    public static Vector quickFilter(String expression, Collection var2values) {
        Expression e = new Expression(expression);
    	return e.filter(var2values);
    }
    /**
     * Each element is evaluated as the single argument; the result must be a Boolean.
     */
    public Vector filter(Collection var2values) {
    	Vector v = new Vector();
    	for(Object o : var2values) {
    		if(! filter(o)) {
    			continue;
    		}
    		v.add(o);
    	}
    	return v;
    }
    public Vector filter(Vector default_values, HashMap<String, Vector> var2values, HashMap<String, Object>var2static_values) {
    	return apply(default_values, var2values, var2static_values, true);
    }
    public Vector apply(Vector default_values, boolean filter) {
    	return apply( default_values, null, null, filter);
    }
    /**
     * Evaluates the expression once per element of default_values and keeps either the results or,
     * in filter mode, the elements that gave true.
     */
    public Vector apply(Vector default_values, HashMap<String, Vector> var2values, HashMap<String, Object>var2static_values,  boolean filter) {
    	Vector rv = new Vector();
    	// Static values are assigned once before the loop and stay in place for every element.
    	if(var2static_values != null) {
	    	for(Map.Entry<String, Object> e: var2static_values.entrySet()) {
	    		assign(e.getKey(), e.getValue());
	    	}
    	}
    	for(int i=0;i<default_values.size();i++) {
    		Object o = default_values.get(i);
    		for(ExprNode n : tokenizer.default_refobjs) {
    			n.setConstant(n.ref_obj.get(o));
    		}
    		// Each named vector supplies its i-th element, so every vector must have at least
    		// default_values.size() entries.
    		if(var2values != null) {
    			for(Map.Entry<String, Vector> e: var2values.entrySet()) {
    				assign(e.getKey(), e.getValue().get(i));
    			}
    		}
    		Object res = eval();
    		// In filter mode the original element is kept, not the Boolean result.
    		if(filter) {
    				if((Boolean) res)
    					rv.add(o);
    				continue;
    		}
    		rv.add(res);
    	}
    	return rv;
    }
    public boolean filter(Object ...applyOn) {
    	// The result must be a Boolean, otherwise the cast throws ClassCastException.
    	return (Boolean) eval(applyOn);
    }
    /**
     * Reports whether any referenced value would resolve to null for these arguments, following
     * the same dispatch as eval without setting any node. No arguments gives false.
     */
    public boolean check_null(Object ...applyOn) {
    	if(applyOn == null || applyOn.length == 0)
    		return false;
    	// In positional mode at most as many arguments as setOrder names may be passed, since each
    	// index is looked up in ordered_nodes.
    	if(ordered_nodes != null) {
    			for(int i=0;i<applyOn.length;i++) {
    				if(null == ordered_nodes.get(i))
    					continue;
    				for( ExprNode n : ordered_nodes.get(i)) {
    					if(n.ref_obj.get(applyOn[i]) == null)
    						return true;
    				}
    			}
    			return false;
    		}
    	for(ExprNode n : tokenizer.default_refobjs) {
    		// Aggregator nodes carry no ref_obj; for them only a null first argument counts.
    		if(n.ref_obj == null) {
    			if(applyOn[0] == null)
    				return true;
    			continue;
    		}
    		if(n.ref_obj.get(applyOn[0]) == null)
    			return true;
    	}
    	return false;
    }
    /**
     * Needs setOrder first. ObjectGetter.applyIndex is handed a lambda that stores o at each index
     * it is called with, so the same object can feed every named position before the positional
     * eval runs.
     */
    public Object evalOrdered(Object o) {
    	Object rv[] =  new Object[ordered_nodes.size()];
    	ObjectGetter.applyIndex(rv.length, (_i) -> rv[_i]=o);
        return eval(rv);
    }
    public boolean filterOrdered(Object o) {
 	   return  (Boolean) evalOrdered(o);
    }
    /**
     * Without arguments the values already assigned are used. With setOrder the arguments are
     * distributed by position; otherwise only applyOn[0] is used, and every default reference gets
     * its value derived from it.
     */
    public Object eval(Object ...applyOn) {
    	if(applyOn == null || applyOn.length == 0) {
    		return root.getValue();
    	}
    	if(ordered_nodes != null) {
    		for(int i=0;i<applyOn.length;i++) {
    			if(null == ordered_nodes.get(i))
    				continue;
    			for( ExprNode n : ordered_nodes.get(i)) {
    				n.setConstant(n.ref_obj.get(applyOn[i]));
    			}
    		}
    		return root.getValue();
    	}
    	for(ExprNode n : tokenizer.default_refobjs) {
    		// Aggregator nodes have no ref_obj and receive the raw object; $apply and $filter read
    		// it as their source collection.
    		if(n.ref_obj == null) {
    			n.setConstant(applyOn[0]);
    			continue;
    		}
    		n.setConstant(n.ref_obj.get(applyOn[0]));
    	}
    	return root.getValue();
    }
    public String toString() {
        return "\n\tEXPR: >> " + expr_fields + " <<";
    }

    boolean aggregator_root = false;
    /**
     * Parses tokens[start..end] inclusive as a parenthesised group that shares the root's tables;
     * it gets no tokenizer of its own.
     */
    public Expression(Vector tokens , int start, int end, Expression root, boolean aggregator_root) {
    	this.root_expr = root;
        this.aggregator_root = aggregator_root;
        init(tokens, start, end);
    }

    /**
     * Adopts a sub-expression's parse when the whole field list is one parenthesised group, e.g.
     * "((a + b))".
     */
    void reinit(Expression e) {
        this.tokens = e.tokens;
        this.root = e.root;
        this.expr_fields = e.expr_fields;
    }
    /**
     * Phase one replaces each outermost parenthesised range with a sub-Expression, matching the
     * tokens by identity with OPEN_PAR and CLOSE_PAR; "( a + b ) * c" becomes [Expr(a + b), *, c].
     */
    void init(Vector tokens, int start, int end) {
        this.tokens = tokens.subList(start, end+1);
        for(int i=start;i<=end;i++) {
            if(tokens.get(i) == OPEN_PAR) {
                int j = i + 1;
                int nopen = 1;
                while (j <= end && nopen > 0) {
                    if (tokens.get(j) == OPEN_PAR) {
                        nopen++;
                    } else if (tokens.get(j) == CLOSE_PAR) {
                        nopen--;
                        if (nopen == 0)
                            break;
                    }
                    j++;
                }
                if (nopen != 0) {
                    throw new RuntimeException("no close paranthesis found to expression: " + tokens.subList(i, end));
                }
                // Indices are passed into the full token vector; i = j then skips past the closing
                // parenthesis.
                expr_fields.add(new Expression(tokens, i + 1, j - 1, root_expr, false));
                i = j;
            }
            else if(tokens.get(i) instanceof Operator) {
                expr_fields.add(tokens.get(i));
            } else {
                expr_fields.add(tokens.get(i));
            }
        }
        log.debug("after parsing got "+expr_fields.size()+" expr fields: " + expr_fields);
        // Phase two repeatedly folds the operator with the lowest priority number. On a tie the
        // leftmost wins because only a strictly lower number replaces it, so "a - b - c" folds as
        // (a - b) - c, and "a + b * c" folds b * c first.
        int iter = 0;
        while (true) {
            iter++;
            Operator best_op = null;
            int best_op_index = -1;
            for (int i = 0; i < expr_fields.size(); i++) {
                if (expr_fields.get(i) instanceof Operator) {
                    Operator op = (Operator) expr_fields.get(i);
                    if (best_op == null || best_op.getPriority() > op.getPriority()) {
                        best_op = op;
                        best_op_index = i;
                    }
                }
            }
            if (best_op == null) {
                // root is still null only when no operator was folded, so exactly one operand or
                // group must remain.
                if (root == null) {
                    if (expr_fields.size() != 1) {
                        throw new RuntimeException("no operand found, expected constant or ref obj as expression got: " + this.tokens);
                    }
                    if (expr_fields.get(0) instanceof Expression)
                        reinit((Expression) expr_fields.get(0));
                    else
                        root = (ExprNode) expr_fields.get(0);
                    // A lone aggregator such as "$count(${x})" never passes through createNode, so
                    // its inner expression is built here.
                    if(root instanceof AggratorExpression) {
                    	AggratorExpression aex = (AggratorExpression) root; 
                    	if(aex.expr == null) {
                    		aex.buildExpression(root_expr);
                    		
                    	}
                    }
                }
                if(!aggregator_root) {
                	// when expression is not root, tokenizer is not needed:
                	return;
                }
                // when expression is root we need to merge tokenizer object with all sub expressions:
                HashSet<AggratorExpression> aggregators = new HashSet();
                root.collectAggregatorExpressions(aggregators);
                for( AggratorExpression ae : aggregators) {
                	tokenizer.merge(ae.expr.tokenizer);
                }
                return;
            }
            // An operator without enough neighbours throws, e.g. "> 3" has no left operand for >.
            if (best_op_index < best_op.getNumLeftOperands())
                throw new RuntimeException("op: " + best_op + " needs x params but got only");
            if (expr_fields.size() - best_op_index - 1 < best_op.getNumRightOperands())
                throw new RuntimeException("op: " + best_op + " needs x params but got only");
            // Replaces the operator and its operands by the new node: in [a, +, b, *, c], * sits
            // at 3, positions 2 to 4 give way to it, and the list becomes [a, +, N].
            int toskip_start = best_op_index - best_op.getNumLeftOperands();
            int toskip_end = best_op_index + best_op.getNumRightOperands();
            Object left_op = null;
            if (best_op.getNumLeftOperands() > 0)
                left_op = expr_fields.get(best_op_index - 1);
            Object right_op = null;
            if (best_op.getNumRightOperands() > 0)
                right_op = expr_fields.get(best_op_index + 1);
            ExprNode en = null;
            try {
            	en = new ExprNode(best_op, left_op, right_op);
            }
			catch (Exception e) {
				throw new FRuntimeException("error: %s at building node op: %s left: %s right: %s", e.getMessage(), best_op, left_op, right_op);
			}
            root = en;
            Vector nl = new Vector();
            for (int j = 0; j < expr_fields.size(); j++) {
                if (j == best_op_index)
                    nl.add(en);
                if (j < toskip_start || j > toskip_end)
                    nl.add(expr_fields.get(j));
            }

            expr_fields = nl;
        }

    }
    /**
     * Matches at the start either a word that begins with a letter and continues with letters,
     * digits, '.', '-', ':', ';', '_' or space, or a signed decimal with an optional fraction and
     * exponent such as -1.48E-75. Because '-' joins numbers and words, "3-2" reads as the literals
     * 3 and -2, so subtraction needs surrounding whitespace.
     */
    static Pattern constantPattern  =Pattern.compile("^((([a-z]|[A-Z])([a-z]|[A-Z]|[0-9]|[\\.\\-\\:\\;_\\ ])*)|(\\-?[0-9]+(\\.[0-9]+)?(?:(?:e|E)-?\\d+)?))");
    /**
     * Splits on whitespace outside double-quoted segments and keeps each quoted segment, quotes
     * included, as one element. An odd number of quotes throws. Leading whitespace yields an empty
     * first element, which callers skip.
     */
    static Vector<String> wsplit(String expr){
    	int start= 0;
    	Vector<Integer> escapers = new Vector();
    	while(true) {
    		int hit = expr.indexOf('"',start);
    		if( hit<0) 
    			break;
    		escapers.add(hit);
    		start = hit+1;
    	}
    	if(escapers.size() % 2 != 0) {
    		throw new FRuntimeException("stale '\"' in expression: %s (found %d)", expr, escapers.size());
    	}
    	Vector<String> rv = new Vector();
    	int last = 0;
    	for(int i=0;i<escapers.size();i+=2) {
    		String pre = expr.substring(last, escapers.get(i));
    		rv.addAll(ObjectGetter.toVector(wsp.split(pre)));
    		String constant = expr.substring(escapers.get(i), escapers.get(i+1)+1);
    		rv.add(constant);
    		last = escapers.get(i+1)+1;
    	}
    	if(last < expr.length())
    		rv.addAll( ObjectGetter.toVector(wsp.split(expr.substring(last))));
    	return rv ;
    }
    /**
     * Turns plain text into tokens. A quoted chunk becomes a String literal without its quotes.
     * Other chunks are consumed as a literal match at the start, else the longest operator symbol,
     * else the text up to the next known symbol. "x>=5" gives literal x, >=, literal 5.
     */
    Vector parseOperators(String expr) {
        Vector rv = new Vector();
        expr = expr.trim();
        if(expr.length() == 0)
            return rv;
        Vector<String> sp  = wsplit(expr);
        for(int i=0;i<sp.size();i++) {
            String unconsumed = sp.get(i);
            if(unconsumed.length() > 0 && unconsumed.charAt(0) == '\"') {
            	String c = unconsumed.substring(1,unconsumed.length()-1);
	            ExprNode en = new ExprNode(c);
	            en.setConstant(c);
	            rv.add(en);
	            continue;
            }
            while (unconsumed.length() > 0) {
                Matcher m = constantPattern.matcher(unconsumed);
                boolean _found = m.find();
                log.trace("unconsumed: %s hit: %s", unconsumed, _found);
                if(_found) log.trace("found at: %d >%s<", m.start(), m.group());
                if (_found && m.start() == 0) {
                	log.trace("add constant: %s", m.group());
                	rv.add(new ExprNode(unconsumed.substring(0, m.end())));
                    unconsumed = unconsumed.substring(m.end());
                    continue;
                }
                Operator op = Operator.parseToken(unconsumed);
                if (op != null) {
                	log.trace("add operator: %s", op);
                    rv.add(op);
                    unconsumed = unconsumed.substring(op.symbol.length());
                    continue;
                }
                // A symbol at position 0 would already have matched above, so fi is positive and
                // each pass consumes at least one character.
                int fi = Operator.getFirstIndex(unconsumed);
                if (fi < 0)
                    fi = unconsumed.length();

                log.trace("add new expr node: %s", unconsumed.substring(0, fi));
                rv.add(new ExprNode(unconsumed.substring(0, fi)));
                unconsumed = unconsumed.substring(fi);
            }
        }
        return rv;
    }

    /**
     * Node for $name(...). For apply and filter the text before the first comma is a reference
     * path, and an empty path uses a ReflectedObject built with true. "$apply(,$count(${s1}))"
     * gives an empty path and the inner text "$count(${s1})".
     */
    class AggratorExpression extends ExprNode {
    	boolean filter = false;
        String funcname;
        Expression expr = null;
        String expr_def;
        ReflectedObject apply_refobj = null;
        AggregatorFunction agr_function = null;
        AggratorExpression(AggrMatcher matcher) {
            this.funcname = matcher.getFuncName();
            this.expr_def = matcher.getExpression();
            this.ref_obj = null;
            if(funcname.equals("apply") || (filter = funcname.equals("filter"))  ) {
                int firstcomma = expr_def.indexOf(',');
                if(firstcomma < 0 ) throw new RuntimeException("apply takes a ref object definition as param first!");
                String refexpr = expr_def.substring(0,firstcomma).trim();
                if(refexpr.length() == 0) {
                    apply_refobj = new ReflectedObject(true);
                }
                else {
                    apply_refobj= new ReflectedObject(refexpr);
                }
                expr_def= expr_def.substring(firstcomma+1);
            }
        }
        
        /**
         * The inner expression shares the root's named variables; an apply or filter inner
         * expression is its own aggregator root because it is evaluated separately for each
         * element.
         */
        void buildExpression(Expression root) {
            this.expr = new Expression(expr_def, root.tokenizer.namedvars, root, apply_refobj != null);
        }
        public String toString() {
            return String.format("AGGR[%s]=%s", funcname, expr_def);
        }
        /**
         * A plain aggregator evaluates its inner expression with the current values and reduces
         * the result, which must be a Collection or null. The function chosen first is cached in
         * agr_function and reused on later calls.
         */
        public Object getValue() {
            Object o = null;
            if (apply_refobj == null) {
                o = expr.eval((Object[])null);
                if (o != null && !(Collection.class.isAssignableFrom(o.getClass()))) {
                    throw new RuntimeException("cannot apply " + funcname + " on type: " + o.getClass().getName());
                }
                Collection col = (Collection) o;
                if (agr_function != null) {
                    return agr_function.eval(col);
                }
                AggregatorFunction base = symbol2aggregator.get(funcname);
                Vector<AggregatorFunction> v = overload_aggregators.get(funcname);
                if(base == null && (v==null||v.size() == 0) ) {
                    throw new RuntimeException("unknown aggregator type: " + funcname);
                }
                // An empty or null collection goes to the base function when one exists, so $count
                // yields 0; otherwise the result is null.
                if( col == null || col.size() == 0 ) {
                	return base == null ? null : base.eval(col);
                }
                if(v == null || v.size() == 0) {
                	agr_function = base;
                	return base.eval(col);
                }
                // Overloads are matched against the first element only: an overload fits when its
                // _type is the element's class or a subclass of it.
                Object item = col.iterator().next();
                for( AggregatorFunction af : v) {
                	if(item.getClass().isAssignableFrom(af._type)) {
                		agr_function = af;
                		return af.eval(col);
                	}
                }
            	if(base == null)
                    throw new RuntimeException("unknown aggregator type: " + funcname);
            	agr_function = base;
            	return base.eval(col);
            }
            // For apply the node's constant is the source collection and each element is mapped
            // through the reference path before inner evaluation. For filter the path is applied
            // to the constant and elements go in unchanged. Null elements are skipped, false
            // filter results are dropped, and each other result is appended.
            Collection toapplyon = filter ? (Collection)apply_refobj.get(this.constant) : (Collection) this.constant;
            Vector result = new Vector();
            for(Object ao : toapplyon) {
                if(ao != null) {
                	Object ao2 =  filter ? ao : apply_refobj.get(ao);
                    Object ro = expr.eval(ao2);
                    if(filter) {
                    	if(!((Boolean)ro)) {
                    		continue;
                    	}
                    }
                    result.add(ro);
                }
            }
            o = result;
            return result;
        }

        public String print(String prefix) {
            return prefix+this;
        }

    }
    /**
     * Scans the text for the earlier of a ${...} reference or a $name( aggregator and sends the
     * text between them through parseOperators. Unnamed references and aggregators go to
     * default_refobjs; references to declared names are listed per name in named_refobjs.
     */
    class Tokenizator {
        Vector<ExprNode> default_refobjs = new Vector();
        HashMap<String, Vector<ExprNode>> named_refobjs = new HashMap();
        HashMap<String, ReflectedObject> namedvars = new HashMap();
        Vector tokens = new Vector();

        /**
         * A name new to this tokenizer takes the other's vector itself, so both tokenizers then
         * share that list of nodes.
         */
        public void merge(Tokenizator t) {
        	default_refobjs.addAll(t.default_refobjs);
        	for(Map.Entry<String, Vector<ExprNode>> e : t.named_refobjs.entrySet()) {
        		Vector<ExprNode> old = named_refobjs.get(e.getKey());
        		if(old == null) {
        			named_refobjs.put(e.getKey(), e.getValue());
        			continue;
        		}
        		old.addAll(e.getValue());
        	}
        }
        public Tokenizator(String expr, HashMap<String,ReflectedObject>namedvars) {
        	if(namedvars != null)
        		this.namedvars = namedvars;
            Matcher m = Expression.variable_pattern.matcher(expr);
            Matcher im = Expression.invoke_pattern.matcher(expr);
            int start = 0;
            AggrMatcher agrm = new AggrMatcher(expr);
            boolean var_pattern_found = false;
            boolean aggr_pattern_found = false;
            while (true) {
                var_pattern_found = m.find(start);
                aggr_pattern_found  = agrm.find(start);
                if (!(var_pattern_found || aggr_pattern_found))
                    break;
                boolean var_first = true;
                // The aggregator is handled first only when it starts strictly before the next
                // reference.
                if(!var_pattern_found || (aggr_pattern_found && agrm.getMatchStart() < m.start())) {
                    var_first = false;
                }
                if (!var_first) {
                    tokens.addAll(parseOperators(expr.substring(start, agrm.getMatchStart())));
                    AggratorExpression agex = new AggratorExpression(agrm);
                    default_refobjs.add(agex);
                    start = agrm.getMatchEnd();
                    tokens.add(agex);
                } else {
                    tokens.addAll(parseOperators(expr.substring(start, m.start())));
                    start = m.end();
                    boolean extendable = true;
                    String subexpr = null;
                    // Method calls written right after a reference, such as ${s}.size(), extend
                    // it: start moves past the balanced parentheses, and the text from the
                    // reference's end to there becomes a sub-path via setSub.
                    while(im.find(start) &&  im.start() == start) {
                        start= im.end();
                        // skip past the closing parenthesis of the invocation
                        int nopen = 1;
                        while( start < expr.length() && nopen > 0 ) {
                            if (expr.charAt(start) == ')') {
                                nopen--;
                            }
                            else if (expr.charAt(start) == '(') {
                                nopen++;
                            }
                            start++;
                        }
                    }

                    ExprNode node  = null;
                    ReflectedObject ref_obj = null;
                    // A declared name reuses the shared ReflectedObject from namedvars, so a
                    // suffix calls setSub on that shared object; any other name gets a fresh
                    // ReflectedObject and joins the default references.
                    if( namedvars != null &&  null != (ref_obj=namedvars.get(m.group(1)))) {
                    	Vector<ExprNode> v = named_refobjs.get(m.group(1));
                    	if(v == null) {
                    		named_refobjs.put(m.group(1), v = new Vector());
                    	}
                    	v.add(node = new ExprNode(ref_obj));
                    }
                    else
                        default_refobjs.add(node=new ExprNode(ref_obj = new ReflectedObject(m.group(1))));
                    subexpr = (expr.substring(m.end(), start));
                    if(subexpr.length() > 0 ) {
                        ref_obj.setSub(new ReflectedObject(subexpr));
                    }
                    tokens.add(node);
                }

            }
            // Text after the last reference or aggregator is tokenized as plain operators and
            // literals.
            tokens.addAll(parseOperators(expr.substring(start)));
        }
    }

    static Pattern wsp = Pattern.compile("\\s+");

    /**
     * aggr_pattern finds "$word(", variable_pattern "${...}" with no closing brace inside, and
     * invoke_pattern a ".name(" call suffix, whitespace allowed.
     */
    public static Pattern aggr_pattern = Pattern.compile("\\$(\\w+)\\(");
    public static Pattern variable_pattern = Pattern.compile("\\$\\{([^\\}]+)\\}");
    public static Pattern invoke_pattern = Pattern.compile("\\s*\\.\\s*\\w+\\s*\\(");
    
    
    /**
     * Names in order of appearance with duplicates kept, including those inside aggregator
     * arguments: "${a} > ${b.c}" gives [a, b.c].
     */
    public static Vector<String> getVariableReferences(String s) {
    	Vector<String> v = new Vector();
    	Matcher m = variable_pattern.matcher(s);
    	int start = 0;
    	while(m.find(start)) {
    		v.add(m.group(1));
    		start = m.end();
    	}
    	return v;
    }
    /**
     * Extends an aggregator regex match to its balanced closing parenthesis; the getters throw
     * unless the last find succeeded.
     */
    static class AggrMatcher {
        String func_name= null;
        Integer match_start=null, match_end=null;
        Integer subexpr_start=null, subexpr_end=null;
        String expr;
        Matcher m = null;
        AggrMatcher(String expr) {
            Pattern aggr_pattern2 = aggr_pattern;
            this.expr = expr;
            m=aggr_pattern2.matcher(expr);
        }
        String getExpression() {
            if(match_start == null)
                throw new RuntimeException("not in match state!");
            return expr.substring(subexpr_start, subexpr_end);
        }
        String getFuncName() {
            if(match_start == null)
                throw new RuntimeException("not in match state!");
            return func_name;
        }
        int getMatchStart() {
            if(match_start == null)
                throw new RuntimeException("not in match state!");
            return match_start;
        }

        int getMatchEnd() {
            if(match_end == null)
                throw new RuntimeException("not in match state!");
            return match_end;
        }

        /**
         * Clears the previous match first, so the getters throw after a failed find. For
         * "$max($apply(,x))" the match starts at 0, the arguments start after "$max(", and
         * match_end ends one past the last ")", so getExpression yields "$apply(,x)".
         */
        boolean find(int start) {
            func_name= null;
            match_start= null;
            match_end= null;
            subexpr_start= null;
            subexpr_end= null;
            boolean found = m.find(start);
            if(!found) {
                return false;
            }
            // Each hit is printed to standard output.
            System.out.println("aggregator got hit: " + m.group());
            func_name = m.group(1);

            subexpr_start = m.end();
            match_start = m.start();
            int nopen = 1;
            match_end = m.end();
            while(nopen > 0 && match_end<expr.length()) {
                switch (expr.charAt(match_end)) {
                    case '(': nopen++
                            ;
                        break;
                    case ')': nopen--
                        ;
                        break;
                    default:
                        break;
                }
                match_end++;
            }
            subexpr_end= match_end-1;
            // Running out of text before the parentheses balance throws.
            if(nopen != 0) {
                throw new RuntimeException("unclosed paraenthesis: "+expr.substring(match_start));
            }
            return true;
        }

    };
    /**
     * Test data: between 1 and maxn distinct integers drawn from [0, 5 * maxn); with maxn 20 that
     * is up to 20 values below 100.
     */
    static HashSet<Integer> getSet(int maxn) {
        int ne = Math.min(maxn, 1 + (int) (Math.random() * (maxn)));
        int base = 5*maxn;
        HashSet<Integer> hs = new HashSet();
        while(hs.size() < ne) {
            hs.add((int)(Math.random()*(base)));
        }
        return hs;
    }
    static class TestO {
          public HashSet<Integer> s1 =new HashSet();
        public HashSet<Integer> s2 =new HashSet();
        int index;
        public TestO(int idnex) {
            this.index = idnex;
            s1 = getSet(20);
            s2 = getSet(20);
        }

        @Override
        public String toString() {
            Vector<Integer> v1 = new Vector();
            v1.addAll(s1);
            Collections.sort(v1);
            Vector<Integer> v2 = new Vector();
            v2.addAll(s2);
            Collections.sort(v2);

            return String.format("testo %d set1(%d)=%s set2(%d)=%s\n",index, v1.size(),v1, v2.size(), v2);
        }
    }

    /**
     * Demo: each argument is a set of four TestO objects; $apply yields the per-object counts of
     * s1 and s2, and $max and $min reduce them.
     */
    static void aggr_test() {
        HashMap<String, Vector> vm = new HashMap();
        Vector<HashSet<TestO>> testv = new Vector();
        for(int i=0;i<10;i++) {
            HashSet<TestO> hs = new HashSet();
            for( int j=0;j<4;j++) {
                hs.add(new TestO(i));
            }
            testv.add(hs);
        }

        Expression e = new Expression("$max($apply(,$count(${s1}))) + $min($apply(,$count(${s2})))");
        for (int i = 0; i < testv.size(); i++) {
            System.out.println("will eval on :" + testv.get(i));
            System.out.println(e.eval(testv.get(i)));
        }
        // Without arguments the values written by the last loop pass are reused.
        System.out.println("eval: "+e.eval());

    }
    static Pattern numPat = Pattern.compile("\\d+");
	/**
	 * Same digit-to-${n} rewriting as evalExpression, but the index range is checked before
	 * lookup, an existing instance can be reused, and the parsed expression is returned with
	 * values assigned and not yet evaluated. A reused instance needs reset first.
	 */
	public static <A> Expression  buildExpression(Expression e, String expr, A... data) {
		Logger log = LogConfig.getLogger();
		if(e == null) {
			e = new Expression();
		}
		StringBuffer  exp = new StringBuffer();
		int start = 0;
		HashMap<Integer, A> resolved = new HashMap();
		Matcher ma = numPat.matcher(expr);
		while(ma.find(start)) {
			String val = ma.group();
			int ref_idx = Integer.parseInt(val);
			if (ref_idx < 0 || ref_idx >= data.length) {
				throw new FRuntimeException("cannot resolve variable >%d< only %d input variables given" , ref_idx, data.length);
			} 
			if(resolved.get(ref_idx) == null) {
				resolved.put(ref_idx, data[ref_idx]);
			}
			exp.append(expr.substring(start, ma.start()));
			exp.append("${"+ref_idx+"}");
			start = ma.end();
		}
		exp.append(expr.substring(start));
		HashMap<String,ReflectedObject> m = new HashMap();
		for(int _i : resolved.keySet()) {
			m.put(""+_i, new ReflectedObject(true));
		}
		e.setExpression(exp.toString(),m);
		log.trace("converted expression: >%s<", exp.toString());
		for(Map.Entry<Integer, A> entry : resolved.entrySet()) {
			e.assign(""+entry.getKey()+"", entry.getValue());
		}
		return e;
        
        
	}
	public static class TestS {
		public int n = 4;
		Object o = new Object();
		public Integer getP(int p) {
			return n+p;
		}
		
	}
	/**
	 * A null expression keeps everything; otherwise each element goes through filterOrdered, so
	 * setOrder must have been called.
	 */
	public static <A> Vector<A> efilt(Expression e, Vector<A> v) {
		return e == null ? v : ObjectGetter.filter(v, (_a) -> e.filterOrdered(_a));
				
	}
	
	public static <A> boolean efilt(Expression e, A v) {
		return e == null ? true : e.filterOrdered(v);
	}
	public static <A>  boolean efiltV(Expression e, A v) {
		return e == null ? true : e.filterOrdered(v);
	}
    /**
     * Parses a nested subtraction and prints its folded fields.
     */
    public static void main(String args[]) throws Exception {
    	Expression eex = new Expression("(${c1} - ${c2}) - (${c3} - ${c4})");
    	System.out.printf("%s\n", eex);
    }
    /**
     * Benchmark: counts rows passing a script-engine function and then rows passing a positionally
     * ordered Expression over 100000 random rows.
     */
    public static void main2(String args[]) throws Exception {
        ScriptEngineManager sem = new ScriptEngineManager();
        ScriptEngine se = sem.getEngineByName("nashorn");
        Bindings b = se.createBindings();
        se.getContext();
        String expr = "${pvalue.Stratil}<-1.4820880790419225E-75 && ${var} > 12";
        Matcher _m = constantPattern.matcher("-1.4820880790419225E-75");
        System.out.println("constant found: " + _m.find() +" at : " + _m.group());
        Expression eex = new Expression(expr);
        System.out.println(eex.root);
        expr = " (${cond1}<5 && ${cond1}> -5) && (${cond3}>3 || ${cond3}< -3)  ";
        String fn = "function ex(cond1, cond2, cond3){ return (Math.abs(cond1)<5) && Math.abs(cond3)<3; };";
        String fn2 = "function matches(s){ return p.matcher(s).find(); };";
        Pattern pat = Pattern.compile("[0-9]+");
        b.put("p", pat);
        System.out.println("se eval fn2: " + se.eval(fn2+" matches('b123');", b));
        Invocable invocable = (Invocable) se;
        b.put("v", "a123");
        System.out.println(se.eval("p.matcher(v).find();", b));
        double data[][] = new double[100000][3];
        int acc = 0;
        Object o2[] = new Object[3];
        for(int i=0;i<data.length;i++) {
            for( int j=0;j<3;j++) {
                double v = Math.random() * 10;
                if(Math.random() < 0.5)
                    v = -v;
                data[i][j] = v;
            }
        }
        long t1 = System.currentTimeMillis();
        se.eval(fn);
        for(int i=0;i<data.length;i++) {
            o2[0] = data[i][0];
            o2[1] = data[i][1];
            o2[2] = data[i][2];
            if( (Boolean) invocable.invokeFunction("ex", o2))
                acc++;
        }
        long t2 = System.currentTimeMillis();
        System.out.printf("acc: %d took: %2.3f sec\n", acc, (t2-t1)/1000d);
        t1 = System.currentTimeMillis();
        HashMap<String,ReflectedObject> vm = new HashMap();
        vm.put("cond1", new ReflectedObject(true));
        vm.put("cond2", new ReflectedObject(true));
        vm.put("cond3", new ReflectedObject(true));
        Expression te = new Expression(expr, vm);
        // Maps o2[0..2] to cond1..cond3 in eval; cond2 is not referenced, so position 1 is a null
        // slot and is skipped.
        te.setOrder("cond1", "cond2", "cond3");
        acc = 0;
        for(int i=0;i<data.length;i++) {
            o2[0] = data[i][0];
            o2[1] = data[i][1];
            o2[2] = data[i][2];
            if( (Boolean) te.eval(o2))
                acc++;
        }
        t2 = System.currentTimeMillis();
        System.out.printf("acc: %d took: %2.3f sec\n", acc, (t2-t1)/1000d);

    }
    public static class TestO2 {
        public TestS sub = null;
    }
}
