/*
 * Holds per-transcript read-pair statistics and insert-size counts, either as in-memory maps that
 * write saves or as maps backed by a MapDB file that the constructor opens. Counts for a pair of
 * transcripts are stored under a dotted string key built from a UPair.
 */
package genome.genefusion;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.UPair;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class TRStats{
	File f;
	
	public Map<Integer, Integer> insert2count=new HashMap<Integer, Integer>();
	public Map<String, Integer> t2npairs=new HashMap<>();
	public Map<String, Integer> t2fw=new HashMap<>();
	public Map<String, Integer> t2rw=new HashMap<>();
	public Map<String, Integer> tpair2count=new HashMap<>();
	
	DB db=null;
	
	public TRStats(File f){
		this(f, false);
	}
	
	/**
	 * With is_new the file is deleted and every field stays an empty in-memory HashMap; otherwise
	 * each field is replaced by the database map stored under its name, so later reads and puts go
	 * through the file.
	 */
	public TRStats(File f, boolean is_new){
		this.f=f;
		if (is_new) this.f.delete();
		else{
			Logger log=LogConfig.getLogger();
			log.info("start reading");
			db=DBMaker.newFileDB(f).make();
			t2npairs=db.getHashMap("t2npairs");
			t2fw=db.getHashMap("t2fw");
			t2rw=db.getHashMap("t2rw");
			insert2count=db.getHashMap("i2c");
			tpair2count=db.getHashMap("tp2c");
			log.info("end reading");
			log.info("pairs: %d fw: %d rw: %d insert2count: %d tpaircount: %d",
					t2npairs.size(), t2fw.size(), t2rw.size(), insert2count.size(), (tpair2count==null)?0:tpair2count.size());
		}
	}
	
	/**
	 * Joins the pair's ids with a dot, the key form addTPairCounts stores; returns null for an
	 * absent pair.
	 */
	public Integer getTPairCount(final String id1, final String id2){
		UPair<String> key=UPair.createUSorted(id1, id2);
		String n=key.getFirst()+"."+key.getSecond();
		return tpair2count.get(n);
	}

	public void addTPairCounts(HashMap<UPair<String>, Integer> c){
		if (tpair2count==null) tpair2count=db.createHashMap("tp2c").make();
		tpair2count.clear();
		for(Map.Entry<UPair<String>, Integer> e: c.entrySet()){
			UPair<String> k=e.getKey();
			String n=k.getFirst()+"."+k.getSecond();
			tpair2count.put(n, e.getValue());
		}
		db.commit();
	}
	
	/**
	 * Unknown transcript ids yield 0 rather than null.
	 */
	public int getNumPairs(String trid){
		Integer rv=t2npairs.get(trid);
		return rv==null ? 0 : rv.intValue();
	}
	
	/**
	 * Copies four maps into a database on f under the names the constructor reads; tp2c is written
	 * only by addTPairCounts.
	 */
	public void write(){
		DB db=DBMaker.newFileDB(f).make();
		Map<String, Integer> pairmap=db.createHashMap("t2npairs").make();
		pairmap.putAll(t2npairs);
		Map<String, Integer> fwmap=db.createHashMap("t2fw").make();
		fwmap.putAll(t2fw);
		Map<String, Integer> rwmap=db.createHashMap("t2rw").make();
		rwmap.putAll(t2rw);
		Map<Integer, Integer> i2c=db.createHashMap("i2c").make();
		i2c.putAll(insert2count);
		db.commit();
		db.close();
	}
}
