/*
 * A string-valued VarFilter whose operators are chosen by display name and rendered as quoted
 * comparisons in the filter expression language.
 */
package lmu.utils.filter;

import java.util.Vector;

import lmu.utils.EnumGetter;
import lmu.utils.ObjectGetter;

public class StringVarFilter<A> extends VarFilter<A> {
	public enum StringOperators {
		EQ("equals","==",false), DF("differs","!=",false),
		STARTSWITH("starts with",".=",false),STARTSNOTWITH("starts not with",".=",true),
		ENDSWITH("ends with","=.",false),ENDSNOTWITH("ends not with","=.",true),
		CONTAINS("contains",".=.",false), NOTCONTAINS("does not contain",".=.",true),
		MATCHES("matches","~",false),NOTMATCHES("does not match","~",true);
		
		String n;
		String op;
		boolean neg;
		/**
		 * Registering the display name lets get map a name chosen from STRINGOPERATORS back to its
		 * constant.
		 */
		StringOperators(String name,String op,boolean negated) {
			n=name;
			this.op=op;
			this.neg=negated;
			EnumGetter.add(name, this);
		}
		public String getOp() {return op;}
		public static StringOperators get(String n) {return (StringOperators)EnumGetter.get(n, true);}	
		
		public String getExpr(String var,String value) {
			// For example, CONTAINS with var "id" and value "ab" gives (${id} .=. "ab").
			// NOTCONTAINS gives ( ! (${id} .=. "ab") ), because each negated operator shares its
			// positive partner's symbol.
			String expr=String.format("(${%s} %s \"%s\")", var,op,value);
			return neg?String.format("( ! %s )", expr):expr;
		}
		public String getName() {return n;}
	}
	
	static Vector<String> STRINGOPERATORS=ObjectGetter.map(StringOperators.values(),e->e.n);

	public StringVarFilter(A obj,String variable) {
		super(obj, variable,STRINGOPERATORS, FilterType.STRING);
	}
	
	public StringVarFilter(A obj,Vector<String> operators,String variable) {
		super(obj, variable,operators, FilterType.STRING);
	}
	public StringVarFilter<A> clone() {
		return new StringVarFilter<A>(user_object,var);
	}
	public static Vector<StringVarFilter> getFilters(String ... variables) {
		return ObjectGetter.map(variables,v->new StringVarFilter(null, v));
	}
	
	public String getFilterValue() {
		return filter_value==null?null:(filter_value);
	}

	public String getFilterExpression() {
		// sel_operator holds a display name, so get resolves it to the operator that builds the
		// expression.
		return StringOperators.get(sel_operator).getExpr(var, filter_value);
	}

}
