/*
 * Maps a DataTable's columns to the roles of a differential-regulation result: entity id, fold
 * change, p-value, two condition means and optional replicate columns. Constructors chain down to
 * the six-argument one, and wider ones then fill in name, replicate lists, entity type and mapping
 * source. The copy constructor shares the same table and vectors rather than copying them. All the
 * fold-change, p-value and mean accessors funnel into getData, which collects one column's values
 * keyed by entity id, using the lazily cached set of all measured entities.
 */
package lmu.utils.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;

/* contains the config needed to read out the information needed for a differential regulation annotation object*/
public class DiffRegDataTableConfig {

    public DataTable data; 
    public String entity_idx_field;
    public String fc_field;
    public String pvalue_field;
    public String mean1_field;
    public String mean2_field;
    public Vector<String> rep1_fields;
    public Vector<String> rep2_fields;
    public Vector<String> fcrep_fields;
    /**
     * These defaults are kept unless the eleven- or twelve-argument constructor overwrites them,
     * possibly with null.
     */
    public String entityType = "MappedEntity";
    public String mapping_src = "Mapping";
    public String name = null;

    /**
     * Filled on the first getAllMeasuredEntities call and never refreshed. The copy constructor
     * leaves it null, so each copy builds its own.
     */
    HashSet<Integer> all_entities = null;

    /**
     * Shares the source's DataTable and replicate vectors by reference, so changes to that table
     * show through both configs.
     */
    public DiffRegDataTableConfig(DiffRegDataTableConfig config) {
        this.data = config.data;
        this.entity_idx_field = config.entity_idx_field;
        this.fc_field = config.fc_field;
        this.pvalue_field = config.pvalue_field;
        this.mean1_field = config.mean1_field;
        this.mean2_field = config.mean2_field;
        this.name = config.name;
        this.rep1_fields = config.rep1_fields;
        this.rep2_fields = config.rep2_fields;
        this.fcrep_fields = config.fcrep_fields;
        this.entityType = config.entityType;
        this.mapping_src = config.mapping_src;        
    }

    public DiffRegDataTableConfig(DataTable data,
            String entity_field,
            String fc_field,
            String pvalue_field,
            String mean1_field,
            String mean2_field,
            String name) {

        this(data, entity_field, fc_field, pvalue_field, mean1_field, mean2_field);
        this.name = name;
    } 

    Logger log = LogConfig.getLogger();

    public DiffRegDataTableConfig(DataTable data,
            String entity_field,
            String fc_field,
            String pvalue_field,
            String mean1_field,
            String mean2_field,
            String name,
            Vector<String>rep1,
            Vector<String>rep2,
            Vector<String>fcRep,
            String entity_type,
            String mapping_src) {

        this(data, entity_field, fc_field, pvalue_field, mean1_field, mean2_field, name);

        this.rep1_fields = rep1;
        this.rep2_fields = rep2;
        this.fcrep_fields = fcRep;
        this.entityType = entity_type;
        this.mapping_src = mapping_src;
    }


    public DiffRegDataTableConfig(DataTable data,
            String entity_field,
            String fc_field,
            String pvalue_field,
            String mean1_field,
            String mean2_field ){
        this.data = data;
        this.entity_idx_field = entity_field;
        this.fc_field = fc_field;
        this.pvalue_field = pvalue_field;
        this.mean1_field = mean1_field;
        this.mean2_field = mean2_field;
    }

    public DiffRegDataTableConfig(DataTable data,
            String entity_field,
            String fc_field,
            String pvalue_field,
            String mean1_field,
            String mean2_field,
            Vector<String> rep1,
            Vector<String> rep2,
            Vector<String> fcRep,
            String entity_type,
            String mapping_src ) {

        this(data,
                entity_field,
                fc_field,
                pvalue_field, 
                mean1_field,
                mean2_field);

        this.rep1_fields = rep1;
        this.rep2_fields = rep2;
        this.fcrep_fields = fcRep;
        this.entityType = entity_type;
        this.mapping_src = mapping_src;
    }

    /**
     * Reads the entity column with flag false, the same flag getData uses, and keeps the result,
     * so later changes to the table are not reflected.
     */
    public HashSet<Integer> getAllMeasuredEntities() {
        if (all_entities != null) {
            return all_entities;
        }
        return all_entities = ObjectGetter.toSet(ObjectGetter.map(data.getColumn(entity_idx_field,false), (o)->(Integer)o));
    }

    /**
     * Applies filter, reads the entity column with flag true, then calls clearFilter before
     * returning. The ids come back sorted ascending: rows with ids 9, 2, 5 give [2, 5, 9].
     */
    public Vector<Integer> getEntities(String filter) {
        data.quickFilter(filter,true);

        Vector<Integer> rv =ObjectGetter.map(data.getColumn(entity_idx_field,true), (o)->(Integer)o); 

        Collections.sort(rv);

        data.clearFilter();
        return rv;


    }

    /**
     * True only when both mean field names are set and both appear in the table header.
     */
    public boolean hasRawData() {
        return mean1_field != null && mean2_field != null
            && data.header.checkForHeader(mean1_field)
            && data.header.checkForHeader(mean2_field);
    }

    public boolean hasPval() {
        return pvalue_field!=null && data.header.checkForHeader(pvalue_field);
    }

    /**
     * The Collection overloads just pass an iterator, while the Iterator overloads below consume
     * the one given. With excluding set, the values are for measured entities not in the
     * collection.
     */
    public HashMap<Integer, Double> getPvalueData(Collection<Integer> entities, boolean excluding) {
        return getData(entities.iterator(), excluding, "p-value", pvalue_field);
    }

    public HashMap<Integer, Double> getFCData(Collection<Integer> entities, boolean excluding) {
        return getData(entities.iterator(), excluding, "foldchange", fc_field);
    }

    public HashMap<Integer, Double> getCond1MeanData(Collection<Integer> entities, boolean excluding) {
        return getData(entities.iterator(),excluding, "cond1 mean value", mean1_field);
    }

    public HashMap<Integer, Double> getCond2MeanData(Collection<Integer> entities, boolean excluding) {
        return getData(entities.iterator(), excluding,"cond2 mean value", mean2_field);
    }

    public HashMap<Integer, Double> getPvalueData(Iterator<Integer> entities, boolean excluding) {
        return getData(entities, excluding, "p-value", pvalue_field);
    }

    public HashMap<Integer, Double> getFCData(Iterator<Integer> entities, boolean excluding) {
        return getData(entities, excluding, "foldchange", fc_field);
    }

     public HashMap<Integer, Double> getCond1MeanData(Iterator<Integer> entities, boolean excluding) {
        return getData(entities,excluding, "cond1 mean value", mean1_field);
    }

    public HashMap<Integer, Double> getCond2MeanData(Iterator<Integer> entities, boolean excluding) {
        return getData(entities, excluding,"cond2 mean value", mean2_field);
    }


    /**
     * Throws when the requested role has no field name, naming the role via info. A null iterator
     * selects every measured entity. excluding turns the selection into all measured entities
     * minus it, so a null iterator with excluding yields an empty map.
     */
    HashMap<Integer, Double> getData(Iterator<Integer> entities, boolean excluding, String info, String fieldname){

        if(fieldname == null){
            throw new RuntimeException(info + " field is not specified on "+this );
        }

        Set<Integer> entity_set = entities == null ? getAllMeasuredEntities() : ObjectGetter.toSet(entities);

        if (excluding) {
            entity_set  = SetInfo.minus(getAllMeasuredEntities(),entity_set);
        }

        // Copied into a final local so the lambda can capture it, because entity_set is reassigned
        // above.
        final Set<Integer> tocheck = entity_set;

        // Both columns are read with the same flag, so idx refers to the same row in eidx and
        // values.
        Vector<Integer> eidx = ObjectGetter.map(data.getColumn(entity_idx_field,false),(o) -> (Integer)o);
        Vector<Double> values = ObjectGetter.map(data.getColumn(fieldname,false), (o) -> NumUtils.convertNumber(o,Double.class));
        final HashMap<Integer, Double> rv = new HashMap<Integer, Double>();

        // Walks the rows in index order, so when an id occurs in several rows the last one wins.
        // For example, ids [5,7,5] with values [1.0,2.0,3.0] and tocheck {5} give {5=3.0}.
        // Selected ids absent from the table get no entry.
        ObjectGetter.apply(IteratorUtils.getIntIterator(0,data.getSize()),
                (idx) -> {
                    if(!tocheck.contains(eidx.get(idx))){
                        return;
                    } 
                    rv.put(eidx.get(idx),values.get(idx));

                }
                );

        return rv;
    }

    public void addSigFcAnalysis(double fcCut) {

    }

}
