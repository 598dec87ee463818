/*
 * Holds an ordered series of differential-regulation comparisons from one experiment. Each
 * comparison is stored as a config, a condition pair, a label and an x value at the same index of
 * four parallel vectors. addDiffReg appends to all four together to keep them aligned. getDiffReg
 * and getDiffRegForXval rebuild a DiffRegAnalysis for one position from those entries plus the
 * series' own experiment metadata.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

public class DiffRegSeries {

    public int dbid;
    public String name;
    public String description;
    public String experiment_name;
    public String experiment_description;
    public int taxid;
    public String organism;
    public Vector<String> labels = new Vector<String>();
    public Vector<Double> xvalues = new Vector<Double>();
    public Vector<DiffRegDataTableConfig> diffregs = new Vector<DiffRegDataTableConfig>();
    public Vector<Pair<String,String>> condition_pairs = new Vector<Pair<String,String>>();
    
    /**
     * Counts only diffregs, which matches the other three vectors as long as entries are appended
     * together.
     */
    public int getNumData(){
        return diffregs.size();
    }

    public DiffRegSeries(String experiment_name,
            String exp_description,
            String name,
            String description,
            String organism,
            int taxid,
            Vector<DiffRegDataTableConfig> diffregs,
            Vector<Pair<String,String>> condition_pairs,
            Vector<String> labels,
            Vector<Double> xvalues ) {

        // Uses 0 as the id until setId is called.
        this(0, 
             experiment_name,
             exp_description,
             name,
             description,
             organism,
             taxid,
             diffregs,
             condition_pairs,
             labels,
             xvalues);
    }

    public DiffRegSeries(int dbid,
            String experiment_name,
            String exp_description,
            String name,
            String description,
            String organism,
            int taxid,
            Vector<DiffRegDataTableConfig> diffregs,
            Vector<Pair<String,String>> condition_pairs,
            Vector<String> labels,
            Vector<Double> xvalues ) {
        this.dbid = dbid;
        this.experiment_name = experiment_name;
        this.experiment_description = exp_description;
        this.organism = organism;
        this.name = name;
        this.description = description;
        this.taxid = taxid;
        this.diffregs = diffregs;
        this.condition_pairs = condition_pairs;
        this.labels = labels;
        this.xvalues = xvalues;
    }

    /**
     * Starts a one-element series from dra, taking experiment, organism and taxid from it and
     * using its cond1 and cond2 as the first condition pair.
     */
    public DiffRegSeries(String seriesName,
            String seriesDescription,
            DiffRegAnalysis dra,
            Double xvalue,
            String label) {
        
        this(    0,
                dra.experiment_name,
                dra.experiment_description,
                seriesName,
                seriesDescription,
                dra.organism,
                dra.taxid,
                ObjectGetter.toVector(new DiffRegDataTableConfig[]{dra}), 
                ObjectGetter.toVector(new Pair[]{Pair.create(dra.cond1,dra.cond2)}),
                ObjectGetter.toVector(new String[]{label}),
                ObjectGetter.toVector(new Double[]{xvalue})
        );
            
    }

    /**
     * Returns this so calls can be chained. dra's experiment fields are not checked against the
     * series'.
     */
    public DiffRegSeries addDiffReg(DiffRegAnalysis dra, Double xvalue, String label){
        this.labels.add(label);
        this.xvalues.add(xvalue);
        this.diffregs.add(dra);
        this.condition_pairs.add(Pair.create(dra.cond1,dra.cond2));
        return this;
    }

    /**
     * The rebuilt analysis gets the series' experiment metadata, the config at i, and
     * labels.get(i) as its name. Only the condition names are stored per entry.
     */
    public DiffRegAnalysis getDiffReg(int i){
        
        Pair<String,String> n= condition_pairs.get(i);
        DiffRegDataTableConfig drt = diffregs.get(i);
        // condition names also serve as their descriptions
        return new DiffRegAnalysis(experiment_name, experiment_description,organism, taxid,n.getFirst(),n.getFirst(),n.getSecond(),n.getSecond(),drt, labels.get(i));

    }

    /**
     * Each Double is unboxed for an exact numeric comparison, and the loop keeps going after a
     * match, so the last equal x value wins. Returns null when none matches.
     */
    public DiffRegAnalysis getDiffRegForXval(double x) {
        int ind = -1;
        for(int i = 0; i < xvalues.size(); i++) {
            if(xvalues.get(i) == x) {
                ind = i;
            }
        }
        
        if (ind == -1) {
            return null;
        } else {

        return getDiffReg(ind);
        }

    }

    /**
     * Returns the live vector, so changes made by the caller alter the series.
     */
    public Vector<Double> getXvalues(){
        return xvalues;
    }

    public void setId(int id){
        this.dbid = id;
    }

    /**
     * Uses description, not name.
     */
    @Override
    public String toString(){
        return String.format("%s::series %s",this.experiment_name,this.description);
    }



}
