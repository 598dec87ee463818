/*
 * Extends the file check to a tab-separated list of input files. The list file must exist and be
 * non-empty; then every row must have the same number of fields, either one (a path used as is) or
 * three (the first two resolved through the parameter's path manager). Every listed file must
 * exist and be non-empty, and each failure reports all offending paths together.
 */
package genome.workflow.paramcheck;

import genome.workflow.Parameter;

import java.io.File;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

// this is an extended file check, which should check out the param value part;
// each entry should have either one column (file path) or three columns (relative path), all pointing to existing and nonempty files
public class FileListFileCheck extends FileCheck{
    public FileListFileCheck() {
        // A minimum size of 1 makes the parent check reject an empty list file before any row is
        // read.
        super(1L,false);
    }

    @Override
    public Pair<Boolean, StringBuffer> check(Parameter parameter) {
        Pair<Boolean, StringBuffer> rv=super.check(parameter);
        if (!rv.getFirst()) {
            return rv;
        }
        Vector<String[]> lines=FileUtils.getFieldSets(parameter.getFile(),"\t");
        // Example: rows with 3, 3 and 1 fields give min 1 and max 3, so the list is rejected; rows
        // that all have 2 fields also fail, because 2 is neither 1 nor 3.
        int minfields=NumUtils.min(lines, _s->_s.length);
        int maxfields=NumUtils.max(lines, _s->_s.length);
        if (minfields!=maxfields || (maxfields!=1 && maxfields!=3))  {
            return Pair.create(false,new StringBuffer(String.format("invalid path definition, should be all one entry (file paths) or three relative paths got min: %d max: %d", minfields, maxfields)));
        }
        // In the three-field form only the first two fields are used; the third is ignored.
        Vector<File> inputs= minfields==1 ? 
        ObjectGetter.map(lines,_s->new File(_s[0])) : ObjectGetter.map(lines,_s->parameter.getPathManager().resolve(_s[0], _s[1]));

        Vector<File> missing=ObjectGetter.filter(inputs, _f->!_f.exists());
        if (missing.size()>0) {
            return Pair.create(false, new StringBuffer(String.format("some files (%d/%d) are missing in filelist: %s", missing.size(), inputs.size(),ObjectGetter.map(missing, _s->_s.getAbsolutePath()))));
        }
        // Emptiness is tested only once no file is missing, so a missing file is never also
        // reported as empty.
        Vector<File> empty=ObjectGetter.filter(inputs,_f->_f.length()==0);
        if (empty.size()>0) {
            return Pair.create(false, new StringBuffer(String.format("some files (%d/%d) are empty in filelist: %s", empty.size(), inputs.size(),ObjectGetter.map(empty, _s->_s.getAbsolutePath()))));
        }
        return Pair.create(true,null);
    }
}
