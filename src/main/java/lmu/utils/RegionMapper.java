/*
 * Indexes a set of 1D regions for overlap queries by compiling them into a position-ordered list
 * of islands, each carrying the set of original regions that cover it, and then binary-searching
 * that list. addRegion and addRegions clear the compiled flag; compile rebuilds the islands only
 * while that flag is clear and caches them in nonoverlapping_regions. Point queries
 * (getMatchedRegions) and range queries (getOverlapping, getAllOverlapping) compile first and then
 * use getFirstNotSmallerV to find their starting island. getFirst, getLast and getMatching read
 * the cached islands without compiling, so compile must have run before them. The nested Test
 * class checks point queries against a linear scan on random data.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/** builds a data structure that allows for efficient binary tree search that finds overlapping regions
 * user static methods for efficient implementation
 * 
 * */
public class RegionMapper { 
    
    /**
     * Raw regions as added; compile wraps each one, and these same objects are what the queries
     * hand back.
     */
    Vector<Region1D> regions = new Vector<Region1D>();
    
    /**
     * Compiled islands, ordered by position as the binary search requires; each island's object is
     * the HashSet of original regions covering it. Valid only while compiled is true.
     */
    Vector<Region1D<HashSet>> nonoverlapping_regions = new Vector<Region1D<HashSet>>();
    
    
    /**
     * Start of the first island, or null when there are none; throws rather than compiling when
     * the islands are stale.
     */
    public Integer getFirst() {
        if(!compiled) throw new RuntimeException("compile first!"); 
        if(nonoverlapping_regions.size()==0) return null;
        return nonoverlapping_regions.get(0).getX1();
    }
    
    /**
     * End of the last island; with getFirst it bounds the span covered by all regions.
     */
    public Integer getLast() {
        if(! compiled) throw new RuntimeException("compile first!"); 
        if(nonoverlapping_regions.size()==0) return null;
        return nonoverlapping_regions.get(nonoverlapping_regions.size()-1).getX2();
    }
    public RegionMapper() {
        
    }
    /**
     * Copies only the list of regions, so the region objects are shared; the copy starts
     * uncompiled and builds its own islands on first use.
     */
    public RegionMapper(RegionMapper rm) {
        this.regions.addAll(rm.regions);
    }
    /**
     * Cleared by every add so that the next compile rebuilds; set by compile.
     */
    boolean compiled = false;
    
    enum RegTagType {OPEN, CLOSE}; 
    /**
     * Sweep event for one region edge: an OPEN tag sits at the region's start, a CLOSE tag at its
     * end.
     */
    class RegTag implements Comparable<RegTag> {
        RegTagType _type; 
        Region1D region; 
        int p; 
        public RegTag(RegTagType _t, Region1D r) {
            region = r;
            _type = _t;
            switch(_t){
            case OPEN:
                p = r.getX1();
                break;
            case CLOSE: 
                p = r.getX2();
                break;
            }
        }
        public String toString() {
            return String.format("%s:%d %s", ""+_type, p,region);
        }
        /**
         * Orders by position; at equal positions a CLOSE tag sorts ahead of an OPEN one, so a
         * region ending where another starts is closed before the next opens.
         */
        public int compareTo(RegTag rt) {
            int d = p-rt.p;
            if(d!=0) return d;
            return (_type== RegTagType.CLOSE) ? -1 : 1; 
        }
    }
    
    /**
     * Compares regions by start when built with true, by end when built with false.
     */
    class RegionComparer implements Comparator<Region1D>{
        boolean x1 = true; 
        RegionComparer(boolean firstx) {
            x1  =firstx;
        }
        public int compare(Region1D o1, Region1D o2) {
            return x1 ? o1.getX1() - o2.getX1() : o1.getX2() - o2.getX2();
        }
        public boolean equals(Region1D obj) {
            return false;
        }
        public int getX(Region1D obj) {
            return x1 ? obj.getX1() : obj.getX2();
        }
    }
    
    RegionComparer x1_sorter = new RegionComparer(true);
    RegionComparer x2_sorter = new RegionComparer(false); 
    
    /**
     * Only marks the index stale; islands are rebuilt on the next compile, not here.
     */
    public void addRegions(Collection<Region1D> regions) {
        for(Region1D r: regions) {
            this.regions.add(r); 
        }
        compiled = false; 
    }
    public void addRegion(Region1D r) {
        regions.add(r); 
        compiled = false; 
    }
    
    /**
     * Sweep-line builder: fed tags in sorted order, it emits one segment for each stretch between
     * consecutive events while at least one region is open, labelled with the regions open over
     * it. Example: A=[0,10] and B=[5,15] give [0,5]{A}, [5,10]{A,B}, [10,15]{B}.
     */
    class OpenRegionHandler {
        Vector<Region1D<HashSet<Region1D>>> regs = new Vector< Region1D<HashSet<Region1D>>>(); 
        HashSet<Region1D> open_regions = new HashSet<Region1D>(); 
        /**
         * Position of the last event; the next emitted segment begins here.
         */
        int start;
        public void    closeRegion(RegTag rt) {
            if(open_regions.size()==0) {
                /**
                 *no open regions - ignore this close event 
                 **/
                return;
            }
            // Emits the segment up to this close before removing the region, so the closing region
            // is still in that segment's set.
            addCurrentRegion(rt.p-0);
            open_regions.remove(rt.region); 
            start = rt.p; 
        }
        void addCurrentRegion(int end) {
            // Zero-length stretches, as when several events share one position, yield no segment.
            if(start==end) return;
            HashSet<Region1D>regset = new HashSet<Region1D>();
            // Copies the open set, since it keeps changing as the sweep goes on.
            regset.addAll(open_regions); 
            
            regs.add( new Region1D(start, end, regset));
        }
        public void openRegion(RegTag rt) {
            // Emits only when something was already open, so a gap before this opening produces no
            // segment.
            if(open_regions.size()!=0) addCurrentRegion(rt.p); 
            start = rt.p;
            open_regions.add(rt.region);
        }
    }
    
    public Vector<Vector<Region1D>> annotate(Vector<Region1D> regions) {
        return annotate(regions, null); 
    }
    
    /**
     * Copies into a raw-typed vector so the islands fit annotateOverlapping's parameter type.
     */
    Vector<Region1D> convert(Vector<Region1D<HashSet>> v) {
        Vector<Region1D> cv = new Vector<Region1D>(); 
        for(Region1D<HashSet> r : v) cv.add(r); 
        return cv; 
    }
    
    /**
     * Compiles first, then passes the query regions, the islands and the optional filter to
     * OverlapDetector.annotateOverlapping.
     */
    public Vector<Vector<Region1D>> annotate(Vector<Region1D> regions, OverlapDetector.AnnotOverlapFilter of) {
        return OverlapDetector.annotateOverlapping(regions, convert(compile()),of);
    }
    /** compile into nonlapping islands with references to the overlapping regions
     */
    public synchronized Vector<Region1D<HashSet>> compile() {
        // The cached islands are returned as they are while no region has been added since the
        // last build.
        if(compiled) return nonoverlapping_regions;
        // With no regions the cached list is returned unchanged and simply marked compiled.
        if(regions.size()==0) {
            compiled=true; 
            return nonoverlapping_regions;
        }
        nonoverlapping_regions.clear(); 
        
       
        Vector<Region1D> regregs = new Vector<Region1D>(); 
        for(Region1D r: regions) {
            // Each region is wrapped in a region with the same bounds whose object is the
            // original, so the islands built from these point back to the caller's objects.
            regregs.add(new Region1D(r.getX1(), r.getX2(), r)); 
        }
        // Assigns a new list object; a list returned by an earlier compile has been emptied above
        // and is not refilled, so callers must take the result of this call.
        nonoverlapping_regions= OverlapDetector.getOverlaps(regregs);
        
        
        compiled= true; 
        return nonoverlapping_regions; 
    }
    /**
     * Collects the original regions of every island strictly overlapping from..to, using one
     * binary search per bound and a scan between them; prints its search positions to standard
     * output on every call. Example: islands [0,5]{A}, [5,10]{A,B}, [10,15]{B} and query 7..12
     * search to indices 1 and 2, both islands qualify, giving {A,B}.
     */
    public HashSet<Region1D> getOverlapping(int from, int to){ 
        
        HashSet<Region1D> rv = new HashSet<Region1D>(); 
        // Compiles first, so islands reflect any regions added since the last compile.
        Vector<Region1D<HashSet>> v = compile();
        if(v.size()==0) return rv; 
        
        // Finds the island containing from, or the first one after it; the loop below then steps
        // back over earlier islands that still end after from.
        int start = getFirstNotSmallerV(from, nonoverlapping_regions, false); 
        System.out.printf("look for %d got first after: %d all: %d \n", from, start, nonoverlapping_regions.size());
        while((start>0) && ( v.get(start-1).getX2()>from) )   {
            start--;
        }
        if((start>=0)&&(start<nonoverlapping_regions.size()))
            System.out.println("got to start: "+nonoverlapping_regions.get(start));
        // Index for to; the scan includes it because the island at that index may contain to.
        int end   = getFirstNotSmallerV( to, nonoverlapping_regions, false); 
        System.out.printf("look for %d got first after: %d \n", to, end);
        if((end>=0)&&(end<nonoverlapping_regions.size()))
        System.out.println("got to start: "+nonoverlapping_regions.get(end));
        
        // Bounded by the size because the search returns v.size() when a bound lies past every
        // island.
        for(int i =start; i<=end && i<v.size(); i++) {
            Region1D<HashSet> r =v.get(i); 
            // Strict comparisons: an island that only touches from or to at an endpoint is not
            // counted.
            if((r.getX2()>from)&&(r.getX1()<to)){
                rv.addAll((HashSet)r.getObject());
            }
        }
        return rv; 
    }
    
    public HashSet<Region1D> getMatching(int x) {
        return getMatching(x, false); 
    }
    
    public static int getFirstNotSmaller(int x, Vector<Region1D> v) {
        return getFirstNotSmaller(x, v, false); 
    }
    /**
     * get either the first position that ist not smaller then the query position or a position that contains it.. 
     * in case returned int is 0<= i < v.size, the v.get(i) is either and containing region or 
     * v.get(i-1) is the region following the request position
     **/
    public static int getFirstNotSmaller(int x, Vector<Region1D> v, boolean debug) {
        return getFirstNotSmallerV(x, v, debug); 
    }
    
    /**
     * Binary search over regions sorted by position: returns the index of a region containing x
     * when a probe hits one, otherwise the insertion point, the index of the first region starting
     * after x; the result always lies in 0..v.size(). Example: for [0,5], [10,15] and x=7, the
     * probe at 0 moves lower to 1, the probe at 1 starts after 7 and moves upper to 0, so 1 is
     * returned.
     */
    public static int getFirstNotSmallerV(int x, Vector iv, boolean debug) {
        int lower=0; 
        Vector<Region1D> v = iv; 
        int upper = v.size()-1; 
        
        int c = 0; 
        int mi= -1; 
        
        while(mi<0) { 
            // Search exhausted without a containing region: lower is the insertion point, v.size()
            // when x lies beyond the last region.
            if(lower>upper) { 
                if(debug) System.out.printf("\tlower>upper, break\n"); 
                return lower; 
            }
            c++; 
            if(c>v.size()) throw new RuntimeException("ERROR"); 
            int middle = (int)(0.5*(lower+upper));
            
            Region1D r = v.get(middle); 
            if(debug)System.out.printf("\t x: %d binsearch next:  l: %d u: %d m: %d r: %s\n", x,lower, upper, middle,r); 
            if(!r.contains(x)) {
                // The probed region starts after x, so search to the left; otherwise it ends
                // before x and the search moves right.
                if(r.getX1()>x){  //check left
                    upper = middle-1;
                }else{ // right
                    lower = middle+1; 
                }
            }else{ // found it ! 
                if(debug) System.out.printf("\t found! got "+v.get(middle).getObject()+" regions\n");
                mi=middle; 
                break; 
            }
        }
        if(mi<0) return -1; 
        
        return mi; 
    }
    /**
     * get either the first position that ist not smaller then the query position or a position that contains it.. 
     * in case returned int is 0=< i <= v.size, the v.get(i) is either and containing region or 
     * v.get(i-1) is the region following the request position
     **/
    public int getFirstNotSmaller(int x, boolean debug) {
        // Searches the cached islands without compiling them.
        return getFirstNotSmallerV( x, nonoverlapping_regions, debug);
    }
    
    
    /** get all the overlapping regions using the precompiled non-overlapping "islands" and starting binary search
     * with the first region
     * 
     * @param x put start at that position
     * @param y put end at that position 
     */
    public Vector<Region1D> getAllOverlapping(int x, int y, boolean verbose) {
        // Compiles first, so the islands reflect regions added since the last build.
        Vector<Region1D<HashSet>> v= compile();
        Vector<Region1D> rv = new Vector<Region1D>();
        
        
        // An original region can span several islands, so this set keeps it from being added more
        // than once; rv keeps the order of first encounter.
        HashSet<Region1D> visited = new HashSet<Region1D>();
        int first= getFirstNotSmaller(x, verbose);
        if(verbose) {
            if(first<=0) {
                System.out.printf("request: %d is smaller then first %d-%d\n", x,  v.get(0).getX1(), v.get(0).getX2()); 
            }else{
                System.out.printf("request: %d: before: %d-%d first not smaller: %d-%d\n", 
                        x, 
                        v.get(first-1).getX1(),v.get(first-1).getX2(), 
                        v.get(first).getX1(),v.get(first).getX2()
                        );
            }
        }
        first = Math.max(0,first); 
        for(int i =first;i<v.size(); i++) {
            Region1D<HashSet> r = v.get(i);
            // Islands are ordered by start, so the first one beginning after y ends the scan.
            if(r.getX1()> y) break;
            for(Object o : r.getObject()) {
                Region1D subr = (Region1D)o; 
                if(visited.contains(subr)) continue;
                if(verbose) System.out.printf("found overlap to %d-%d : %d-%d: %s\n", x,y, subr.getX1(), subr.getX2(), ""+subr.getObject()); 
                visited.add(subr); 
                rv.add(subr); 
            }
        }
        return rv; 
    }
    
    /**
     * Point lookup on the cached islands without compiling, which is why getMatchedRegions
     * compiles first. Returns the set of original regions on the island containing x, or null when
     * x falls in a gap or outside all islands.
     */
    public HashSet<Region1D> getMatching(int x, boolean debug) {
        
        if(debug) System.out.printf("start search for %d v: %d\n", x, nonoverlapping_regions.size());
        int mi = getFirstNotSmaller(x, debug); 
        // An index equal to the size means x is past every island; an island not containing x
        // means x lies in a gap.
        if((mi < 0)||(mi>=nonoverlapping_regions.size())||!nonoverlapping_regions.get(mi).contains(x)) return null; 
        return (HashSet<Region1D>)nonoverlapping_regions.get(mi).getObject(); 
        
    }
    
    public void  getMatchedRegions(int x1, int x2, HashSet<Region1D> matching_regions) {
        compile(); 
        if(regions.size()==0) {
            return; 
        }
        
        
    }
    /**
     * 
     * @param x  position to test 
     */
    public HashSet<Region1D> getMatchedRegions(int x) {
        return getMatchedRegions(x, false); 
    }
    
    /**
     * Compiles, then looks up the island containing x; null means no region covers x.
     */
    public HashSet<Region1D> getMatchedRegions(int x, boolean debug) {

        compile(); 
        return getMatching(x, debug); 
    }
    /**
     * Randomised self-check: builds random regions, then compares getMatchedRegions with a linear
     * scan at random positions and times both.
     */
    static class Test {
        int num_regions, length, num_tests=0; 
        RegionMapper rm = new RegionMapper(); 
        Vector<Region1D> rlist = new Vector<Region1D>(); 
        
        /**
         * Reference answer: every stored region containing x, found by linear scan.
         */
        public void naive(int x) {
            naive_res.clear();
            for(Region1D r : rlist) {
                if(r.contains(x)) naive_res.add(r); 
            }
        }
        HashSet<Region1D> naive_res = new HashSet<Region1D>(); 
        HashSet<Region1D> bs_res = new HashSet<Region1D>(); 
        /**
         * Treats a null result as empty and accepts the two results when their sizes agree; on a
         * mismatch it repeats the query with debug output and lists regions that only one side
         * found.
         */
        public boolean check(int x) {
            HashSet<Region1D> all =new HashSet<Region1D>(); 
            if((naive_res.size() ==0)&&(bs_res==null)) return true; 
            if(bs_res==null) bs_res = new HashSet<Region1D>(); 
            all.addAll(naive_res); 
            if((all.size()!=bs_res.size())||(all.size()!=naive_res.size())) {
                System.err.println("error at test: "+x+" naive: "+naive_res.size()+" bs size: "+bs_res.size()); 
                bs_res = rm.getMatchedRegions(x,true);
                for(Region1D r : all) {
                    if(!naive_res.contains(r)||(!bs_res.contains(r)))
                        System.err.println(r+" found in naive: "+naive_res.contains(r)+" in bs: "+bs_res.contains(r)); 
                }
                return false; 
            }
            return true; 
        }
        public Test(int nr, int length, int nt){
            System.out.printf("test with %d regions l: %d nt: %d\n", nr, length, nt);
            num_regions = nr; 
            this.length= length; 
            this.num_tests = nt; 
            int maxstart = length-10;
            for(int i =0; i<num_regions; i++) {
                // Starts fall in 0..length-11; lengths are at least 10 and at most 10000,
                // otherwise a random share of the room left up to length-1.
                int start = (int) (Math.random()*maxstart);
                int maxl = length-start-1; 
                int rlength = Math.min(10000, Math.max(10,(int)(Math.random()*maxl)));
                // Each region carries the Test instance itself as its object.
                Region1D rd = new Region1D<Test>(start, start+rlength, this); 
                rm.addRegion(rd);
                rlist.add(rd); 
            }
        }
        long d1=0, d2=0; 
        public void test() {
            int num_pos=0, num_neg=0;
            long s = new Date().getTime(), e; 
            // Compiling up front keeps build time out of the per-query timings; it is reported on
            // its own and added into the parenthesised total.
            rm.compile(); 
            e  = new Date().getTime();
            long comptime =e-s; 
            System.out.printf("compile took: %2.3f s\n", (e-s)/1000.0);
            for(int i =0; i<num_tests;i++) {
                int testp = (int)(Math.random()*length); 
                s = new Date().getTime();
                naive(testp); 
                e = new Date().getTime(); 
                d1+= (e-s); 
                s = new Date().getTime();  
                
                try{
                bs_res = rm.getMatchedRegions(testp,false);
                }catch(Exception ex){
                    // Repeats the failing query with debug tracing so the search path is printed;
                    // if it fails again, that exception propagates.
                    bs_res =rm.getMatchedRegions(testp,true);
                }
               
                e = new Date().getTime(); 
                d2+= e-s; 
                if(!check(testp)) throw new RuntimeException("error in test: "+(i+1)+"/"+num_tests+"!"); 
                // A null result counts as a negative test: no region covers the position.
                if(bs_res==null) num_neg++; 
                else num_pos++; 
                if((i+1)%100==0){
                    System.err.printf("test: %d/%d passed...\n",(i+1), num_tests);
                    System.out.printf("%d pos tests, %d neg tests runtime naive: %2.3f ms bs: %2.3f ms (%2.3f)\n", num_pos, num_neg, d1/1000.0, d2/1000.0, (d2+comptime)/1000.0);
                }
            }
            System.out.printf("%d pos tests, %d neg tests runtime naive: %2.3f ms bs: %2.3f ms (%2.3f)\n", num_pos, num_neg, d1/1000.0, d2/1000.0, (d2+comptime)/1000.0);
        }
        
    }
    /**
     * Reads -nr, -l and -tests, each followed by its integer value, defaulting to 100 regions,
     * length 1000 and 100 tests; other arguments are ignored.
     */
    public static void main(String args[]) {
        int nr=100, length=1000, num_tests = 100; 
        for(int i =0; i<args.length; i++) {
            if(args[i].equals("-nr")) {
                i++; 
                nr = Integer.parseInt(args[i]); 
            }else if(args[i].equals("-l")) {
                i++;length = Integer.parseInt(args[i]); 
            }else if(args[i].equals("-tests")) {
                i++;num_tests = Integer.parseInt(args[i]); 
            }
        }
        Test tr = new Test(nr, length, num_tests); 
        tr.test(); 
        
    }
}
