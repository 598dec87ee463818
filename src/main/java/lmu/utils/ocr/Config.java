/*
 * Reads the ocrGraph.xml config file once per process and builds a map from each binary element's
 * name attribute under Binaries to its location attribute. Callers fetch the shared instance and
 * look up an executable path by name.
 */
package lmu.utils.ocr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.ConfigFileGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class Config {
	protected static final String CONF_FILE = "ocrGraph.xml";
	
	Map<String, String> binary2location = new HashMap<>();
	
	private static Config instance;
	
	private Config() {
		File conf=null;
		try {
			conf = ConfigFileGetter.getConfigFile(CONF_FILE);
		} catch (ConfigFileGetter.ConfigFileNotFound e) {
			ExceptionManager.throwRuntimeException("unable to get config for ocr");
		}
		
		// get the root element
		Element root = XMLUtils.getResolvedRootElement(conf);
		
		// check all the <binary>-nodes
		for (Element binary : XMLUtils.getChildren(root.getChild("Binaries"), "binary")){
			String name = binary.getAttributeValue("name");
			String location = binary.getAttributeValue("location");
			binary2location.put(name, location);
		}
	}
	
	/**
	 * Synchronized so that concurrent first callers, such as OCR worker threads, build only one
	 * instance. The XML is parsed once and then reused.
	 */
	public static synchronized Config getInstance(){
		if (instance == null){
			instance = new Config();
		}
		return instance;
	}
	
	/**
	 * Returns null for a name that no binary element declared. A repeated name keeps the location
	 * read last.
	 */
	public String getLocation(String name){
		return binary2location.get(name);
	}
}
