package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * finds configuration files. A file dir/name is searched in the directory given by the system
 * property config.dir or the environment variable CONFIG_DIR, then in the working directory and
 * its config subdirectory, then on the classpath (next to the class if one is given). A resource
 * inside a jar is copied to a temporary file.
 */
public class ConfigFileGetter {

	public static class ConfigFileNotFound extends Exception {
		public ConfigFileNotFound(String msg) {
			super(msg);
		}
	}

	public static File getConfigFile(String name) throws ConfigFileNotFound {
		return getFile("", name);
	}

	public static File getConfigFile(Class<?> c, String name) throws ConfigFileNotFound {
		return getFile(c, "", name);
	}

	public static File getFile(String dir, String name) throws ConfigFileNotFound {
		return getFile(null, dir, name);
	}

	/** looks for dir/name in the config directories, then as resource relative to class c */
	public static File getFile(Class<?> c, String dir, String name) throws ConfigFileNotFound {
		// A null or empty dir means name alone.
		String rel = dir == null || dir.isEmpty() ? name : dir + "/" + name;
		// The system property wins over the environment variable.
		String cfgdir = System.getProperty("config.dir", System.getenv("CONFIG_DIR"));
		// The first existing file wins. The config directory comes first, then the config
		// subdirectory, then the working directory.
		for (String d : new String[] { cfgdir, "config", "." }) {
			if (d == null)
				continue;
			File f = new File(d, rel);
			if (f.exists())
				return f;
		}
		// Class.getResource resolves a relative name against the package of c. The class loader
		// always resolves it from the classpath root.
		URL u = c != null ? c.getResource(rel) : null;
		if (u == null)
			u = ConfigFileGetter.class.getClassLoader().getResource(rel);
		if (u == null)
			throw new ConfigFileNotFound("config file " + rel + " not found (config dir: " + cfgdir + ")");
		try {
			// A resource in the file system is returned as it is; only others, such as jar
			// entries, are copied.
			if (u.getProtocol().equals("file"))
				return new File(u.toURI());
			// The name in the suffix keeps its extension. Every call makes a new copy, and the
			// copy is deleted when the JVM exits.
			File tmp = File.createTempFile("cfg", "_" + name);
			tmp.deleteOnExit();
			try (InputStream in = u.openStream()) {
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return tmp;
		} catch (IOException | URISyntaxException e) {
			throw new FRuntimeException("i/o error: %s while reading config file %s", e, e.getMessage(), u);
		}
	}
}
