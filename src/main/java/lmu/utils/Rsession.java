/*
 * Runs an external R interpreter as a child process and exchanges text with it. Commands go to R's
 * standard input through an InputWriter thread, while OutputReader threads collect stderr and a
 * temporary result file. invokeCommand wraps each command so its printed output goes into outFile
 * and ends with a random token. It then polls stderr for error lines and the result buffer for
 * that token until a timeout passes. The constructor starts the session thread, which launches the
 * process configured by init, and its first command blocks until that thread signals startObject.
 * Static helpers build R source for vectors, data frames and lists, and parsers turn printed R
 * output back into strings, doubles, maps or a DataTable.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rsession extends Thread {
	

	
	
	
	/**
	 * Temporary .R file created by the constructor. File-mode commands are written into it and
	 * then run with source(). Its path also names the .long.R file used for long commands. destroy
	 * deletes it unless the command file is to be kept.
	 */
	File commandFile;
	
	/**
	 * true starts a fresh, empty vector that records each command as invokeCommand sends it, after
	 * wrapping. false sets the buffer to null, so nothing is recorded and getCommandBuffer returns
	 * null.
	 */
	public void activateCommandBuffer(boolean active) {
		current_buffer = active ?new Vector<String>() : null;
	}
	
	public Vector<String> getCommandBuffer() {
		return current_buffer;
	}
	public void clearCommandBuffer() {
		// With recording off there is nothing to clear.
		if (current_buffer == null) {return;}
		current_buffer.clear();
	}
	
	
	
	/**
	 * Unchecked exception thrown by the default timeoutHandler when invokeCommand gives up
	 * waiting.
	 */
	public static class TimeoutException extends RuntimeException {



		public TimeoutException(int max_timeout, String message) {
			// For example, max_timeout 2000 with a null message gives "timeout after 2000 ms"; a
			// message is appended after a colon.
			super(message!=null ? String.format("timeout after %d ms: %s", max_timeout, message) : String.format("timeout after %d ms", max_timeout));
		} 
		
		
	}
	
	/**
	 * The default handler throws, so a timed-out command aborts the caller. supressTimeout swaps
	 * in a no-op so that invokeCommand returns null instead.
	 */
	TimeOutHandler timeoutHandler = (l, r) -> {
		throw new TimeoutException(l, r);
	};
	
	
	/**
	 * Only affects the invokeCommand overloads that take no useFile argument.
	 */
	public void setUseCommandFile(boolean active) {
		useCommandFile = active;
	}
	
	
	/**
	 * Every constructed session is added here by the constructor and removed again by
	 * destroy(boolean).
	 */
	static LinkedList<Rsession> activeSessions = new LinkedList<Rsession>();
	
	/**
	 * Calls destroy() on each registered session, so each session's own saveCommandFile flag
	 * decides whether its command file survives.
	 */
	public static void destroyAllActiveSessions() {
		for (Rsession rs : activeSessions) {
			rs.destroy();
		}
	}
	
	public void saveCommandFile(File out) {
		// Does nothing when the command file was never written or has been removed by
		// clearCommandFile.
		if (!commandFile.exists()) {return;}
		try {
			// REPLACE_EXISTING overwrites out. An IOException is turned into a runtime exception
			// by ExceptionManager.
			Files.copy(commandFile.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to copy file "+commandFile.getAbsolutePath()+" to "+out.getAbsolutePath());
		}
	}
	
	/**
	 * Polling thread that drains a reader into buff one char at a time. It holds buff's monitor
	 * while reading, so code synchronized on buff never sees a half-drained chunk. The source is a
	 * file opened once it exists, an input stream, or a given BufferedReader. When append is
	 * false, chars are read and counted but discarded.
	 */
	static class OutputReader extends Thread {
		
		Logger log = LogConfig.getLogger();
		
		/**
		 * Set by destroy or by run after the process exits; checked once per pass of the read
		 * loop.
		 */
		boolean stopped=false;
		StringBuffer buff = new StringBuffer();
		InputStream is;
		InputStreamReader isr;
		Exception exc;
		String name;
		BufferedReader bfr;
		/**
		 * Decides whether characters read are kept in buff or only consumed.
		 */
		boolean append;

		/**
		 * Only used by the file constructor; run opens it lazily because the file may not exist
		 * yet.
		 */
		File infile = null;
		
		/**
		 * File-based reader: no stream is opened here, so bfr stays null until run finds the file.
		 */
		public OutputReader(File f, String name, boolean appendToBuff) {
			is = is;
			this.append=appendToBuff;
			this.name=name;
			infile=f;
		}
		
		/**
		 * Stream-based reader: the reader is built at once, so run never takes the file branch.
		 */
		public OutputReader(InputStream is, String name, boolean appendToBuff) {
			this.is = is;
			this.append=appendToBuff;
			isr = new InputStreamReader(is);
			bfr = new BufferedReader(isr);
			this.name=name;
		}
		
		public OutputReader(BufferedReader bfr, String name, boolean appendToBuff) {
			this.bfr=bfr;
			this.append=appendToBuff;
			this.name=name;
		}

		@Override
		public void run(){
			log.debug("output reader for "+name+" started");
			try {
				// The loop spins, re-checking ready() on each pass, until stopped is set.
				while (!stopped) {
					synchronized(buff) {
						
						// a file based reader waits until the file exists
						if (infile != null && bfr == null) {
							if (!infile.exists()) {
								log.debug("infile : %s not yet created\n",infile);
								Thread.sleep(10); 
								continue;
							}
							
							// Opened once only, because bfr is no longer null afterwards.
							// gotResponse later replaces bfr directly when it rotates the result
							// file.
							bfr = new BufferedReader(new FileReader(infile));
						}
						int nread = 0;
						// ready() keeps read() from blocking, so the loop can release buff's lock
						// and notice stopped between passes.
						while (bfr.ready()) {
							int b = bfr.read();
							// -1 means end of stream; the rest of the loop still runs so that any
							// chars already read are reported.
							if (b == -1) {
								break;
							}
							if (append)	{
								buff.append((char) b);
							}
							nread++;
						}
						
						if (nread > 0) {
							log.trace(String.format("%s current buff: %s\n", name, buff.toString()));
							// Wakes one thread waiting on buff. invokeCommand polls the buffer
							// rather than waiting on it.
							buff.notify();
						}
						
					}
				}
			} catch (InterruptedException iex) {
				// An interrupt or I/O failure ends the thread; the exception is kept in exc.
				exc = iex;
			} catch (IOException ex) {
				exc = ex;
			}
			
			log.debug("output reader for "+name+" terminated");
		}
	}
	
	/**
	 * Single consumer that writes queued command strings to R's stdin in the order they were
	 * queued, flushing after each so R receives it at once.
	 */
	static class InputWriter extends Thread {
		
		Logger log = LogConfig.getLogger();
		
		OutputStream os;
		boolean stopped=false;
		LinkedList<String> commands = new LinkedList<String>();
		Writer writer;
		
		public InputWriter(OutputStream os) {
			this.os=os;
			writer=new OutputStreamWriter(os);
		}
		
		IOException exc;
		
		/**
		 * Adding and notifying under the commands lock wakes a run loop that is blocked in wait.
		 */
		public void setCmd(String cmd) {
			synchronized (commands) {
				log.debug("place new command: "+cmd);
				commands.add(cmd);
				commands.notify();
			}
		}
		
		
		@Override
		public void run(){
			try {
				log.debug("input writer started");
				while (!stopped) {
					synchronized (commands) {
						if (commands.size() > 0) {
							String cmd = commands.poll();
							log.debug("place command: "+cmd);
							// The string is written exactly as given, so callers must supply the
							// trailing newline that makes R execute the line.
							writer.write(cmd);
							writer.flush();
						} else {
							try {
								// wait releases the lock until setCmd notifies. An interrupt
								// leaves the loop and ends the thread.
								commands.wait();
							} catch (InterruptedException iex) {
								break;
							}
						}
					}
				}
				log.debug("input writer  terminated");
			} catch (IOException ex) {
				// A write failure ends the thread, keeping the exception in exc.
				exc=ex;
			}
			
		}
	}
	
	/**
	 * null means command recording is off; see activateCommandBuffer.
	 */
	Vector<String> current_buffer = null;
	/**
	 * Makes destroy idempotent, so destroyAllActiveSessions and explicit calls can overlap.
	 */
	boolean destroyed=false;
	
	
	
	public void destroy() {
		// Uses the saveCommandFile field, which is false unless set elsewhere, so the command file
		// is normally deleted.
		this.destroy(saveCommandFile);
	}
	/**
	 * Files are removed and the session is unregistered first. File mode is then turned off and
	 * timeouts suppressed, so q(save='no') goes straight to stdin and its 100 ms wait returns null
	 * instead of throwing when R exits without printing the token. The empty setCmd afterwards
	 * wakes the InputWriter so it sees stopped and ends.
	 */
	public void destroy(boolean saveCommandFile) {
		if (destroyed) {return;}
		log.debug("Rsession gets destroyed");
		if (commandFile != null && !saveCommandFile) {
			commandFile.delete();
		}
		outFile.delete();
		activeSessions.remove(this);
		this.setUseCommandFile(false);
		this.supressTimeout();
		invokeCommand("q(save='no')", 100, false);
		
		stdin.stopped=true;
		
		stderr.stopped=true;
		resOut.stopped=true;
		stdout.stopped=true;
		
		stdin.setCmd("");
		
		
		destroyed=true;
	
		
	}

	
	
	/**
	 * Listeners receive single stderr lines. Error listeners are called only for lines recognized
	 * as errors.
	 */
	Vector<Listener> warnListeners = new Vector<Listener>();
	Vector<Listener> errorListeners = new Vector<Listener>();	
	Handler warnHandler = (warning) -> {};
	/**
	 * By default the whole stderr text becomes a runtime exception, which propagates out of
	 * invokeCommand.
	 */
	Handler errorHandler = (error) ->{ExceptionManager.throwRuntimeException(error);
	};
	
	public void addWarnListener(Listener l) {
		this.warnListeners.add(l);		
	}
	
	public void removeWarnListener(Listener l) {
		this.warnListeners.remove(l);		
	}
	public void addErrorListener(Listener l) {
		this.errorListeners.add(l);		
	}
	
	public void removeErrorListener(Listener l) {
		this.errorListeners.remove(l);		
	}
	public void setWarnHandler(Handler handle) {
		warnHandler = handle;
	}
	public void setErrorHandler(Handler handle) {
		errorHandler = handle;
	}
	public void setTimeOutHandler(TimeOutHandler handle) {
		timeoutHandler = handle;
	}
	public void supressTimeout() {
		// After this, invokeCommand returns null on timeout instead of throwing.
		timeoutHandler= (l, r)->{};
	}
	
	/**
	 * Scans stderr line by line. Lines starting with "warn", case-insensitive, go to
	 * handleWarning. Other lines count as errors when they start with "Fehler" or "error", or
	 * contain "Execution halted". Each error line passes the full joined stderr to errorHandler
	 * and the single line to error listeners. Every non-warn line, including error lines, is also
	 * passed to handleWarning.
	 */
	boolean gotError(StringBuffer buff) {
		if (buff.length() == 0)  {return false;}
		log.debug("error message: "+buff);
		String[] lines = buff.toString().split("\n");
		boolean gotError = false;
		for (String line : lines) {
			
			
			// Lines shorter than four chars skip this test and fall into the error branch below.
			if (line.length() >= 4 && line.substring(0, 4).equalsIgnoreCase("warn")) {
				handleWarning(line);
			} 
			else {
				if ( ((line.length() >= 6 && line.substring(0, 6).equalsIgnoreCase("Fehler")) ||
						(line.length() >= 5 && line.substring(0, 5).equalsIgnoreCase("error")) ||
						line.contains("Execution halted"))) {
					gotError = true;
					// With the default handler the first error line throws here, so later lines
					// are not scanned.
					errorHandler.handle(StringUtils.join("\n", lines));
					for (Listener l :errorListeners) {
						l.listen(line);
					}
				}
				
				
				handleWarning(line);
			}
			
		}
		return gotError;
	}
	
	private void handleWarning(String warning) {
		// R's package-loading notices are dropped before reaching the handler or listeners.
		if (warning.contains("Loading required package:")) {return;}
		warnHandler.handle(warning);
		for (Listener l :warnListeners) {
			l.listen(warning);
		}
		
	}
	
	
	
	
	/**
	 * Returns null until the result buffer ends with this session's token. Then it closes the
	 * reader on the current result file and switches to a fresh temp file with a new reader, so
	 * the next command starts from an empty file. It returns the buffer text with the token
	 * removed.
	 */
	String gotResponse(StringBuffer buff)  {
		String s = buff.toString();

		if (s.length() > 0) {
			log.debug("test response for "+s);
		}
		if (s.endsWith(token)) {
			try{
				resOut.bfr.close();
				outFile.delete();
				// outFile is reassigned, and invokeCommand reads this.outFile on each call, so the
				// next sink() points at the new file.
				outFile=File.createTempFile("Rout.", ".out");
				outFile.deleteOnExit();
				resOut.bfr = new BufferedReader(new FileReader(outFile));
			} catch (IOException e) {
				ExceptionManager.throwRuntimeException("error while clearing out file");
				e.printStackTrace();
			}
			// String.replace turns each "$" into "\$", so replaceAll matches the token's dollar
			// signs literally instead of as end anchors.
			s = s.replaceAll(token.replace("$", "\\$"), "");
			return s;
		}
		
		return null;
	}
	
	Logger log = LogConfig.getLogger();
	boolean started=false;
	/**
	 * Monitor that guards started and is held for each whole command exchange, so run and command
	 * calls never overlap.
	 */
	Object startObject = new Object();
	
	
	
	/**
	 * The shorter overloads fill in default_timeout, useCommandFile and append=false, and all end
	 * in the four-argument invokeCommand.
	 */
	public String invokeCommand(String cmd) {
		return invokeCommand(cmd, useCommandFile);
	}

	
	public String invokeCommand(String cmd, boolean useFile) {
		long start = System.currentTimeMillis();
		String res = invokeCommand(cmd, default_timeout, useFile);
		// Logs the wall time of the whole round trip at trace level.
		log.trace("TIME: "+(System.currentTimeMillis() - start)+ " for command "+cmd);
		return res;
	}
	
	
	public String invokeCommand(String cmd, boolean useFile, boolean append) {
		return invokeCommand(cmd, default_timeout, useFile, append);
	}
	
	public String invokeCommand(String cmd, int timeout) {
		return invokeCommand(cmd, timeout, useCommandFile);
	}
	
	public String invokeCommand(String command, int maxtimeout_millies, boolean useFile) {
		return invokeCommand(command, maxtimeout_millies, useFile, false);
	}
	
	/**
	 * Counts dispatched commands; only used in log output.
	 */
	int commandCount=0;
	
	/**
	 * Empties all three reader buffers so leftover output cannot be taken for the next command's
	 * result, then passes result through unchanged, including null.
	 */
	String finishCommand(String result) {
		stdout.buff.setLength(0);
		stderr.buff.setLength(0);
		resOut.buff.setLength(0);
		return result;
	}	
	
	/**
	 * Turns backslashes into forward slashes so Windows paths can sit inside R string literals;
	 * for example C:\tmp\a.R becomes C:/tmp/a.R.
	 */
	public static String wescape(String path) {
		StringBuffer replace = new StringBuffer();
		for (int i = 0; i<path.length(); i++) {
			char c = path.charAt(i);
			if (c!='\\') {
				replace.append(c);
			} else {
				replace.append("/");
			}
		}
		
		return replace.toString();
	}
	
	
	/**
	 * Synchronized, so each session runs one command at a time. Returns the printed output without
	 * the token. Returns null on timeout with a no-op timeout handler, or when interrupted before
	 * start. An error on stderr returns the stderr text, unless errorHandler throws. In append
	 * file mode it returns the token at once.
	 */
	public synchronized String invokeCommand(String command, int maxtimeout_millies, boolean useFile, boolean append) {
		
		log.debug("invoke command of size. %d usefile: %s append: %s outfile: %d outbuffer length: %d",
				command.length(), useFile, append, outFile.length(), resOut == null || resOut.buff == null ? -1: resOut.buff.length());
		
		// Strips one trailing newline, then one trailing semicolon; for example "x<-1;\n" becomes
		// "x<-1". The wrapper below can then add its own ";\n".
		if (command.endsWith("\n")) {
			command=command.substring(0, command.length()-1);
		}
		if (command.endsWith(";")) {
			command=command.substring(0, command.length()-1);
		}
		
		// A command that is empty after trimming returns "" without contacting R.
		if (command.length() == 0) {return "";}
		
		// redirect the output into the result file and mark its end with the token
		if (!append) {
			// append=F truncates the result file. The cat of the token is the last thing written
			// into it, so seeing the token means the command has finished. The closing sink()
			// sends output back to the console.
			command = "sink(file=\""+wescape(this.outFile.getAbsolutePath())+"\",append=F);\n"+
					command+";\n"+
					"cat(\""+token+"\");\n"+
					"sink();\n";
		}
		
		if (current_buffer != null) {
			// The recorded command includes the sink/cat wrapping when append is false.
			current_buffer.add(command);
		}
		if (append) {
			log.debug("append command");
		} else {
			log.debug("invoke command: >%s<", command);
		}
		// File mode writes the command into commandFile, overwriting it unless append is set. R
		// then gets only a source() call for that file. With append the command is only stored and
		// the token returned at once, so commands can be batched and later run with
		// executeCommandFile.
		if (useFile) {
			
			log.debug(commandFile.getAbsolutePath()+" command: \""+command+"\"");
			
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(commandFile, append));
				pw.println(command);
				pw.close();
				log.debug("current command file size: %d", commandFile.length());
				// Backslashes are already gone after wescape, so quote only has to escape double
				// quotes.
				command="source("+quote(wescape(commandFile.getAbsolutePath()))+")";
				if (append) {
					return token;
				}
			} catch (IOException e) {
				ExceptionManager.throwRuntimeException("unable to write to command file"+commandFile.getAbsolutePath());
			}
			log.debug("will invoke command: %s\non file content:\n%s\n",command, FileUtils.getContentBuffer(commandFile).toString());
		} else if (command.length() > 4000) {
			// R's console reads at most 4096 bytes a line: a longer command is sourced from a file
			File longCommand = new File(commandFile.getPath()+".long.R");
			longCommand.deleteOnExit();
			PrintWriter pw = FileUtils.getWriter(longCommand);
			pw.println(command);
			pw.close();
			command="source("+quote(wescape(longCommand.getAbsolutePath()))+", print.eval=TRUE)";
		}
		log.debug("invoke command: >" + command+"<");
		// Blocks until run has started the process and notified startObject. An interrupt here
		// returns null without sending anything.
		synchronized (this.startObject) {
			if (!this.started) {
				
				try {
					startObject.wait();
				} catch (InterruptedException iex) {
					return null;
				}
			}
		}
		
		synchronized (this.startObject) {
			
		
			String rv = null;
			
			// Each buffer is cleared under its own monitor, so a reader thread is never mid-append
			// when it is emptied.
			synchronized (resOut.buff) {
				if (resOut.buff.length() > 0) {
					log.debug("buffer before commmand: "+command);
				}
				resOut.buff.setLength(0);
			}
			synchronized (stderr.buff) {
				stderr.buff.setLength(0);
			}
			synchronized (stdout.buff) {
				stdout.buff.setLength(0);
			}
			log.debug("set command no %d: "+command, commandCount++);
			log.debug("set command usefile: %s length: %d", 
					commandFile,commandFile == null ? 0 : commandFile.length());
			if (commandFile.exists()) {
			}
			// The newline makes R execute the line.
			stdin.setCmd(command+"\n");
			
			long t;
			long st = new Date().getTime();
			
			// Polls with 1 ms sleeps, checking stderr errors before the result token each pass. A
			// timeout of zero or below waits indefinitely. With 2000, the loop ends on the first
			// pass where more than 2000 ms have elapsed since st.
			do {
				
				synchronized (stderr.buff) {
					// Warnings alone do not end the loop. If errorHandler throws, the exception
					// leaves invokeCommand from here.
					if (gotError(stderr.buff)) {
						return finishCommand(stderr.buff.toString());
					}
				}
				
			
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
			
				synchronized (resOut.buff) {
					log.trace("check current stdout buff: "+resOut.buff.toString());
					
					
					if (null != (rv = gotResponse(resOut.buff))) {		
						long t1 =new Date().getTime();
						log.debug("ready after command of length: "+command.length()+" took: "+(t1-st)+" ms ");
						log.debug("got response: "+rv);
						log.debug("stdout: %s", stdout.buff.toString());
						log.debug("stderr: %s", stderr.buff.toString());
						log.debug("res: %s", resOut.buff.toString());
						return finishCommand(rv);
					}
				}
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
				
				t = new Date().getTime();
			} while (maxtimeout_millies <= 0 || t-st <= maxtimeout_millies);
		
			
			log.debug("timeout after command of length: "+command.length()+" took: "+(t-st)+" ms ");
			log.debug("timeout after command: "+command+" took: "+(t-st)+" ms ");
			log.debug("stdout: "+stdout.buff);
			log.debug("stderr: "+stderr.buff);
			
			// The default handler throws TimeoutException. After supressTimeout the null result
			// below is returned instead.
			if (timeoutHandler != null) {
				timeoutHandler.handle(maxtimeout_millies, null);
			}
			return finishCommand(null);
		}
	}
	
	
	
	/**
	 * Runs the accumulated command file through a non-file-mode call, so the file is not
	 * overwritten, using default_timeout.
	 */
	public void executeCommandFile() {
		log.debug("will execute command file with command: \n%s\n", FileUtils.getContentBuffer(commandFile).toString());
		this.invokeCommand("source("+quote(wescape(commandFile.getAbsolutePath()))+")", false);
		
	}
	/**
	 * Same as executeCommandFile(), but with an explicit timeout in milliseconds.
	 */
	public void executeCommandFile(int timeout) {
		log.debug("will execute command file with command: \n%s\n", FileUtils.getContentBuffer(commandFile).toString());
		String cmd = "source("+quote(wescape(commandFile.getAbsolutePath()))+")";
		log.debug("cmd is: >%s<\n", cmd);
		this.invokeCommand(cmd, timeout, false);
		
	}
	
	public void clearCommandFile() {
		// The next file-mode write recreates the file; saveCommandFile does nothing until then.
		commandFile.delete();
	}
	
	/**
	 * Body of the session thread; only the first run does anything. Holding startObject, it
	 * launches RPath with params and creates the four I/O threads. The stdout reader discards its
	 * text, so results arrive only through the sink file. It then notifies a waiting
	 * invokeCommand. Afterwards it blocks until R exits, records the exit code and stops the
	 * stdin, stderr and result threads.
	 */
	@Override
	public void run() {
		synchronized(startObject) {
			if (started) {
				return;
			}
		}
		synchronized (startObject) {
			started=true;
			String cmd = RPath.getAbsolutePath();
			cmd+=" "+params;
			
			try {
				log.debug("start cmd: "+cmd);
				// Runtime.exec(String) splits the string on whitespace into program and arguments.
				process = Runtime.getRuntime().exec(cmd);
				
				// The result reader follows outFile, which the sink() wrapper of each command
				// writes into.
				resOut=new OutputReader(outFile, "results", true);
				stderr = new OutputReader(process.getErrorStream(), "stderr", true);
				stdin = new InputWriter(process.getOutputStream());
				stdout = new OutputReader(process.getInputStream(), "stdout", false);
				
				resOut.start();
				stdout.start();
				stderr.start();
				stdin.start();
				log.debug("wait for terminate of "+cmd);
				
			} catch (IOException e) {
				// A failed launch becomes an unchecked exception on the session thread.
				throw new RuntimeException("i/o error: "+e.getMessage()+" while running: "+cmd);
			}
			started=true;
			startObject.notify();
			
		}
		
		
		try {
			// Blocks this thread until the R process exits.
			errcode = process.waitFor();
			
			stderr.stopped=true;
			
			stdin.stopped=true;
			resOut.stopped=true;
		} catch (InterruptedException e) {
			
		}
		
		

	}
	
	
	/**
	 * "$$" plus 20 random chars plus "$$", fixed per session; its appearance at the end of the
	 * result file marks a finished command.
	 */
	String token;
	
	boolean useCommandFile=false;

	/**
	 * Read by destroy(); when true, destroy leaves the command file in place.
	 */
	boolean saveCommandFile = false;
	
	/**
	 * Replaced by gotResponse after each completed command; do not keep references to an old
	 * value.
	 */
	public File outFile;
	
	/**
	 * Order matters. The temp files and token must exist before start(), because run opens outFile
	 * and invokeCommand uses the token. The first invokeCommand waits for the process to start. It
	 * raises max.print so that long results print in full rather than being cut off.
	 */
	public Rsession() {
		try {
			commandFile= File.createTempFile("commands.", ".R");
			commandFile.deleteOnExit();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create temporary command file "+commandFile.getAbsolutePath());
		}
		try {
			outFile=File.createTempFile("Rout", ".out");
			outFile.deleteOnExit();
			outFile.createNewFile();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create temporary output file"+this.outFile.getAbsolutePath());
		} 
		// A fresh random token per session keeps one session's marker distinct from another's.
		token = "$$"+StringUtils.generateRandomString(20)+"$$";
		this.start();
		
		activeSessions.add(this);
		this.invokeCommand("options(\"max.print\"=999999999)");
		log.debug("initing new Rsession now there are "+activeSessions.size()+" parallel ones");
	}
	
	
	
	/**
	 * Filled by init from r.config once per class load and shared by all sessions.
	 */
	static File RPath=null;
	static File RscriptPath=null;
	static File RscriptsWd=null;
	static String params="";	
	
	/**
	 * Same as the four-argument version with the executable check on.
	 */
	static File getPath(Properties p, String key, File cfile) {
		
		return getPath(p, key, cfile, true);
	}
	
	/**
	 * A value starting with the file separator or containing ":/", such as C:/R/bin/R, is used as
	 * a path directly. Otherwise ConfigFileGetter is tried with the parent directory name and file
	 * name, so "bin/R" looks up ("bin", "R") and that result is returned directly. A bare "R" has
	 * no parent, so its NullPointerException leads to the fallback getFile("", "R").
	 */
	public static File getPath(Properties p, String key, File cfile, boolean check_executable) {
		String path = (String)p.get(key);
		if (path == null) {
			throw new RuntimeException(key+" path not found in "+cfile.getAbsolutePath());
		}
		
		File rv=null;
		if (path.length() > 0 && (path.charAt(0)==File.separatorChar || path.contains(":/"))){
			rv=new File(path);
		} else {
			
			try {
				File testf = new File(path);
				
				return ConfigFileGetter.getFile(Rsession.class, testf.getParentFile().getName(), testf.getName());
			
			} catch (Exception e) {
				try {
					rv = ConfigFileGetter.getFile("", path);
				} catch (ConfigFileGetter.ConfigFileNotFound cfne) {
					throw new RuntimeException(key+" : "+path+" not found", cfne);
				}
			}
				
				
		}
		// Only reached for absolute paths and the fallback lookup: the file must exist and, when
		// check_executable is set, be executable.
		if (!rv.exists()) {
			throw new RuntimeException(key+" : "+rv.getAbsolutePath()+" not found");
		}
		if (check_executable && !rv.canExecute()) {
			throw new RuntimeException(key+" : "+rv.getAbsolutePath() +" cannot execute");
		}
		return rv;
	}
	
	
	/**
	 * Runs once, from the static initializer; later calls return because RPath is set. The "R" key
	 * is required and resolved through getPath. Rparams is appended to the launch command line.
	 */
	public static void init(){
		if (RPath != null) {
			return;
		}
		
		try {
			File cfile = ConfigFileGetter.getConfigFile(Rsession.class, "r.config");
			Properties p = new Properties();
			
			p.load(new FileReader(cfile));
			
			
			RPath=getPath(p, "R", cfile);
				
				
		
			params =""+p.get("Rparams");
		} catch (IOException ex) {
			throw new RuntimeException("i/o error: "+ex.getMessage()+" while loading configs for plotting", ex);
		} catch (ConfigFileGetter.ConfigFileNotFound e) {
			throw new RuntimeException(e);
		}
		
		
	}
	
	
	/**
	 * These five are created by run and stay null until the session thread has started the
	 * process.
	 */
	OutputReader resOut=null;
	Process process = null;
	OutputReader stderr = null;
	OutputReader stdout = null;
	InputWriter stdin = null;
	
	/**
	 * Exit code of the R process, stored by run once it terminates.
	 */
	int errcode=0;
	
	/**
	 * Static and public, so changing it affects every session's default-timeout calls.
	 */
	public static int default_timeout = 2000;
	
	public void assign(String variableName,String command){
		// Always uses file mode, so the command file is overwritten with this assignment.
		this.invokeCommand(variableName+" <- "+command, default_timeout,true);
	}
	
	/**
	 * The primitive-array overloads only adapt their input to an iterator for the Iterator
	 * version.
	 */
	public void assignVector(String variableName, float[] values) {
		assignVector(variableName, CollectionIterator.getIterator(values));
	}
	public void assignVector(String variableName, int[] values) {
		assignVector(variableName, CollectionIterator.getIterator(values));
	}
	public void assignVector(String variableName, double[] values) {
		assignVector(variableName, CollectionIterator.getIterator(values));
	}
	
	
	public void assignVector(String variableName, Collection values) {
		assignVector(variableName, values.iterator());
	}
	
	public void assignVector(String variableName, Object[] values) {
		assignVector(variableName, new CollectionIterator(values));
	}
		
	public void assignVector(String variableName,Iterator values){
		long start = System.currentTimeMillis();
		String command = getAssignVectorCommand(variableName, values);
		long commandBuild = System.currentTimeMillis();
		this.invokeCommand(command);
		log.trace("building command took: "+(commandBuild - start)+" overall: "+(System.currentTimeMillis() - start));
	}
	/**
	 * Builds R source only, without contacting R. For example "b" with integers 1 and 4 gives
	 * "b<-c(1, 4)"; doubles are formatted as in c.
	 */
	public static String getAssignVectorCommand(String variableName,Iterator values){
		
		
		return variableName+"<-"+c(values);
		
		
	}
	
	
	public static String c(Iterator values) {
		// Doubles are written in scientific notation with three decimals; for example 0.5 becomes
		// 5.000e-01.
		return c(values, "%.3e");
	}
	
	
	/**
	 * null becomes R's NA, Double and Float use the given format (three decimals by default), and
	 * any other object uses toString.
	 */
	public static String getRdouble(Object o) {
		return getRdouble(o, "%.3f");
	}
	public static String getRdouble(Object o, String doubleFormat) {
		String obj=null;
		if (o == null) {obj="NA";}
		else if (o instanceof Double || o instanceof Float) {
			obj = String.format(doubleFormat, o);
		}
		else {
			obj =  o.toString();
		}
		return obj;
	}
	
	public static  String c(Iterator values, String doubleFormat) {
		
		// Sets the JVM-wide default locale, so String.format writes '.' as the decimal separator
		// that R parses.
		Locale.setDefault(Locale.ENGLISH);
		StringBuffer command = new StringBuffer();
	
		
		command.append("c(");
		
		while (values.hasNext()) {
			Object o = values.next();
			
			String obj = getRdouble(o, doubleFormat);
			
			// A length of 2 means only "c(" has been written, so the first element gets no leading
			// comma. For example 1.5, null, 2 gives "c(1.500e+00, NA, 2)", and no elements give
			// "c()".
			if (command.length()==2) {
				command.append(obj);
			} else {
				command.append(", "+obj);
			}
		}
		command.append(")");
		return command.toString();
	}
	
	public static String c(Collection values) {
		if (values == null) {
			// A null collection becomes a single NA.
			return "c(NA)";
		}
		return c(values.iterator());
	}
	public static String c(Object[] values) {
		return c(new CollectionIterator(values));
	}
	
	/**
	 * Each element is written as a quoted R string; for example a and b"c give c("a", "b\"c").
	 */
	public static String cString(Iterator<String> values) {
		Logger log = LogConfig.getLogger();
		StringBuffer command = new StringBuffer();
		
		while (values.hasNext()) {
			Object o=values.next();
			
			String obj =o==null ? "NA" : o.toString();
			log.trace("command: "+command+" "+obj);
			if (command.length()==0) {
				command.append("c("+quote(obj));
			} else {
				command.append(", "+quote(obj));
			}
		}
		command.append(")");
		return command.toString();
	}
	
	public static String cString(Collection<String> values) {
		return cString(values.iterator());
	}
	
	public static String cString(String[] values) {
		return cString(new CollectionIterator(values));
	}
	
	
	/**
	 * values is indexed [column][row]. Each column is first assigned to a temp variable, then
	 * combined with data.frame and the row names. The original column names are set next, since
	 * data.frame names columns after the temp variables, and the temps are removed. Non-word chars
	 * become underscores in temp names; for example df with column p-value uses df_p_value.
	 */
	public static String getAssignDataFrameCommand(String variableName, Object[][] values, String[] colnames, String[] rownames) {
		StringBuffer command = new StringBuffer();
		StringBuffer commandDF = new StringBuffer();
		commandDF.append(variableName+"<- data.frame(");
		String[] tmpColnames=new String[colnames.length];
		for (int col=0;col<colnames.length;col++) {
			String colName = variableName+"_"+colnames[col].replaceAll("\\W", "_");
			tmpColnames[col]=colName;
			command.append(getAssignVectorCommand(colName, new CollectionIterator(values[col]))+";\n");
			commandDF.append(colName +",");
		}
		commandDF.append("row.names="+cString(rownames)+");\n");
		
		command.append(commandDF.toString());
		command.append("colnames("+variableName+")<-"+cString(colnames)+";\n");
		for (String tmpCn : tmpColnames) {
			command.append("rm("+tmpCn+");\n");
		}
		
		return command.toString();
	}
	 
	/**
	 * Sends the whole generated script as one command.
	 */
	public void assignDataFrame(String variableName, Object[][] values,String[] colnames,String[] rownames){
		String command=getAssignDataFrameCommand(variableName, values, colnames, rownames);
		log.debug(command);
		this.invokeCommand(command);
	}
	
	
	/**
	 * Each Vector is one row. Each row goes to R in its own assignVector call, and the rows are
	 * then combined with rbind. A null rownames list becomes V0, V1 and so on. values and rownames
	 * must not be empty, because the first element of each is taken without a check. Rows stop at
	 * the shorter of the two.
	 */
	public void assignDataFrame(String variableName,Collection<Vector> values, Collection<String> rownames, Collection<String> colnames) {
		if (rownames == null) {
			rownames=new Vector<String>();
			for (int i=0;i<values.size(); i++) {
				rownames.add("V"+i);
			}
		}
		StringBuffer command = new StringBuffer();
		
		
		
		command.append(variableName+"<- rbind(");
		String[] tmpRownames=new String[rownames.size()];
		
		int row=0;
		Iterator<Vector> itValues = values.iterator();
		Iterator<String> it_rown = rownames.iterator();
			
		Vector current_row = itValues.next();
		String current_rowname = it_rown.next();
		
		String rowName=variableName+"_"+current_rowname.replaceAll("\\W", "_");
		tmpRownames[row] = rowName;
		assignVector(rowName, current_row);
		command.append(rowName);
			
		
		while (itValues.hasNext() && it_rown.hasNext()) {
			row++;
			current_row = itValues.next();
			current_rowname = it_rown.next();
			
			rowName=variableName+"_"+current_rowname.replaceAll("\\W", "_");
			tmpRownames[row] = rowName;
			assignVector(rowName, current_row);
			command.append(","+rowName);
			
		}
		command.append(")");
		
		log.debug(command.toString());
		// rbind, colnames and rownames are sent in file mode, each overwriting the command file.
		this.invokeCommand(command.toString(), true);
		if (colnames!=null) {
			this.invokeCommand("colnames("+variableName+")<-"+cString(colnames), true);
		}
		this.invokeCommand("rownames("+variableName+")<-"+cString(rownames), true);
		
		for (String tmpCn : tmpRownames) {
			this.invokeCommand("rm("+tmpCn+")");
		}
		
	}
	
	/**
	 * Row names are the union across all columns, so a cell missing from a column becomes null and
	 * then NA. The rows array is rewritten for each column in the same order, because the
	 * unchanged HashSet iterates the same way each time.
	 */
	public void assignDataFrame(String variableName, HashMap<String, HashMap<String, Object>> colname2rowname2value) {
		Set<String> colnames = colname2rowname2value.keySet();
		HashSet<String> rownames = new HashSet<String>();
		for (String colname : colnames) {
			rownames.addAll(colname2rowname2value.get(colname).keySet());
		}
		Object[][] values = new Object[colnames.size()][rownames.size()];
		
		String[] cols=new String[colnames.size()];
		String[] rows =new String[rownames.size()];
		
		int i=0;
		for (String c : colnames) {
			int j=0;
			cols[i]=c;
		
			for (String r : rownames) {
				
				rows[j]=r;
				values[i][j]=colname2rowname2value.get(c).get(r);
				j++;
			}
			i++;
		}
		assignDataFrame(variableName, values, cols, rows);
	}
	
	public static Object[][] convertTo2DArray(Collection<Pair<Pair<String, String>, Object>> colname2rowname2value, Vector<String> colnames, Vector<String> rownames) {
		return convertTo2DArray(colname2rowname2value, colnames, rownames, null);
	}
	
	/**
	 * Two passes. The first numbers columns and rows in order of first appearance. The second
	 * fills the names and values, and a later duplicate cell overwrites an earlier one. Callers
	 * pass empty vectors, which setSize pads with nulls. For example ((a,x),1), ((b,x),2),
	 * ((a,y),3) gives columns a,b, rows x,y, values[0]={1,3} and values[1]={2,defaultValue}.
	 */
	public static Object[][] convertTo2DArray(Collection<Pair<Pair<String, String>, Object>> colname2rowname2value, Vector<String> colnames, Vector<String> rownames, Object defaultValue) {
		Logger log = LogConfig.getLogger();
		
		int ncol=0;
		HashMap<String, Integer> col2index = new HashMap<String, Integer>();
		
		int nrow=0;
		HashMap<String, Integer> row2index = new HashMap<String, Integer>();
		
		for (Pair<Pair<String, String>, Object> pp : colname2rowname2value) {
			Pair<String, String> names = pp.getFirst();
			String colname = names.getFirst();
			if(!col2index.containsKey(colname)) {
				col2index.put(colname, ncol);
				ncol++;
			}
			
			
			String rowname = names.getSecond();
			if (!row2index.containsKey(rowname)) {
				row2index.put(rowname, nrow);
				nrow++;
				
			} 
			
			
		}
		
		colnames.setSize(ncol);
		rownames.setSize(nrow);
		
		log.info("convert22D %d x %d", nrow, ncol);
		Object[][] values = new Object[ncol][nrow];
		
		
		
		for (int i=0;i<ncol; i++) {
			for (int j=0;j<nrow;j++) {
				// Cells that no pair mentions keep defaultValue, which is null in the
				// three-argument overload and becomes NA in R.
				values[i][j] = defaultValue;
			}
		}
		
		
		
		for (Pair<Pair<String, String>, Object> pp : colname2rowname2value) {
			Pair<String, String> names = pp.getFirst();
			String colname = names.getFirst();
			int indCol = col2index.get(colname);
			
			if (colnames.get(indCol) ==null) {
				colnames.setElementAt(colname, indCol);
			}
			String rowname = names.getSecond();
			int indRow = row2index.get(rowname);
			
			if (rownames.get(indRow) ==null) {
				rownames.setElementAt(rowname, indRow);
			}
			log.info("%s:%d, %s:%d = %s", rowname, indRow, colname, indCol, pp.getSecond());
			values[indCol][indRow] = pp.getSecond();
			
			
		}
		log.info("colnames: %s rownames: %s", colnames, rownames);
		return values;
	}
	
	public void assignDataFrame(String variableName, Collection<Pair<Pair<String, String>, Object>> colname2rowname2value) {
		Vector<String> colnames = new Vector<String>();
		Vector<String> rownames=new Vector<String>();
		// The two vectors are filled by convertTo2DArray and then passed on as arrays.
		Object[][] values = convertTo2DArray(colname2rowname2value, colnames, rownames);
		assignDataFrame(variableName, values, colnames.toArray(new String[colnames.size()]), rownames.toArray(new String[rownames.size()]));
	}
	
	/**
	 * Builds R source only. The vector assignments come first, then list(...), names() and rm() of
	 * the temps. For example "L" with [1.0] and [2.0,3.0] and no names gives L_V0 and L_V1, then
	 * L<- list(L_V0,L_V1), names(L)<-c("V0", "V1"), and two rm calls. values must not be empty.
	 */
	public static String getAssignListOfListCommand(String variableName,Collection<Vector<Double>> values, Collection<String> listnames) {
		if (listnames == null) {
			listnames=new Vector<String>();
			for (int i=0;i<values.size(); i++) {
				listnames.add("V"+i);
			}
		}
		StringBuffer command = new StringBuffer();
		StringBuffer assignments=new StringBuffer();
			
		command.append(variableName+"<- list(");
		String[] tmpListnames=new String[listnames.size()];
		
		int row=0;
		Iterator<Vector<Double>> itValues = values.iterator();
		Iterator<String> it_listn = listnames.iterator();
			
		Vector<Double> current_list = itValues.next();
		String current_listname = it_listn.next();
		
		String listName=variableName+"_"+current_listname.replaceAll("\\W", "_");
		tmpListnames[row] = listName;
		
		row++;
			
		assignments.append(getAssignVectorCommand(listName, current_list.iterator())+";\n");
		command.append(listName);
			
		
		while (itValues.hasNext() && it_listn.hasNext()) {
		    
			
			current_list = itValues.next();
			current_listname = it_listn.next();
			
			listName=variableName+"_"+current_listname.replaceAll("\\W", "_");
			tmpListnames[row] = listName;
			row++;
			assignments.append(getAssignVectorCommand(listName, current_list.iterator())+";\n");
			command.append(","+listName);
			
		}
		command.append(");\n");
		command.append("names("+variableName+")<-"+cString(listnames)+";\n");
		for (String tmpCn : tmpListnames) {
			command.append("rm("+tmpCn+");\n");
		}
			
		return assignments.toString()+command.toString();
	}
	
	public void assignListOfLists(String variableName,Collection<Vector<Double>> values, Collection<String> listnames) {
		this.invokeCommand(getAssignListOfListCommand(variableName, values, listnames));
	}
	
	public static String readTableParams="quote=\"\",sep=\"\\t\"";
	@Deprecated
	public void assignVectorFile(String variableName,Collection values){
		
		try {
			File tmpFile = File.createTempFile(variableName, "_assign");
			
			PrintWriter pw = new PrintWriter(new FileWriter(tmpFile));
			for (Object o : values) {
				pw.println(o.toString());
			}
			pw.close();
			this.invokeCommand(variableName+"<-read.table(file=\""+wescape(tmpFile.getAbsolutePath())+"\""+readTableParams+")");
			tmpFile.delete();
		} catch (IOException e) {
			ExceptionManager.throwRuntimeException("unable to create or write to temporary file ");
		}
		
	}
	
	
	/**
	 * Asks R for the column count first, so this costs two round trips. The row is appended with
	 * rbind in file mode, after checking that the column count equals the number of values.
	 */
	public void addRow(String variable, Collection values) {
		double ncol = getSingleDoubleResult("ncol("+variable+")", default_timeout);
		if (ncol != values.size()) {
			ExceptionManager.throwRuntimeException(variable+" has "+ncol+" columns, but there were "+values.size()+" values given: "+values);
		}
		this.invokeCommand(variable+"<-rbind("+variable+", "+c(values)+")", true);
	}
	
	/**
	 * Same as addRow, but checks nrow and appends a column with cbind.
	 */
	public void addColumn(String variable,Collection values) {
		double nrow = getSingleDoubleResult("nrow("+variable+")", default_timeout);
		if (nrow != values.size()) {
			ExceptionManager.throwRuntimeException(variable+" has "+nrow+" rows, but there were "+values.size()+" values given");
		}
		this.invokeCommand(variable+"<-cbind("+variable+", "+c(values)+")", true);
	}
	
	/**
	 * Returns an R index expression without calling R; for example ("df", 2) gives "df[,2]", which
	 * R reads 1-based.
	 */
	public String selectColumn(String variable,int column) {
		return variable+"[,"+column+"]";
	}
	public String selectRow(String variable,int row) {
		return variable+"["+row+",]";
	}
	
	public void readTable(File data, String variableName, String parameters) {
		this.invokeCommand(variableName+"<-read.table("+quote(wescape(data.getAbsolutePath()))+","+parameters+")");
	}
	
	public void writeTable(File data, String variableName, String parameters) {
		this.invokeCommand("write.table("+variableName+", file="+quote(wescape(data.getAbsolutePath()))+", "+parameters+")");
	}
	
	/**
	 * Matches an optional leading index that R prints before vector output, such as "[1] " or "
	 * [12] ". Because the whole group is optional, find() succeeds on every line, possibly with an
	 * empty match.
	 */
	static Pattern lineNumber = Pattern.compile("^(\\s*"+Pattern.quote("[")+".+?"+Pattern.quote("]")+" +)?");
	
	
	/**
	 * Splits on runs of spaces only, not tabs.
	 */
	static Pattern elementSep = Pattern.compile(" +");
	
	public  Vector<Double> getDoubleResult(String command) {
		return getDoubleResult(command, default_timeout);
	}
		
	/**
	 * Runs the command without file mode and collects printed elements. Lines that are a suffix of
	 * the command, which includes empty lines, are skipped, as are lines starting with ">". The
	 * index prefix is removed, the rest is split on spaces and double quotes are stripped. For
	 * example [1] "a" "b" gives a and b. Leading spaces can yield "" elements.
	 */
	public  Vector<String> getStringResult(String command, int max_timeout) {
		String commandResult=this.invokeCommand(command, max_timeout, false);
		if (commandResult == null) {
			ExceptionManager.throwRuntimeException("Command \""+command+"\" took more than the specified timeout ("+max_timeout+")");
		}
		
		
		String[] lines = commandResult.split("\n");
		
		Vector<String> result = new Vector<String>();
		for (String line : lines) {
		
			if (command.endsWith(line) ||line.startsWith(">")) {continue;}
			
			Matcher matchLn = lineNumber.matcher(line);
			
			if (matchLn.find()) {
					
			
				String woLineNumber = matchLn.replaceAll("");
				
				String[] elements = elementSep.split(woLineNumber);
				
				for (int i=0;i<elements.length;i++) {
					result.add(elements[i].replace("\"", ""));
				}
			} 
			
			
		}
		
		return result;
	}
	
	/**
	 * Expects R's printout of a named vector: a line of names followed by a line of values,
	 * repeated. For example "  a   b" then "1.0 2.0" gives a=1.0 and b=2.0. A count mismatch
	 * throws, a duplicate name keeps its last value, and a trailing names line without values is
	 * dropped.
	 */
	public HashMap<String, String> getNamedStringResult(String command, int max_timeout) {
		HashMap<String, String> name2res = new HashMap<String, String>();
		String commandResult=this.invokeCommand(command, max_timeout, false);
		if (commandResult == null) {
			ExceptionManager.throwRuntimeException("Command \""+command+"\" took more than the specified timeout ("+max_timeout+")");
		}
		
		
		String[] lines = commandResult.split("\n");
		String[] names=null;
		String[] values=null;
		log.info("got result: "+commandResult);
		for (String line : lines) {
			
			if (command.endsWith(line) ||line.startsWith(">")) {continue;}
			
			Matcher matchLn = lineNumber.matcher(line);
			
			if (matchLn.find()) {
					
			
				// The extra replaceFirst removes leading spaces, so names lines indented by R do
				// not produce an empty first name.
				String woLineNumber = matchLn.replaceAll("").replaceFirst("^ +", "");
				
				// named vectors are printed as alternating lines of names and values
				if (names == null) {
					
					names=elementSep.split(woLineNumber);
				} else if (values == null) {
					
					values = elementSep.split(woLineNumber);
					if (values.length !=  names.length) {
						ExceptionManager.throwRuntimeException("number of names ("+names.length+")is not equal to number of values ("+values.length+")");
					}
					for (int i=0;i<values.length;i++) {
						name2res.put(names[i], values[i]);
					}
					names=null;
					values=null;
					
				}
			} 
			
			
		}
		
		return name2res;
	}
	
	/**
	 * Empty elements from getStringResult are skipped. Each element goes through
	 * getRdouble(String), so R's Inf, -Inf, NA and NaN are accepted. Any other unparsable text is
	 * reported together with all string results.
	 */
	public Vector<Double> getDoubleResult(String command, int max_timeout) {
		Vector<Double> result = new Vector<Double>();
		Vector<String> sresults = getStringResult(command, max_timeout);
		for (String element : sresults) {
			if (element.equals("")) {continue;}
		
			try {
				result.add(getRdouble(element));
			} catch (NumberFormatException nfe) {
				throw new FRuntimeException("number parsing error at parsing R-result element: >%s< string results: %s", element, sresults);
			}
		}
		
		return result;
	}
	public HashMap<String, Double> getNamedDoubleResult(String command, int max_timeout) {
		HashMap<String, String> s2s = getNamedStringResult(command, max_timeout);
		// Keys are kept and each value string is parsed with getRdouble(String).
		return ObjectGetter.transformMap(s2s, s->s, (d_r)-> {return getRdouble(d_r);});
		
	}
	
	/**
	 * Maps R's printed special values to Java doubles; anything else goes to Double.parseDouble,
	 * which throws NumberFormatException.
	 */
	public static double getRdouble(String d) {
		if (d.equals("Inf")) {
			return Double.POSITIVE_INFINITY;
		}
		if (d.equals("-Inf")) {
			return  Double.NEGATIVE_INFINITY;
		}
		
		if (d.equals("NaN") || d.equals("NA")) {
			return  Double.NaN;
		} 
		return Double.parseDouble(d);
	}
	
	/**
	 * More than one value throws through ExceptionManager. An empty result makes get(0) throw.
	 */
	public double getSingleDoubleResult(String command, int max_timeout) {
		Vector<Double> result = getDoubleResult(command, max_timeout);
		if (result.size() > 1) {
			ExceptionManager.throwRuntimeException("Command \""+command+"\" returns "+result.size()+" double even though only one is expected");
		}
		return result.get(0);
	}
	
	/**
	 * Wraps in double quotes and escapes backslashes and quotes; for example a"b\c becomes
	 * "a\"b\\c".
	 */
	public static String quote(String in) {
		StringBuilder sb = new StringBuilder(in.length()+2);
		sb.append('"');
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c == '\\' || c == '"') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}
	public static String unquote(String in) {
		// Removes one surrounding pair of double quotes without undoing any escapes inside.
		if (in.startsWith("\"") && in.endsWith("\"")) {
			return in.substring(1, in.length()-1);
		}
		return in;
	}
	
	public static String getRbool(boolean bool) {
		if (bool) {
			return "TRUE";
		} else {
			return "FALSE";
		}
	}
	
	/**
	 * Accepts exactly T, TRUE, F or FALSE; any other text goes to
	 * ExceptionManager.throwRuntimeException.
	 */
	public static boolean getJavaBool(String rbool) {
		if (rbool.equals("T") || rbool.equals("TRUE")) {
			return true;
		} 
		if (rbool.equals("F") || rbool.equals("FALSE")) {
			return false;
		} 
		
		ExceptionManager.throwRuntimeException("unable to parse R boolean: "+rbool);
		return false;
	}
	
	public DataTable getTableResult(String cmd) {
		return getTableResult(cmd, default_timeout);
		
	}
	/**
	 * grabs a data table as called by some command line (e.g. <code>unique()</code>)
	 */
	public DataTable getTableResult(String cmd, int timeout) {
		// Lines starting with whitespace are header lines and add column names after "column", the
		// row-label column. The other lines are data rows: number-like tokens become doubles, the
		// rest stay strings. R wraps a wide table into blocks, each with its own header line. When
		// a header line follows data, rows becomes the row count seen so far. Later lines then
		// append their values, without the label, to row count % rows.
		String out = this.invokeCommand(cmd, timeout);
		String[] lines = out.split("\n");
		Vector<ObjectGetter> data = new Vector<ObjectGetter>();
		Vector<String> header = new Vector<String>();
		header.addElement("column");
		int count = 0;
		int rows=0;
		
		// Accepts an optional minus, digits, an optional fraction and an optional exponent such as
		// e-3.
		String digits = "-?\\d+\\.?\\d*(e-?\\d+)?";
		
		for (String line : lines) {
			
			String[] sp = line.split("\\s+", -1);
			if (sp[0].length() == 0) {
				if (count > 0 && rows == 0) {
					rows=count;
				}
				
				for (int i = 1; i < sp.length; i++) {
					header.add(sp[i]);
				}
			} else {
				ObjectGetter og = rows > 0 ? data.get(count%rows) : new ObjectGetter();
				for (String s : sp) {
					// Reference comparison on purpose: it skips exactly the first token, the row
					// label, once rows are known.
					if (rows <= 0 || s != sp[0]) {
						if (s.matches(digits)) {
							og.add(getRdouble(s));
						} else {
							og.add(s);
						}
					}
				}
				if (rows == 0) {data.add(og);}
				count++;
			}
			
		}
		// Only the first row is checked against the header count.
		if (header.size() != data.firstElement().getDataLength()) {
			ExceptionManager.throwRuntimeException("There have to be the same number of headers as data, maybe the headers contain spaces?");
		}
		DataTable.HeaderGetterManager<ObjectGetter> hgm = new DataTable.HeaderGetterManager<ObjectGetter>();
		for (int i=0; i< header.size();i++) {
			// Each getter captures its own copy of the column index.
			int ii= i;
			hgm.add(header.get(i), (og)->{return og.get(ii);});
		}
		return DataTable.buildTable(data, hgm);
	}
	
	static {
		// Loads the R configuration when the class loads. A failure here surfaces as
		// ExceptionInInitializerError.
		init();
	}
	

	
	/**
	 * With switch i, it builds a 10x20 random data frame and then sends each stdin line to R with
	 * a 2000 ms timeout until end of input. It finally destroys the session and waits two seconds.
	 * Without the switch it runs a fixed sequence of example commands and keeps the command file.
	 */
	public static void main(String[] args) throws Exception {
		SimpleOptionParser cmd = new SimpleOptionParser("i");
		cmd.setSwitches("i");
		LogConfig lc = new LogConfig();
		
		if (!OptionParser.parseParams(args, true, true, true, cmd, lc)) {
			return;
		}
		
		Logger log = LogConfig.getLogger();
		
		if (cmd.isSet("i")) {
			Rsession session= new Rsession();
			Vector<Vector> df= new Vector<Vector>();
			
			for (int r=0; r< 10; r++) {
				Vector<Double> v = new Vector<Double>();
				for (int c=0;c<20;c++) {
					v.add(Math.random());
				}
				df.add(v);
			}
			
			session.assignDataFrame("df", df, null, null);
			
			
			
			
			BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
			
			String line = null;
			System.out.println("start of interactive mode");
			while ((null != (line = bfr.readLine()))) {
				String rv = session.invokeCommand(line, 2000);
				if (rv != null) {
					log.info("got response: >\n"+rv+"\n----------\n");
				}
				
			}
			session.destroy();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
		} else{
			Rsession session = new Rsession();
			session.setUseCommandFile(false);
			System.out.println(session.invokeCommand("plot(1:3);source(\"/home/users/jdoe/workspace/EWMS/web/plotRscripts/utils.R\");getAxesCoordinates()"));
			System.out.println("result is: "+session.invokeCommand("m<-5", 1000));
			
			
			System.out.println("result is: "+session.invokeCommand("m", 1000));
			
			System.out.println("result is: "+session.invokeCommand("matrix(1:9,ncol=3)", 1000));
			
			
			session.invokeCommand("a<-1", 2000, true, true);
			
			session.invokeCommand("1+1", true, true);
			
			session.assign("a", "1*5");
			Vector<Integer> b = new Vector<Integer>();
			b.add(1);
			b.add(4);
			session.assignVector("b", b);
			Vector<Vector> df= new Vector<Vector>();
			
			for (int r=0; r< 10; r++) {
				Vector<Double> v = new Vector<Double>();
				for (int c=0;c<20;c++) {
					v.add(Math.random());
				}
				df.add(v);
			}
			
			session.assignDataFrame("df", df, null, null);
			session.addRow("df", df.get(0));
			Vector<Double> res = session.getDoubleResult("a+b", default_timeout);
			
			for (double d : res) {
				System.out.println(d);
			}
			
			
			session.invokeCommand("v<-rnorm(100, 0, 3);names(v)<-LETTERS[runif(100, 1, 26)];", 1000);
			HashMap<String, Double> name2val = session.getNamedDoubleResult("v", 5000);
			
			System.out.println(name2val);
			
			session.saveCommandFile(new File("/tmp/command.R"));
			
			session.destroy(true);
		}
		
		
	}
	
	/**
	 * invokeCommand passes its timeout in milliseconds as limit and null as reason.
	 */
	public static interface TimeOutHandler {
		public void handle(int limit, String reason);
	}
	/**
	 * Receives a warning line, or the whole stderr text for errors.
	 */
	public static interface Handler {
		public void handle(String message);
	}
	/**
	 * Receives one stderr line at a time.
	 */
	public static interface Listener {
		public void listen(String line);
	}
	
	

	
}
