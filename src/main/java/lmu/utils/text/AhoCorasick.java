/*
 * Stores normalized phrases in a compressed character trie, maps each phrase to user values, and
 * looks them up either as whole keys or as whole-word hits inside running text. Every character
 * first goes through charMapping, which folds case (unless case-sensitive), keeps letters, digits
 * and any extra characters, and sends everything else to the slot shared with space. add
 * normalizes a phrase with removeMultipleWhitespaces, and Node.addChild inserts it, splitting
 * labels where patterns diverge. find_from_pos, get and contains walk the trie from one start
 * position through Node.find, while find scans a whole text and reports each hit to a HitHandler.
 * Lookups by position leave their match length in last_match_length, which get and the interactive
 * main read right after the call.
 */
package lmu.utils.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

/**
 * E is the user value stored per pattern; values are kept on trie nodes and handed back through
 * iterators.
 */
public class AhoCorasick<E> {

    Logger log = LogConfig.getLogger();

    /**
     * Holds one pattern: text is the raw input, cleaned is filled by add with the normalized form
     * and is what the trie indexes, and user is the value returned on a hit.
     */
    public class PatternDef<E> {
        E user;
        String text;
        String cleaned;

        public PatternDef(String s, E user) {
            this.text = s;
            this.user = user;
        }

        /**
         * Simple patterns go into a node's patterns list; non-simple ones go into
         * complex_patterns.
         */
        boolean isSimple() {
            return true;
        }

        public boolean eval() {
            return false;
        }
    }

    /**
     * Marked non-simple, so addPattern files it under complex_patterns, and getHit returns no
     * values for a node holding any such pattern.
     */
    public class RegexpPatternDef extends PatternDef<E> {
        public RegexpPatternDef(String s, E user) {
            super(s, user);
        }

        boolean isSimple() {
            return false;
        }
    }

    /**
     * Written by removeMultipleWhitespaces for each run of unmapped characters; it is the space
     * that maps to index 0.
     */
    char NonLetterChar = ' ';


    //-----  START char mapping

    //encode only words alphanumerical chars
    //other chars were replaced by a space char

    public char[] charMapping = new char[Character.MAX_VALUE];
    
    /**
     * Inverse of charMapping, from index to character, filled only below maxChar; index 0 is
     * space, so getKeys and print show every unmapped character as a space.
     */
    public char[] backMapping = new char[Character.MAX_VALUE];
    /**
     * Next free mapped index and the length of every children array; the constructor settles it
     * before any insert, and arrays are sized from it. With the defaults it ends at 37: 1 for
     * space, 26 letters, 10 digits.
     */
    char maxChar = 0;

    /**
     * True for space and for every character outside the alphabet, since both map to 0.
     */
    public boolean isNonMappedChar(char ch){
    	return charMapping[ch]==0;
    }

    /**
     * A trie node whose label is edge.substring(s, e); the character leading into a node is its
     * index in the parent's children array and is not part of the label. s equals the node's depth
     * in characters, so s and e are positions within every pattern passing through the node, which
     * is why edge may be swapped for any such pattern.
     */
    class Node {
        boolean terminal = false;
        String edge = null;
        /**
         * Filled only by non-simple patterns; once set, getHit returns null for this node.
         */
        Vector<PatternDef> complex_patterns = null;
        int s = 0;
        int e = 0;
        Node[] children = null; //initialized dynamic
        /**
         * User values of patterns ending at this node, without reference duplicates; null until
         * the first simple pattern ends here.
         */
        Vector<E> patterns = null;

        /**
         * Counts all descendants, not only direct children, by recursion.
         */
        int getNumChildren() {
            if (children == null) {
                return 0;
            }
            int rv = 0;
            for (char i = 0; i < maxChar; i++) {
                Node ch = children[i];
                if (ch != null) {
                    rv += 1 + ch.getNumChildren();
                }
            }
            return rv;
        }

        /**
         * Scans text for whole-word hits; matching runs on a lower-cased copy while the handler
         * receives the original text and offsets into it. After a hit the scan resumes where the
         * match ended, so hits never overlap; after a miss it retries one character later, and the
         * word-start test skips the rest of that word.
         */
        public void find(String text, int startpos, HitHandler hh) {
            String originaltext = text;
            //going over all text: each position
            SearchText st = new SearchText(text.toLowerCase(), startpos, text.length(), charMapping);
            while (st.p < st.length) {
                if (!Character.isLetterOrDigit(st.getChar())) {
                    st.p++;
                    continue;
                }
                // Positions inside a word are skipped, so patterns only start at word starts; in
                // "xfoo" no match is tried at "foo".
                if (st.p > 0 && Character.isLetterOrDigit(st.getChar(st.p - 1))) {
                    st.p++;
                    continue;
                }
                int from = st.p;
                // On success find leaves st.p just past the match.
                Iterator<E> pattern_ids = find(st, false);
                if (pattern_ids == null) {
                    // After a miss st.p may have moved, so it is reset to retry from the next
                    // character.
                    st.p = from + 1;
                    continue;
                }
                int length = st.p - from;
                // Trailing unmapped characters are trimmed from the reported span, measured in the
                // original text.
                while (charMapping[text.charAt(from + length - 1)] == 0 /* whitespace */) {
                    length--;
                }
                hh.handle_hit(text, from, length, pattern_ids);
            }
        }

        /**
         * Hands out values only on a terminal node where the text ends or the next character is
         * not a letter or digit, so a stored "foo" gives no hit inside "food".
         */
        Iterator<E> getHit(SearchText s) {
            if (complex_patterns == null) {
                return (terminal && (s.end()
                        || !Character.isLetterOrDigit(s.getChar()) // is no continuation of other words
                )
                        ) ? patterns.iterator() : null;
            } else {
                //check regexps, we need the real string !!!
            }
            return null;
        }

        Iterator<E> find(SearchText s) {
            return find(s, false);
        }


        /**
         * Matches the text at s.p against this node's label, then tries the child for the next
         * mapped character, preferring the longest match. On success s.p stands after the matched
         * characters.
         */
        Iterator<E> find(SearchText s, boolean verbose) {
            if (verbose) {
                System.out.printf("edge: >%s< searchtext: %s... pos: %d reverse: %s \n",
                        edge == null ? "NONE" : edge.substring(this.s),
                        s.s.substring(s.p, Math.min(s.s.length(), s.p + 20)), s.p, "" + s.reverse);
            }

//if real stored string in edge
            if (edge != null) {
                if (verbose) {
                    System.out.println("test entry: " + edge.substring(0, e) + "\nREAL TEST: \n" + edge.substring(this.s, e) + "\n" + s.s.substring(s.p));
                }

                // Fails before consuming anything when fewer characters remain than the label
                // holds.
                if ((e - this.s) > s.remaining_length())
                {
                    if (verbose) {
                        System.out.println("remaining length: " + s.remaining_length() + " is less then needed: " + (e - this.s) + " pos: " + this.s + " end: " + e);
                    }
                    return null;
                }

                //compare edge with searchtext for given edge
                //whlie strings overlapp an all text is not at end
                char testch;
                int i = 0;
                for (i = this.s; i < e && !s.end(); i++) {
	                // Characters are compared by mapped index, so folded case and different
	                // unmapped characters count as equal.
	                if ( charMapping[edge.charAt(i)] != charMapping[testch = s.getChar()]) {
                    	if(verbose){ System.out.println("mistmacth at edge pos " + i + " text char: " + testch + " edge char: " + edge.charAt(i)); }
                    	return null;
                	}	
                    //advance one char in the searchtext
                    s.inc();
                }
                // Text ended inside the label: no match.
                if (i < e) {
                    return null;
                }
            }

//compare children states for next char
            int valid_match_pos = -1;
            // Remembers the position after a terminal label so that a failed deeper descent can
            // fall back to this shorter match.
            if (edge != null && terminal) {
                if (verbose) {
                    System.out.println("GOT HIT AT TERMINAL EDGE: " + edge.substring(this.s, e));
                }
                valid_match_pos = s.p;
            }
            // At end of text or without children, the node's own hit test decides.
            if (!s.end() && children != null) {
                char vch;
                char nextChar = charMapping[vch = s.getChar()];
                // The branching character is consumed by the child index, not by the child's
                // label.
                Node child = children[nextChar];
                if (verbose) {
                    System.out.println("check child for next char: " + vch + " exist?" + (child != null));
                }
                if (child == null) {
                    return getHit(s);
                } else {
                    if (verbose) {
                        System.out.println("matched char: " + s.getChar(s.p) + " go on");
                        System.out.println("\ngo deeper with char >" + vch + "< child terminal: " + child.terminal);
                    }
                    //char at current pos matches add next char
                    int p = s.inc(); // store current position to reset it in case of failure
                    Iterator<E> child_rv = child.find(s, verbose); // check for terminal states

                    if (child_rv != null) {
                        return child_rv;
                    } else if (valid_match_pos > 0) {
                        s.p = valid_match_pos;
                        return getHit(s);
                    } else {
                        // No terminal on this label: the saved position is restored and this node
                        // makes its own hit test.
                        s.p = p;
                        if (verbose) {
                            System.out.println("NOT MATCHED go back to hit prefix: >" + s.s.substring(s.p - this.s - 1, s.p) + "< edge: " + edge + " terminal: " + terminal + " real edge: " + (edge == null ? "none" : edge.substring(0, this.s)));
                        }
                        return getHit(s);
                    }
                }
            }

            if (verbose) {
                System.out.println("end of text or end of pattern");
            }
            return getHit(s);
        }

        /**
         * Expects pd.cleaned to be set, which add(PatternDef) does before calling.
         */
        public void addChild(PatternDef<E> pd) {
            addChild(pd, 0);
        }

        /**
         * Duplicates are detected by reference identity, so the same object added twice under one
         * key is stored once, while an equal but distinct object is stored again.
         */
        void addPattern(PatternDef pd) {
            if (!pd.isSimple()) {
                if (complex_patterns == null) {
                    complex_patterns = new Vector(1, 1);
                }
                complex_patterns.add(pd);
                return;
            } else {
                //check if pattern IDs were not already stored
                if (patterns == null) {
                    patterns = new Vector(1, 1);
                    patterns.add((E) pd.user);
                    return;
                } else {
                    //not the fastest but enough at this point
                    for (E i : patterns) {
                        if (pd.user == i) {
                            return;
                        }
                    }
                    patterns.add((E) pd.user);
                }
            }
        }


        /**
         * Returns the child for mapped character c, creating it if needed; the children array is
         * allocated lazily with maxChar slots.
         */
        Node getChild(char c) {
            if (children == null) {
                children = new AhoCorasick.Node[maxChar];
                for (char i = 0; i < maxChar; i++) {
                    children[i] = null;
                }
            }

            char index = charMapping[c];
            Node child = children[index];
            if (child == null) {
                child = new Node();
                children[index] = child;
            }
            return child;
        }

        /**
         * Inserts pd.cleaned from position p, the number of characters already consumed on the way
         * to this node.
         */
        void addChild(PatternDef pd, int p) {
            if (children == null && edge == null) {//no children: add edges
                //the trie has only this one path (no branches available)
                if (terminal) {
                    //this node is terminal (just containing you)
                    if (p < pd.cleaned.length()) {
                        Node child = getChild(pd.cleaned.charAt(p));
                        child.addChild(pd, p + 1);
                    } else {
                        addPattern(pd);
                    }
                    return;
                }

                // A fresh node takes the rest of the pattern as its label; the first insert of
                // "abc" leaves the root with edge "abc", s 0, e 3, terminal.
                edge = pd.cleaned;
                s = p;
                e = pd.cleaned.length();
                terminal = true;
                addPattern(pd);
                return;
            } else { //there are children
                Node child = null;
                boolean added = false;

                if (e - s > 0) {

                    //compare edge with rest of string
                    int new_end;
                    int new_p;
                    // Walks the common prefix of the label and the remaining pattern; new_end and
                    // new_p stop at the first mismatch or at the end of either.
                    for (new_end = s, new_p = p; new_end < e && new_p < pd.cleaned.length() &&
                            charMapping[pd.cleaned.charAt(new_p)] == charMapping[edge.charAt(new_end)]; new_end++, new_p++) {
                    }

                    // Trace: with "ab" at the root (s 0, e 2), inserting "ac" stops at new_end 1.
                    // A child takes over edge "ab" with s 2, e 2, terminal, plus its values. The
                    // root shrinks to label "a", and the code below creates the child for 'c' with
                    // label from position 2.
                    if (new_end < e) { //edit/split edge
                        //e.g. for test case:
                        //ab ac
                        // ab become an own node with: child edge_c ac
                        // the edge between is ab, edge from a to c is now empty!
                        child = new Node();
                        child.terminal = terminal;
                        // The child inherits everything below the split point: terminal flag,
                        // values, children and the end of the label.
                        child.edge = edge;
                        child.patterns = patterns;
                        child.children = children;
                        child.e = e;
                        // The character at new_end becomes the child's index, so its label starts
                        // one position later.
                        child.s = new_end + 1;
                        if (child.e == child.s) /* edge consume t the char at s */ {
                        }
                        //-------------------
                        patterns = null;
                        // This node keeps only [s, new_end), loses its values and gets a fresh
                        // children array holding just the old child.
                        terminal = false;
                        e = new_end;
                        children = new AhoCorasick.Node[maxChar];
                        //must be set after we splitting the old edge!
                        children[charMapping[edge.charAt(new_end)]] = child;
                        
                        child = null;
                        // With an empty label, edge is cleared, and find and getKeys then treat
                        // the node as having no label.
                        if (e == s) /* edge consume the char at s */ {
                            edge = null; //not more than additional char for this node
                        }
                        // The pattern ends at the split point, so this node becomes terminal with
                        // the new pattern as edge; its characters equal the old ones over [s, e)
                        // under the mapping, so the label reads the same.
                        if (new_p == pd.cleaned.length()) { //pattern is fully visited
                            edge = pd.cleaned;
                            terminal = true;
                            addPattern(pd);
                            return;
                        }
                    } else if (new_p == pd.cleaned.length() && new_end == e) {
                        //edge stuck in a string completely:
                        //contain other edges, but others are inside this one
                        //e.g. for: abcd abc, ab (in that order)
                        //result:
                        //  abc(terminal) with edge cd
                        terminal = true;
                        // The pattern ends exactly where the label ends, so this node is marked
                        // terminal.
                        edge = pd.cleaned;
                        addPattern(pd);
                        return;
                    }
                    // Continues below this node with the unconsumed rest of the pattern.
                    p = new_p;
                } else if (p == pd.cleaned.length()) { //put string becomes in intermediate string terminal, e.g. put 'e' as in:
                    // Empty label and pattern fully consumed: this node itself becomes terminal.
                    terminal = true;
                    edge = pd.cleaned;
                    
                    addPattern(pd);
                    return;
                }

                if (child == null) { //normal path, child not laying on edge
                    // Descends by the next pattern character; the child gets p + 1 because that
                    // character is its index, not part of its label.
                    child = getChild(pd.cleaned.charAt(p));
                }
                //and add next pd char
                if (!added) {
                    child.addChild(pd, p + 1);
                }
            }
        }

        public Vector<String> getKeys() {
            Vector<String> keys = new Vector();
            getKeys("", keys);
            return keys;
        }

        /**
         * Depth-first listing. The prefix grows by the node's edge label plus one char per child index, and terminal nodes
         * add their edge label.
         */
        void getKeys(String prefix, Vector<String> keys) {
            if (terminal) {
                if (edge == null) {
                    keys.add(prefix);
                } else {
                    keys.add(prefix + edge.substring(s, e));
                }
            }
            if (children != null) {
                for (int i = 0; i < maxChar; i++) {
                    Node n = children[i];
                    if (n != null) {
                        // Branching characters come from backMapping, so they appear lowercase
                        // when case is folded and as space when unmapped, while labels keep the
                        // characters of the stored pattern string.
                        n.getKeys(prefix + (edge == null ? "" : edge.substring(s, e)) + backMapping[i], keys);
                    }
                }
            }
        }


        /**
         * Dumps the trie for debugging: each node prints its label, plus "$" and the pattern held
         * in edge when terminal; child lines show the branching character and its index, indented
         * by depth.
         */
        void print(String prefix) {

            if (edge != null) {
                System.out.println(">" + edge.substring(s, e) + "<" + (terminal ? "$::" + edge : ""));
            } else {
                System.out.println(terminal ? "$" : "");
            }


            if (children != null) {
                for (int i = 0; i < maxChar; i++) {
                    Node n = children[i];
                    if (n != null) {
                        char ch = backMapping[i];
                        System.out.print(prefix + " -->" + ch + "< (" + i + "):");
                        n.print(prefix + "  ");
                    }
                }
            }

        }

    }


    /**
     * The root is an ordinary node; the first pattern added becomes its label.
     */
    AhoCorasick.Node root = new AhoCorasick.Node();

    /**
     * Defaults: no extra characters, and case is folded.
     */
    public AhoCorasick() {
        this(null);
    }

    public AhoCorasick(String extrachars) {
        this(extrachars, false);
    }

    /**
     * Builds the mapping: index 0 for space and every unmapped character, a-z as 1 to 26, A-Z
     * folded to lowercase or, when casesens, given 27 to 52, then digits, then each new extra
     * character. Case-sensitive mode without extras ends with maxChar 63.
     */
    public AhoCorasick(String extrachars, boolean casesens) {
        for (int i = 0; i < Character.MAX_VALUE; i++) {
            charMapping[i] = 0;
        }
        charMapping[' '] = maxChar;
        backMapping[maxChar++] = ' ';
        for (char i = 'a'; i <= 'z'; i++) {
            backMapping[maxChar] = i;
            charMapping[i] = maxChar++;
        }
        for (char i = 'A'; i <= 'Z'; i++) {
            if (!casesens) {
                charMapping[i] = charMapping[Character.toLowerCase(i)];
            } else {
                backMapping[maxChar] = i;
                charMapping[i] = maxChar++;
            }
        }
        for (char i = '0'; i <= '9'; i++) {
            backMapping[maxChar] = i;
            charMapping[i] = maxChar++;
        }
        if (extrachars != null) {
            for (int i = 0; i < extrachars.length(); i++) {
                char ch = extrachars.charAt(i);
                // Letters, digits and repeats already have a non-zero index and are skipped, so
                // each extra character gets one index.
                if (charMapping[ch] == 0) {
                    backMapping[maxChar] = ch;
                    charMapping[ch] = maxChar++;
                }
            }
        }
        System.out.println("GOT CHARMAPPING, maxChar: " + maxChar);
    }


    public void print() {
        root.print("");
    }

    /**
     * Each run of unmapped characters becomes one space, leading and trailing runs are dropped,
     * and case is kept; "  Foo--bar  " gives "Foo bar". Returns null when nothing mapped remains,
     * including for an empty string.
     */
    public String removeMultipleWhitespaces(String s) {
        char chars[] = new char[s.length()];
        int p = 0;
        boolean lastWasWhiteSpace = false;
        for (int i = 0; i < chars.length; i++) {
            char c = s.charAt(i);
            if (charMapping[c] == 0) {
                if (lastWasWhiteSpace) {
                    continue;
                }
                lastWasWhiteSpace = true;
                c = NonLetterChar;
            } else {
                lastWasWhiteSpace = false;
            }
            chars[p++] = c;
        }
        // Drops the single space left by a trailing run.
        if (p > 0 && charMapping[chars[p - 1]] == 0) {
            p--;
        }
        int startwhitespace;
        // A leading run left one space at index 0, and this loop steps over it.
        for (startwhitespace = 0; startwhitespace < chars.length && charMapping[chars[startwhitespace]] == 0; startwhitespace++)
            ;
        if (startwhitespace >= p) {
            return null;
        }
        return new String(chars, startwhitespace, p - startwhitespace);
    }

    public static interface HitHandler<E> {
        public void handle_hit(String text, int startpos, int length, Iterator<E> userdata);
    }

    /**
     * Scans the whole text from startp and calls handler once per non-overlapping whole-word hit.
     */
    public void find(String text, int startp, HitHandler handler) {
        root.find(text, startp, handler);
    }


    /**
     * Length of the last successful positional lookup; a failed lookup leaves it unchanged, so it
     * is meaningful only right after a non-null result.
     */
    int last_match_length = -1;

    public int getLastMatchLength() {
        return last_match_length;
    }
    //------------

    public Iterator<E> get(String key) {
        Iterator<E> rv = null;
        // Normalizing the key lets "Foo  bar" find a stored "foo bar".
        String normed = removeMultipleWhitespaces(key);
        if (normed == null) {
            return null;
        }

        if (null == (rv = find_from_pos(normed, 0))) {
            return null;
        } else {
            // A hit on a shorter stored key is rejected: with "foo" stored, get("foo bar") matches
            // 3 characters against a normalized length of 7 and returns null.
            return getLastMatchLength() == normed.length() ? rv : null;
        }
    }

    public Iterator<E> find_from_pos(String text, int startpos) {
        return find_from_pos(text, startpos, false);
    }

    public Iterator<E> rfind_from_pos(String text, int startpos) {
        return rfind_from_pos(text, startpos, false);
    }

    public Iterator<E> find_from_pos(String text, int startpos, boolean verbose) {
        return find_from_pos(text, startpos, verbose, false);
    }

    public Iterator<E> rfind_from_pos(String text, int startpos, boolean verbose) {
        return find_from_pos(text, startpos, verbose, true);
    }


    /**
     * Looks up at one position in the raw text, which is not normalized here, so two unmapped
     * characters where the pattern has one space do not match.
     */
    Iterator<E> find_from_pos(String text, int startpos, boolean verbose, boolean reverse) {
        if (verbose) {
            System.out.println("find text:" + text + ":" + startpos + "  in tree!");
        }

        SearchText st = new SearchText(text, startpos, reverse);
        st.setCharmap(charMapping);

        //is the startpos itself end of string: goto
        if (st.end()) {
            return null;
        }

        // Steps over one leading unmapped character before matching.
        if (AhoCorasick.this.charMapping[st.getChar()] == 0) {
            //jump over whitespace (multiple are failing!)
            //TODO this need to be tested!
            st.inc();///do not need p here!
        }

        //startpos is end of string
        if (st.end()) {
            return null;
        }

        if (verbose) {
            System.out.println("after getchar p: " + st.p);
        }
        Iterator<E> rv = root.find(st, verbose);
        if (rv != null) {
            // Math.abs gives the distance covered in whichever direction SearchText walked.
            last_match_length = Math.abs(st.p - startpos);
        }
        return rv;
    }

    public void add(String s, E user) {
        add(new PatternDef(s, user));
    }

    /**
     * Patterns that normalize to nothing are ignored.
     */
    public void add(PatternDef<E> pd) {
        pd.cleaned = removeMultipleWhitespaces(pd.text);
        if (pd.cleaned == null) {
            return;
        }
        root.addChild(pd);
    }

    /**
     * True only when a hit consumes all of s; a stored prefix of s followed by a word boundary
     * yields a hit but fails the position check.
     */
    public boolean contains(String s) {
        SearchText st = new SearchText(s, 0);
        return (root.find(st) != null) ? (st.p == st.length) : false;
    }

    public Vector<String> getKeys() {
        return root.getKeys();
    }

    /**
     * Counts the root plus all its descendants.
     */
    public int getNumNodes() {
        return 1 + root.getNumChildren();
    }


    //test
    static class IHitHandler implements AhoCorasick.HitHandler<HashSet<String>> {

        /**
         * Prints the matched span, its offsets and the first value of the hit.
         */
        public void handle_hit(String text, int startpos, int length, Iterator<HashSet<String>> user) {
            System.out.printf("HIT: %s (%d-%d) %s\n", text.substring(startpos, startpos + length), startpos, startpos + length, "" + user.next());
        }
    }

    /**
     * With "-add file [testfile]" it loads each line, grouping it into the value set of any entry
     * it already hits. It then looks up every line of the test file, or of the loaded lines, and
     * prints FOUND or NOT FOUND. After that it reads commands and lines from standard input.
     */
    public static void main(String args[]) throws Exception {

        File addtest = null;
        AhoCorasick<HashSet<String>> test = new AhoCorasick();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-add")) {
                String TESTS = "Histone H 1(0)";
                boolean gottest = false;


                BufferedReader bfr = new BufferedReader(new FileReader(args[++i]));
                String line;
                Iterator<HashSet<String>> v = null;
                Vector<String> testv = new Vector();
                while ((line = bfr.readLine()) != null) {
                    testv.add(line);
                    // Any hit, even on a shorter stored prefix, puts the line into that hit's set
                    // instead of adding it as a new key.
                    v = test.find_from_pos(line, 0);
                    if (v == null) {
                        HashSet<String> hs = new HashSet();
                        hs.add(line);
                        test.add(line, hs);
                    } else {
                        v.next().add(line);
                    }
                    if (testv.size() % 1000 == 0) {
                        System.err.println("ADDED " + testv.size() + " synonyms...");
                    }

                    if (gottest && test.find_from_pos(TESTS, 0) == null && gottest) {
                        System.err.println("COULD NOT FIND TEST. >" + TESTS + "< after inserting: " + line);
                        System.out.println("COULD NOT FIND TEST. >" + TESTS + "< after inserting: " + line);
                        test.print();
                        System.err.println("TREE BEFORE LAST:");
                        AhoCorasick<String> test2 = new AhoCorasick();
                        for (int ti = 0; ti < testv.size() - 1; ti++) {
                            test2.add(testv.get(ti), testv.get(ti));
                        }
                        test2.print();
                        System.exit(0);
                    }
                }
                bfr.close();

                System.err.println("ADD READY!");

                File tf = null;
                // An optional next argument names a file whose lines replace the ones to check.
                if (i < args.length - 1) {
                    tf = new File(args[++i]);
                }

                if (tf != null) {
                    testv.clear();
                    //reread
                    bfr = new BufferedReader(new FileReader(tf));
                    while ((line = bfr.readLine()) != null) {
                        testv.add(line);
                    }
                }

                test.print();
                for (int ti = 0; ti < testv.size(); ti++) {
                    if ((ti + 1) % 1000 == 0) {
                        System.err.println("CHECKED " + (ti + 1) + " synonyms...");
                    }
                    String l = testv.get(ti);
                    System.out.println("TEST: " + l);
                    if ((v = test.find_from_pos(l, 0, false)) == null) {
                        System.err.println("NOT FOUND:>" + l + "< wo ws: >" + test.removeMultipleWhitespaces(l) + "< ");
                        System.out.println("NOT FOUND:>" + l + "< wo ws: >" + test.removeMultipleWhitespaces(l) + "< ");
                    } else {
                        System.out.println("FOUND:" + l);
                    }
                }
            }

        }


        boolean verbose = false;

        BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        String prefix = "ADD>";
        boolean reverse = false;
        System.out.print(prefix);
        IHitHandler ih = new IHitHandler();
        // Keyword lines switch mode or toggle options; any other line is handled by the mode named
        // in prefix.
        while ((line = bfr.readLine()) != null) {
            if (line.equalsIgnoreCase("-v")) {
                verbose = !verbose;
                System.out.print("\nset verbose to :" + verbose + "\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("INIT")) {
                System.out.print("re-init tree!\n" + prefix);
                test = new AhoCorasick();
                continue;
            } else if (line.equalsIgnoreCase("TSEARCH")) {
                prefix = "TSEARCH>";
                System.out.print("\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("SEARCH")) {
                prefix = "SEARCH>";
                System.out.print("\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("ADD")) {
                prefix = "ADD>";
                System.out.print("\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("print")) {
                test.print();
                System.out.print("\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("rev")) {
                reverse = !reverse;
                System.out.print("\nreverse is " + reverse + "\n" + prefix);
                continue;
            } else if (line.equalsIgnoreCase("reverse off")) {
                System.out.print("\nreverse is off.\n" + prefix);
                reverse = false;
                continue;
            } else if (line.equalsIgnoreCase("reverse on")) {
                System.out.print("\nreverse is on.\n" + prefix);
                reverse = true;
                continue;
            }

            if (prefix.equalsIgnoreCase("ADD>")) {
                if (reverse) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(line);
                    // In reverse mode the line is stored reversed and looked up with
                    // rfind_from_pos.
                    line = sb.reverse().toString();
                }
                Iterator<HashSet<String>> v = null;
                if (reverse) {
                    v = test.rfind_from_pos(line, 0);
                } else {
                    v = test.find_from_pos(line, 0);
                }

                // A new key is added unless the lookup matched the whole line; the ||
                // short-circuits, so the length is not read after a miss.
                if (v == null || (test.getLastMatchLength() != line.length())) {
                    System.out.print("\nadd " + line + " to a new set!\n" + prefix);
                    HashSet<String> hs = new HashSet();
                    hs.add(line);
                    test.add(line, hs);
                } else {
                    HashSet<String> hs = v.next();
                    System.out.print("\nadd " + line + " to already defined set: " + hs + "\n" + prefix);
                    hs.add(line);
                }
            } else if (prefix.equalsIgnoreCase("TSEARCH>")) { //search with hit handler
                System.out.println("TSEARCH LINE: " + line);
                // Reports every whole-word hit through IHitHandler.
                test.find(line, 0, ih);
                System.out.print("\n" + prefix);
            } else if (prefix.equalsIgnoreCase("SEARCH>")) {
                Iterator<HashSet<String>> v = null;
                if (reverse) {
                    // A reverse search starts at the last character of the line.
                    v = test.rfind_from_pos(line, line.length() - 1, verbose);
                } else {
                    v = test.find_from_pos(line, 0, verbose);
                }

                // Only a miss is reported; a hit prints nothing.
                if (v == null) {
                    System.out.print("\nNO HIT!\n" + prefix);
                }
            }
        }

    }
}
