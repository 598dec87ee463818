/*
 * Describes one differential-regulation comparison. It holds experiment metadata and two condition
 * names and descriptions on top of a DiffRegDataTableConfig, whose fields it copies from a given
 * config. initDiffRegAnalysis builds a new comparison from two existing ones: it joins their
 * tables on the entity field, computes a fold-change column from one chosen mean column of each,
 * and wraps the result in a fresh config. getName returns the config name or label when set and
 * otherwise falls back to toString.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ReflectedObject;

public class DiffRegAnalysis  extends DiffRegDataTableConfig {

    /**
     * Stays 0 until setId is called, since no constructor sets it.
     */
    public int dbid;
    public String experiment_name;
    public String experiment_description;
    public String organism;
    public int taxid;
    public String cond1;
    public String cond_description1;
    public String cond2;
    public String cond_description2;

    public DiffRegAnalysis(String experiment_name,
            String exp_description,
            String organism,
            int taxid,
            String cond1,
            String cond1_desc,
            String cond2,
            String cond2_desc,
            DiffRegDataTableConfig config) {

        super(config);

        this.experiment_name = experiment_name;
        this.experiment_description = exp_description;
        this.organism = organism;
        this.taxid = taxid;
        this.cond1 = cond1;
        this.cond2 = cond2;
        this.cond_description1 = cond1_desc;
        this.cond_description2 = cond2_desc;
    }

    public DiffRegAnalysis(String experiment_name,
            String exp_description,
            String organism,
            int taxid,
            String cond1,
            String cond1_desc,
            String cond2,
            String cond2_desc,
            DiffRegDataTableConfig config,
            String label) {

        this(experiment_name, exp_description, organism, taxid, cond1, cond1_desc, cond2, cond2_desc, config);
        // The label replaces any name copied from config, so getName returns the label instead of
        // the formatted condition string.
        this.name = label;
    }

    
    /**
     * Each flag picks which side of its source is used: true takes mean1_field and cond1, false
     * takes mean2_field and cond2. For example, useRawCase1=true and useRawCase2=false compare
     * dra1.mean1_field (dra1.cond1) against dra2.mean2_field (dra2.cond2). The result has a null
     * p-value field, so hasPval is false, and no name, so getName uses toString.
     */
    public static DiffRegAnalysis initDiffRegAnalysis(DiffRegAnalysis dra1, DiffRegAnalysis dra2, boolean useRawCase1, boolean useRawCase2, FcCalculator calc) {

        DataTable dt = dra1.data.filterAndExtend(dra2.data, dra1.entity_idx_field, dra2.entity_idx_field, true);

        String caseField = useRawCase1 ? dra1.mean1_field : dra1.mean2_field;
        String controlField = useRawCase2 ? dra2.mean1_field : dra2.mean2_field;

        // Both mean columns are read from the joined table dt, so the fold changes line up row by
        // row with its entities.
        Vector fcs = calc.calcFc(dt.getFieldVector(caseField), dt.getFieldVector(controlField));

        dt.addData("fc",new ReflectedObject(true),fcs);

        DiffRegDataTableConfig config = new DiffRegDataTableConfig(dt, dra1.entity_idx_field, "fc", null, caseField, controlField);

        String cond1 = useRawCase1 ? dra1.cond1 : dra1.cond2;
        String cond2 = useRawCase2 ? dra2.cond1 : dra2.cond2;

        String cond1_desc = useRawCase1 ? dra1.cond_description1 : dra1.cond_description2;
        String cond2_desc = useRawCase2 ? dra2.cond_description1 : dra2.cond_description2;

        return new DiffRegAnalysis(dra1.experiment_name,
                dra1.experiment_description,
                dra1.organism,
                dra1.taxid,
                cond1,
                cond1_desc,
                cond2,
                cond2_desc,
                config);

    }

    public void setId(int id){
        this.dbid = id;
    }

    public String getName(){
        if(name != null) {
            return name;
        }
        return toString();
    }

    @Override
    public String toString(){
        return String.format("%s: %s vs %s",this.experiment_name, cond1, cond2);
    }

    

}
