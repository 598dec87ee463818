/*
 * Runs a console that loads a chosen class from compiled class files and invokes its main in a
 * fresh thread, so changed classes can be run again in the same JVM. main stores the class name,
 * parameters and reload package prefixes on the server object, reading them first from arguments
 * and then from stdin commands. reload() wakes the server thread, which builds a new Reloader,
 * marks the target class and each cached class matching a prefix as stale, and starts a
 * ReloadThread. c2mod and c2class are shared by every Reloader, so classes not marked stale come
 * back as already loaded.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class StaticMemoryTester extends Thread
{
	public static HashMap<String,Object> registry = new HashMap<String,Object>();
	
	/**
	 * Maps a class name to the time it was last defined. Setting an entry to 0 forces the next
	 * Reloader to define that class again.
	 */
	HashMap<String,Long> c2mod = new HashMap<String,Long>();
	HashMap<String,Class> c2class = new HashMap<String,Class>();
	
	public class Reloader extends ClassLoader 
	{
	   ClassLoader parent;
	  
	   Reloader( ClassLoader parent) 
	   {
		  super(parent);
		  this.parent = parent;
	   }
	  
	   File getClassFile( String className)
	   {
		   return new File( basePath+"/" + className.replaceAll("\\.", "/") + ".class");
	   }
	  
	  @Override
	   public Class<?> loadClass( String s) throws ClassNotFoundException 
	   {
		  File f = getClassFile( s);
		  if (!f.exists()) return parent.loadClass( s);
		  long current = System.currentTimeMillis();
		  Long old = c2mod.get(s);
		  
		  boolean reload = old==null ||old<f.lastModified();

		  System.err.println("test: "+ s+" file: "+f.getAbsolutePath());
		  System.err.println("old: "+old+" last modified: "+f.lastModified()+" reload: "+reload);

		   if (!reload) 
		   {
			   return c2class.get(s);
		   }
			 
		  // The load time, not the file time, is stored, so a file written after this load
		  // compares as newer.
		  c2mod.put(s,current);
		  System.err.println("will load class " + s);
		  Class cz = loadClass( s, f);
		  c2class.put( s, cz);
		  return cz;
	   }
	  
	   /**
	    * If reading the file fails, this falls back to the normal delegating lookup. If that also
	    * fails, it prints the read error and returns null.
	    */
	   public Class<?> loadClass( String s, File f) throws ClassNotFoundException 
	   {
		  try 
		  {
			 byte[] bytes = loadClassData( f);
			 Class cz = defineClass( s, bytes, 0, bytes.length);
			 resolveClass( cz);
			 return cz;
		  }catch (IOException ioe) 
		  { 
			  try 
			  { 
				  return super.loadClass( s);
			  } catch (ClassNotFoundException e) 
			  {
				  ioe.printStackTrace( System.out); 
			  } 
		  } 
		  return null;
	   }
	  
	   private byte[] loadClassData( File f) throws IOException 
	   {
		  int size = (int) f.length();
		  byte buff[] = new byte[size];
		  FileInputStream fis = new FileInputStream( f);
		  DataInputStream dis = new DataInputStream( fis);
		  dis.readFully( buff);
		  dis.close();
		  return buff;
	   }
	}
	
	String classname = null;
	/**
	 * main calls setLoader once per classpath root, so the last root enumerated wins.
	 */
	String basePath = null;
	String[] params = new String[0];
	
	public void setLoader(File path)
	{
		basePath = path.getAbsolutePath();
	}
	
	Object reloadObj = new Object();
	class ReloadThread extends Thread 
	{
		Class clazz;
		public ReloadThread(Class cz)
		{
			clazz=cz;
		}
		@Override
		public void run() 
		{
			try 
			{
				System.out.println("will inovoke main from class: "+clazz.getCanonicalName());
				Method m = clazz.getMethod("main", new String[0].getClass());
				// Wrapping params in an Object array passes the String array as main's single
				// argument instead of spreading it as varargs.
				m.invoke( null, new Object[] { params});
			} catch (Exception e) 
			{
				System.out.flush();
				System.err.flush();
				System.err.println("error:" + e.getMessage() + " at loading " + classname + "\n"+ExceptionManager.getStackTrace(e));
			} 
		}
	}
	
	ReloadThread current_thread = null;
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				synchronized (reloadObj) 
				{
					// A notify sent while this thread is not waiting is lost.
					reloadObj.wait();
				}
				
				// A request is dropped while the previous run is alive; it must be stopped first.
				if (current_thread!=null && current_thread.isAlive())
				{
					System.out.println("current execution is running. stop if you want to reload first");
					continue;
				}
				
			System.err.println("will reload main from :"+classname+" params:");
			for (int i=0;i<params.length;i++)
			{
				System.err.println("\t"+params[i]);
			}
			try 
			{
				
				System.out.println("will reload classes got " + c2mod.size()+" in cache");
				Reloader reloader = new Reloader( StaticMemoryTester.class.getClassLoader());
				
				// Forces the target class to reload even if its file is unchanged. Cached names
				// starting with a reload prefix are marked stale the same way, and all other
				// classes stay with the loader that defined them.
				c2mod.put(classname, 0L);
				for (String s:c2mod.keySet())
				{
					String match_pckg = null;
					for (String pckg_name:reload_packages)
					{
						if (s.startsWith(pckg_name))
						{
							match_pckg = pckg_name;
							break;
						}
					}
					if (match_pckg!=null)
					{
						System.out.println("will reload class: "+s+" due to reload rule "+match_pckg);
						c2mod.put(s, 0L);
					}
				}
				
				Class clazz = reloader.loadClass(classname);
				
				current_thread = new ReloadThread(clazz);
				current_thread.start();
				
			} catch (Exception e) 
			{
				System.err.println("error:" + e.getMessage() + " at loading " + classname + "\n"+ExceptionManager.getStackTrace(e));
			} 
			}
		} catch (InterruptedException iex)
		{
			System.err.println("terminate");
			return;
		}
	}
	
	HashSet<String> reload_packages = new HashSet<String>();
	public void reload()
	{
		if (classname==null)
		{
			System.err.println("no class name specified yet!");
			return;
		}
		synchronized (reloadObj)
		{
			reloadObj.notifyAll();
		}
	}
	
	
	public static void main(String [] args) throws Exception
	{
		File outfile = null;
		PrintStream outstream = null;
		PrintStream std_out = System.out;
		boolean auto_reset_stream = false;
		
		StaticMemoryTester server = new StaticMemoryTester();
		
		Enumeration<URL> e = StaticMemoryTester.class.getClassLoader().getResources("");
		while (e.hasMoreElements())
		{
			File f = new File( e.nextElement().toURI().getSchemeSpecificPart());
			System.err.println("set class load path: "+f.getAbsolutePath());
			server.setLoader( f);
		}
		
		Vector<String> script_args = new Vector<String>();
		
		for (int i=0;i<args.length;i++)
		{
			if (args[i].equals("-autoreset"))
			{
				auto_reset_stream = true;
			}
			else if (args[i].equals("-o"))
			{
				System.setOut(outstream = new PrintStream(outfile = new File(args[++i])));
			} else if (args[i].equals("-pckg"))
			{
				server.reload_packages.add(args[++i]);
			} else if (args[i].equals("-args"))
			{
				server.classname = args[++i];
				System.err.printf("will test class: %s\n",server.classname);
				
				// -args takes the class name and every remaining argument as parameters, so it
				// must come last. For example, "-pckg x -args a.B 1 2" gives class a.B with params
				// [1, 2].
				server.params = new String [args.length-(++i)];
				System.err.println("set init params ("+ server.params.length+")");
				int j = 0;
				while (i<args.length)
				{
					System.err.println("\t init param: "+j+":"+args[i]);
					server.params[j] = args[i];
					i++;j++;
				}
			}
		}
		
		// Without -args, the first argument names the class and all the others, flags included,
		// become its parameters.
		if (server.classname==null && args.length>0)
		{
			System.err.printf("will test class: %s\n",args[0]);
			server.classname = args[0];
			
			server.params = new String [args.length-1];
			
			System.err.println("set init params");
			for (int i=1;i<args.length;i++) server.params[i-1]=args[i];
		}
		
		
		server.start();
		
		if (args.length>0) 
		{
			// The pause lets the server thread reach its wait, since an earlier notify would be
			// lost.
			Thread.sleep(100);
			server.reload();
		}
		
		
		BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (null!= (line = bfr.readLine()))
		{
			if (line.equals("r") || line.equals("reload"))
			{
				// With autoreset, the output file is reopened before each reload, and new
				// PrintStream(File) truncates it, so each run starts with an empty file.
				if (auto_reset_stream)
				{
					try
					{
						if (outstream!=null) outstream.close();
						if (outfile!=null) 
						{
							System.err.println("set outfile " + outfile);
							System.setOut(outstream=new PrintStream(outfile));
						}
					} catch (IOException ie)
					{
						System.err.println("error:" + ie.getMessage() + " while resetting output  to " + outfile);
					}
				}
				server.reload();
				continue;				
			}

			String [] sp = line.split("\\s+");

			if (sp[0].equals("autoreset"))
			{
				try
				{
					auto_reset_stream = Boolean.parseBoolean(sp[1]);
				}catch (Exception ee)
				{
					ee.printStackTrace();
				}
			} else 
			if (sp[0].equals("closeout"))
			{
				try
				{
					if (outstream!=null) outstream.close();
				}catch (Exception ie)
				{
					ie.printStackTrace();
				}
			} else if (sp[0].equals("out"))
			{
				System.err.println("will set outstream to " + sp[1]);
				try
				{
					if (sp[1].equals("stdout"))
					{
						if (outstream!=null) outstream.close();
						System.setOut(std_out);
					} else System.setOut(outstream = new PrintStream(outfile = new File(sp[1])));
				} catch (IOException ie)
				{
					System.err.println("error:" + ie.getMessage() + " while setting system out to " + sp[1]);
				}
			} else if (sp[0].equals("pparams"))
			{
				for (int i=0;i<server.params.length;i++)
				{
					System.err.print(server.params[i] + " ");
				}
				System.err.println();
			} else if (sp[0].equals("addpckg"))
			{
				server.reload_packages.add(sp[1]);
				System.err.println("add package: "+sp[1]+" to reload packages("+server.reload_packages.size()+"):\n"+server.reload_packages);
			} else if (sp[0].equals("delpckg"))
			{
				server.reload_packages.remove(sp[1]);
				System.out.println("remove package: "+sp[1]+" to reload packages("+server.reload_packages.size()+"):\n"+server.reload_packages);
			} else if (sp[0].equals("s")||sp[0].equals("stop"))
			{
				if (server.current_thread!=null && server.current_thread.isAlive())
				{
					System.out.println("interrupt current execution...");
					// Thread.stop ends the running main so that the next reload is accepted.
					server.current_thread.stop();
				}
			} else if (sp[0].equals("params"))
			{
				System.err.println("set params...");
				server.params = new String[sp.length-1];
				
				for (int i=1;i<sp.length;i++) server.params[i-1]=sp[i];
				
			} else if (sp[0].equals("class"))
			{
				System.err.println("set classname...");
				server.classname = sp[1];
			}
		}
	}
}
