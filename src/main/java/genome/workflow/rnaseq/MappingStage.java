/*
 * Builds and advances the RNA-seq mapping stage of a workflow. It scans the jobs already in the
 * workflow, copies the results of ready jobs into the shared SampleInfo records, and adds the next
 * job wherever a predecessor is ready but its successor is missing. The steps run in a fixed
 * order: fastq dump or convert, mapping per mapper, strandness and counting per mapper, an
 * overview table per mapper (plus a combined one), and downsampling per mapper and organism. Later
 * steps read sample fields that earlier steps fill in the same run, so the order of calls in the
 * constructor matters.
 */
package genome.workflow.rnaseq;

import genome.reads.BAMHandler;
import genome.reads.BAMIterator;
import genome.workflow.JobControl;
import genome.workflow.JobStatus;
import genome.workflow.Parameter;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.CommandRegistry;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SetInfo;
import lmu.utils.UPair;

public class MappingStage {
	Logger log = LogConfig.getLogger();
	StandardWorkflow stw;
	Workflow w;
	RelativeFileProvider pm;

	/**
	 * Tag key holding the mapper name on mapping, strandness, count, overview and downsample jobs;
	 * every per-mapper job lookup filters on it.
	 */
	static final String MAPPERTYPETAG = "mappertype";
	/**
	 * Tag key holding the organism on downsample jobs, so each mapper/organism pair can be matched
	 * to its single existing job.
	 */
	static final String ORGTAG = "organism";
	/**
	 * Command types that produce fastq files; a sample counts as submitted if it has a job of
	 * either type, whatever that job's status.
	 */
	static HashSet<String> FASTQCOMMANDS = ObjectGetter.toSet("sradump", "fastqconvert");
	/* output path for mapping overview files */
	public static final String MAPPING_OVERVIEW_DIR = "MAPPING_OVERVIEW";
	/**
	 * Output directory for downsample inputs and jobs, with one subdirectory per mapper.organism
	 * pair.
	 */
	public static final String DOWNSAMPLE_DIR = "DOWNSAMPLE";

	public MappingStage(StandardWorkflow stw) {
		this.stw = stw;
		this.w = stw.getWorkflow().getWorkflow();
		this.pm = stw.getWorkflow().getPathManager();

		CommandRegistry.getCommand("sradump");
		CommandRegistry.getCommand("fastqconvert");
		CommandRegistry.getCommand("mapping");
		CommandRegistry.getCommand("strandness");
		CommandRegistry.getCommand("mappingoverview");
		CommandRegistry.getCommand("downsample");

		// Order matters: addMapperJobs reads si.fastq set by addDumpAndConvert, and the downsample
		// table reads strandness values set by addStrandnessJobs in the same run.
		addDumpAndConvert();
		addMapperJobs();
		addStrandnessJobs();
		addCountJobs();
		addOverviewJobs();
		addDownsampleJobs();
	}

	/**
	 * Logs the job's tags and registers it with StandardWorkflow, then returns the same job so
	 * callers can set parameters and tags afterwards; tags added later are therefore not in this
	 * log line.
	 */
	WorkflowJobDefinition addJob(WorkflowJobDefinition job) {
		log.info("add job %s\n", job.getTagsMap());
		stw.addJob(job);
		return job;
	}


	/* collects the results of finished dump/convert jobs and adds the missing ones */
	void addDumpAndConvert() {
		Workflow w = stw.getWorkflow().getWorkflow();
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandTypes(FASTQCOMMANDS);
		Function<WorkflowJobDefinition, Boolean> reval = null;
		// A null filter keeps every sradump job in ERROR status.
		Vector<WorkflowJobDefinition> errdumps= w.getJobsByCommandType(JobStatus.ERROR, "sradump", reval);
		log.info("got %d sra dump jobs with error output -> check if due to non-paired samples", errdumps.size());
		for(WorkflowJobDefinition wjd: errdumps){
			// An erroring dump with a reverse-read output that was never written is treated as
			// single-end: rw is cleared and the outputs are checked again, so the job can count as
			// done without that file.
			if (wjd.gotParameter("rw") && wjd.getParameter("rw").getValue() != null) {
				File rwf = wjd.getParameter("rw").getFile();
				// The reverse file exists, so the error has some other cause and the job is left
				// as it is.
				if (rwf.exists()) continue;
				wjd.getParameter("rw").setValue(null);
				StringBuffer checkerr = new StringBuffer();
				// If revalidation still fails, the job stays in error and is only traced.
				if (! wjd.revalidateOutputs(checkerr)) {
					log.trace("re-check of job: %s not succeedded got err: %s", wjd,
							checkerr.toString());
					continue;
				}
				log.info("revalidated job: %s", wjd);
			}

		}
		// Collects samples that already have any dump/convert job, so no sample is submitted
		// twice.
		HashSet<SampleInfo> processed = ObjectGetter.mapToSet(w.getJobsByCommandTypes(FASTQCOMMANDS),
				_j -> stw.getSample(_j));

		log.info("got %d/%d submitted fastq dump jobs, %d ready", processed.size(), stw.getSamples().size(), ready.size());
		for (WorkflowJobDefinition wjd : ready) {
			SampleInfo si = stw.getSample(wjd);
			// The forward fastq pair comes from the job's fw output. The read count is the trimmed
			// text of the num_reads file parsed as an int; non-numeric content throws.
			si.fastq.setFirst((UPair<String>) wjd.getOutput("fw").getValue());
			si.num_reads = Integer.parseInt(FileUtils.getContentBuffer(wjd.getParameter("num_reads").getFile()).toString().trim());
			// A reverse fastq is recorded only when the job has rw and, for an optional output, a
			// value; otherwise the sample stays single-end.
			if (!wjd.gotParameter("rw")) continue;
			Parameter p = wjd.getOutput("rw");
			if (p.isOptional() && p.getValue() == null) continue;
			si.fastq.setSecond((UPair<String>) p.getValue());
		}
		Vector<SampleInfo> todo = ObjectGetter.filter(stw.getSamples(), _s->!processed.contains(_s));
		for (SampleInfo si : todo) {
			// SRA samples get a dump job and all others a convert job.
			addJob(si.is_sra? PreparedJobs.getSRADumpJob(w, si.samplename, pm): PreparedJobs.getFASTQConvertJob(w, si, pm));
		}
	}



	/* collects bam files of finished mapping jobs and adds mapping jobs for each mapper once the fastq files are ready */
	void addMapperJobs() {

		for (String mapper : stw.getMappers()) {
			// Restricts each lookup to mapping jobs tagged with the current mapper.
			Function<WorkflowJobDefinition, Boolean> mapperFilter = _j -> _j.gotTagWithValue(MAPPERTYPETAG, mapper);
			Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("mapping", mapperFilter);
			log.info("mapper: %s got %d/%d jobs ready", mapper, ready.size(), w.getJobsByCommandType(null,
					"mapping", mapperFilter).size());

			for (WorkflowJobDefinition j : ready) {
				log.trace("next job %s state: %s", j, j.getStatus());
				SampleInfo si = stw.getSample(j);
				Parameter bam = j.getParameter("bam");
				UPair<String> bampath = bam.getPath();
				si.mapper2bam.put(mapper, bampath);
				// A failure reading the BAM marks an error on the bam parameter and is logged
				// instead of stopping the stage; no mapped count is stored for that mapper.
				try {
					si.mapper2num_mapped.put(mapper, BAMHandler.getNumMappedReads(pm.resolve(bampath)));
				} catch (Exception e) {
					 String err = String.format("error: %s at getting " +
					"number of reads from bamfile: %s (%s)", e.getMessage(), bampath, pm.resolve(bampath).getAbsolutePath());
					j.setParameterError(bam, err);
					log.warn(err, e);
				}

			}

			// Ready dump/convert jobs with no mapping successor for this mapper yet; each gets one
			// new mapping job.
			Vector<WorkflowJobDefinition> todo = w.getReadyJobsWithoutSuccessors(FASTQCOMMANDS, "mapping", mapperFilter);
			log.info("mapper: %s got %d jobs to submit (dump ready, but no mapper job yet)", mapper, todo.size());
			for (SampleInfo si : ObjectGetter.map(todo, _j -> stw.getSample(_j))) {
				// Paired-end is decided by whether addDumpAndConvert stored a reverse fastq for
				// the sample in this run.
				WorkflowJobDefinition wjd = addJob(PreparedJobs.getMapperJob(w, si.samplename, mapper,
						si.organism, stw.getGenomeVersion(si.organism), pm,
						// paired-end if a reverse read file exists
						si.fastq.getSecond() != null));

				wjd.getParameter("fw").setValue(si.fastq.getFirst());
				if (si.fastq.getSecond() != null) {
					wjd.getParameter("rw").setValue(si.fastq.getSecond());
					log.trace("sample: %s got rw: %s, use in mapper", si, si.fastq.getSecond());
				}
				// Without this tag the job would match neither mapperFilter nor the strandness and
				// count lookups that key on the mapper.
				wjd.addTag(MAPPERTYPETAG, mapper);
			}
		}
	}

	void addStrandnessJobs() {
		// Ready mapping jobs that lack a strandness successor. It is computed before any new jobs
		// are added, and the sample attribute and mapper tag are passed along with it.
		Vector<WorkflowJobDefinition> todos = w.getReadyJobsWithoutSuccessors("mapping", "strandness",
					null, JobControl.ATTRIBS.SAMPLE.getName(), MAPPERTYPETAG);
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("strandness");
		for(WorkflowJobDefinition job : ready) {
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			// Reads the job's strandness file into the sample under this mapper;
			// checkFileParamError receives the description used when that fails.
			w.checkFileParamError(job, "strandness", _p->si.setStrandness(mapper,
					_p.getFile()), "getting strandness");
		}
		log.info("missing strandness jobs : %d, ready: %d/%d", todos.size(),
				w.getReadyJobsByCommandType("strandness").size(),
				w.getJobsByCommandType("strandness").size());
		for (WorkflowJobDefinition wjd : todos) {
			SampleInfo si = stw.getSample(wjd);
			String mapper = wjd.getTagValue(MAPPERTYPETAG, true);
			// The strandness job reads the BAM from the mapping job's bam output.
			WorkflowJobDefinition j = addJob(PreparedJobs.getStrandnessJob(w, si.samplename, mapper,
					wjd.getOutput("bam").getPath(),
					si.organism, pm));
			j.addTag(MAPPERTYPETAG, mapper);
		}
	}


	void addCountJobs() {
		// Same pattern as strandness: ready mapping jobs lacking an owncount successor for the
		// same sample and mapper.
		Vector<WorkflowJobDefinition> todos = w.getReadyJobsWithoutSuccessors("mapping", "owncount",
					null, JobControl.ATTRIBS.SAMPLE.getName(), MAPPERTYPETAG);

		/* double-loop as need first to retrieve and process results before adding new jobs */
		Vector<WorkflowJobDefinition> ready = w.getReadyJobsByCommandType("owncount");
		for(WorkflowJobDefinition job : ready) {
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			// The summary file of each ready count job is loaded into the sample's count infos for
			// that mapper.
			w.checkFileParamError(job, "summary", _p->si.setCountInfos(mapper, _p.getFile()), "getting number of reads");
		}

		for (WorkflowJobDefinition job : todos) {
			SampleInfo si = stw.getSample(job);
			String mapper = job.getTagValue(MAPPERTYPETAG, true);
			WorkflowJobDefinition wjd = addJob(PreparedJobs.getCountJob(w, si.samplename, mapper,
					job.getOutput("bam").getPath(), si.organism, pm));
			wjd.addTag(MAPPERTYPETAG, mapper);
		}
	}

	/**
	 * Writes one row per count job. exp is always 1, replicate holds the sample name, mapper comes
	 * from each job's own tag, so a combined table lists the real mapper per row. dirname is the
	 * second element of the job's outdir path pair.
	 */
	void writeMappingOverview(Collection<WorkflowJobDefinition> jobs, File outfile) {
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("condition\texp\treplicate\tmapper\tnreads\tdirname\n");

		ObjectGetter.apply(jobs, _j-> {
			SampleInfo s = stw.getSample(_j);
			String relpath =  _j.getParameter("outdir").getPath().getSecond();
			pw.printf("%s\t1\t%s\t%s\t%d\t%s\n", s.condition, s.samplename, _j.getTagValue(MAPPERTYPETAG),
					s.num_reads, relpath);
		});
		pw.close();
	}

	void writeDownsampleInput(Collection<WorkflowJobDefinition> jobs, String mapper, File outfile) {
		// Counts samples per strandness value for this mapper. More than one distinct value, or
		// none at all, only triggers a warning; the table is still written.
		HashMap<BAMIterator.STRANDNESS, Integer> strandnessInfo = new HashMap<>();
		ObjectGetter.apply(jobs, _j-> MapBuilder.update(strandnessInfo, stw.getSample(_j).mapper2strandness.get(mapper)));
		if (strandnessInfo.size() != 1) {
			log.warn("mixed strandness detected for mapper: %s frequencies: %s", mapper, strandnessInfo);
		}
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("name\tpath\tcutchrprefix\ttransformpairreadid\tautodetect\tpaired_end\tstrand_specific\tfr_sense\tMTchrname\n");

		ObjectGetter.apply(jobs, _j-> {
			SampleInfo s = stw.getSample(_j);
			String relpath =  _j.getParameter("bam").getPath().getSecond();
			// Fills cutchrprefix and MTchrname empty and transformpairreadid and autodetect false.
			// For example, a sample with a reverse fastq and NEG strandness gives paired_end true,
			// strand_specific true, fr_sense false, while UNSPEC gives strand_specific false.
			pw.printf("%s\t%s\t\tfalse\tfalse\t%s\t%s\t%s\t\n", s.samplename, relpath,
					// check if paired
					s.fastq.getSecond()!=null,
					s.mapper2strandness.get(mapper)!= BAMIterator.STRANDNESS.UNSPEC,
					s.mapper2strandness.get(mapper)== BAMIterator.STRANDNESS.POS);
		});
		pw.close();
	}

	void addOverviewJobs() {
		// Groups ready count jobs by mapper tag.
		HashMap<String, HashSet<WorkflowJobDefinition>> mapper2readycounts =
				ObjectGetter.buildReverseMultiMap(w.getReadyJobsByCommandType("owncount"), (ObjectGetter.MapGetter<WorkflowJobDefinition, String>)_w->
				_w.getTagValue(MAPPERTYPETAG, true));
		Vector<String> ready_mappers = new Vector<>();
		int nsamples = stw.getSamples().size();

		for (String mapper : stw.getMappers()) {
			int nready = mapper2readycounts.getOrDefault(mapper, new HashSet<>()).size();
			log.info("mapper: %s got %d/%d ready count jobs", mapper, nready, nsamples);
			// A mapper is ready only when its number of ready count jobs equals the total number
			// of samples; with 3 of 4 it is skipped this run.
			if (nready != nsamples) continue;
			ready_mappers.add(mapper);
		}

		UPair<String> baseout = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true,
				MAPPING_OVERVIEW_DIR);
		pm.resolve(baseout).mkdirs();

		/* special case merge outputs if multiple mappers are used */
		if (stw.getMappers().size() > 1 && ready_mappers.size() == stw.getMappers().size()) {
			HashSet<WorkflowJobDefinition> all = new HashSet<>();
			ObjectGetter.apply(mapper2readycounts.values(), _v->all.addAll(_v));
			mapper2readycounts.put("combined", all);
			ready_mappers.add("combined");
		}

		for (String mapper : ready_mappers) {
			HashSet<WorkflowJobDefinition> injobs = mapper2readycounts.get(mapper) ;

			// At most one overview job may exist per mapper tag; more than one throws.
			Vector<WorkflowJobDefinition> res = w.getJobsByCommandType(null,"mappingoverview",
					_j-> _j.gotTagWithValue(MAPPERTYPETAG, mapper));
			 if (res.size()!= 0) {
			 	if (res.size() > 1)
			 		throw new FRuntimeException("sanity error, found %d jobs for mapper overview for mapper: %s " +
							"should be at most one!", res.size(), mapper);
			 	WorkflowJobDefinition job = res.get(0);

			 	// An existing job that is not READY is left alone, so no duplicate is added while
			 	// it runs or after it fails.
			 	if (job.getStatus() != JobStatus.READY) continue;
			 	StringBuffer reason = new StringBuffer();
			 	/* check if all samples were used for the prev. overview generation */
			 	w.checkFileParamError(job, "checkoverview", _p->{
					 DataTable in_table = DataTable.readFile(_p.getFile(), "\t");
					 HashSet<UPair<String>> input = ObjectGetter.mapToSet(injobs,
							 _j->UPair.createU(stw.getSample(_j).samplename, _j.getTagValue(MAPPERTYPETAG)));
					 HashSet<UPair<String>> used = ObjectGetter.mapToSet(in_table.data,
							 og->UPair.createU(og.getString("replicate"), og.getString("mapper")));
					 if (SetInfo.minus(input, used).size() == 0) return;
					 reason.append(String.format("re-run overview for %s as not all(%d) sample/mapper " +
									 "combination " +
									 "were " +
									 "used," +
									 " " +
									 "%d " +
									 "missing:\n%s\nused(%d): %s", mapper,
							 input.size(), SetInfo.minus(input, used).size(),
							 SetInfo.minus(input, used), used.size(), used));
				}, "check if all samples were used");
			 	if (reason.length() == 0 ) continue;
				log.warn(reason.toString());
			 }

			// Job output goes to MAPPING_OVERVIEW/<MAPPER in upper case>, while the table sits at
			// the base directory as <mapper>_overview.tsv, for example combined_overview.tsv.
			UPair<String> outdir = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true,
					 MAPPING_OVERVIEW_DIR, mapper.toUpperCase());
			 UPair<String> overview_file = UPair.createU(baseout.getFirst(), baseout.getSecond() + File.separator + mapper + "_overview.tsv");

			 pm.resolve(outdir).mkdirs();

			 // The table is written before the job is added, so it exists when the job runs.
			 writeMappingOverview(injobs, pm.resolve(overview_file));

			 WorkflowJobDefinition wjd  = addJob(PreparedJobs.getMappingOverviewJob(w, overview_file, outdir));
			 wjd.addTag(MAPPERTYPETAG, mapper);

		}
	}


	/* adds a downsample job per mapper and organism once all strandness jobs of its samples are ready */
	public void addDownsampleJobs() {
		// Groups ready strandness jobs by (mapper tag, sample organism).
		HashMap<UPair<String>, HashSet<WorkflowJobDefinition>> mapperorg2readycounts =
				ObjectGetter.buildReverseMultiMap(w.getReadyJobsByCommandType("strandness"), (ObjectGetter.MapGetter<WorkflowJobDefinition, UPair<String>>)_w->
				UPair.createU(_w.getTagValue(MAPPERTYPETAG, true), stw.getSample(_w).organism));
		Vector<UPair<String>> ready_mappers = new Vector<>();
		HashMap<String, Vector<SampleInfo>> org2samples = new HashMap<>();

		// Groups all samples by organism; these counts are the totals each group must reach.
		ObjectGetter.apply(stw.getSamples(),_s->MapBuilder.updateV(org2samples, _s.organism, _s));

		for (String mapper : stw.getMappers()) {
			for(String org : org2samples.keySet()) {
				int nsamples = org2samples.get(org).size();
				int nready = mapperorg2readycounts.getOrDefault(UPair.createU(mapper, org), new HashSet<>()).size();
				log.info("mapper: %s,%s got %d/%d ready count jobs", org, mapper, nready, nsamples);
				// For example, with two human samples and one mouse sample, a mapper with two
				// ready human strandness jobs and none for mouse makes only (mapper, human) ready.
				if (nready != nsamples) continue;
				ready_mappers.add(UPair.createU(mapper, org));
			}
		}

		UPair<String> baseout = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true,
				DOWNSAMPLE_DIR);
		pm.resolve(baseout).mkdirs();

		for (UPair<String> key : ready_mappers) {
			HashSet<WorkflowJobDefinition> injobs = mapperorg2readycounts.get(key) ;
			if (injobs.size() == 0) continue;
			// The existing downsample job must carry both the mapper tag and the organism tag of
			// this key.
			Vector<WorkflowJobDefinition> res = w.getJobsByCommandType(null,"downsample",
					_j-> _j.gotTagWithValue(MAPPERTYPETAG, key.getFirst()) && _j.gotTagWithValue(ORGTAG, key.getSecond()));
			if (res.size()!= 0) {
				if (res.size() > 1)
					throw new FRuntimeException("sanity error, found %d jobs for downsample for mapper,organism: %s " +
							"should be at most one!", res.size(), key);
				WorkflowJobDefinition job = res.get(0);

				if (job.getStatus() != JobStatus.READY) continue;
				StringBuffer reason = new StringBuffer();
				/* check if all samples were used for the prev. downsample input */
				w.checkFileParamError(job, "samples", _p->{
					DataTable in_table = DataTable.readFile(_p.getFile(), "\t");
					HashSet<String> input = ObjectGetter.mapToSet(injobs,
							_j->stw.getSample(_j).samplename);
					HashSet<String> used = ObjectGetter.mapToSet(in_table.data,
							og->og.getString("name"));
					if (SetInfo.minus(input, used).size() == 0) return;
					reason.append(String.format("re-run downsample for %s as not all(%d) sample/mapper " +
									"combination " +
									"were " +
									"used," +
									" " +
									"%d " +
									"missing:\n%s\nused(%d): %s", key,
							input.size(), SetInfo.minus(input, used).size(), SetInfo.minus(input, used),
							used.size(), used));
				}, "check if all samples were used");
				if (reason.length() == 0 ) continue;
				log.warn(reason.toString());
			}
			// The directory name joins mapper and organism with a dot, for example star.human when
			// those are the names.
			String dirname = key.getFirst() + "." + key.getSecond();
			UPair<String> outdir = JobControl.getPath(pm, JobControl.DIRTYPE.OUTPUT, true,
					DOWNSAMPLE_DIR, dirname);
			// The table path takes the root from baseout and the relative part from outdir,
			// placing samples.table inside the mapper.organism directory; its parent is created
			// before writing.
			UPair<String> sample_file = UPair.createU(baseout.getFirst(), outdir.getSecond() +
					File.separator + "samples.table");
			pm.createParentDir(sample_file);
			writeDownsampleInput(injobs, key.getFirst(), pm.resolve(sample_file));
			// The GTF is taken from the first job's sample; every job in the group shares the same
			// organism through the key.
			WorkflowJobDefinition job = addJob(PreparedJobs.getDownSampleJob(w,
					stw.getGTF(stw.getSample(ObjectGetter.first(injobs))), sample_file,
					outdir));
			job.addTag(MAPPERTYPETAG, key.getFirst());
			// Sets the organism tag that the lookup above matches on for this mapper/organism
			// pair.
			job.addTag(ORGTAG, key.getSecond());
		}
	}
	/*
	 Sequencing library parameters

	Name	Name of the experiment
	path	relative path to input RNASeq alignments (sam/bam)
    file	relative path to input file with location of transcripts for
            strand specific library and TLS counting, e.g. gtf file from
            cufflinks. Alternatively, iclip peaks can be used, see below.
            Optional if strand_specific = false.
	cutchrprefix	string that is cut from all chromosomes in annotation file,
            e.g. could be 'chr' to rename 'chr6' to '6'
	transformpairreadid	add '/1' and '/2' to paired end reads to identify read pairs,
            defaults to false
	autodetect	Only used for lib entries in CLIipexper.
            Let Clipex find out the library parameter and write back to the annotation
            file. Overwrites values in the following fields.
	paired_end	RNAseq library is paired end (true/false)
	strand_specific	RNAseq library is strand specific (true) or not (false)
	fr_sense	Values true/false. if true, fr-firstrand, else
            fr-secondstrand library preparation method
            (meaningless for non strand specific libraries)
	MTchrname	Name of the Mitochondrial chromosome, if missing, will not run the MT positive control
	 */
}
