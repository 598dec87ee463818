package lmu.utils.obo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

import org.jdom.Attribute;
import org.jdom.Element;
import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.model.Frame.FrameType;
import org.obolibrary.oboformat.model.FrameMergeException;
import org.obolibrary.oboformat.model.OBODoc;
import org.obolibrary.oboformat.parser.OBOFormatConstants.OboFormatTag;
import org.obolibrary.oboformat.writer.OBOFormatWriter;

/** Class constructs an Obo File from a DAG Taxonomy and writes it to a BufferedWriter. It also can connstruct an 
 * Obo File from a XML File aka the Ontohestra Output formatt with help of a Substitution-File
 * it further consists of methods to retrieve all possible values for an GO-tag in an Obo
 * 
 *
 */
public class OboWriter {

	Logger log = LogConfig.getLogger();
	
	/** writes the Tree contained in the DAG to a OBO-File
	 * 
	 * @param w BufferedWriter object of the file
	 * @param input Dag taxonomie that will be stored in OBO File
	 */
	public static void write(BufferedWriter w, DAG input){
		OBODoc obofile = new OBODoc();
		Frame header = new Frame(FrameType.HEADER);
		header.setId("header");
		obofile.setHeaderFrame(header);
		 
		//frames of root nodes are now written to the obodoc
		Frame rootframe = new Frame();
		DAGEntry rootEntry = input.getRoot();
		// A root without a name becomes a bare term with id "root" and no clauses.
		if(rootEntry.getName()==null) {
			rootframe.setId("root");
			rootframe.setType(FrameType.TERM);
		}
		else {
			rootframe.setId(rootEntry.getTerm());
			HashMap<String,Object> attributes = rootEntry.attribs;
			Collection<Clause> clauses = setAttributeClauses(rootEntry,attributes,obofile);
			rootframe.setClauses(clauses);
			rootframe.setType(FrameType.TERM);
		}
		try {
			obofile.addFrame(rootframe);
		} catch (FrameMergeException e) {
			throw new RuntimeException("Error adding frame to new OboDoc."+e.getMessage());
		}
								
		iterateChildren(rootEntry,obofile);
	
		//write new OBO File to BufferedWriter
		writeToFile(w,input.name,obofile);
	}
	
	public static void write(String outfile, DAG input){
		OBODoc obofile = new OBODoc();
		Frame header = new Frame(FrameType.HEADER);
		header.setId("header");
		obofile.setHeaderFrame(header);
		 
		//frames of root nodes are now written to the obodoc
		Frame rootframe = new Frame();
		DAGEntry rootEntry = input.getRoot();
		if(rootEntry.getName()==null) {
			rootframe.setId("root");
			rootframe.setType(FrameType.TERM);
		}
		else {
			rootframe.setId(rootEntry.getTerm());
			HashMap<String,Object> attributes = rootEntry.attribs;
			Collection<Clause> clauses = setAttributeClauses(rootEntry,attributes,obofile);
			rootframe.setClauses(clauses);
			rootframe.setType(FrameType.TERM);
		}
		try {
			obofile.addFrame(rootframe);
		} catch (FrameMergeException e) {
			throw new RuntimeException("Error adding frame to new OboDoc."+e.getMessage());
		}
								
		iterateChildren(rootEntry,obofile);
	
		//write new OBO File to the given path
		writeToFile(outfile,obofile);
	}
	
	/**write OboDoc to the given BufferedWriter, or, if none is given, to a File in the current directory named after the tree
	 * 
	 * @param w BufferedWriter to write to, may be null
	 * @param filename Name of the Tree
	 * @param obofile OboDoc to be written
	 */
	private static void writeToFile(BufferedWriter w, String filename, OBODoc obofile) {
		OBOFormatWriter writer = new OBOFormatWriter();
		//write the Obo Doc to file
		try {
			// With no writer given, output goes to "<filename>.obo" in the current directory; the
			// writer is closed in either case, so a caller's writer cannot be reused.
			if(w==null){
				String currentdir = new File(".").getCanonicalPath();
				File outfile = new File(currentdir + "/" + filename+".obo");
				w =new BufferedWriter(new FileWriter(outfile));
				System.out.println("New obo saved in "+outfile.getPath());
			}
			writer.write(obofile,w);
			w.close();
		} catch (IOException e) {
			throw new RuntimeException("Error writing obofile");
		}
	}
	
	/**write OboDoc to the File filename + ".obo"
	 * 
	 * @param filename Path of the output file without extension
	 * @param obofile OboDoc to be written
	 */
	private static void writeToFile(String filename, OBODoc obofile) {
		OBOFormatWriter writer = new OBOFormatWriter();
		//write the Obo Doc to file
		File outfile = new File(filename+".obo");
		
		try {
			writer.write(obofile,outfile.getAbsolutePath());
		} catch (IOException e) {
			throw new FRuntimeException("Error writing obofile to: "+ outfile.getAbsolutePath());
		}		
		System.out.println("New obo saved in "+outfile.getPath());
	}

	
	/** writes an ontology from a XML Document to a OBO File. The user has to provide a list with the corresponding
	 * Obo-Tags to the XML strings. The whole schema of the XML File depends on Xml-Dom package and is only tested on
	 * XML Files created with the Ontohestra Pipeline
	 * 
	 * @param root Root-XMLElement of XML-Tree
	 * @param subst_list List of Pairs consisting fo the Tagname of the XML-File and the corresponding Tagname of the OBO-File, all
	 * other information from the XML-String will be deleted in the OBO File. The OBO-Tag has to be saved like this: "TAG_IS_A",
	 * 	 the Tag without "TAG_" will be ignored by the OBO writer.
	 * @param tag_sep Table mapping the Attribute Tag to the seperator String that identifies the different values.
	 * @param id_term Term which is used to distinguish the children elements, here always "name" is used if you dont find 
	 * the name attribute, you could simply change it here
	 * @param filename Name of the output file
	 * 
	 */
	
	public static void write(BufferedWriter w, Element root, HashSet<Pair<String,String>> subst_list, Hashtable<String, String> tag_sep, String id_term, String filename){
		
		OBODoc obofile = new OBODoc();
		Frame header = new Frame(FrameType.HEADER);
		
		header.setId("header");
		obofile.setHeaderFrame(header);
		 
		//frames of root nodes are now written to the obodoc
		Frame rootframe = new Frame();
		
		//subtituate tags from the attributes and values into eachother
		Hashtable<String,OboFormatTag> obolist = new Hashtable<String, OboFormatTag>();
		Iterator<Pair<String,String>> it = subst_list.iterator();
		while(it.hasNext()){
			Pair<String,String> pair = it.next();
			String xml_tag = pair.getFirst();
			String obotag = pair.getSecond();
			// valueOf throws IllegalArgumentException for an unknown tag name rather than
			// returning null, so every second column must be an exact OboFormatTag constant such
			// as "TAG_IS_A".
			OboFormatTag obo = OboFormatTag.valueOf(obotag);
			if(obo!=null)
				obolist.put(xml_tag,obo);
		}
		
		//fill the clause list for the root node of the XML-File
		Collection<Clause> cls = setAttributeClauses(root.getAttributes(),obolist, tag_sep);
		rootframe.setClauses(cls);
		
		//a root with mapped attributes becomes a term of its own, named like its children
		if(!cls.isEmpty()){
			String root_name = root.getAttributeValue(id_term);
			rootframe.setType(FrameType.TERM);
			rootframe.setId(root_name);
			rootframe.addClause(new Clause(OboFormatTag.TAG_ID,root_name));
			rootframe.addClause(new Clause(OboFormatTag.TAG_NAME,root_name));
			try {
				obofile.addFrame(rootframe);
			} catch (FrameMergeException e) {
				throw new RuntimeException("Error adding frame "+rootframe.getId());
			}
		}
		
		List<Element> first_level = root.getChildren();
	
		//create Frame for each first generation child of the XML ROOT
		Iterator<Element> iter = first_level.iterator();
		while(iter.hasNext()){
			Element par = iter.next();
			String name = par.getAttributeValue(id_term);
			List<Attribute> attr = par.getAttributes();
			Collection<Clause> cl_attributes = setAttributeClauses(attr,obolist, tag_sep);
			
			//create new frame for the first generation
			Frame fr = new Frame(FrameType.TERM);
			fr.setId(name);
			fr.setClauses(cl_attributes);
	
			//generate clause for the tags and names and add them to current clause list
			Clause id_cl = new Clause(OboFormatTag.TAG_ID,name);
			Clause name_cl = new Clause(OboFormatTag.TAG_NAME,name);
			fr.addClause(id_cl);
			fr.addClause(name_cl);
			
			//add the frame to the obo file
			try {
				obofile.addFrame(fr);
			} catch (FrameMergeException e1) {
				throw new RuntimeException("Error adding frame "+fr.getId());
			}
			
			//check if current XML element has children, call addFramemethod with these children
			List<Element> children = par.getChildren();
			if(children.size()>0){
				// Every child of this element gets an is_a clause pointing at this element's name.
				Clause is_cl = new Clause(OboFormatTag.TAG_IS_A,name);
				addFrames(id_term,obofile,obolist,children,is_cl, tag_sep);
			}
		}
		//write the Obo Doc to file
		writeToFile(w,filename,obofile);
	}
	
	/**takes the parameters of the root constructor with an String saving the XML Documents path
	 * and passes them on to the other methods of the class
	 * 
	 */
	public static void write(BufferedWriter w, String xmlDocument, HashSet<Pair<String,String>> subst_list, Hashtable<String,String> tag_seperator, String id_term, String filename){
		
		write(w, XMLUtils.getRootElement(new File(xmlDocument)),subst_list,tag_seperator,id_term, filename);
	}

	/**takes the parameters of the root constructor with an String saving the XML Documents path
	 * and a File saving the data for the substitution list which leads the File to be read
	 * 
	 */
	public static void write(BufferedWriter w, String xmlDocument, File subst_list, String id_term, String filename){
		//read in the substitution file that gets a list of strings to subtitute the different tagnames of the XML into OBO Tagnames
		BufferedReader in;
		String line;
		try {
			in = new BufferedReader(new FileReader(subst_list));
			line = null;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Error in reading substitution File: "+subst_list.getPath());
		}
		
		//read and drop first sline of Subtitution file (these Strings was Column-names)
		try {
			// The first line holds column names and is read only to be discarded.
			line = in.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		//read the substitution list file
		HashSet<Pair<String,String>> sub_hash = new HashSet<Pair<String,String>>();
		Hashtable<String,String> tag_seperator = new Hashtable<String, String>();
		try {
			while((line= in.readLine())!=null){
				// Each line is tab separated: XML tag, OBO tag, and optionally a separator for
				// multi-valued attributes. A line with fewer than two columns throws
				// ArrayIndexOutOfBoundsException.
				String[] parts = line.split("\t");
				Pair<String,String> pair = new Pair<String, String>(parts[0].trim(),parts[1].trim());
				sub_hash.add(pair);
				
				//check if actual Tag contains more than one value as attribute, if three entries are in the line, the third will be seperator for the values
				if(parts.length == 3){
					String sep = parts[2].trim();
					tag_seperator.put(parts[0].trim(), sep);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("Error in reading line: "+line);
		}
		write(w,xmlDocument,sub_hash, tag_seperator, id_term, filename);
	}

	
	
	/** adds new Frames to the obofile, therefore the List of child elements and the list of the substituation tags will be intrapolated to save
	 * the information into an OBO frame.
	 * 
	 * @param id_term	Term which is used to distinguish the children from their siblings , here always "name" is used
	 * @param obofile Reference of the partially filled OBO File Object
	 * @param obolist Set of Tags for the Hashtag on the Hashtable
	 * @param children List of XMLELement Children nodes from the last iteration of the XML_Tree. The interation walks from top to the lowest "leave" of the tree.  
	 * @param is_cl IS_A Clause that saves the Name of the parent
	 */
	private static void addFrames(String id_term, OBODoc obofile, Hashtable<String, OboFormatTag> obolist,
			List<Element> children, Clause is_cl, Hashtable<String, String> tag_sep) {
		
		//walk through all children
		Iterator<Element> it = children.iterator();
		while(it.hasNext()){
			
			Element child = it.next();
			String c_name = child.getAttributeValue(id_term);
			
			//save child actual attributes and tags into a collection of clauses
			List<Attribute> c_attr = child.getAttributes();
			Collection<Clause> c_cl_attributes = setAttributeClauses(c_attr,obolist,tag_sep);
			
			//add the IS_A Clause which in fact is the parent from the child just walked over
			c_cl_attributes.add(is_cl);
			
			//creating new ID and NAME Clauses and add them to the list of clauses
			Clause id_cl = new Clause(OboFormatTag.TAG_ID,c_name);
			Clause name_cl = new Clause(OboFormatTag.TAG_NAME,c_name);		
			c_cl_attributes.add(id_cl);
			c_cl_attributes.add(name_cl);
			
			//create new frame and add to oboFile
			Frame next = new Frame(FrameType.TERM);
			next.setId(c_name);
			next.setClauses(c_cl_attributes);
			
			try {
				obofile.addFrame(next);
			} catch (FrameMergeException e) {
				throw new RuntimeException("Error adding frame "+next.getId());
			}
			
			//check if more children in current xml branch, if so, call this method again
			if(child.getChildren().size() >0 ){
				// Reassigning the parameter does not disturb the running loop, whose iterator was
				// taken from the original list.
				children = child.getChildren();
				Clause c_is_cl = new Clause(OboFormatTag.TAG_IS_A,c_name);
				addFrames(id_term,obofile,obolist,children,c_is_cl, tag_sep);
			}
		}		
	}

	/** converts Attributes/Values from XML File into Clause, which will be returned as a Collection from these clauses. 
	 * Values contained in a list
	 * 
	 * @param attributes List of Attributes contained at the XML-Node
	 * @param obolist Set of Tags which are accepted by the Obo-Tags in lower case 
	 * @param tag_sep Only real Tagname have to be saved on the hashtable, Tag to seperator Values, if a Tag ist used as Key on the Hashtable -> 
	 * 			Attribute contains more than one value separated by the tag_seperator where it can be split into several values, creating clauses
	 * 			to every single value on the list. 
	 * @return Collection of clauses, representing the whole attributes of a frame
	 */
	private static Collection<Clause> setAttributeClauses(List<Attribute> attributes, Hashtable<String, OboFormatTag> obolist, Hashtable<String,String> tag_sep) {
		
		Collection<Clause> clauses = new HashSet<Clause>();
		//Iterat through all the Attributes on the XML-File
		Iterator<Attribute>  it_att = attributes.iterator();
		while(it_att.hasNext()){
			
			
			Attribute at = it_att.next();
			String name = at.getName();
			String sep = null;
			
			sep = tag_sep.get(name);			
			
			// Attributes with no substitution entry are dropped from the output.
			if(obolist.keySet().contains(name)){
								
				OboFormatTag tag = obolist.get(name);
				String value = at.getValue();
				
				String[] parts;
				//split up multiple values on the same tagname
				if(sep!=null){
					// The separator is used as a regular expression, so characters like "|" or "."
					// must be escaped in the substitution file.
					parts = value.split(sep);
					for(String act_part : parts){
						Clause cl = new Clause(tag);
						cl.addValue(act_part.trim());
						clauses.add(cl);
					}
				}
				else{
					Clause cl = new Clause(tag);
					cl.addValue(value);
					clauses.add(cl);
				}
			}
		}
		return clauses;
	}
	
	/** converts Attributes/Values from DAGEntry into Clause, which will be returned as a Collection from these clauses. 
	 * 
	 * @param entry DAGEntry to the which the attributes Hash Table object is owned
	 * @param attributes List of Attributes contained at the DAGEntry
	 * @param obofile OBO file object for which the new clauses are being generated
	 * @return Collection of clauses, representing the whole attributes of a frame
	 */
	private static Collection<Clause> setAttributeClauses( DAGEntry entry, HashMap<String, Object> attributes,
			OBODoc obofile) {
		
		Collection<Clause> clauses = new HashSet<Clause>();
		Iterator<String> it_att = attributes.keySet().iterator();
		//Iterate through all the Attributes of the DAGEntry
		while(it_att.hasNext()){
			
			String type = it_att.next();
			// The toString of a collection value is bracketed; stripping "[" and "]" leaves its
			// elements joined by ", ", which the comma split below turns back into one clause per
			// element.
			String value = attributes.get(type).toString().replace("[", "");
			value = value.replace("]","");
			
			// name, is_a and id are skipped here because id and name are added from the entry
			// itself below and is_a clauses come from the entry's parents.
			if(!type.equalsIgnoreCase("name") && !type.equalsIgnoreCase("is_a") && !type.equalsIgnoreCase("id")){
				
				if(type.equalsIgnoreCase("creator"))
					type = "created_by";
					
				if(type.equalsIgnoreCase("date"))
					type = "CREATION_DATE";
				
				if(type.equalsIgnoreCase("relationship")){
					Frame typedef = new Frame(FrameType.TYPEDEF);
					// A relationship value is expected to look like "part of X:123": text before
					// the first colon, cut back to its last space, gives "part of". A value
					// without a colon, or with no space before it, throws
					// StringIndexOutOfBoundsException.
					String type_id = value.substring(0, value.indexOf(":"));
					type_id = type_id.substring(0, type_id.lastIndexOf(" ")).trim();
					
					//TODO whats faster getTypeDef frame | addTypeDef frame or addTypedef frame |Exception TypeDef ID already in use?
					
					//typedef already known: the attribute is skipped entirely
					if(obofile.getTypedefFrame(type_id.replace(" ", "_"))!=null)
						continue;
					
					typedef.setId(type_id.replace(" ", "_"));
					Clause type_name = new Clause(OboFormatTag.TAG_NAME);
					type_name.addValue(type_id);
				
					Clause id_cl = new Clause(OboFormatTag.TAG_ID);
					id_cl.addValue(type_id);
				
					typedef.addClause(id_cl);
					typedef.addClause(type_name);
					
					try {
						obofile.addTypedefFrame(typedef);
					} catch (FrameMergeException e) {
						throw new RuntimeException("Error adding TypeDef Frame: " + type_name + " cause: "+ e.getMessage());
					}
				}
				// The attribute name becomes an enum constant name, e.g. "synonym" becomes
				// "TAG_SYNONYM"; valueOf below throws IllegalArgumentException for any name that
				// has no matching OboFormatTag.
				type = "TAG_"+type.toUpperCase();
				
				//if type in list of attributes that should only contain the value itself, without further separator, add them as one value without their quotes 
				if(type.contains("DEF") || type.contains("CREATED") || type.contains("COMMENT")){					
					Clause c = new Clause(OboFormatTag.valueOf(type));
					c.addValue(value.replace("\"","").trim());
					clauses.add(c);
				}
				else{
					
					String[] value_parts = value.split(",");
					
					if(type.equalsIgnoreCase("TAG_SYNONYM")){
						//split up multiple values on the same tagname
						for(String act_value : value_parts){
					
							//just split if quotes in the act_value
							if(act_value.contains("\""))
								act_value = act_value.split("\"")[1].trim();
							Clause c = new Clause(OboFormatTag.valueOf(type));
							c.addValue(act_value.trim());
							clauses.add(c);
						}
						
					}
					else{
						for(String act_value : value_parts){
							Clause c = new Clause(OboFormatTag.valueOf(type));
							c.addValue(act_value.replace("\"", "").trim());
							clauses.add(c);
						}
					}
				}
			}
		}
		//add ID and Name
		Clause id = new Clause(OboFormatTag.TAG_ID,entry.getTerm());
		Clause name = new Clause(OboFormatTag.TAG_NAME,entry.getName());
		clauses.add(id);
		clauses.add(name);
		return clauses;
	}
	
	/** iterates through the DAGEntry children of the input Node, and adds the found entries to the 
	 * OBOfile
	 * 
	 * @param parent DAG entry which's children are to be analyzed
	 * @param obofile OBO file object to which the children are added
	 */
	private static void iterateChildren(DAGEntry parent, OBODoc obofile ) {
		HashSet<DAGEntry> r_children = parent.getChildren();
		if(r_children != null && r_children.size()!=0) {
			for(DAGEntry de: r_children) {
				
				//if this term is already present in the OBOdoc "ignore" the term
				if(obofile.getTermFrame(de.getTerm())!=null)
					continue;
				
				Frame child = new Frame(FrameType.TERM);
				Collection<Clause> clauses = setAttributeClauses(de,de.attribs ,obofile);
				child.setId(de.getTerm());
				// One is_a clause is emitted per parent, so multiple inheritance in the DAG is
				// kept.
				Iterator<DAGEntry> it_parents = de.getParents().iterator();
				while(it_parents.hasNext()){
					DAGEntry de_parent = it_parents.next();
					Clause par = new Clause(OboFormatTag.TAG_IS_A);
					par.addValue(de_parent.getTerm());
					clauses.add(par);
				}
				child.setClauses(clauses);
				try {
					obofile.addFrame(child);
				}catch (FrameMergeException e) {
						throw new RuntimeException("Error adding frame "+ child.getClause(OboFormatTag.TAG_NAME)+" to new OboDoc."+e.getMessage());
				}
				// Depth-first recursion: a very deep DAG can overflow the stack.
				iterateChildren(de, obofile);
			}
		}
	}


	
	/**
	 * Collects the values of a tag in all elements below the given frames and writes them to the output. 
	 * 
	 * @param tagfield The name of the tag 
	 * @param parentFrame Frames that will be searched for the tag values
	 * @param seperator Seperator Character between the Values on the Output file
	 * @param out BufferedWriter Object of the Valiues of the Tags are written to
	 * @return Set of the quoted parts of the tag values, trimmed
	 */
	public static HashSet<String> writeTagValues(OboField tagfield,Vector<OboElement> parentFrame, String seperator,BufferedWriter out) {
		
		//read out all frames and their sub-Elements
		HashSet<OboElement> elements = new HashSet<OboElement>();
		
		for(OboElement act_ele : parentFrame)
			elements.addAll(OboReader.getTreeElems(act_ele));
		
		HashSet<String> values = OboReader.getTagValues(elements, tagfield);
		HashSet<String> trimmed_values = new HashSet<String>();
		
		//keep only the quoted part of each value
		Iterator<String> it_val = values.iterator();
		String line = null;
		while(it_val.hasNext()){
			String act_val =it_val.next();
			// Only the text between the first and last quote is kept, e.g. "\"abc\" EXACT" gives
			// abc; a value with no quote is kept whole.
			if(act_val.contains("\""))
				act_val = act_val.substring(act_val.indexOf("\"")+1, act_val.lastIndexOf("\"")); 
			trimmed_values.add(act_val.trim());
				
			//write line to BufferedWriter Object
			if(line == null )
				line = act_val;
			else
				line = line+seperator+act_val;
		}
		
		try{
			// If no value was found, line is still null and append writes the text "null".
			out.append(line);
			// The writer passed in is closed here.
			out.close();
			
			return trimmed_values;
		}catch(IOException e){
			throw new RuntimeException("Error values to file "+line);
		}
	}
	
	
	/**
	 * Collects the values of a tag in an OBO file and writes them, separated by "|", to the output file. 
	 * 
	 * @param tagtype The name of the tag 
	 * @param parentName Name of the Frames that will be searched for the tag values (if null, whole file will be searched)
	 * @param oboFile File of the OBO file where the Values will be searched
	 * @param output Filepath of the Outputfile (if null, a file in the current directory is used)
	 * @return Set of the quoted parts of the tag values, trimmed
	 */
	public static HashSet<String> writeTagValues(String tagtype,String parentName, File oboFile, String output ){

		File outFile = null;
		BufferedWriter out = null;
		
		try {
			if(output==null){
				String currentdir = new File(".").getCanonicalPath();
				outFile = new File(currentdir + "/" + oboFile.getName()+".values.txt");
				System.out.println("Extracted values saved in "+outFile.getPath());
			}
			else
				outFile = new File(output);
			 out = new BufferedWriter(new FileWriter(outFile));
		} catch (IOException e) {
			throw new RuntimeException("Error writing file " + outFile.getName());
		}
		
		//select type of values that will be found in obofile
		OboField type = OboField.get(tagtype);
		
		 //read out all frames and their sub-Elements that contain the searched tagname
		
		OboReader obofile = new OboReader(oboFile);
		Vector<OboElement> parentFrame = new Vector<OboElement>();
		
		// With no parent name the whole tree is searched; otherwise only the named element and its
		// descendants.
		if(parentName == null)
			parentFrame = obofile.readTree();
		else{
			OboElement parentElement = obofile.getElement(parentName);
			parentFrame.add(parentElement);
		}
		
		// This check never sees a missing named term, because parentFrame is a new Vector in that
		// branch and only readTree can leave it null; a null vector then fails in the loop of the
		// called method.
		if(parentFrame==null){
			System.err.println("No Term "+parentName+" has been found.");
		}
		return writeTagValues(type, parentFrame, "|", out);
	}
}
