package lmu.utils;

import java.util.HashMap;

/**
 * Base of the serializers; one instance per serializer class, made by its no-argument
 * constructor.
 */
public abstract class Serializer {
	static HashMap<String, Serializer> cname2instance = new HashMap<String, Serializer>();

	/**
	 * One instance per class name. The method is synchronized so concurrent callers share the same
	 * instance.
	 */
	protected static synchronized Serializer _getSerializer(String classname) {
		Serializer s = cname2instance.get(classname);
		if(s != null) return s;
		try {
			// A missing class, a missing constructor, or a class that is no Serializer all end in
			// the RuntimeException below.
			s = (Serializer)Class.forName(classname).getDeclaredConstructor().newInstance();
		} catch(Exception e) {
			throw new RuntimeException("error: " + e.getMessage() + " while creating serializer " + classname, e);
		}
		cname2instance.put(classname, s);
		return s;
	}
}
