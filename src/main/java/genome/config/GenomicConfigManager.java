package genome.config;

import config.Module;

import genome.Organism;

import java.io.File;

import lmu.utils.ConfigFileGetter;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/** convenience class for initializing configuraton files */
public class GenomicConfigManager {
	/**
	 * The file is looked up through ConfigFileGetter. init() passes null along when it is not
	 * found.
	 */
	static String default_data_config = "datasource.config";
	/**
	 * This is set to true only after the organisms have been read, so later init calls return
	 * without doing anything.
	 */
	static Boolean inited = false;
	
	/** returns the data source config file or null if it is not found */
	public static File getDataSourceConfig() {
		try {
			return ConfigFileGetter.getConfigFile(default_data_config);
		}
		catch (ConfigFileGetter.ConfigFileNotFound e) {
			return null;
		}
	}
	/** uses the default config file */
	public static void init() {
		synchronized(inited) {
			if (inited) {
				return;
			}
			// The overloads nest and each one checks the flag. Only init(Element) sets it, so a
			// file with no ORGXML entry leaves the config uninitialised.
			init(getDataSourceConfig());
		}
	}
	/** initialize the config with a custom file, does nothing if a succesful init has been carried out */
	public static void init(File f) {
		synchronized(inited) {
			if (inited) {
				return;
			}
			Logger log = LogConfig.getLogger();
			Element root = XMLUtils.getResolvedRootElement(f);
			for (Element e: XMLUtils.getChildren(root)) {
				log.debug("got next elem: " + e.getName());
				// Elements that do not name a known module are skipped.
				Module m = Module.get(e.getName());
				if (m == null) {
					continue;
				}
				switch(m) {
					case ORGXML:
						init(e);
						break;
					default:
						break;
				}
			}
				
		}
	}
	/** initialize the module tagged with the ORGXML module tag  */
	public static void init(Element e) {
		synchronized(inited) {
			if (inited) {
				return;
			}
			Logger log = LogConfig.getLogger();
			// The element holds the path of the organism XML file, which is loaded into Organism.
			File orgxml = XMLUtils.readPath(e);
			log.debug("load organisms from " + orgxml.getAbsolutePath());
			Organism.readOrganisms(orgxml);
			inited = true;
		}
	}
	/** get an organism, initializing the config if necessary */
	public static Organism getGenomicOrganism(int id){
		// Loading is done here so that callers never have to call init themselves.
		GenomicConfigManager.init();
		return getGenomicOrganism(id, false);
	}
	/** get an organism by its database id, initializing the config if necessary */
	public static Organism getGenomicOrganism(int id, boolean error_if_missing){
		GenomicConfigManager.init();
		// Numeric ids are looked up as their decimal string.
		return GenomicConfigManager.getGenomicOrganism(id + "", error_if_missing);
	}
	/** get an organism, initializing the config if necessary */
	public static Organism getGenomicOrganism(String id, boolean error_if_missing){
		GenomicConfigManager.init();
		
		return Organism.getOrganism(id, error_if_missing);
	}
	/** get an organism, initializing the config if necessary */
	public static Organism getGenomicOrganism(String id){
		return getGenomicOrganism(id, false);
	}
}
