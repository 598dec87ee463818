/*
 * Builds small test workflows and runs them against mock and failing executors. getInitWorkflow
 * creates ten placeholder sra input files and one sradump job per input, each with forward and
 * reverse fastq outputs, and then attaches a mock mapping extension. runWorkflow and
 * runWorkflowWithFiles call run() repeatedly, sleeping between rounds, until the status is READY
 * or ERROR; the file variant reloads the workflow from its newest xml snapshot in each round.
 * testRetries drives a single job through a failing executor with retries enabled. main parses the
 * options, reads the command registry and dispatches to these tests.
 */
package genome.workflow.testing;

import genome.workflow.DirBasedPathManager;
import genome.workflow.JobControl;
import genome.workflow.JobStage;
import genome.workflow.JobStatus;
import genome.workflow.Parameter;
import genome.workflow.ParameterType;
import genome.workflow.PathManager;
import genome.workflow.StageExtendState;
import genome.workflow.StagedWorkflow;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.dynamicextensions.MockMappingStage;
import genome.workflow.executor.CommandRegistry;
import genome.workflow.executor.FailingExecutor;
import genome.workflow.executor.JobExecutorType;
import genome.workflow.executor.MockJobExecutor;
import genome.workflow.executor.ResourceInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

/**
 * unfinished workflow for complete RNASEq analysis
 */
public class PreTest {
	
	public class DynamicExtensionRule {
		
	}
		
	/**
	 * For i from 0 to num_samples-1, the input path relative to the input dir is
	 * sraNNNN/sraNNNN.sra, for example "sra0007/sra0007.sra" for i=7, and the file is given one
	 * placeholder line. The parameters are created for w but not registered as workflow inputs
	 * here; the caller does that.
	 */
	static Vector<Parameter> getInputParams(Workflow w,RelativeFileProvider rp,int num_samples) {
		Vector<Parameter> rv=new Vector<Parameter>();
		
		for (int i=0;i<num_samples;i++) {
			String sra=String.format("sra%04d",i);
			UPair<String> inf=UPair.createU(JobControl.DIRTYPE.INPUT.getName(),sra+"/"+sra+".sra");
			// The parent directory is created before the writer opens the file inside it.
			rp.createParentDir(inf);
			Parameter input=new Parameter(w, sra, ParameterType.FILE);
			rv.add(input);
			input.setValue(inf);
			PrintWriter pw=FileUtils.getWriter(rp.resolve(inf));
			pw.println("m ock");
			pw.close();
		}
		
		return rv;
	}
			
	
	static RelativeFileProvider createFileProvider(File outdir) {
		return JobControl.getDirBasedPathManager(outdir);
	}
	
	/**
	 * generate staged workflow that can later be extended with mapping
	 * @param outdir
	 * @return
	 */
	static StagedWorkflow getInitWorkflow(File outdir) {
		RelativeFileProvider pathManager=createFileProvider(outdir);
		
		StagedWorkflow stw=new StagedWorkflow(pathManager);
		
		Workflow w=stw.getWorkflow();
		
		/** TODO set these values somewhere else **/
		JobExecutorType DEFAULT_TYPE=JobExecutorType.MOCK;
				
		/** 
		 * create input params
		 */
		Vector<Parameter> inputparams=getInputParams(w,pathManager,10);
		
		
		/**
		 * mock executors with random creation and running times
		 */
		Function<WorkflowJobDefinition,MockJobExecutor> execGenerator=
			(wjd) -> {
				MockJobExecutor mj=new MockJobExecutor(wjd,new ResourceInfo());
				// Math.random() is in [0,1), so the create time falls in 2000..11999 and the run
				// time in 5000..24999, in whatever units MockJobExecutor uses.
				mj.time_to_create=2000+(int)(Math.random()*10000);
				mj.time_to_take=5000+(int)(Math.random()*20000);
				return mj;
			};
		
		/**
		 * create sradump stage
		 */
		JobStage dumpStage=new JobStage("dumping");
		// Every input is registered with the workflow before the stage and its jobs are added.
		ObjectGetter.apply(inputparams, _p -> w.addInput(_p));
		stw.addStage(dumpStage);
		// Each input parameter gets exactly one dump job.
		for (int i=0;i<inputparams.size();i++) {
			WorkflowJobDefinition wjd=w.createEmptyJob();
			dumpStage.addJob(wjd);
			JobControl.setType(wjd, JobControl.JOBTYPES.SRADUMP);
			
			// For input "sra0003/sra0003.sra", sample becomes "sra0003.sra" and subdir becomes
			// "sra0003", so the outputs are output/sra0003/fw.fastq.bz2 and
			// output/sra0003/rw.fastq.bz2.
			String sample=inputparams.get(i).getFile().getName();
			JobControl.setAttrib(wjd,JobControl.ATTRIBS.SAMPLE,sample);
			
			Parameter input=wjd.addInput("sra", inputparams.get(i));
			
			String subdir=inputparams.get(i).getFile().getParentFile().getName();
			
			Vector<Pair<String,UPair<String>>> outfiles=ObjectGetter.toVector(
				Pair.create("fw",UPair.createU(JobControl.DIRTYPE.OUTPUT.getName(),subdir+"/fw.fastq.bz2")),
				Pair.create("rw",UPair.createU(JobControl.DIRTYPE.OUTPUT.getName(),subdir+"/rw.fastq.bz2"))
					);
			
			// Output parent directories are created when the workflow is built, before any job
			// runs.
			ObjectGetter.apply(outfiles, _s -> pathManager.createParentDir(_s.getSecond()));
						
			// Output names "fw" and "rw" become FILE outputs whose values are the relative
			// dir/path pairs.
			ObjectGetter.apply(outfiles, _p-> wjd.addOutput(_p.getFirst(),ParameterType.FILE).setValue(_p.getSecond()));
					
			input.isValid(null);
			
			// assign command
			wjd.setCommand("sradump ", input);
			
			MockJobExecutor mje=execGenerator.apply(wjd);
			boolean make_no_output=false;
			// Because the flag is false, both resolved output paths are registered with the mock
			// executor to be created with the content "mock".
			if (!make_no_output) {
				for (UPair<String> p : ObjectGetter.map(outfiles, _p -> _p.getSecond())) {
					mje.addFileToCreate(pathManager.resolve(p),"mock");
				}
			}
			
			System.out.printf("sra: %d command: %s\n",i,wjd.getExec());

		}
		
		
		// The mock mapping extension is registered only after the dump stage and all of its jobs
		// exist.
		stw.addExtension(new MockMappingStage());
		
		return stw;
	}
	
	/**
	 * Converts seconds to milliseconds and polls one in-memory workflow until it finishes.
	 */
	static void test1(File outdir,int sleep_sec) {
		
		
		StagedWorkflow stw=getInitWorkflow(outdir);
		
		/**
		 * run it
		 */
		long sleep_ms=sleep_sec*1000;
		
		runWorkflow(stw,sleep_ms);
		
		
	}
	
	
	/**
	 * init.xml is the first entry in files. In each round the newest file is loaded, run once, and
	 * its state is written to intermediate_NNN.xml, where NNN is the current list size: the first
	 * round reads init.xml and writes intermediate_001.xml, the second writes
	 * intermediate_002.xml.
	 */
	public static void runWorkflowWithFiles(File od,long sleep_sec) {
		boolean finished=false;
		
		StagedWorkflow init=getInitWorkflow(od);
		
		File initfile=new File(od,"init.xml");
		
		XMLUtils.writeXML(init.getXML(), initfile);
		
		Vector<File> files=ObjectGetter.toVector(initfile);
		
		// The product is computed in long because sleep_sec is a long.
		long sleep_ms=sleep_sec*1000;
		
		Logger log=LogConfig.getLogger();
		
		while (!finished) {
			log.info("next file: %s",files.get(files.size()-1));

			// The workflow is rebuilt from disk in every round, so only state kept in the xml
			// carries over between rounds.
			StagedWorkflow w=new StagedWorkflow(files.get(files.size()-1));

			JobStatus js=w.run();

			// write next xml
			File nf=new File(od,String.format("intermediate_%03d.xml", files.size()));
			XMLUtils.writeXML(w.getXML(),nf);
			files.add(nf);

			log.info("next workflow state: %s\n",js);

			// READY and ERROR end the loop; any other status sleeps and then runs again. An
			// interrupt also ends the loop.
			switch(js) {
			case READY: case ERROR:
				finished=true;
				break;
			default:
				try {
					Thread.sleep(sleep_ms);
				} catch (InterruptedException iex) {
					System.err.printf("interrupted workflow running\n");
					finished=true;
				}
			}
		}


	}
	
	
	/**
	 * Same polling loop as runWorkflowWithFiles, but against a single in-memory instance and with
	 * nothing written to disk.
	 */
	public static void runWorkflow(StagedWorkflow stagedWorkflow,long sleep_ms) {
		boolean finished=false;
		
		while (!finished) {
			
			
			JobStatus js=stagedWorkflow.run();

			System.out.printf("next workflow state: %s\n",js);

			switch(js) {
			case READY: case ERROR:
				finished=true;
				break;
			default:
				try {
					Thread.sleep(sleep_ms);
				} catch (InterruptedException iex) {
					System.err.printf("interrupted workflow running\n");
					finished=true;
				}
			}
		}
	}
	
	static class SampleInfo {
		
		/** local sra file, if we use it **/
		File sra_file;
		
		boolean is_sra;
		
		/** number of reads **/
		int num_reads=-1;
		
		/** forward read file (dumped) **/
		File fw_reads;
		
		/** reverse read file (dumped) **/
		File rw_reads;
		
		String name;
		
		String condition;
		
	}
	
	
	static class MapperStage {
		
		public MapperStage(StagedWorkflow w,String mapper) {
			
		}
		
		
		public Pair<StageExtendState,StringBuffer> addMapperStage(StagedWorkflow w,String mapper) {
			return null;
		}		
		
	}
	
	
	static class DiffExpWorkflow {
		
		PathManager manager;
		
		StagedWorkflow workflow;
		
		Vector<String> mappers;
		
		Vector<SampleInfo> samples;
		
		/**
		 * The definition is read first, so manager is set before readWorkflow runs.
		 */
		public DiffExpWorkflow(File definition,File state) {
			
			// read input data (workflow definition etc.)
			readDefinition(definition);

			// read state (existing staged workflow), NULL if it does not exist
			readWorkflow(state);
			
			if (workflow==null) {
			}
			
			
			
		}
		
		/**
		 * read definition of the workflow the user wants to extend
		 */
		public void readDefinition(File f) {
			File basedir=null;
			manager=new DirBasedPathManager(basedir);
		}

		/**
		 * read a serialized workflow,  if it exists
		 */
		public void readWorkflow(File state) {
			if (state!=null && state.exists()) {
				// TODO implement
				return;
			}
		}
		
		
		public Pair<StageExtendState,StringBuffer> addMappingStage(StagedWorkflow w) {
			return null;
		}
		
		public Pair<StageExtendState,StringBuffer> addMapperStage(StagedWorkflow w,String mapper) {
			return null;
		}


		public Pair<StageExtendState,StringBuffer> addMapperDiffExpStages(StagedWorkflow w,String mapper, Vector<UPair<String>> condition_pairs) {
			return null;
		}
		
		
		
		
	}
	
	
	
	/**
	 * Builds a plain workflow with one sradump job for each of the samples a, b and c, plus three
	 * mapper jobs per sample, giving 3 × (1 + 3) = 12 jobs. The workflow is not returned.
	 */
	void buildWorkflow(File basedir) {
		
		RelativeFileProvider pathManager=createFileProvider(basedir);
		
		Workflow w=new Workflow(pathManager);
		
		Vector<String> sras=ObjectGetter.toVector("a","b","c"); 
		Vector<String> mappers=ObjectGetter.toVector("star","tophat","hisat");
		String genome1="hg19",genomeversion=null;

		
		/**
		 * description map for mappers and other workflow attributes
		 */
		ObjectGetter.buildMap(
				mappers, _m -> "mapper:"+_m);
		
		
		for (String sra : sras) {
			
			WorkflowJobDefinition j=w.createEmptyJob();
			j.setPreferredDirName(sra);
			
			Parameter p=j.addInput("sra", ParameterType.FILE);
			p.setValue(new File(basedir,sra+".sra").getAbsolutePath());
						
			JobControl.setType(j, JobControl.JOBTYPES.SRADUMP);
			
			// The "reads" output is a struct whose sub-parameters hold the fw and rw fastq files,
			// the num.reads file and an integer read count.
			Parameter r=j.addOutput("reads", ParameterType.STRUCT);
			
			Parameter fw=r.addSub("fw",ParameterType.FILE);
			fw.setValue(new File(j.getWorkingDirectory(),"fw.fastq.gz").getAbsolutePath());
			
			Parameter rw=r.addSub("rw",ParameterType.FILE);
			rw.setValue(new File(j.getWorkingDirectory(),"rw.fastq.gz").getAbsolutePath());
			
			Parameter nreads_file=r.addSub("num.reads",ParameterType.FILE);
			nreads_file.setValue(new File(j.getWorkingDirectory(),"num.reads").getAbsolutePath());

			Parameter nreads=r.addSub("nreads",ParameterType.INTEGER);
			// nreads gets its value from the text content of the num.reads file.
			nreads.setConvertRule(nreads_file, _p -> FileUtils.getContentBuffer(_p.getFile()).toString());
			
			// create mapper jobs
			for (String mapper : mappers) {
				WorkflowJobDefinition mj=w.createEmptyJob();

				// The mapper job takes the dump job's fw and rw output Parameter objects
				// themselves as inputs, linking the two jobs.
				mj.addInput("fw",fw);
				
				mj.addInput("rw",rw);
				
				mj.addInput("method",ParameterType.STRING, mapper);
				
				// The bam and bai files are named after the mapper and placed in the dump job's
				// working directory, for example star.bam and star.bam.bai.
				mj.addOutput("bam",ParameterType.FILE).
					setValue(new File(j.getWorkingDirectory(),mapper+".bam").getAbsolutePath());
				
				mj.addOutput("bai",ParameterType.FILE).
				setValue(new File(j.getWorkingDirectory(),mapper+".bam.bai").getAbsolutePath());

				mj.addTag("mapper",mapper);
			}
			
		}
	}
	
	
	/**
	 * test job retries for failing jobs
	 */
	static void testRetries(File od) {
		// Runs a single job with integer input 10 whose runner sets output "out" to 5. Up to 10
		// rounds are run one second apart, stopping early on READY; the retry state is logged from
		// the second round on.
		Logger log=LogConfig.getLogger();
		
		RelativeFileProvider pathManager=JobControl.getDirBasedPathManager(od);
		
		StagedWorkflow stw=new StagedWorkflow(pathManager);
		
		Workflow w=stw.getWorkflow();
		
		/**
		 * create single job with const input and retries, then run
		 */
		WorkflowJobDefinition wjd=w.createEmptyJob();
		wjd.addInput("test",ParameterType.INTEGER).setValue(10);
		wjd.addOutput("out",ParameterType.INTEGER);
		wjd.setCommand("-test ",wjd.getParameter("test"),
				" -o ",wjd.getParameter("out"));
		
			
		FailingExecutor fe=new FailingExecutor(wjd,new ResourceInfo(),0.7);
		wjd.setNumRetries(4);
		// Zero create time and a run time of 1 keep each attempt short, so the retries play out
		// within the ten rounds.
		fe.time_to_create=0;
		fe.time_to_take=1;
		// The runner writes the output value directly into wjd's "out" parameter.
		fe.setRunner(_j -> {
			wjd.getOutput("out").setValue(5);
		});
		wjd.setJobExecutor(fe);
		
		
		for (int i=0;i<10;i++) {
			if (i>0) {
				log.info("job retry state: %s",wjd.getRetryState());
			}
			JobStatus js=stw.run();
			if (js==JobStatus.READY)
				break;
			log.info("job status: %s param errors: %s",wjd.getStatus(),wjd.getParameterStatus());
			log.info("iter: %d status: %s",i+1,js);
			try { Thread.sleep(1000); } catch (Exception ex) {}
			
		}
		
		
		
	}
	
	
	
	/**
	 * Options: dir and commands are read as paths, sleepsec is an int defaulting to 2, read is
	 * optional, and test1, test2 and testretries are switches.
	 */
	public static void main(String[] args) {
		
		SimpleOptionParser cmd=new SimpleOptionParser("dir","test1","test2",
				"sleepsec","read","commands","testretries");
		cmd.setDir("dir");
		cmd.setFile("read","commands");
		cmd.setInt("sleepsec");
		cmd.setOptional("read");
		cmd.setDefault("sleepsec", "2");
		cmd.setSwitches("test1","test2","testretries");
		
		// Returns without doing anything if option parsing fails.
		if (!OptionParser.parseParams(args,true,false,true,true,cmd))
			return;
		
		/** read command registry **/
		CommandRegistry.readCommands(cmd.getFile("commands"));
		
		
		LogConfig.configureLog(null);
		
		int sleepsec=cmd.getInt("sleepsec");
		
		// With read set, the file is loaded as a staged workflow and main returns without running
		// any test.
		if (cmd.isOptionSet("read")) {
			new StagedWorkflow(cmd.getFile("read"));
			
			// TODO implement
			return;
		}
		
		
		File dir=cmd.getFile("dir");
		
		// testretries returns early, so test1 and test2 are skipped when it is set.
		if (cmd.isSet("testretries")) {
			testRetries(dir);
			return;
		}
		
		
		
		
		// test1 and test2 are independent checks, so both run in sequence against the same dir
		// when both switches are given.
		if (cmd.isSet("test1")) {
			test1(dir,sleepsec);
		}
		
		
		if (cmd.isSet("test2")) {
			runWorkflowWithFiles(dir,sleepsec);
		}
		
	}

}
