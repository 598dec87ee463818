/*
 * Stores multi-word keys in a compressed trie and finds them in running text, mapping each key to
 * a set of handler objects. Every char is first turned into a code through charMapping, so
 * insertions and lookups compare codes rather than raw chars, and upper and lower case share codes
 * unless the case-sensitive constructor flag is set. Keys are normalized by
 * removeMultipleWhitespaces and inserted by Node.addChild, which splits node segments where keys
 * diverge and stores the whole key string on each terminal node. Text scans go through
 * Node.find(HitProcessor, ...), which tries each word start with the recursive
 * Node.find(SearchText, ...) and hands word-boundary and in-word handler sets to a HitProcessor;
 * HitCollector callers are wrapped by DisributerProcessor. find_from_pos records
 * last_match_length, and get reads it straight after that call.
 */
package lmu.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.tuple.Tuple3;

public class PatriciaTree  {

	Logger log =LogConfig.getLogger();

	public void setLoggerName(String name, String level) {
		this.log = LogConfig.getNamedLogger(name);
		this.log.setLevel(level);
	}

	/**
	 * Scratch record for one match attempt: the recursive Node.find stores here the in-word
	 * handler set of a terminal node it passes and the text position just after that node's edge.
	 */
	static class InwordHandlerInfo {
		Set<Object> valid_inword_handlers=null;
		int inword_end=0;
		void reset() {
			valid_inword_handlers=null;
			inword_end = -1;
		}
	}

	/**
	 * Delegates each hit of a handler set to a hit collector.
	 */
	static class DisributerProcessor implements HitProcessor {

		HitCollector hc = null;
		DisributerProcessor(HitCollector hc) {
			this.hc = hc;
		}
		/**
		 * Fans one handler set out into one HitCollector call per element, passing the same text
		 * span each time; a null set produces no calls.
		 */
		public void add(Object text_obj, Set<Object> entry_objects,
				String text, int startpos, int length) {

			if (entry_objects == null) {
				return;
			}
			Iterator it = entry_objects.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				this.hc.add(text_obj,  o, text, startpos, length);
			}
		}
	}

	/**
	 * When true, a match that runs from a terminal key across a space into a longer key also
	 * returns the shorter key's handlers; see the merge in Node.find.
	 */
	boolean handle_within_matches = false;
	/**
	 * Compared with the raw text char at a terminal node to detect that a longer key continues
	 * past a word break.
	 */
	static final char NonLetterChar = ' ';

	public void setWithinMatchHandling(boolean b) {
		this.handle_within_matches = b;
	}

	/**
	 * Breadth-first walk over a node and all its descendants, using q as a FIFO queue; next()
	 * returns null instead of throwing once the queue is empty.
	 */
	class NodeIterator implements Iterator<PatriciaTree.Node> {
		LinkedList<Node> q = new LinkedList<Node>();
		public NodeIterator(Node n) {
			this.q.add(n);
		}
		@Override
		public boolean hasNext() {
			return !q.isEmpty();
		}
		@Override
		public Node next() {
			if (!hasNext()) return null;
			Node n =  this.q.poll();
			if ( n.children != null)
			this.q.addAll(n.children.values());
			return n;
		}
	}

	/**
	 * Breadth-first walk that yields the elements of each node's word-boundary handler set in
	 * turn, skipping nodes whose set is null or empty; in-word handlers are not visited.
	 */
	class ObjIterator implements Iterator {
		LinkedList<Node> q = new LinkedList<Node>();
		Iterator objIt= null;
		ObjIterator(Node n) {
			this.q.add(n);
			this.getNextObjIterator();
		}
		ObjIterator(Collection<Node> nodes) {
			this.q.addAll(nodes);
			this.getNextObjIterator();
		}

		/**
		 * Polls nodes, queuing their children, until one with a non-empty handler set is found and
		 * installs its iterator as objIt; leaves objIt null when the queue runs dry.
		 */
		Iterator getNextObjIterator() {
			this.objIt=null;
			while (this.q.size() > 0) {
				Node n =  this.q.poll();
				if ( n.children != null)
					this.q.addAll(n.children.values());
				if ( n.handlers != null && n.handlers.size() != 0) {
					this.objIt =  n.handlers.iterator();
					return this.objIt;
				}
			}

			return null;
		}

		@Override
		public boolean hasNext() {
			// Refills only when the current set is exhausted; because getNextObjIterator only
			// installs non-empty iterators, one refill settles the answer.
			if (this.objIt == null || ! this.objIt.hasNext()) {
				getNextObjIterator();
			}
			return this.objIt != null && this.objIt.hasNext();
		}
		@Override
		public Object next() {
			if (!hasNext()) return null;
			return this.objIt.next();
		}

	}

	/**
	 *
	 * @param <A> type of the reduction element (e.g. Integer)
	 * @param r reducer applied to the handler set of each ambiguous node
	 */
	public <A> Vector<Tuple3<Integer,String,A>> getTransformedSortedAmbigs(Reducer<A> r){
		// Collects every node whose word-boundary handler set has two or more entries, i.e. a key
		// shared by several objects, lets the reducer turn the set into a count and a value, and
		// keeps only results whose count is still at least 2.
		Vector<Tuple3<Integer,String,A>> v = new Vector<Tuple3<Integer,String,A>>();
		Iterator<Node> it = (new NodeIterator(this.root));
		while (it.hasNext()) {
			Node n = it.next();
			if (n.handlers == null || n.handlers.size() < 2) continue;
			Pair<Integer,A> transformed = r.reduce(n.handlers);
			if (transformed != null && transformed.getFirst() >= 2 ) {
				v.add(new Tuple3<Integer, String, A>(transformed.getFirst(), n .getKey(), transformed.getSecond()));
			}
		}
		// Sorts by Tuple3's natural ordering and reverses that order, so what compareTo ranks
		// highest comes first.
		Collections.sort(v);
		Collections.<Tuple3>reverse(v);
		return v;
	}

	/**
	 * Same walk as getTransformedSortedAmbigs, but the count is the raw handler set size and each
	 * node's own set object is placed in the tuple, so changes to it reach the tree.
	 */
	public Vector<Tuple3<Integer, String, Set>> getSortedAmbigs() {
		Vector<Tuple3<Integer, String, Set>> v = new Vector<Tuple3<Integer, String, Set>>();
		Iterator<Node> it = (new NodeIterator(this.root));
		while (it.hasNext()) {
			Node n = it.next();
			if (n.handlers == null || n.handlers.size() < 2) continue;
			v.add(new Tuple3<Integer, String, Set> (n.handlers.size(), n .getKey(), n.handlers));
		}
		Collections.sort(v);
		Collections.<Tuple3>reverse(v);
		return v;
	}

	public Pair<Integer,Iterator> lookupPrefix(String s) {
		return lookupPrefix(s, false);
	}

	/**
	 * Prefix lookup from the root: null when no key starts with s, otherwise the count of
	 * word-boundary handlers below the matched point and an iterator over them; force discards
	 * cached counts on the way.
	 */
	public Pair<Integer,Iterator> lookupPrefix(String s, boolean force) {
		return root.lookupPrefix(s,force);
	}

	/**
	 * One tree node: key is the code of the char that leads here from the parent, and the range
	 * [s, e) of edge is the run of chars this node matches after that char.
	 */
	class Node {
		/**
		 * Mapped code of the char that selects this node in its parent's children map; the root
		 * keeps '$'.
		 */
		char key = '$';
		Node(Node parent, char ch) {
			this.parent = parent;
			this.key = ch;
		}
		boolean terminal = false;
		String edge=null;
		/**
		 * Start of this node's segment within edge; a child made by a split starts one past the
		 * split point because the split char is consumed as the child's key.
		 */
		int s=0;
		/**
		 * Exclusive end of the segment; getKey and getKeys take edge up to e as the node's full
		 * key.
		 */
		int e=0;
		Node parent=null;
		HashMap<Character, Node> children=null;
		/**
		 * Objects reported only when the match ends at a word boundary; moved by reference to the
		 * child created when this node's segment is split.
		 */
		Set<Object> handlers=null;
		/**
		 * Objects reported as soon as this node's edge is fully matched, whether or not a letter
		 * or digit follows.
		 */
		Set<Object> in_word_handlers =null;
		/**
		 * Cached handler count of this subtree, filled by getNumTerminals and only cleared when
		 * force is passed.
		 */
		Integer numTerminals=null;

		public Pair<Integer,Iterator> lookupPrefix(String s) {
			return lookupPrefix(s, false);
		}

		public Pair<Integer,Iterator> lookupPrefix(String s, boolean force) {

			return lookupPrefix(new SearchText(null,s,0, s.length()) , force);
		}

		/**
		 * Compares this node's segment with the text by mapped code; running out of text
		 * mid-segment still counts as a prefix hit. Example: with keys "new york" and "new
		 * jersey", prefix "new" ends inside the root segment "new " and the count is 2, one
		 * handler from each child.
		 */
		public Pair<Integer,Iterator> lookupPrefix(SearchText s, boolean force) {

			if (this.edge != null) {
				for (int i = this.s; i < this.e && !s.end(); i++) {
					if (charMapping[this.edge.charAt(i)] != charMapping[s.getChar()]) {
						return null;
					}
					s.inc();
				}
			}

			if (s.end()) {
				return new Pair<Integer, Iterator> (getNumTerminals(force), new ObjIterator(this));
			}

			// The char is consumed here because a child's key char is not part of its segment.
			char nextChar = charMapping[s.getChar()];
			s.inc();
			Node child = children == null ? null : children.get(nextChar);

			if (child == null) {
				return null;
			}
			return child.lookupPrefix(s,force);
		}

		/**
		 * Sums word-boundary handler counts over this node and its descendants, caching the result
		 * in every visited node; with force each node drops its cache first, so the whole subtree
		 * is recounted.
		 */
		public int getNumTerminals(boolean force) {
			if (force) numTerminals = null;
			if (numTerminals != null) {
				return numTerminals;
			}
			numTerminals =(this.handlers == null ? 0 : this.handlers.size()) ;
			if (this.children != null) {
				for (Node n : children.values()) {
					numTerminals += n.getNumTerminals(force);
				}
			}
			return numTerminals;
		}

		/**
		 * Counts all descendants, not just direct children; getNumNodes adds one for the root.
		 */
		int getNumChildren() {
			if (this.children == null) return 0;
			int rv=0;
			for (Node ch : this.children.values()) {
				rv += 1+ ch.getNumChildren();
			}
			return rv;
		}

		/**
		 * Tries a match at every word start in text and reports in-word handlers first, then
		 * whole-word hits. After a whole-word hit scanning resumes at the end of the match, so
		 * whole-word hits do not overlap.
		 */
		public void find(HitProcessor processor, Object textid, String text, int startpos) {

			String originaltext = text;

			InwordHandlerInfo inword_info = new InwordHandlerInfo();

			SearchText st = new SearchText(text.toLowerCase(), startpos, text.length(), charMapping);
			st.setSearchText(text);
			while (st.p < st.length) {
				if (!Character.isLetterOrDigit(st.getChar())) {
					st.p++;
					continue;
				}


				// A letter or digit directly after another one is inside a word, so keys never
				// match from the middle of a word.
				if (st.p > 0 && Character.isLetterOrDigit(st.getChar(st.p - 1))) {
					st.p++;
					continue;
				}

				int from = st.p;
				st.match_start = from;
				// Must run before each attempt, or in-word handlers recorded at an earlier start
				// would be reported again here.
				inword_info.reset();
				Set<Object> hits = find(st, inword_info);

				if (inword_info.valid_inword_handlers != null) {
					// inword_end is the text position just after the terminal's edge; e.g. in-word
					// key "york" against "yorkshire" at 0 gives 4 - 0 = 4.
					int inword_length = inword_info.inword_end-st.getMatchStart();
					processor.add(textid, inword_info.valid_inword_handlers, text,from,inword_length);
				}

				// On a miss st.p may already have moved during the descent; one more step plus the
				// word-start check above carry the scan to the next word.
				if (hits == null) {
					log.debug("NO HIT FOUND: %d-%d (%s)\n",from, st.p, text.substring(from, st.p));
					st.p++;
					continue;
				}

				log.debug("got hits: "+hits);
				// After a hit st.p sits just past the match, so the next loop pass resumes there.
				int length = st.p - from;
				String hittext = text.substring(from,from+length);
				processor.add(textid, hits,text,from,length);
				log.trace("invoke hit collector on >%s< : %s",hittext,hits);
			}
		}

		/**
		 * Applies the end-of-word rule for word-boundary handlers: a hit needs a terminal node and
		 * either end of text or a following char that is not a letter or digit. Returns null for a
		 * terminal that holds only in-word handlers.
		 */
		Set<Object> getHit(SearchText s){
			if (!this.terminal) {
				return null;
			}
			if (!s.end()) {
				char vch = s.getChar();
				if (Character.isLetterOrDigit(vch)) {
					return null;
				}
			}
			return this.handlers;
		}

		/**
		 * Matches the text against this node's segment, then greedily descends to the child for
		 * the next char, backing off to this node's own key when the deeper match fails. Returns
		 * the matched handler set or null, with s.p just past the matched text on success; in-word
		 * handlers met on the way go into inword_info.
		 */
		Set<Object> find(SearchText s,InwordHandlerInfo inword_info) {

			if (log.isDebugEnabled())
				log.debug("edge: >%s< terminal :%s searchtext: %s... pos: %d reverse: %s \n",
						this.edge == null ? "NONE":this.edge.substring(this.s),this.terminal, s.s.substring(s.p, Math.min(s.s.length(), s.p+20)), s.p, ""+s.reverse);

			if (this.edge != null) {
				if (log.isDebugEnabled())
					log.debug("test entry: "+this.edge.substring(0,e)+"\nREAL TEST: \n"+this.edge.substring(this.s,e)+"\n"+s.s.substring(s.p));

				// remaining text cannot hit the edge case
				if ((this.e-this.s) > s.remaining_length()) {
					log.debug("remaining length: %s is less then needed: %d pos: %d end: %d", s.remaining_length(), this.e-this.s, this.s, this.e);
					return null;
				}

				int i = 0;
				// Chars compare by mapped code, so a case-insensitive tree matches "York" against
				// a stored "york".
				for (i = this.s; i < this.e && !s.end(); i++) {

					char testch = s.getChar();
					if (charMapping[this.edge.charAt(i)] != charMapping[s.getChar()]) {
						log.debug("mistmacth at edge pos: %d text char: %c edge char: %c", i,testch, this.edge.charAt(i));
						return null;
					}

					s.inc();
				}

				log.debug("after edge test: i: %d e: %d", i,this.e);

				// only matched partially? stop here
				if (i < this.e) {
					return null;
				}
			}


			// check if we had a local hit or in word hit before.
			// if so remember this position as valid position to return from a
			// deeper hit trial
			int valid_match_pos = -1;
			if (this.edge != null && this.terminal) {
				if (log.isDebugEnabled())
					log.debug("GOT HIT AT TERMINAL EDGE: "+this.edge +
							" in word handlers: "+ (this.in_word_handlers == null ? 0 : this.in_word_handlers.size()));
				valid_match_pos=s.p;

				// Each terminal edge with in-word handlers overwrites the previous record, so the
				// deepest one on the path is reported.
				if (this.in_word_handlers != null) {
					inword_info.valid_inword_handlers = this.in_word_handlers;
					inword_info.inword_end = valid_match_pos;
				}
			}

			// No more text or no children: the match ends here, subject to the end-of-word test in
			// getHit.
			if ( s.end() || this.children == null) {
				log.debug("end of text or end of pattern");
				return getHit(s);
			}


			char vch = s.getChar();
			char nextChar = charMapping[vch];



			// lets go deeper
			Node child = this.children.get(nextChar);
			log.debug("check child for next char: %c (mapped: %c) exists: %s",vch, nextChar, child != null);

			// No key continues with this char, so the current position is the candidate end of the
			// match.
			if (child == null) {
				return getHit(s);
			}

			if (log.isDebugEnabled()) {
				log.debug("matched char: "+s.getChar(s.p)+" go on");
				log.debug("\ngo deeper with char >"+vch+"< child terminal: "+child.terminal);
			}

			// Taken before descending, since the descent moves s.p: true when this node ends a key
			// and a space follows, i.e. a longer key continues past a word break.
			boolean got_within_match = this.terminal && s.getChar() == NonLetterChar;

			int p_end = s.p;
			// p keeps what inc() returns so the position can be restored below if the child fails.
			int p = s.inc();
			Set<Object> child_rv = child.find(s,inword_info);
			if (child_rv != null) {
				// Example: with keys "new" and "new york" and within-match handling on, the text
				// "new york" yields the handlers of both keys.
				if (handle_within_matches && got_within_match && this.handlers != null) {
					// merged into a copy, so the child's stored handler set stays unchanged
					child_rv = new HashSet<Object>(child_rv);
					child_rv.addAll(this.handlers);
				}
				return child_rv;
			}

			// is there a inward terminal?
			if (valid_match_pos > 0) {
				log.debug("%s return to own valid match pos", this.edge);
				s.p = valid_match_pos;
				return getHit(s);
			}

			// set p to start p
			s.p=p;
			if (log.isDebugEnabled()) {
				log.debug("NOT MATCHED go back to hit prefix: >"+s.s.substring(s.p-this.s-1, s.p)
				+"< edge: "+this.edge+" terminal: "+this.terminal+" real edge: "+(this.edge==null ? "none" : this.edge.substring(0, this.s)));
			}

			return getHit(s);

		}


		public void addChild( String s, Object obj, boolean at_word_boundary) {
			addChild(s, 0, obj, at_word_boundary);
		}

		public void addChild( String s, Object obj) {
			addChild(s, 0, obj, true);
		}

		void addHandler(Object obj) {
			addHandler(obj, true);
		}
		/**
		 * Word-boundary objects go to handlers and in-word objects to in_word_handlers; both are
		 * sets, so adding the same object twice under one key keeps one entry.
		 */
		void addHandler(Object obj, boolean at_word_boundary) {
			log.debug("will add hit handler to edge: >%s< at word: %s", this.edge, at_word_boundary);
			if (!at_word_boundary) {
				if (this.in_word_handlers == null) {
					this.in_word_handlers = new HashSet<Object>(1);
				}
				this.in_word_handlers.add(obj);
				return;
			}

			if (this.handlers == null) {
				this.handlers = new HashSet<Object>(1);
			}
			this.handlers.add(obj);
		}

		/**
		 * Children are keyed by mapped code, so chars that map alike share one child; the map and
		 * the child are created on first use.
		 */
		Node getChild(char ch) {
			if (this.children == null) {
				this.children = new HashMap<Character, PatriciaTree.Node>();
			}
			char index = charMapping[ch];
			Node child = this.children.get(index);
			if (child == null) {
				this.children.put(index, child = new Node(this,index));
			}
			return child;
		}

		void addChild( String s, int p, Object obj) {
			addChild(s,p,obj,true);
		}
		/**
		 * Inserts the rest of key s from position p below this node. Example: with "new york"
		 * stored on the root, adding "new jersey" matches "new " and splits at 'y'; the old tail
		 * becomes a child keyed 'y' with segment "ork", and a new child keyed 'j' gets "ersey".
		 */
		void addChild( String s, int p, Object obj, boolean at_word_boundary) {

			// trivial case
			if (this.children == null && this.edge == null) {
				// 1. no children and no terminal, simply append all as edge
				if (! this.terminal) {
					// The segment starts at p, so the chars before p that led here are not matched
					// again.
					this.edge = s;
					this.s=p;
					this.e=s.length();
					this.terminal=true;
					addHandler(obj,at_word_boundary);
					return;
				}
				// 2. no children, but terminal: need to introduce child node.
				else {
					// Key ends at this terminal node: only the handler is added.
					if (p >= s.length()) {
						addHandler(obj,at_word_boundary);
						return;
					}

					Node child = getChild(s.charAt(p));
					child.addChild(s,p+1,obj, at_word_boundary);
					return;
				}
			}

			Node child = null;
			boolean added=false;

			if (this.e-this.s > 0) {
				// 1. edge matches:
				// go on till chars differ

				int new_end = this.s;
				int new_p = p;
				for (; new_end < this.e && new_p < s.length() && charMapping[s.charAt(new_p)] == charMapping[this.edge.charAt(new_end)];) {
					new_end++;
					new_p++;
				}

				// 1.1 not all edge matched
				if (new_end < this.e) {
					// Split: the child takes over the segment tail after the differing char, plus
					// terminal state, handlers and children, while this node keeps only the common
					// part.
					child = new Node(this,charMapping[this.edge.charAt(new_end)]);
					child.terminal=this.terminal;
					child.edge=this.edge;
					child.handlers = this.handlers;
					child.in_word_handlers = this.in_word_handlers;
					child.children=this.children;
					child.e=this.e;
					// The char at new_end becomes the child's key rather than part of its segment,
					// hence the +1.
					child.s=new_end+1;
					if (child.e == child.s) {
					}

					this.in_word_handlers=null;
					this.handlers=null;
					this.terminal=false;
					this.e=new_end;
					this.children = new HashMap<Character, PatriciaTree.Node>();
					this.children.put(charMapping[this.edge.charAt(new_end)], child);
					child=null;

					// An empty common part leaves no segment, so edge becomes null and getKey
					// builds this node's key from its parent.
					if (this.e == this.s) {
						this.edge=null;
					}


					// all string matched, mark node as terminal
					if (new_p == s.length()) {
						this.edge =s;
						this.terminal=true;
						addHandler(obj,at_word_boundary);
						return;
					}
				}

				// 1.2 all string matched, mark node as terminal
				else if (new_p == s.length() && new_end == this.e ) {
					this.terminal= true;
					// Both strings agree by mapped code along the whole path, so matching is
					// unchanged; getKey and getKeys then show the spelling added last.
					this.edge =s;
					addHandler(obj,at_word_boundary);
					return;
				}

				// 1.3 string not at end, go deeper with the rest
				{
					p = new_p;
				}
			}

			// old edge is empty, add new handler
			else if (p == s.length()) {
				// Reached when this node has an empty segment and the key ends here: it becomes
				// terminal with the key as edge and still an empty segment.
				this.terminal= true;
				this.edge =s;
				addHandler(obj,at_word_boundary);
				return;
			}


			// Key continues: descend through the child for the next char, which is consumed as
			// that child's key, hence p + 1 below.
			char nextChar = s.charAt(p);

			if (child == null) {
				child = getChild(nextChar);
			}

			if (! added)
				child.addChild(s,p+1,obj,at_word_boundary);
		}

		public Vector<String> getKeys(){
			Vector<String> keys = new Vector<String>();
			this.getKeys("", keys);
			return keys;
		}

		/**
		 * Depth-first collection of the keys of all terminal nodes; a terminal's edge already
		 * holds the full key, and prefix is used only for a terminal without an edge.
		 */
		void getKeys(String prefix, Vector<String> keys) {
			if (this.terminal) {
				if (this.edge == null) {
					keys.add(prefix);
				}
				else {
					// the edge holds the full key
					keys.add(this.edge.substring(0, this.e));
				}
			}
			if (this.children != null) {
				for (Node n : this.children.values()) {
					n.getKeys(prefix + n.key, keys);
				}
			}
		}

		/**
		 * Built from the root down; a node with an edge gives the edge up to its end, which
		 * already holds the full key.
		 */
		String getKey() {
			if (this.parent == null) {
				return this.edge == null ? "" : this.edge.substring(0, this.e);
			}
			String p = this.parent.getKey();
			return this.edge == null ? p +this.key : this.edge.substring(0, this.e);
		}

		/**
		 * Prints one node per line, indented by depth: its segment between > and <, and for
		 * terminals the full key with in-word and word-boundary handler counts; child keys are
		 * turned back into chars through backMapping.
		 */
		void print(String prefix) {

			String info = String.format(
					"hh: %d/%d",
					this.in_word_handlers==null ? 0 : this.in_word_handlers.size(),
							this.handlers==null ? 0 : this.handlers.size());
			if (this.edge != null) {
				System.out.println(">"+this.edge.substring(this.s,this.e)+"<"+
						(this.terminal ? "$::"+this.edge+" "+info : ""));
			}
			else {
				System.out.println(this.terminal ? "$ "+info : "");
			}
			if (this.children != null) {

				for (PatriciaTree.Node n : this.children.values()) {

					char ch = backMapping[n.key];
					System.out.print(prefix+" -->"+ch+"<:");
					n.print(prefix+"  ");
				}
			}
		}
	}
	/**
	 * Starts with no edge or children; the first added key is stored on the root itself.
	 */
	Node root = new Node(null, '$');

	/**
	 * Char-to-code table: space and every unmapped char have code 0, so isNonMappedChar and
	 * removeMultipleWhitespaces treat space like any other unmapped char; backMapping turns a code
	 * back into a char.
	 */
	public  char[] charMapping = new char[Character.MAX_VALUE];
	public  char[] backMapping  = new char[Character.MAX_VALUE];

	/**
	 * Next free code; after construction it equals the number of codes handed out.
	 */
	char maxChar=0;


	public PatriciaTree() {
		this(null);
	}
	public PatriciaTree(String extrachars) {
		this(extrachars, false);
	}


	public boolean isNonMappedChar(char ch) {
		return this.charMapping[(int)ch] == 0;
	}

	/**
	 *
	 * @param extrachars additional chars to map besides space, letters and digits (may be null)
	 * @param casesens map upper case letters separately from lower case letters
	 */

	public PatriciaTree(String extrachars, boolean casesens) {
		// Codes are space 0, 'a'-'z' 1-26, then 'A'-'Z' 27-52 when case-sensitive or sharing the
		// lower-case codes otherwise, then '0'-'9', then each new extra char; e.g.
		// case-insensitive, 'A' and 'a' both get 1 and '0' gets 27.
		int i = 0;
		for (; i < Character.MAX_VALUE; i++) {
			this.charMapping[i]=0;
		}

		this.charMapping[' ']=this.maxChar;
		this.backMapping[this.maxChar++]=' ';

		for (char ch = 'a'; ch <= 'z'; ch++) {
			this.backMapping[this.maxChar]=ch;
			this.charMapping[ch] = this.maxChar++;
		}

		for (char ch = 'A'; ch <= 'Z'; ch++) {

			if (!casesens) {
				this.charMapping[ch] = this.charMapping[Character.toLowerCase(ch)];
			}
			else {
				this.backMapping[this.maxChar]=ch;
				this.charMapping[ch] = this.maxChar++;
			}
		}

		for (char ch = '0'; ch <= '9'; ch++) {
			this.backMapping[this.maxChar]=ch;
			this.charMapping[ch] = this.maxChar++;
		}

		if (extrachars != null) {

			for (int ch = 0; ch < extrachars.length(); ch++) {
				char chx = extrachars.charAt(ch);
				// Chars that already have a non-zero code are skipped, so a char repeated in
				// extrachars takes one code.
				if (this.charMapping[chx] == 0) {
					this.backMapping[this.maxChar]=chx;
					this.charMapping[chx] = this.maxChar++;
				}
			}
		}

		this.log.debug("GOT CHARMAPPING, maxChar: "+maxChar);

	}

	public void print() {
		this.root.print("");
	}

	/* replaces each sequence of unmapped chars by one space char
	 * and trims them at both ends; used by add and get methods.
	 */
	public String removeMultipleWhitespaces(String s) {
		// Example: "  New--York " becomes "New York": each run of unmapped chars turns into one
		// space, the trailing one is dropped and the leading one skipped. Case is kept; returns
		// null when no mapped char remains.
		char[] chars = new char[s.length()];
		int p=0;
		boolean lastWasWhiteSpace=false;
		for (int i =0; i < chars.length; i++) {
			char c = s.charAt(i);
			if (this.charMapping[c] == 0) {
				if (lastWasWhiteSpace) continue;

				lastWasWhiteSpace=true;
				c = ' ';
			}
			else {
				lastWasWhiteSpace=false;
			}
			chars[p++]=c;
		}
		// At most one trailing space can exist here, since runs are already collapsed.
		if (p > 0 && this.charMapping[chars[p-1]] ==0) {
			p--;
		}

		int startwhitespace=0;
		for (; startwhitespace < chars.length && charMapping[chars[startwhitespace]] ==0; startwhitespace++) {
		}

		if (startwhitespace >= p) return null;
		return new String(chars, startwhitespace,p-startwhitespace);
	}

	/**
	 * looks up an entry, matching the whole text from its start.
	 * Returns null if the match does not end at the end of the text.
	 */
	public Set<Object> lookUp(String text) {

		// Descends once from the root without the word-start scan; the end-of-text check rejects
		// matches that stop early, e.g. key "new" in "new car".
		SearchText st = new SearchText(text.toLowerCase(), 0,text.length(),this.charMapping);
		st.setSearchText(text);

		InwordHandlerInfo inword_info = new InwordHandlerInfo();
		Set<Object> hits = root.find(st,inword_info);

		if (!st.end()) return null;

		return hits;
	}


	public interface HitCollector {
		public void add(Object text_obj, Object entry_obj, String text, int startpos, int length) ;
	}

	/**
	 * simple hit collector keeping all hits.
	 */
	public static class DefaultHitCollector implements HitCollector {
		Vector<HitInfo> infos = new Vector<HitInfo>();

		@Override
		public void add(Object text_obj, Object entry_obj, String text,
				int startpos, int length) {
			this.infos.add(new HitInfo(text_obj, entry_obj,text, startpos,length));
		}
	}

	public static class HitInfo {

		public Object textobj=null;
		public Object entry=null;

		public String text;
		public int start;
		public int length;

		public HitInfo(Object textobj, Object entry, String text, int start, int length) {
			super();
			this.textobj = textobj;
			this.entry= entry;
			this.text = text;
			this.start = start;
			this.length = length;
		}

		public String toString() {
			return String.format("%s (%d-%d) : %s",
					this.text.substring(start, start+length),start,start+length,this.entry
					);
		}

		public String getMatchedText() {
			return this.text.substring(start, start+length);
		}
	}

	public Vector<HitInfo> find(String text) {
		return find((Object) null, text);
	}

	/**
	 * Each handler of each hit becomes its own HitInfo, in scan order.
	 */
	public Vector<HitInfo> find(Object textid, String text) {
		DefaultHitCollector hc = new DefaultHitCollector();
		find(hc,textid,text);
		return hc.infos;
	}

	public void find(HitCollector collector, Object text_obj, String text) {
		find(collector,text_obj,text,0);
	}

	public void find(HitProcessor processor, Object text_obj,  String text){
		find(processor,text_obj,text,0);
	}

	/**
	 * HitCollector callers are adapted to the set-based HitProcessor by DisributerProcessor.
	 */
	public void find(HitCollector collector, Object text_obj,  String text, int startp){
		root.find( new DisributerProcessor(collector), text_obj,text, startp);
	}

	/**
	 *
	 * @param startp start position
	 */
	public void find(HitProcessor processor, Object text_obj,  String text, int startp ){
		root.find( processor, text_obj,text, startp);
	}

	/**
	 * Length of the last successful find_from_pos match; unchanged after a miss, so read it only
	 * right after a call that returned non-null.
	 */
	int last_match_length=-1;
	public int getLastMatchLength() {
		return last_match_length;
	}

	/**
	 * Exact lookup: the key is normalized as add does, and a hit counts only when it covers the
	 * whole normalized key; with only "new" stored, get("new york") matches 3 of 8 chars and
	 * returns null.
	 */
	public Collection<Object> get(String key) {
		Collection<Object> rv = null;
		String  normed = this.removeMultipleWhitespaces(key);
		if (null== (rv=find_from_pos(normed,0))) {
			return null;
		}
		else if (this.getLastMatchLength() == normed.length()) {
			return rv;
		}
		else {
			return null;
		}
	}

	public Collection<Object> find_from_pos(String text, int startpos) {
		return find_from_pos(text,startpos,false);
	}
	public Collection<Object> rfind_from_pos(String text, int startpos) {
		return rfind_from_pos(text,startpos,false);
	}

	public Collection<Object> find_from_pos(String text, int startpos, boolean verbose) {
		return find_from_pos(text, startpos, verbose, false);
	}
	public Collection<Object> rfind_from_pos(String text, int startpos, boolean verbose) {
		return find_from_pos(text, startpos, verbose, true);
	}


	/**
	 * Single descent from startpos, with reverse passed on to SearchText. Only one leading
	 * unmapped char is skipped. The match length is stored as the absolute distance moved, so it
	 * is positive in reverse mode too.
	 */
	Collection<Object> find_from_pos(String text, int startpos, boolean verbose, boolean reverse) {

		this.log.debug("find text:"+text+":"+startpos+"  in tree!");

		SearchText st = new SearchText(text,startpos,reverse);
		st.setCharmap(charMapping);

		if (st.end()) {
			return null;
		}

		// skip non mappable char at the beginning
		if (charMapping[st.getChar()] == 0){
			st.inc();
		}


		if (st.end()) {
			return null;
		}

		if (verbose) System.out.println("after getchar p: "+st.p);

		InwordHandlerInfo inword_info = new InwordHandlerInfo();
		Collection<Object> rv = root.find(st, inword_info);

		if ( rv != null) {
			this.last_match_length = Math.abs(st.p - startpos);
		}

		return rv;
	}

	public void add(String s, Object obj) {
		add(s, obj, true);
	}

	/**
	 * Keys are normalized first; a key with no mapped chars is ignored.
	 */
	public <A,B>  void add(String s, Object obj, boolean at_word_boundary) {
		s = this.removeMultipleWhitespaces(s);
		if (s == null) return;
		this.log.debug("WILL ADD SYNONYM >%s< at word boundary: %s",s, at_word_boundary);
		root.addChild(s, obj, at_word_boundary);
	}

	public boolean contains(String s) {
		SearchText st = new SearchText(s,0);
		InwordHandlerInfo inword_info = new InwordHandlerInfo();
		// True only when a whole-word hit consumes the entire string.
		return (root.find(st,inword_info) != null && st.p==st.length);
	}

	public Vector<String> getKeys(){
		return root.getKeys();
	}

	public int getNumNodes() {
		return 1 + root.getNumChildren();
	}




	static class IHitCollector implements HitCollector {

		String info = null;
		int count=0;

		public IHitCollector(String info) {
			this.info = info;
		}

		String cur_id;
		public void setSentenceId(String id) {
		}

		/**
		 * Prints each hit as one tab-separated line and counts it.
		 */
		public void add(Object text_obj, Object entry_obj, String text,
				int startpos, int length) {
			this.count++;

			System.out.printf("%s\t%s\t%s\t%d\t%d\n", text_obj, entry_obj,text,startpos,length);

		}
	}

	/**
	 * Receives one call per matched span with that span's whole handler set, either word-boundary
	 * handlers or in-word handlers.
	 */
	public interface HitProcessor {
		public void add(Object text_obj, Set<Object> hit_handlers,String text, int startpos, int length);
	}

	/**
	 * Command-line driver: -i times a search over id-TAB-text lines and exits, -syn loads
	 * id:syn1|syn2 lines with each synonym as its own handler, -add exits; then stdin lines either
	 * switch modes or are handled by the current mode.
	 */
	public static void main(String[] args) throws Exception {

		lmu.utils.LogConfig.configureLog(null,true);

		File addtest = null;


		PatriciaTree test = new PatriciaTree();

		HashSet<String> diffs = new HashSet<String>();

		for (int i =0; i< args.length; i++) {

			if (args[i].equals("-i")) {
				long t1 = System.currentTimeMillis();
				BufferedReader bfr = new BufferedReader(new FileReader(args[++i]));
				String line;
				while((line = bfr.readLine()) != null) {
					int f = line.indexOf('\t');
					if (f < 0) continue;
					String id = line.substring(0, f);
					String text = line.substring(f+1);
					test.find(id,text);
				}
				bfr.close();
				long t2 = System.currentTimeMillis();
				System.out.printf("took: %2.3f sec\n", ((double)t2-t1)/1000);
				return;
			}
			else if (args[i].equals("-syn")) {
				long t1 = System.currentTimeMillis();
				int nrecords = 0;
				int nsyns=0;
				BufferedReader bfr = new BufferedReader(new FileReader(args[++i]));
				String line;
				while((line = bfr.readLine()) != null) {
					int f = line.indexOf(':');
					if (f < 0) continue;
					final String id = line.substring(0, f);
					// Synonyms are separated by '|'; empty ones between consecutive separators are
					// skipped.
					String[] syns = line.substring(f+1).split("\\|");
					nrecords ++;
					int synidx = 0;
					for (String syn : syns) {
						if (syn.length() == 0) {
							continue;
						}
						test.add(syn, syn);
						diffs.add(syn);
						nsyns++;
					}
				}

				bfr.close();
				long t2 = System.currentTimeMillis();
				System.out.printf("added %d records, %d syns (%d distinct) took: %2.3f sec\n",nrecords, nsyns, diffs.size(),((double)t2-t1)/1000);
			}

			else if (args[i].equals("-add")) {
				return;
			}
		}

		boolean verbose=false;

		BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
		String line=null;
		String prefix="ADD>";
		boolean reverse=false;
		System.out.print(prefix);
		System.out.flush();
		boolean debug=false;
		while ((line=bfr.readLine())!=null) {
			System.out.print(prefix);
			System.out.flush();


			if (line.equalsIgnoreCase("-v")) {
				verbose = !verbose;
				System.out.print("\nset verbose to :"+verbose+"\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("INIT")) {
				System.out.print("re-init tree!\n"+prefix);
				test = new PatriciaTree();
				continue;
			}

			if (line.equalsIgnoreCase("TSEARCH")) {
				prefix="TSEARCH>";
				System.out.print("\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("SEARCH")) {
				prefix="SEARCH>";
				System.out.print("\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("ADDNOWORD")) {
				prefix="ADDNOWORD>";
				System.out.print("\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("ADD")) {
				prefix="ADD>";
				System.out.print("\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("print")) {
				test.print();
				System.out.print("\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("rev")) {
				reverse=!reverse;
				System.out.print("\nreverse is "+reverse+"\n"+prefix);
				continue;
			}

			if (line.equalsIgnoreCase("reverse off")) {
				System.out.print("\nreverse is off.\n"+prefix);
				reverse=false;
				continue;
			}

			if (line.equalsIgnoreCase("reverse on")) {
				System.out.print("\nreverse is on.\n"+prefix);
				reverse=true;
				continue;
			}

			if (prefix.equalsIgnoreCase("ADDNOWORD>")) {
				System.out.println("add >"+line+"< as no word boundary key");
				test.add(line, line, false);
			}

			else
				if (prefix.equalsIgnoreCase("ADD>")) {
					// Keys added in ADD mode get a null handler, which the HashSet stores as a
					// normal element.
					test.add(line,null);
				}
				else if (prefix.equalsIgnoreCase("TSEARCH>")) {
					System.out.println("TSEARCH LINE: "+line);
					test.find("tmp", line);
					System.out.print("\n"+prefix);

				}

				else {
					if (prefix.equalsIgnoreCase("SEARCH>")) {
						System.out.printf("will look for: "+line+" reversE: "+reverse + " in diff: "+diffs.contains(line));

						test.find("tmp", line);
						// Reverse search starts at the last char of the line.
						Collection<Object> v = reverse ?
								test.rfind_from_pos(line,line.length()-1,verbose) :
									test.find_from_pos(line,0,verbose);
								if (v == null || v.size() ==0) {
									System.out.print("\nNO HIT!\n"+prefix);
								}
								else {
									System.out.print("\ngot "+v.size()+" hits! first: "+v.iterator().next()+"\n"+prefix);



									System.out.println("check handlers:");
									test.find("dummy",line);
								}
					}
				}

		}

	}


	/**
	 * Used by getTransformedSortedAmbigs; a null result or a count below 2 drops the node from the
	 * list.
	 */
	public interface Reducer<A> {

		/**
		 * reduces a set of objects to an integer value, e.g. the
		 * count of elements, and transforms the set of
		 * objects into a value of type A.
		 */
		public Pair<Integer,A> reduce(Set handlers);
	}

}
