/*
 * Lists the kinds of read counts, each flagged as directly countable and/or dependent countable
 * and carrying the extra output column names that kind adds.
 */
package genome.reads.readcount;

import java.util.Vector;

import lmu.utils.ObjectGetter;

    public enum CountType
    {
        GENE(true, false),
        TRANSCRIPTOME(true, false),
        MERGED_TRANSCRIPTOME(true, false),
        ANTISENSE(true, false),
        INTRONIC(true, false),
        MAIN_TRANSCRIPT(false, true, "main_tr","main_tr_percent", "main_tr_mergedpercent"),
        TRANSCRIPT(false, false, "transcriptid","transcripttype"),
        SPLIT(false, false, "sp_start", "sp_end", "annotated"),
        ;

        /**
         * These defaults are always overwritten by the constructor.
         */
        boolean direct_countable = true;
        boolean dependent_countable = false;
        //additional output headers of this count type
        Vector<String> headers;

        /**
         * The varargs become headers, so kinds given no names get an empty vector rather than
         * null.
         */
        CountType(boolean direct_countable, boolean dependent, String ... additional_headers)
        {
            this.direct_countable = direct_countable;
            dependent_countable = dependent;
            headers = ObjectGetter.toVector(additional_headers);

        }

        public boolean isDirectCountable()
        {
            return direct_countable;
        }

        public boolean isDependentCountable()
        {
            return dependent_countable;
        }

        public Vector<String> getHeaders()
        {
            return headers;
        }
    }
