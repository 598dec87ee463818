/*
 * Maps base names to directories so a file can be named by a (base name, relative path) pair and
 * turned into a File later. Bases are registered one at a time or read from an XML element whose
 * base children give name and path, and getXML writes them back in that form.
 */
package lmu.utils;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class RelativeFileProvider {
	
	
	
	public static final String ELEMNAME = "relfprovider"; 
	public static final String BASENAME = "base"; 
	
	/**
	 * Base name to directory; resolve looks bases up here.
	 */
	HashMap<String, File> bases = new HashMap<String, File>(); 
	
	
	public RelativeFileProvider() {
		
	}
	/**
	 * Each base child supplies its name attribute and a path read by XMLUtils.readPath.
	 */
	public RelativeFileProvider(Element e ) {
		this.bases = ObjectGetter.buildMap(XMLUtils.getChildren(e, BASENAME), _e-> XMLUtils.getAttrib(_e, "name",null, true), _e-> XMLUtils.readPath(_e));
	}
	
	
	/**
	 * Only pairs the two strings; the base need not be registered until the pair is resolved.
	 */
	public UPair<String> getRelativeReference(String base, String path) {
		return UPair.createU(base,path); 
	}
	public File getBase(String name) {
		return bases.get(name);
	}
	
	public void registerBase(String name, File base){
		registerBase(name,base, false); 
	}
	/**
	 * Rejects a name already registered and a path that exists but is not a directory; with create
	 * set, a missing directory is created along with its parents.
	 */
	public void registerBase(String name, File base, boolean create){
		if(null!=bases.get(name)) throw new FRuntimeException("base name: %s is already registered", name); 
		if(base.exists() &&(!base.isDirectory())) {
			throw new FRuntimeException("base: %s is not a directory: %s", name, base.getAbsolutePath());
		}
		bases.put(name, base); 
		if(create && ! base.exists()){
			if(!base.mkdirs()) throw new FRuntimeException("cannot create base: %s at  %s", name, base.getAbsolutePath()); 
		}
	}
		
	/**
	 * Creates all missing ancestors of the resolved file, not the file itself.
	 */
	public void createParentDir(UPair<String> p) {
		File f =  resolve(p);
		File d = f.getParentFile(); 
		if(d.exists()) return; 
		if(! d.mkdirs()) throw new FRuntimeException("could not create parent dir for "+p+" resolved to: "+f.getAbsolutePath()); 
	}
	
	/**
	 * Unlike registerBase, overwrites an existing entry and checks nothing.
	 */
	public void replaceBase(String name, File base) {
		bases.put(name, base);
	}
	
	public Element getXML (){
		Element e= new Element(ELEMNAME); 
		ObjectGetter.apply(bases.entrySet(), _e->{
			Element b= new Element(BASENAME); 
			b.setAttribute("name", _e.getKey());
			// Written as an absolute path, whatever form the base was registered with.
			b.setAttribute("path", _e.getValue().getAbsolutePath());
			e.addContent(b); 
		});
		
		return e; 
	}
	public File resolve(String base_path, String relative_path){
		File base = bases.get(base_path);
		// An unknown base fails with the list of registered names instead of resolving against
		// null.
		if(base==null) throw new FRuntimeException("unknown base file: %s to relative path %s registered base files: %s", base_path, relative_path, bases.keySet()); 
		return new File(base, relative_path); 
	}
	public File resolve(UPair<String> file) {
		return resolve(file.getFirst(), file.getSecond());
	}
	
}
