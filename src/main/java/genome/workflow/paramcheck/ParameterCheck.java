/*
 * Base for parameter validators: subclasses implement check and read and write their own XML
 * attributes, while getXML wraps those attributes in a paramcheck element that also carries the
 * type.
 */
package genome.workflow.paramcheck;

import genome.workflow.Parameter;

import lmu.utils.Pair;

import org.jdom.Element;

public abstract class ParameterCheck {
    public static final String PARAMCHECK_ELEM="paramcheck";
    
    protected ParamCheckType type;

    /* returned boolean shows if the value was ok, if not the returned StringBuffer signals the error */
    public abstract Pair<Boolean,StringBuffer> check(Parameter parameter);

    /**
     * With no format arguments the message is used verbatim, so a literal % in it is not read as a
     * format specifier.
     */
    public static  Pair<Boolean,StringBuffer> getErrorMsg(String error, Object... vals) {
        if (vals==null || vals.length==0) {
            return Pair.create(false, new StringBuffer(error));
        }
        return Pair.create(false, new StringBuffer(String.format(error, vals)));
    }

    public ParamCheckType getType() {
        return type;
    }
    public abstract void addSpecificInfos(Element xml);
    public abstract void readSpecificInfos(Element xml);
    public Element getXML() {
        Element e=new Element(PARAMCHECK_ELEM);
        e.setAttribute("type", ""+type);
        // The type attribute is set first; subclasses then add their own attributes to the same
        // element.
        addSpecificInfos(e);
        return e;
    }
}
