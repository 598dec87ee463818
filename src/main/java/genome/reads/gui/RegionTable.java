/*
 * Shows a DataTable in the window's "gw" fellow list window. setTable calls that arrive before
 * onCreate are queued in a TaskDelayer and replayed once onCreate has resolved the fellows.
 */
package genome.reads.gui;

import genome.Organism;

import java.io.File;

import lmu.dv.DataListWindow;
import lmu.utils.DataTable;
import lmu.utils.TaskDelayer;

import org.zkoss.zul.Window;

public class RegionTable extends Window {
	
	TaskDelayer td = new TaskDelayer();
	
	boolean inited = false;
	
	Organism org;
	
	DataListWindow dlw;
	
	ZkGenomicViewer viewer;

	public void setOrganism(Organism org) {
		this.org = org;
	}
	
	public void setTable(DataTable dt) {
		// Before onCreate, dlw is still null, so the call re-queues itself with the same argument.
		if (!inited) {
			td.add(() -> setTable(dt));
			return;
		}
		 
		dlw.setData(dt);
	}

	public void setTable(File f) {
		if (!inited) {
			td.add(() -> setTable(f));
			return;
		}
		 
		dlw.setData(DataTable.readFile(f));
	}

	public void onCreate() {
		inited = true;
		
		dlw = (DataListWindow) getFellow("gw");
		viewer = (ZkGenomicViewer) getFellow("zkgv");

		td.run();
	}

}
