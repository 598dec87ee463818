/*
 * Describes one table column: its name, visibility, the ReflectedObject that pulls its value from
 * a row object, and how values are printed. The accessor is set directly, through setExpr, or
 * built lazily by init from a method or field name; get runs init on every call until it succeeds.
 * Without an accessor, get returns the row object itself. format renders values as scientific or
 * fixed-point, or through fmt with optional truncation.
 */
package lmu.utils;

public class DataHeader {
    public DataHeaderInfos parent =  null;

    Logger log = LogConfig.getLogger();


    public boolean visible = true;

    String name;

    public String  format;

    /**
     * object getter for the field from the  object
     */
    public ReflectedObject ref_obj  = null;

    /**
     * index of column
     */
    public int col_index = -1;


    public String fmt = null;


    /**
     * Applied only when fmt is set; negative disables truncation.
     */
    int max_length = -1;

    public void setVisible(boolean b) {
        this.visible =  b;
    }

    public String getName() {
        return name;
    }


    public void setMaxLength(int ml) {
        this.max_length = ml;
    }

    /**
     * Only the field changes; DataHeaderInfos.changeHeaderName must be used to keep its name
     * lookup in step.
     */
    public void setName(String n) {
        if(this.parent != null) {
        }
        this.name = n;
    }

    String fieldname, methodname;
    Object[] getParams;

    public void setFormat(String fmt) {
        this.fmt = fmt;
    }

    public Object get(Object o) {
        this.init(o);
        if(ref_obj == null)
            return o;
        return ref_obj.get(o);
    }


    /**
     * Shared by every header: values outside [minNonE, maxNonE] in magnitude are printed in
     * scientific notation.
     */
    public static double minNonE = 0.001;
    public static double maxNonE = 9999.;


    /**
     * With no fmt, 0.0005 becomes "5.000e-04" and 12.5 becomes "12.500". With fmt and max_length
     * 10, a 20-character result keeps max(3, 10-4) = 6 characters plus " ...", giving 10.
     */
    public String format(Object data) {
        if(fmt == null) {
            if (data instanceof Double || data instanceof Float) {
                double d = ((Number) data).doubleValue();
                if (Math.abs(d) < minNonE || Math.abs(d) > maxNonE) {
                    return String.format("%.3e", data);
                } else {
                    return String.format("%3.3f", data);
                }
            } else {
                return "" + data;
            }
        } else {
            String rv = String.format(fmt,  data);
            if(max_length >=0 && rv.length() > max_length){
                return rv.substring(0, Math.min(rv.length(), Math.max(3,max_length-4))) + " ...";
            } else {
                return rv;
            }
        }
    }

    public String getFormatted(Object o) {
        return format(this.get(o));
    }


    public boolean isInited() {
        return inited;
    }


    boolean inited = false;

    private boolean applied = false;

    /**
     * Builds the accessor from the method or field name if none is set, then wraps it with applyOn
     * and applyMethod. The header counts as initialised only once a non-null Comparable value has
     * been fetched, so a null or non-comparable value causes the whole process to repeat on the
     * next call. The wrapping is applied only once.
     */
    public void init(Object o) {
        if(inited) return;
        log.debug("will init " + name + " on " + o);
        Object fo = o;
        if(ref_obj == null && (methodname != null || ref_obj!= null)) {
            // Params are used only together with a method name; otherwise the field and method
            // names build the accessor.
            if(this.getParams != null && methodname != null) {
                log.debug("initing reflected object with params");
                ref_obj = new ReflectedObject(methodname, this.getParams);
            } else{
                ref_obj = new ReflectedObject(fieldname, methodname);
            }
        }
        if(ref_obj != null && applyOn != null && applyMethod != null && !applied) {
            ref_obj = ReflectedObject.apply(applyOn, applyMethod, ref_obj);
            applied = true;
        }
        if(ref_obj != null) {
            log.debug("will init " + " ref obj:" + ref_obj.getInfo());
            fo = ref_obj.get(o);
        }
        if(fo == null) return;
        log.debug("init of " + name + " fo: "  + fo + " class: " + fo.getClass().getName() );
        if(!(fo instanceof Comparable)) return;
        inited = true;
    }

    public ReflectedObject getRefObj() {
        return ref_obj;
    }

    public void setRefObj(ReflectedObject ref_obj) {
        this.ref_obj = ref_obj;
    }

    /**
     * A non-null accessor stops init from building one from field or method names.
     */
    public void setExpr(String expr) {
        this.ref_obj = new ReflectedObject(expr);
    }


    public void setMethod(String method) {
        this.methodname = method;
    }

    /**
     * "score" becomes method "getScore" unless a method was set earlier; calling setMethod
     * afterwards overrides it.
     */
    public void setField(String name) {
        this.fieldname = name;
        if(this.methodname == null) {
            this.methodname = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
    }

    public void setGetParams(Object[] param) {
        this.getParams = param;
    }

    /**
     * applyOn and applyMethod take effect only inside init, and only if they are set before the
     * header becomes inited.
     */
    Object applyOn = null;

    String applyMethod = null;

    public void setApplyOn(Object o) {
        this.applyOn = o;
    }

    public void setApplyMethod(String method) {
        this.applyMethod = method;
    }



}
