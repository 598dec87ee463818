/*
 * Starts an embedded Jetty server bound to localhost that serves a ZK web application directory,
 * and provides the composer its pages use. main parses the port and webapp options, starts the
 * server, prints a URL for each .zul file in the directory and then blocks until the server stops.
 * Setup chooses what to load from the type of the composed component, reading file paths and names
 * from system properties or web.xml init parameters.
 */
package lmu.dv;

import genome.GenomicUtils;
import genome.reads.analysis.gui.EntryInfo;
import genome.reads.analysis.gui.RNASeqInfoGUI;
import genome.reads.gui.RegionTable;
import genome.reads.gui.RunView;
import genome.reads.gui.ZkGenomicViewer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Composer;

/**
 * Serves the ZK pages of -webapp (src/main/webapp) with Jetty on localhost:-port; the classes come
 * from the classpath.
 */
public class ServePages {

	public static Server start(int port, File webapp) throws Exception {
		// Routes Jetty's log output to standard error.
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		Server server = new Server(new InetSocketAddress("localhost", port));
		// The webapp directory is served at the root context path.
		WebAppContext ctx = new WebAppContext(webapp.getAbsolutePath(), "/");
		// Classes are looked up in the parent classpath before the webapp's own, so the running
		// program's classes back the pages.
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		SimpleOptionParser cmd = new SimpleOptionParser("port", "webapp");
		cmd.setInt("port");
		cmd.setDir("webapp");
		cmd.setDefault("port", "8080");
		cmd.setDefault("webapp", "src/main/webapp");
		// Stops here without starting a server when parsing fails.
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		Server server = start(cmd.getInt("port"), cmd.getFile("webapp"));
		for (String p : cmd.getFile("webapp").list((d, n) -> n.endsWith(".zul")))
			System.out.printf("http://localhost:%d/%s\n", cmd.getInt("port"), p);
		server.join();
	}

	/**
	 * Composer of the pages: gives the panel its data, named by the context-params of web.xml
	 * (a system property of the same name wins; paths relative to the working directory), and
	 * wires the events the panels fire.
	 */
	public static class Setup implements Composer<Component> {
		/**
		 * The system property wins and the context init parameter is only the fallback; a current
		 * execution is needed, so this works only while a request is being handled.
		 */
		static String param(String name) {
			return System.getProperty(name, Executions.getCurrent().getDesktop().getWebApp().getInitParameter(name));
		}

		static void showReads(ZkGenomicViewer v) {
			v.setOrg(param("analysis.organism"));
			// analysis.bams is a comma-separated list of paths, each turned into a File.
			v.addNGSPanel("reads", -1, Arrays.stream(param("analysis.bams").split(",")).map(File::new).toArray(File[]::new));
		}

		@SuppressWarnings("unchecked")
		public void doAfterCompose(Component c) {
			// onSetup comes after the panel's own onCreate, which looks up its parts
			c.addEventListener("onCreate", e -> Events.postEvent("onSetup", c, null));
			// The viewer is configured at once; the other panels do their work in onSetup.
			if (c instanceof ZkGenomicViewer) {
				ZkGenomicViewer v = (ZkGenomicViewer) c;
				showReads(v);
				v.setGene(param("analysis.gene"), 300);
				v.update();
			} else if (c instanceof RegionTable) {
				c.addEventListener("onSetup", e -> {
					ZkGenomicViewer v = (ZkGenomicViewer) c.getFellow("zkgv");
					showReads(v);
					// A row selected in the fellow gw moves the viewer to that row's chr, start,
					// end and strand columns.
					c.getFellow("gw").addEventListener("onSelect", s -> {
						ObjectGetter og = (ObjectGetter) s.getData();
						v.setRegion(og.getString("chr"), og.getInt("start"), og.getInt("end"), GenomicUtils.getStrand(og.getString("strand")));
						v.update();
					});
					((RegionTable) c).setTable(new File(param("analysis.regions")));
				});
			} else if (c instanceof RunView) {
				c.addEventListener("onSetup", e -> ((RunView) c).setDir(new File(param("analysis.rundir"))));
			} else {
				// Any other component gets an RNASeqInfoGUI appended; the filter tree's onFilter
				// data, a collection of strings, becomes the GUI's filter.
				RNASeqInfoGUI gui = RNASeqInfoGUI.create(new File(param("analysis.rnaseq")), param("analysis.rnaseq.mode"), "analysis.rnaseq", false);
				c.appendChild(gui);
				gui.getFellow("ftree").addEventListener("onFilter", e -> gui.setFilter((Collection<String>) e.getData()));
				EntryInfo et = (EntryInfo) gui.getFellow("entrytree");
				et.addEventListener(EntryInfo.ON_SETUP_SELECTED, e -> et.setFCInfo(gui.getFellow("genetable")));
			}
		}
	}
}
