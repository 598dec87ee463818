/*
 * Shows the condition pairs of an RNASeqInfo as a tree, each pair opened to list the mappers
 * available for it, and turns a mapper selection plus a gene entry into a fold-change table.
 * Choosing a mapper item and setting the entry both post onSetupSelected on the tree. A listener
 * for that event can then call setFCInfo, which fills a target component with a GeneTable only
 * once both an entry and a mapper item are set.
 */
package genome.reads.analysis.gui;

import genome.reads.analysis.RNASeqInfo;

import java.util.Vector;

import lmu.dv.ZkossUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;

public class EntryInfo extends Tree {
	Logger log= LogConfig.getLogger();
	/**
	 * Top-level condition-pair items are built with a null mapper, and their children carry both
	 * mapper and pair; selectExperiment uses that null to ignore pair items.
	 */
	class ExpTreeItem extends Treeitem {
		String label;
		String mapper;
		UPair<String> condpair;
		public ExpTreeItem(String _label, String _mapper, UPair<String> cp) {
			super(_label);
			label=_label;
			mapper=_mapper; condpair=cp;
			if (mapper==null||condpair==null) return;
		}
		public void addChild(ExpTreeItem eti) {
			Treechildren tch=getTreechildren();
			// Treechildren is created for the first child only, and the parent is opened so that
			// added mappers are visible.
			if (tch==null) appendChild(tch=new Treechildren());
			setOpen(true);
			tch.appendChild(eti);
		}
	}
	Treechildren tch=new Treechildren();
	RNASeqInfo.GeneExpTable geneTable;
	
	ExpTreeItem selItem;
	String entry;
	public static final String ON_SETUP_SELECTED="onSetupSelected";
	/**
	 * Only mapper items reach selItem, so a later setFCInfo always has both a mapper and a
	 * condition pair.
	 */
	void selectExperiment(ExpTreeItem eti) {
		if (eti==null) return;
		log.info("select experiment: mapper: %s condpair: %s", eti.mapper,eti.condpair);
		if (eti.mapper==null||eti.condpair==null) return;
		selItem=eti;
		Events.postEvent(ON_SETUP_SELECTED, this, null);
	}
	/**
	 * Posts even when no mapper is selected; setFCInfo then just clears its target.
	 */
	public void setEntry(String gene) {
		entry= gene;
		Events.postEvent(ON_SETUP_SELECTED, this, null);
	}
	public void setFCInfo(Component c) {
		ZkossUtils.removeChildren(c);
		log.info("entry: %s selitem: %s\n", entry,selItem);
		if (entry==null||selItem==null) return;
		RNASeqInfo.GeneExpTable expTable= rsi.getGeneTable(entry, selItem.condpair,selItem.mapper);
		c.appendChild(new GeneTable(expTable));
	}
	RNASeqInfo rsi;
	public void setInfo(final RNASeqInfo _rsi) {
		// Old items are removed, so calling setInfo again replaces the tree rather than appending
		// to it.
		ZkossUtils.removeChildren(tch);
		rsi= _rsi;
		
		Vector<ExpTreeItem> cpairs= ObjectGetter.map(rsi.getCondpairs(),
				cp-> new ExpTreeItem(String.format("%s vs %s", cp.getFirst(),cp.getSecond()),null, cp));
		ObjectGetter.apply(cpairs, cp-> tch.appendChild(cp));
		// Children come from rsi.getMapper for each pair, with the mapper name used as both label
		// and mapper.
		ObjectGetter.apply(cpairs, cp-> ObjectGetter.apply(rsi.getMapper(cp.condpair), m-> cp.addChild(
				new ExpTreeItem(m, m,cp.condpair))));
	}
	public EntryInfo() {
		appendChild(tch);
		// Every item added is an ExpTreeItem, so the cast holds; an empty selection gives null,
		// which selectExperiment ignores.
		addEventListener("onSelect",  e-> selectExperiment((ExpTreeItem)getSelectedItem()));
	} 
	public EntryInfo(RNASeqInfo rsi) {
		this();
		setInfo(rsi);
	}
}
