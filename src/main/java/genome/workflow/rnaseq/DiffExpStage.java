/*
 * Schedules differential-expression jobs for a workflow. The constructor runs addDiffExps, which
 * first gathers, per condition pair, which method and count setting already have results from
 * earlier diffexp jobs. Then, for each mapper with exactly one ready downsample job, it writes the
 * input of every pair still missing, packs the pending pairs into filelists and adds one job per
 * filelist, tagged with its condition pairs. main runs only the export step from the command line
 * and creates no jobs.
 */
package genome.workflow.rnaseq;

import genome.reads.readcount.CondPairDiffExp;
import genome.reads.readcount.DownSampleType;
import genome.reads.readcount.ExperimentalInfo;
import genome.reads.readcount.ReadCountSetting;
import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

public class DiffExpStage {
	Logger log=LogConfig.getLogger();
	StandardWorkflow stw;
	Workflow w;
    RelativeFileProvider pm;
	
	/**
	 * Only gene and transcriptome count types are exported, but every downsample type is.
	 */
	HashSet<DownSampleType.CountType> COUNTTYPES=ObjectGetter.toSet(DownSampleType.CountType.GENE, DownSampleType.CountType.TRANSCRIPTOME);
	HashSet<DownSampleType.DSTYPE> DSTYPES=ObjectGetter.toSet(DownSampleType.DSTYPE.values());

    public static final String DIFFEXP_DIR="DIFFEXP";
    static final String CONDPAIR="condpair";
    static final String CONDPAIRS="condpairs";
    static final String COUNTTYPE="counttype";
    static final String DSTYPE_2="dstype";
    static final String DIFFMETHOD="diffmethod";
    /**
     * Commands whose earlier jobs are scanned for results; they match the command strings in
     * DIFFMETHODTYPE, which the pending-pair test compares against.
     */
    static HashSet<String> DIFFEXP_COMMANDS=ObjectGetter.toSet("diffexp", "diffexp_empire");
    /**
     * Each method has a short name used in filelist names, the job command, and the chunk size
     * used when packing its pending pairs into filelists.
     */
    enum DIFFMETHODTYPE {
        EBROWSER("ebrowser", "diffexp", 20),
        EMPIRE("empire","diffexp_empire", 5);
        String n;
        String command;
        int max_files_per_input;
        DIFFMETHODTYPE(String n, String command, int maxf) {
            this.n=n;
            this.command=command;
            this.max_files_per_input=maxf;
            EnumGetter.add(n, this);
        }
        public static DIFFMETHODTYPE get(String n) {
            return EnumGetter.get(n);
        }
    }
	
	public DiffExpStage(StandardWorkflow stw) {
		this.stw = stw;
		// w and pm must be set before addDiffExps runs, because it reads both.
		w=stw.getWorkflow().getWorkflow();
		pm=stw.getWorkflow().getPathManager();
		addDiffExps();
	}
	WorkflowJobDefinition addJob(WorkflowJobDefinition job) {
		log.info("add job %s\n", job.getTagsMap());
		stw.addJob(job);
		return job;
	}
	
    static class CondPairVecEncoder {
        /**
         * Writes pairs as first:second joined by |, e.g. (A,B) and (A,C) become A:B|A:C; decode
         * splits the string back into a set.
         */
        static String encode(Collection<UPair<String>> vector) {
            return StringUtils.joinObjects("|", vector, _p->_p.getFirst()+":"+_p.getSecond());
        }
        /**
         * Also stores the encoded string on the job under the condpairs tag.
         */
        static String encode(WorkflowJobDefinition job, Collection<UPair<String>> data) {
            String t=encode(data);
            job.addTag(CONDPAIRS, t);
            return t;
        }
        static HashSet<UPair<String>> decode(String s) {
            return ObjectGetter.mapToSet(s.split("\\|"), _s->{
                String[] sp=_s.split(":");
                return UPair.createU(sp[0],sp[1]);
            });
        }
        static HashSet<UPair<String>> decode(WorkflowJobDefinition job, boolean error_if_not_set) {
            return job.getParsedTag(CONDPAIRS, CondPairVecEncoder::decode, error_if_not_set);
    
        }
    }

	/**
	 * this function will check ready diffexp jobs results and will prepare the missing diffexp jobs
	 * it uses PreparedJobs.DIFFEXP_FILES and PreparedJobs.DIFFEXP_EMPIRE_FILES to decide if a job was already ready
	 */

	void addDiffExps()
	{
		log.trace("got %d condpairs", stw.getCondpairs().size());
		// Without condition pairs there is nothing to compare, so no job is scanned or added.
		if (stw.getCondpairs().size()==0) {
			return;
		}
        UPair<String> baseout=JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true, DIFFEXP_DIR);
        File od=pm.resolve(baseout);
		// Maps each condition pair to the (command, count setting) combinations already covered by
		// earlier jobs; the pending-pair step later leaves these out.
		HashMap<UPair<String>,HashSet<Pair<String,ReadCountSetting>>> condpair2methodandsettings=new HashMap<>();
        Vector<WorkflowJobDefinition> submitteddiffs=w.getJobsByCommandTypes(null, DIFFEXP_COMMANDS, null);
		log.info("got %d submitted diff jobs", submitteddiffs.size());
		for (WorkflowJobDefinition wjd:submitteddiffs) {
			if (wjd.getStatus()==JobStatus.ERROR) {
				continue;
			}
			wjd.getTagValue(JobControl.ATTRIBS.MAPPER.getName() , true);
            String mtype=JobControl.getAttrib(wjd, JobControl.ATTRIBS.COMMAND);
            String flparam="filelist";
            // Each earlier job's filelist has tab-separated rows whose first two fields form a
            // relative path pair, as written further below.
            File inputlist=wjd.getParameter(flparam).getFile();
			if (!inputlist.exists()) {
                // A missing filelist is reported through checkFileParamError, and that job adds no
                // results.
                w.checkFileParamError(wjd, flparam, _p->{throw new FRuntimeException("file: %s missing", inputlist.getAbsolutePath()); }, "check if all samples were used");
				continue;
			}
			// Jobs that are not yet ready still count as covering their pairs, so pending work is
			// not submitted twice; ready jobs count only if all expected output files exist.
			boolean is_ready=wjd.getStatus()==JobStatus.READY;
			for (String[] sp:ObjectGetter.map(FileUtils.getLines(inputlist,true), _l->_l.split("\t"))) {
                UPair<String> relpath=UPair.createU(sp[0], sp[1]);
                pm.getBase(relpath.getFirst());
				File rp=pm.resolve(relpath);
				if (!rp.exists()) {
					log.warn("file resolved from %s does not exists: %s", relpath, rp.getAbsolutePath());
					continue;
				}
				CondPairDiffExp cde=null;
				try {
					// Recovers the condition pair and setting from the result directory; an entry
					// that cannot be parsed is skipped with a warning.
					cde=CondPairDiffExp.parseFromPath(rp, od);
				} catch (Exception e) {
					log.warn("error:%s while parsing from %s", e.getMessage(), rp.getAbsolutePath());
					continue;
				}
				if (is_ready) {
					Vector<String> tocheck=null;
					switch(mtype) {
						case "diffexp":
							tocheck=PreparedJobs.DIFFEXP_FILES; break;
						case "diffexp_empire":
							tocheck=PreparedJobs.DIFFEXP_EMPIRE_FILES; break;
						default:
							throw new FRuntimeException("unknown diffexp method: %s",mtype);
					}
					File cdeBase=cde.getOutDir();
					Vector<String> missing=ObjectGetter.filter(tocheck, _f->!new File(cdeBase, _f).exists());
					if (missing.size()>0) {
						log.trace("missing output file(s): %s for %s", missing, cde);
						continue;
					}
				}
				MapBuilder.update(condpair2methodandsettings, cde.condpair, (Pair.create(mtype,cde.setting)));
			}
			log.debug("after %s got diff results: %s", wjd, ObjectGetter.map(condpair2methodandsettings.entrySet(), _e->String.format("%s: %d",_e.getKey(), _e.getValue().size())));
		}
		log.info("got ready diffexp results: %s", ObjectGetter.map(condpair2methodandsettings.keySet(), _s->Pair.create(_s, condpair2methodandsettings.get(_s).size())));

		for (String mapper:stw.getMappers() ) {
			Function<WorkflowJobDefinition,Boolean> mapperFilter=_j->_j.gotTagWithValue("mappertype", mapper);

            // One ready downsample per mapper is expected: with none the mapper is skipped, and
            // with more than one the whole stage is stopped by the exception.
            Vector<WorkflowJobDefinition> ready=w.getReadyJobsByCommandType("downsample", _j->mapperFilter.apply(_j));
			log.info("mapper: %s got %d ready downsample",mapper, ready.size());
			if (ready.size()==0) {
				continue;
			} else if (ready.size()>1) {
				throw new FRuntimeException("multiple (%d) downsample jobs ready for the same mapper (%s)??", ready.size(), mapper);
			}
			File outdir=ready.get(0).getParameter(PreparedJobs.DOWNSAMPLE_OUTDIR_PARAM).getFile();
			ExperimentalInfo ei=new ExperimentalInfo(mapper, outdir, stw.getConditionMap(), stw.getCondpairs());
			ei.constraintModes(ObjectGetter.toSet(mapper), COUNTTYPES, DSTYPES);
			log.info("will create experimental info for %s with count types: %s and dstypes: %s", mapper, COUNTTYPES, DSTYPES);
			log.info("condmap: %s condpairs: %s", stw.getConditionMap(), stw.getCondpairs() );
            // Replicate count of the smaller side, e.g. 3 against 2 replicates gives 2; pairs with
            // a single replicate on either side are dropped.
            Function<CondPairDiffExp,Integer> cp2reps=_cp->Math.min(_cp.num_reps.getFirst(), _cp.num_reps.getSecond());
            Vector<CondPairDiffExp> cpdiffs=ObjectGetter.filter(ei.getDiffExpSettings(), _cp->cp2reps.apply(_cp)>1);
			if (cpdiffs.size()==0) {
				// Replicate statistics are logged only when no pair is left, to show why no
				// diffexp was set up.
				log.info("got cpdiffs: %d diffexp settings: %d minreps: %s", cpdiffs.size(), ei.getDiffExpSettings().size(), NumUtils.getNumInfo(ObjectGetter.map(ei.getDiffExpSettings(), _cp->cp2reps.apply(_cp))).getInfoWithQ());
			}
			// per diff method the cond pair diffexps which are not yet performed
			HashMap<DIFFMETHODTYPE,Vector<CondPairDiffExp>> todos=new HashMap<>();
			// A pair is pending for a method unless the same command and setting were recorded for
			// that pair above.
			for (DIFFMETHODTYPE dm:DIFFMETHODTYPE.values()) {
				todos.put(dm,
					ObjectGetter.filter(cpdiffs, _c->!condpair2methodandsettings.getOrDefault(_c.condpair, new HashSet<>()).contains(Pair.create(dm.command, _c.setting))));
				log.info("got %s:%s %d/%d todos", mapper, dm ,todos.get(dm).size(), cpdiffs.size());
			}
			// When every method is covered, the downsample data is never read for this mapper.
			int sum_missing=NumUtils.sum(todos.values(), _v->_v.size());
			if (sum_missing==0) {
				continue;
			}
			File bd=pm.getBase(JobControl.DIRTYPE.OUTPUT.getName());
			Vector<CondPairDiffExp> outfiles=null;
			try {
				// Data is read and each pending pair is written once into the DIFFEXP output
				// directory, even if several methods need it; any failure skips this mapper
				// without adding jobs.
				ei.readDS();
				od.mkdirs();
                // preparing each possible diff exp file for ready downsamples of mapper
                HashSet<CondPairDiffExp>  merged_todos=new HashSet<>();
				ObjectGetter.apply(todos.values(), _v->merged_todos.addAll(_v));
				log.info("%s have to export %d diffexp: %d", mapper, merged_todos.size(), cpdiffs.size());
				ObjectGetter.apply(merged_todos, _cpde->ei.writeDiffExp(_cpde, od));
                outfiles=ObjectGetter.toVector(merged_todos);
			} catch (Exception e){
				log.warn("error: %s while try to prepare diffexp jobs for mapper: %s\n%s",e.getMessage(), mapper,ExceptionManager.getStackTrace(e));
				continue;
			}
			for (DIFFMETHODTYPE dm:DIFFMETHODTYPE.values()) {
				if (todos.get(dm)==null || todos.get(dm).size()==0) {
					continue;
				}
				// The pending pairs of this method are split with max_files_per_input as the pack
				// size.
				Vector<Vector<CondPairDiffExp>> splitted=VectorUtils.pack(todos.get(dm),dm.max_files_per_input);

                Function<Integer,UPair<String>> fGenerator=_i->JobControl.getPath(pm, JobControl.DIRTYPE.WORKING, true, DIFFEXP_DIR, dm.n+"."+mapper+"."+_i+".filelist");
				int starti=0;
				// Finds the first unused filelist index so existing filelists are not overwritten;
				// e.g. if ebrowser.<mapper>.0 and .1 exist, numbering starts at 2.
				while (pm.resolve(fGenerator.apply(starti)).exists()) {
					++starti;
				}
				for (int i=0;i<splitted.size();++i)
				{
					UPair<String> fl=fGenerator.apply(starti++);
					try {
						PrintWriter pw=FileUtils.getWriter(pm.resolve(fl));
						// Each row holds OUTPUT, the result directory relative to the output base,
						// and its absolute path, the three-column form read at the start of
						// addDiffExps; pairs without an output directory are left out.
						ObjectGetter.filter_and_apply(splitted.get(i), _c->null!=_c.getOutDir(), _c->pw.printf("%s\t%s\t%s\n", JobControl.DIRTYPE.OUTPUT.getName(), FileUtils.getRelativePath(bd, _c.getOutDir()), _c.getOutDir().getAbsolutePath()));
						pw.close();
					}
					catch (Exception e) {
						// A failed write skips that chunk, so its pairs get no job in this run.
						log.error("error: %s while writing pathes to diffexp for %s basedir: %s\nstacktrace: %s\n", e.getMessage(), splitted.get(i),bd,ExceptionManager.getStackTrace(e));
						continue;
					}
					WorkflowJobDefinition wjd=null;
					// Picks the job builder for the method; both builders receive the relative
					// path pair of the filelist.
					switch(dm) {
						case EBROWSER:
							wjd=PreparedJobs.getDiffExpCommand(w, mapper, fl, pm);break;
						case EMPIRE:
							wjd=PreparedJobs.getEmpireDiffExpCommand(w, mapper, fl, pm);break;
						default:throw new FRuntimeException("unhandled diff method type: "+dm );
					}
                       /* add condpairs to job */
                       CondPairVecEncoder.encode(wjd, ObjectGetter.map(splitted.get(i), _c->_c.condpair));
					log.trace("would add job for %s,%s %d condpairs", mapper,dm,splitted.get(i).size());
					addJob(wjd);
				}
            }
		}
	}
	/**
	 * Uses the given tab-separated pair file when present, otherwise all pairs of the sorted
	 * distinct sample conditions, built by ObjectGetter.getPairs.
	 */
	static Vector<UPair<String>> getCondpairs(File infile, Vector<SampleInfo> samples) {
		if (infile!=null) {
			return ObjectGetter.map(FileUtils.getFieldSetIterator(infile,"\t"), _sp->UPair.createU(_sp[0], _sp[1]));
		}
		return ObjectGetter.getPairs(ObjectGetter.toSortedVector(ObjectGetter.mapToSet(samples,_s->_s.condition), true), true);
	}
	/**
	 * Command-line export: reads the samples and the downsample data and writes every pair with at
	 * least two replicates on each side into od.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("od", "indir", "dsdir", "sampletable", "condpairs","org", "mapper");
		cmd.setDir("dsdir");
		cmd.setDir("indir");
		cmd.setOptional("condpairs","org");
		if (!OptionParser.parseParams(args, true, false, true,true,cmd)) {
			return ;
		}
		File od=cmd.getFile("od");
		String mapper=cmd.getValue("mapper");
		Vector<SampleInfo> samples=SampleInfo.readSamples(cmd.getFile("sampletable"), cmd.getOptionalValue("org", null), cmd.getFile("indir"), true);
		Vector<UPair<String>> condpairs=getCondpairs(cmd.getOptionalFile("condpairs"), samples);
		// The condition map is built from the samples keyed by samplename, as the workflow does
		// for its own samples.
		ExperimentalInfo ei=new ExperimentalInfo(mapper, cmd.getFile("dsdir"), StandardWorkflow.getConditionMap(ObjectGetter.buildReverseMap(samples, _s->_s.samplename)), condpairs);
		ei.readDS();
		Function<CondPairDiffExp,Integer> cp2reps=_cp->Math.min(_cp.num_reps.getFirst(), _cp.num_reps.getSecond());
		Vector<CondPairDiffExp> cpdiffs=ObjectGetter.filter(ei.getDiffExpSettings(), _cp->cp2reps.apply(_cp)>1);
		HashSet<UPair<String>> h=ObjectGetter.mapToSet(cpdiffs, _cp->_cp.condpair);
		System.out.printf("got %d condpairs\n", h.size());
		for (CondPairDiffExp cde:cpdiffs) {
			ei.writeDiffExp(cde, od);
		}
	}
}
