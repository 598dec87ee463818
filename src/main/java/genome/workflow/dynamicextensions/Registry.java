package genome.workflow.dynamicextensions;

import genome.workflow.DynamicStageExtension;

import java.util.HashMap;
import java.util.function.Function;

import lmu.utils.FRuntimeException;

import org.jdom.Element;

/**
 *  handling appropriate Deserialization 
 * 
 *
 *
 */
public class Registry {
	public static final String SRADUMP = "SRADUMP";
	public static final String MAPPING= "MAPPING";
	/**
	 * Keyed by stage name; registering a name twice replaces the earlier factory.
	 */
	public static HashMap<String,Function<Element,DynamicStageExtension>> registry = new HashMap<>();
	/**
	 * register here to support a parameterized stage extension
	 * @param name
	 * @param factory factory which creates a extension
	 */
	public static void register(String name, Function<Element,DynamicStageExtension> factory) {
		registry.put(name,factory);
	}
	/**
	 * create an extension using a previously registered factory
	 * @param name
	 * @param element
	 * @return
	 */
	public static DynamicStageExtension create(String name, Element element) {
		// An unknown name fails with an exception here instead of a NullPointerException on apply.
		if (null == registry.get(name)) {
			throw new FRuntimeException("unknown dynamic stage extension: "+name);
		}
		return registry.get(name).apply(element);
	}
	static {
		// Runs when the class is first loaded, so the mock stage can be created without an
		// explicit register call.
		MockMappingStage.register();
	}
}
