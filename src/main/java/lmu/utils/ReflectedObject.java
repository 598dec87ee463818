/*
 * Resolves and evaluates reflective access paths on objects. A path such as "getFirst().getP(14)"
 * is parsed into a chain of ReflectedObject nodes linked by sub_obj, and each node names a public
 * field, a no-argument method, a method with explicit arguments, or a method whose string
 * arguments are matched by type. Each node binds its member on the first get call with a non-null
 * object and reuses it afterwards. get feeds each node's result into the next node.
 * XMLAttribHandler moves named public fields between objects and XML attributes, and initer fills
 * fields from a tab-separated file.
 */
package lmu.utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

public class ReflectedObject {
	
	
 
    /**
     * Each line of the file is split on tabs: column 0 names a public field of the target's class,
     * and column 1 is converted to that field's type through SimpleTypeConverter, assigned and
     * printed. An unknown or inaccessible field aborts with a RuntimeException, and lines before
     * it stay applied.
     */
    public static <A> void initer(A target, File attribs)
    {
    	Class cz = target.getClass();
        Iterator<String[]> it = FileUtils.getFieldSetIterator(attribs, "\t");
        while (it.hasNext()) {
            String[] sp = it.next();
            try {
                Field f = cz.getField(sp[0]);
                f.set(target, SimpleTypeConverter.getConverter(f.getType(), true).convert(sp[1]));
                    System.out.printf("set %s -> %s\n", sp[0], f.get(target));
            } catch (NoSuchFieldException ex) {
                throw new RuntimeException("error at finding field: " + sp[0] + ":" + ex.getMessage() + " at prepare writing attribs on class: " + cz.getCanonicalName(), ex);
            } catch (IllegalAccessException aex) {
                throw new RuntimeException("error at accessing field: " + sp[0] + ":" + aex.getMessage() + " at setting attrib " + sp[1]);
            }
        }
    }
	
	/**
	 * Binds a fixed list of public fields of one class, resolved once in the constructor, to XML
	 * attributes of the same names. The fields and converter vectors are parallel, so index i of
	 * both refers to the same field.
	 */
	public static class XMLAttribHandler
	{
		
		Vector<Field> fields = new Vector<Field>();
		
		/**
		 * Stays null until getRefObj first builds it, with one node per field in field order.
		 */
		Vector<ReflectedObject> ref_objs = null;
		
		
		public  int getNumFields()
		{
			return fields.size();
		}
		public String getFieldName(int i )
		{
			return fields.get(i).getName();
		}
		
		public Class getType(int i)
		{
			return fields.get(i).getType();
		}
		
		/**
		 * The first call builds a plain field path from each field name and caches the list; later
		 * calls only index it.
		 */
		public ReflectedObject getRefObj(int i)
		{
			if(ref_objs != null)
				return ref_objs.get(i);
			ref_objs = new Vector<ReflectedObject>();
			for(Field f : fields)
			{
				ref_objs.add(new ReflectedObject(f.getName()));
			}
			return ref_objs.get(i);
		}
		
	
		
		Vector<StringConverter> converter = new Vector<StringConverter>();
		boolean error_in_not_set = false;
		/**
		 * Uses getField, so only public fields, including inherited ones, are accepted, and the
		 * first unknown name aborts construction. error_in_not_set makes both read methods throw
		 * when an attribute is absent.
		 */
		public XMLAttribHandler(Class clazz,boolean error_in_not_set, String ... fields)
		{
			try{
			this.error_in_not_set = error_in_not_set;
			for(String fn : fields)
			{
				Field f = clazz.getField(fn);
				this.fields.add(f);
				converter.add(SimpleTypeConverter.getConverter(f.getType(),true));
			}
			}catch (NoSuchFieldException ex)
			{
				throw new RuntimeException("error at finding field: " + ex.getMessage() + " at prepare writing attribs on class: " + clazz.getCanonicalName(), ex);
			}
		}
		
		
		/**
		 * Copies each bound field value by reference; both objects must be instances of the class
		 * the fields were resolved on.
		 */
		public void copy(Object from, Object to)
		{
			try{
			for(Field f : fields)
			{
				f.set(to, f.get(from));
			}
			}catch (IllegalAccessException aex)
			{
				throw new RuntimeException("error at accessing field: " + aex.getMessage() + " at copying attribs from " + from + " " + to);	
			}
		}
		
		
		
		/**
		 * Each attribute holds the string concatenation of the field value, so a null field is
		 * written as the text "null".
		 */
		public void write(Element e, Object o)
		{
			try {
			for(Field f : fields)
			{
				e.setAttribute(f.getName(), ""+f.get(o));
			}
			} catch (IllegalAccessException aex)
			{
				throw new RuntimeException("error at accessing field: " + aex.getMessage() + " at writing attribs on " + o + " into xml elem", aex);
			}
		}
		
		public void write(XMLStreamWriter xsw, Object o) throws XMLStreamException
		{
			try 
			{
				for(Field f : fields)
					xsw.writeAttribute(f.getName(), ""+f.get(o));
			} catch (IllegalAccessException aex)
			{
				throw new RuntimeException("error at accessing field: " + aex.getMessage() + " at writing attribs on " + o + " into xml elem", aex);
			}
		}
		
		
		/**
		 * Converts each attribute with the field's own converter. When error_in_not_set is false,
		 * a missing attribute is handed to the converter as null rather than skipped.
		 */
		public void read(Element e, Object o)
		{
			try {
			for(int i =0; i < fields.size(); i++)
			{
				Field f = fields.get(i);
				StringConverter conv = converter.get(i);
				String value = e.getAttributeValue(f.getName());
				if(error_in_not_set && value == null)
					throw new RuntimeException("attribute for field: " + f.getName() + " not set in " + e.getName());
				f.set(o,conv.convert(value));
			}
			} catch (IllegalAccessException aex)
			{
				throw new RuntimeException("error at accessing field: " + aex.getMessage() + " at writing attribs on " + o + " into xml elem", aex);
			}
		}
		
		/**
		 * Unlike the JDOM variant, a missing attribute here leaves the field untouched. Attributes
		 * are looked up without a namespace, and StAX requires the reader to be positioned on a
		 * start element.
		 */
		public void read(XMLStreamReader xsr, Object o)
		{
			try {
				for(int i =0; i < fields.size(); i++)
				{
					Field f = fields.get(i);
					StringConverter conv = converter.get(i);
					String value = xsr.getAttributeValue(null,f.getName());
					if(error_in_not_set && value == null)
						throw new RuntimeException("attribute for field: " + f.getName() + " not set in " + xsr.getName());
					if(value != null) f.set(o,conv.convert(value));
				}
			
			} catch (IllegalAccessException aex)
			{
				throw new RuntimeException("error at accessing field: " + aex.getMessage() + " at writing attribs on " + o + " into " + xsr.getName(), aex);
			}
		}
	}
	/**
	 * A ReflectedObject built from a Getter skips all reflection and sub-object handling in get.
	 */
	public interface Getter<B>{ public Object get(B o);}

	public static class TestC
	{
		public HashSet<String> ts = new HashSet<String>();
		public HashMap<String, Integer> tsi = new HashMap<String, Integer>();
		{
			ts.add("what");	ts.add("w2");	ts.add("w3");
		}
		
		public String testT = "what ever whatever";
		
		
		public int sum(Integer a , int b)
		{
			return a+b;
		}
		

		public double sum(double a, double b)
		{
			return a+b;
		}
		
		public String testS(String s, int a){return s+":"+a;}
		
	}
	
	
	
	
	/**
	 * VARP matches a name with an optional parenthesized argument list: group 1 is the name, group
	 * 2 is the whole "(...)" part (null for a field), and group 3 is the raw argument text. SUBP
	 * adds a leading dot, so matchers for both share groups 1 to 3. For "getFirst().getP(14)",
	 * methodP gives group 1 "getFirst", group 2 "()", group 3 "" and group 4 ".getP(14)".
	 */
	static String VARP = "([a-z|A-Z|0-9|_]+)(\\(([^\\)]*)\\))?";
	static String SUBP = "\\."+ReflectedObject.VARP;
	static Pattern methodP = Pattern.compile(VARP+"(("+SUBP+")*)");
	static Pattern subP = Pattern.compile(SUBP);
	/**
	 * Splits argument text on commas and trims whitespace around them, so "1, 2" gives "1" and
	 * "2".
	 */
	static Pattern commaP = Pattern.compile("\\s*,\\s*");
	
	Field f;
	Method m;
	String fieldname, methodname;
	
	/**
	 * Set by the explicit-call constructor; ReflectedObject values among the arguments are
	 * evaluated against the object passed to get.
	 */
	String getter_methodname;
	Object[] getter_params;
    /**
     * Set by init when an argument is a ReflectedObject, which makes get rebuild the argument
     * array on every call.
     */
    boolean got_refobj_param = false;
	boolean inited = false;
	boolean ident = true;
	Getter getter=null;
	
	/**
	 * Set by apply. When non-null, members are resolved and invoked on this object, and the object
	 * passed to get only feeds ReflectedObject arguments.
	 */
	Object staticObject;
	
	
	/**
	 * Holds the method chosen for either the explicit getter name or the autodetected one;
	 * getter_params holds its arguments.
	 */
	Method getter_m;
	
	//for autdetect
	String autodetect_method = null;
	String[] autodetect_params;
	/**
	 * The next node in the chain; get applies it to this node's result.
	 */
	public ReflectedObject sub_obj = null;
	
	/**
	 * A node with no field, method, getter or autodetect name is the identity, and so is a field
	 * named "this".
	 */
	void updateIdent()
	{
		ident =  fieldname==null && methodname==null && getter_methodname==null && autodetect_method==null;
		if(fieldname!=null && fieldname.equals("this"))
			ident = true;
	}
	
	/**
	 * Maps Integer, Double and Boolean to their primitive types so getMethod can match parameters
	 * declared as primitives. For example, an argument 14 autoboxed as Integer looks up getP(int).
	 */
	static Class convertClass(Class inc)
	{
		if(inc == Integer.class) {int o=0;return int.class;}
		if(inc == Double.class) {double o=0; return double.class;}
		if(inc == Boolean.class) {boolean o = false; return boolean.class;}
		return inc;
	}
	
	/**
	 * Keyed by primitive type name, because Class.getName of int.class is "int".
	 */
	static HashMap<String, Class> simpleTypeName2Class = new HashMap<String, Class>();
	
	static
	{
		simpleTypeName2Class.put("int", Integer.class);
		simpleTypeName2Class.put("double", Double.class);
		simpleTypeName2Class.put("float", Float.class);
		simpleTypeName2Class.put("long", Long.class);
		simpleTypeName2Class.put("boolean", Boolean.class);
	}
	
	/**
	 * Returns the boxed class for int, double, float, long and boolean, and null for any other
	 * class.
	 */
	public static Class getSimpleClass(Class c)
	{
		return simpleTypeName2Class.get(c.getName());
	}
	/**
	 * converts the text to a number of the given (primitive or boxed) type;
	 * returns null if the number cannot be parsed and the text itself for other types
	 */
 	Object convert(Class c, String text)
	{
		String cname = c.getName();
		// Replacing a primitive class by its boxed class lets one comparison cover both; int.class
		// becomes Integer.class, so "14" parses to 14 and "x" gives null.
		Class simpleClass  = simpleTypeName2Class.get(c.getName());
		if(simpleClass != null)
		{
			c = simpleClass;
		}
		try{
			if(c == Integer.class) return Integer.parseInt(text);
			if(c == Double.class) return Double.parseDouble(text);
			if(c == Float.class) return Float.parseFloat(text);
			if(c == Long.class) return Long.parseLong(text);
			return text;
			}catch (NumberFormatException e){ return null;}
	}
	
	/**
	 * Scans the target's public methods for ones named autodetect_method whose parameter count
	 * equals the number of argument texts, and converts each text for its parameter type. The
	 * first method whose arguments all convert wins; its converted values replace getter_params
	 * and the method is cached in getter_m. With getP(int) and getP(String) and the text "x",
	 * parsing fails for int, so the String overload is taken. A null target gives null, and no fit
	 * throws.
	 */
	Method initAutodetectMethod(Object o)
	{
		if(o == null) return null;
		Method[] ma = o.getClass().getMethods();
		if(ma == null) throw new RuntimeException("cannot find method: " + this.autodetect_method);
		for(int i =0; i < ma.length; i++)
		{
			if(ma[i].getName().equals(autodetect_method))
			{
				Class[] pt = ma[i].getParameterTypes();
				Type[] t =  ma[i].getGenericParameterTypes();
				if(t.length != autodetect_params.length) continue;
				//check types (try here) and convert
				boolean invalid = false;
				Object[] mparams = new Object[t.length];
				for(int j=0; j < t.length; j++) 
				{
					if(null == (mparams[j]=convert(pt[j], autodetect_params[j])))
					{
						invalid = true;
						break;
					}
				}
				if(invalid) continue;
				this.getter_params = mparams;
				return this.getter_m = ma[i];
			}
		}
		StringBuffer params= new StringBuffer();
		for(int i =0; i < autodetect_params.length; i++)
		{
			if(params.length()>0)
				params.append(',');
			params.append(autodetect_params[i]);
		}
		throw new RuntimeException("could not autodetect method: " + this.autodetect_method + "("+ params.toString() + ")");
	}
	
	
	
	
	
	static ReflectedObject create(Matcher m)
	{
		return create(m,null);
	}
	static ReflectedObject create(Matcher m, ReflectedObject ro)
	{
		return create(m, ro, false);
	}
	
	/**
	 * Classifies one match into ro, creating it when ro is null: no parentheses means a field,
	 * parentheses with arguments an autodetected method, and empty parentheses a no-argument
	 * method. For example, "getP(14)" sets autodetect_method "getP" with params ["14"].
	 */
	static ReflectedObject create(Matcher m, ReflectedObject ro, boolean verbose)
	{
		String paramstr = m.group(3);
		String[] params = paramstr == null || paramstr.length()==0 ? new String[0] : commaP.split(paramstr);
		String method= m.group(1);
		if(ro == null) ro=new ReflectedObject();
		if(verbose) System.out.println("create::match: " + m.group());
		if(m.group(2)==null)//its a field
		{
			ro.fieldname = method;
			if(verbose) System.out.println("create::init with field " + ro.fieldname);
			ro.updateIdent();
			return ro;
		}
		else
		{
			if(params.length !=0)
			{
				ro.autodetect_method = method;
				ro.autodetect_params = params;
				if(verbose) System.out.println("create::init with autodetect method " + ro.autodetect_method + " params: "+ paramstr);
				ro.updateIdent();
				return ro;
			}
			else
			{
				ro.methodname = method;
				if(verbose) System.out.println("create::init with method " + ro.methodname);
				ro.updateIdent();
				return ro;
			}
		}
	}
	
	
	static ReflectedObject autoDetect(String expr)
	{
		return autoDetect(expr,null);
	}
	
	static ReflectedObject autoDetect(String expr, ReflectedObject rv)
	{
		return autoDetect(expr,rv, false);
	}
	
	/**
	 * Parses a whole path: the head segment fills rv, and each dot-separated suffix becomes a new
	 * node appended through sub_obj. For example, "a.b().c(1)" yields field a, then method b, then
	 * autodetected c with "1". Text that does not match entirely throws.
	 */
	static ReflectedObject autoDetect(String expr, ReflectedObject rv, boolean verbose)
	{
		if(rv == null)
			rv = new ReflectedObject();
		if(verbose) System.out.println("will autodected: >" + expr + "<");
		
		Matcher m = methodP.matcher(expr);
		if(!m.matches()) throw new RuntimeException("cannot parse: " + expr);
		String field = m.group(1);
		if(verbose)	System.out.println("got field: " + field + " remaining: "+ m.group(2)+" total:" + m.group());
		if(verbose)
		for(int i =0; i < m.groupCount(); i++)
		{
			System.out.println("\t" + i +"=>" + m.group(i+1));
		}
		//extract the splitting out of m.group(4)
		create(m,rv,verbose);
		ReflectedObject current = rv;
		//case 3: its a function and a sub
		m = subP.matcher(m.group(4));
		// Each search resumes at the end of the previous match, so suffixes are consumed left to
		// right.
		for(int start = 0; m.find(start);start=m.end())
		{
			current.sub_obj = create(m,null,verbose);
			if(verbose) System.out.println("add sub: for matched part: "+ m.group() + " current:" + current.getInfo());
			current = current.sub_obj;
		}
		rv.updateIdent();
		if(verbose) System.out.println("returning: " + rv.getInfo());
		return rv;
	}
	
	
	private ReflectedObject()
	{
	
	}
	
	
	/**
	 * Marked inited so that get never reaches reflective binding.
	 */
	public<B> ReflectedObject(Getter<B> g)
	{
		getter = g;
		inited=true;
	}
	//will extractr itself
	public ReflectedObject(boolean ident)
	{
		// With false and no names set, init throws on the first non-null object.
		this.ident=ident;
	}
	
	/**
	 * Shallow copy that shares resolved members, argument arrays and the sub chain with obj.
	 * staticObject, getter, got_refobj_param and in_expr are not copied, and ident is recomputed.
	 */
	public ReflectedObject(ReflectedObject obj)
	{
		f=obj.f;
		m = obj.m;
		fieldname = obj.fieldname;
		methodname = obj.methodname;
		getter_methodname = obj.getter_methodname;
		getter_params = obj.getter_params;
		inited = obj.inited;
	
		getter_m=obj.getter_m;
		autodetect_method=obj.autodetect_method;
		autodetect_params=obj.autodetect_params;
		
		sub_obj=obj.sub_obj;
		updateIdent();
	}
	
	/**
	 * Returns this, so calls can be chained as in testStatic2Dyn.
	 */
	public ReflectedObject setSub(ReflectedObject obj)
	{
		this.sub_obj=obj;
		return this;
	}
	
	/**
	 * The sub chain copied from obj is replaced by subobj.
	 */
	public ReflectedObject(ReflectedObject obj, ReflectedObject subobj)
	{
		this(obj);
		this.sub_obj=subobj;
		updateIdent();
	}
	
	public String in_expr;
	
	/**
	 * "this" makes an identity node without parsing; any other text is parsed into this node and
	 * its sub chain.
	 */
	public ReflectedObject(String expr)
	{
		in_expr=expr;
		if(expr != null && expr.equals("this"))
		{
			ident=true;
			return;
		}
		
		autoDetect(expr, this);
		
	}
	
	/**
	 * A null methodname is derived from the field name, so "name" gives "getName", and fieldname
	 * must then be non-empty. init tries the field first and uses the method only when getField
	 * fails.
	 */
	public ReflectedObject(String fieldname, String methodname)
	{
		this.fieldname = fieldname;
		this.methodname= methodname;
		if(null == methodname) this.methodname ="get" + Character.toUpperCase(fieldname.charAt(0))+fieldname.substring(1);
		updateIdent();
	}
	
	/**
	 * A ReflectedObject argument is evaluated against the object given to get. A call with a
	 * single string argument selects the expression constructor instead, because non-varargs
	 * overloads are preferred.
	 */
	public ReflectedObject(String methodname, Object ... getter_params)
	{
		this.getter_methodname = methodname;
		this.getter_params = getter_params;
		updateIdent();
	}

	@Override
	public String toString()
	{
		return String.format("ref object field: %s method: %s expression: %s getter: %s inited: %s is ident: %s", this.fieldname, this.methodname, this.in_expr, this.getter, ""+this.inited, ""+this.ident);
	}
	
	/**
	 * Binds the node on the first non-null object, trying a field, a no-argument method, the
	 * explicit getter and the autodetected method in that order, and caches the result for all
	 * later calls. A null object leaves the node unbound so a later call can retry, and identity
	 * nodes bind at once.
	 */
	void init(Object o)
	{
		if(inited)
			return;
		if(o==null)
		{
			return;
		}
		if(ident)
	    {
	    	inited=true;
	    	return;
	    }
		Object inObject = o;
		if(staticObject != null)
		{
			o = staticObject;
		}
		Exception e1=null;
		// A failed field lookup is kept and reported only if the method fallback also fails.
		if(fieldname!=null)
			try{
				f = o.getClass().getField(fieldname);
				inited=true;
				return;
			}catch(Exception e)
			{e1=e;}
		if(methodname!=null)
			try{m = o.getClass().getMethod(this.methodname); inited=true; return;} catch(Exception e)	{ throw new RuntimeException("could not get field " + fieldname + " or method " + methodname + " for class " + o.getClass().getName() + " error for field: " + (e1==null?"none":e1.getMessage()) + " error for method: " + e.getMessage(),e);}
		
		if(getter_methodname!=null)
		{
			try{
				if(getter_params==null)
				{
					getter_m = o.getClass().getMethod(getter_methodname);
					inited=true;return;
				}
			Class[] param_types = new Class[getter_params.length];
			StringBuffer classtypes = new StringBuffer();
			for(int i =0; i < getter_params.length; i++)
			{
				classtypes.append(' ');
				//only possobility for a refobject as param is context obj
				Object param = getter_params[i];
				// Arguments are evaluated against the caller's object, not staticObject, and the
				// class of the current value decides the lookup. For example, apply(set,
				// "contains", "this") with input 3 yields Integer, which maps to int.
				if(param instanceof ReflectedObject)
				{
					ReflectedObject paramObj = (ReflectedObject)param;
					param = paramObj.get(inObject);
					
					 got_refobj_param = true;

				}
				// A null argument leaves its type null, and the scan below lets that match any
				// parameter.
				param_types[i] = param == null? null : convertClass(param.getClass());
				classtypes.append( param ==null ? null : param_types[i].getName());
			}
			try{
			this.getter_m = o.getClass().getMethod(getter_methodname,param_types);
			}catch(NoSuchMethodException nsme)
			{
				// The exact lookup failed (for example, contains(int) on a HashSet), so same-named
				// public methods with the same arity are scanned. Each parameter must be
				// assignable from the argument type, and a parameter declared Object ends the
				// check as a match; for the set example, contains(Object) is chosen.
				System.out.println("will get " + getter_methodname + " on " + o.getClass().getName() + " params: " + classtypes);
				
					for(Method m : o.getClass().getMethods())
					{
						if(!m.getName().equals(getter_methodname)) continue;
						Class[] params = m.getParameterTypes();
						if(params.length != param_types.length)
							continue;
						boolean valid = true;
						System.out.printf("check %s\n", m.getName());
						for(int pi = 0; valid && pi < params.length; pi++)
						{
							if(param_types[pi] == null) continue;
							if(params[pi] == Object.class){ valid=true; break;}
							valid = params[pi].isAssignableFrom(param_types[pi]);
							System.out.printf("\t[%d] %s vs %s eq: %s assignable: %s\n", pi,param_types[pi].getCanonicalName() , params[pi].getCanonicalName(), ""+param_types[pi].equals(params[pi]), ""+params[pi].isAssignableFrom(param_types[pi]));
						}
						if(valid)
						{
							this.getter_m=m;
							break;
						}
					}
			}
			// When the scan found nothing, this lookup throws NoSuchMethodException, which is
			// wrapped below.
			if(getter_m==null)
			{
				this.getter_m = o.getClass().getMethod(getter_methodname,param_types);
			}
				
			inited=true; return;
			}catch(Exception e){throw new RuntimeException("could not get getter method " + this.getter_methodname + " for class " + o.getClass().getName() + " error: " + e.getMessage(), e);}
		}
		
		if(this.autodetect_method != null)
		{
			try
			{
				// Also replaces getter_params with the converted values that get later passes to
				// the call.
				this.getter_m = initAutodetectMethod(o);
				this.inited=true;
				return;
			}catch(Exception e)
			{
				throw new RuntimeException("could not autodetect method " + this.autodetect_method + " on " + o.getClass().getName() + " with " + this.autodetect_params.length + " params !");
			}
		}
		
		
		// Reached when no name is set, or when a field lookup failed with nothing to fall back on.
		throw new RuntimeException("could not init " + this + " on " + o);
	}
	
	/**
	 * Describes the first configured name, in the order init uses, for messages about unbound
	 * nodes.
	 */
	public String getUnInitedInfo()
	{
		String prefix =null;
		
		if(this.fieldname != null)
		{
			prefix = " (field: "+this.fieldname+" )";
		}
	
		if(prefix==null  && this.methodname != null)
		{
			prefix = " (method: "+this.methodname+" )";
		}
		
		if(prefix==null && this.getter_methodname!=null)
		{
			
			StringBuffer gp = new StringBuffer();
			
			for(int i =0; i < getter_params.length; i++)
			{
				if(gp.length() > 0)
					gp.append(' ');
				gp.append("" + getter_params[i]);
			}
			
			
			 prefix = " (method: "+this.getter_methodname+" params: " + gp.toString() + ")";
		}
		if(prefix==null  && this.autodetect_method!= null)
		{
			
			StringBuffer gp = new StringBuffer();
			
			for(int i =0; i < autodetect_params.length; i++)
			{
				if(gp.length() > 0)
					gp.append(' ');
				gp.append("" + autodetect_params[i]);
			}
			prefix = " (autodetect method: "+this.autodetect_method+" params: " + gp.toString() + ")";
		}
		
		return "<uninited>: " +prefix;
	}
	
	/**
	 * An unbound node delegates to getUnInitedInfo. A node with a sub chain prefixes its ident
	 * flag and appends the chain's description recursively.
	 */
	public String getInfo()
	{
		String prefix ="";
		if(!inited)
		{
			prefix = getUnInitedInfo();
		}
		else
		{
		if(f!=null) prefix = " (field: "+f.getName()+" )";
		if(prefix==null  && m!=null)
		{
			prefix = " (method: "+m.getName()+" )";
		}
		if(prefix==null  && getter_m!=null)
		{
			
			StringBuffer gp = new StringBuffer();
			
			for(int i =0; i < getter_params.length; i++)
			{
				if(gp.length() > 0)
					gp.append(' ');
				gp.append("" + getter_params[i]);
			}
			
			 prefix = " (method: "+getter_m.getName()+" params: " + gp.toString() + ")";
		}
		}
		if(sub_obj==null) return prefix;
		return "ident: " + ident + " " + prefix + " :: " + sub_obj.getInfo();
	}
	
	public Object get(Object o){ return get(o,true);}
	/**
	 * Binds lazily and then reads the field, calls the method or invokes the getter. Identity
	 * nodes return the target itself, and the result is passed on to sub_obj. Reflection errors
	 * are wrapped in RuntimeException.
	 */
	public Object get(Object o, boolean tolerate_null)
	{
		if(getter != null)
		{
			return getter.get(o);
		}
		if(!inited) init(o);
		Object fo=null;
		Object inObject = o;
		if(staticObject != null)
		{	o = staticObject;
		}
		try{
			if(f != null) fo= f.get(o);
			if(m != null) fo = m.invoke(o,new Object[0]);
			// The argument array is rebuilt only when init saw a ReflectedObject argument;
			// otherwise the fixed array is passed as it is.
			if(getter_m != null)
			{
				if(!got_refobj_param)
					fo = getter_m.invoke(o, getter_params);
				else
				{
					Object[] real_params = new Object[getter_params.length];
					for(int i = 0; i < getter_params.length; i++)
					{
						if(!(getter_params[i] instanceof ReflectedObject))
							real_params[i] = getter_params[i];
						else
						{
							ReflectedObject ro = (ReflectedObject)getter_params[i];
							real_params[i] = ro.get(inObject);
						}
					}
					fo = getter_m.invoke(o, real_params);
				}
			}
			}catch (Exception e){throw new RuntimeException(e);}
		if(ident) fo=o;
		// With tolerate_null, a null intermediate result ends the chain as null; the one-argument
		// get always tolerates null.
		if(tolerate_null && fo== null) return null;
		if(sub_obj!=null) return sub_obj.get(fo);
			
		return fo;
	}
	
	
	public static class TestName
	{
		String name;
		public TestName(String n){name=n;}
		public String getName(){return name;}
	}
	
	public static class TestVector
	{
		Vector<TestName> names = new Vector<TestName>();
		public TestName getName(int index){ return names.get(index);}
	}
	
	
	/**
	 * getP(p) returns n + p, so getP(14) gives 18 with the default n of 4.
	 */
	public static class TestS
	{
		public int n = 4;
		Object o = new Object();
		public Integer getP(int p){return n+p;}
	}
	
	/**
	 * Calls getFirst() on the pair and getP(14) on its result, which for a TestS prints 4 + 14 =
	 * 18.
	 */
	static void testNESTED()
	{
		Pair<TestS,TestS> p = new Pair<TestS,TestS>(new TestS(),new TestS());
		ReflectedObject ro = new ReflectedObject(new ReflectedObject("getFirst()"),new ReflectedObject("getP",14));
		System.out.println(ro.get(p));
	}
	
	
	/**
	 * Binds contains to the set through apply and passes each number as its argument, so even
	 * numbers 0 to 20 print true and odd ones false. contains(int) does not exist, so init's scan
	 * picks contains(Object).
	 */
	static void testAPPLY()
	{
		HashSet<Integer> ts = new HashSet<Integer>();
		for(int i=0; i  <21; i++)
			if(i%2!=1)
			ts.add(i);
		ReflectedObject ro2 = ReflectedObject.apply(ts, "contains", "this");
		for(int i=0; i  <21; i++)
		System.out.println("contains: " + i + " : " + ro2.get(i));
	}
	
	public static class TestDynamic
	{
		int index;
		public TestDynamic(int index)	{this.index=index;}
		
		public String get(String s){return s+"::"+index;}
		public int getIndex(){return index;}
	}
	
	
	public static class TestFactory
	{
		Vector<TestDynamic> v = new Vector<TestDynamic>();
		public TestFactory(int num_dyn)
		{
			for(int i = 0; i < num_dyn; i++)
				v.add(new TestDynamic(i));
		}
		public TestDynamic getIdx(int i){return v.get(i);}
		
	}
	
	
	/**
	 * For each element td, the chain calls td.getIndex(), passes the index to tf.getIdx through
	 * the identity argument, and calls get("hello") on the element returned, printing "hello::0"
	 * to "hello::9".
	 */
	static void testStatic2Dyn()
	{
		TestFactory tf = new TestFactory(10);
		Object obj = new String("hello");
		ReflectedObject getter = new ReflectedObject("getIndex()").setSub(ReflectedObject.apply(tf, "getIdx", "this").setSub(new ReflectedObject("get", obj)));
		for(TestDynamic td : tf.v)
			System.out.println(getter.get(td));
	}
	
	/**
	 * "this" passes the value given to get as the single argument.
	 */
	public static ReflectedObject apply(Object toapplyon, String methodname, String expr)
	{
		return apply(toapplyon,methodname,new ReflectedObject(expr));
	}
	/**
	 * The object later given to get only feeds ReflectedObject arguments; the call always targets
	 * toapplyon.
	 */
	public static ReflectedObject apply(Object toapplyon, String methodname, Object... params)
	{
		ReflectedObject ro = new ReflectedObject(methodname,params);
		ro.staticObject=toapplyon;
		return ro;
	}
	
	
	
	
	
	public static class TestC2
    {
                    public int index=0;
    
                    public TestC2(int i)
                    {
                                    index=i;
                    }
    }
	
	public static void main(String[] args)
	{
		testStatic2Dyn();
	}
}
