/*
 * Converts text to plain ASCII using a map from char code to replacement string, loaded either
 * from a file or from a built-in table. decode copies ASCII characters unchanged, swaps other
 * characters for their mapped strings and drops any it cannot map. The static helpers share one
 * US-ASCII encoder, which decode also uses, to test or count characters outside ASCII. main either
 * reports non-ASCII lines in the files it is given or decodes a demo sentence.
 */
package lmu.utils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;

public class StringDecoder {

    /**
     * Keys are UTF-16 char values widened to int, matching the (int) cast in decode. Both
     * constructors replace this empty initial map.
     */
    private HashMap<Integer, String> characterMapping = new HashMap<>();

    /**
     * Passes a comma separator, columns 0 and 1 with types "int" and "string", and hasTitle = true
     * to FileUtils.readMap. The map it returns becomes the whole mapping, so none of the built-in
     * entries apply.
     */
    public StringDecoder(File replacements) {
        boolean hasTitle = true;
        characterMapping = FileUtils.readMap(replacements,",",
                0,1, "int", "string",hasTitle);
    }


    /**
     * Built-in mapping keyed by char value, e.g. 913 (U+0391, Greek capital Alpha) gives
     * "Alpha" and 8211 (en dash) gives "-"; the accented Latin-1 letters are octal literals, e.g.
     * 0351 (233, e-acute) gives "e". Later add calls with the same key keep the last value.
     */
    public StringDecoder() {
        characterMapping = MapBuilder.build(913, "Alpha").
                add(914, "Beta").
                add(915, "Gamma").
                add(916, "Delta").
                add(917, "Epsilon").
                add(918, "Zeta").
                add(919, "Eta").
                add(920, "Theta").
                add(921, "Iota").
                add(922, "Kappa").
                add(923, "Lambda").
                add(924, "Mu").
                add(925, "Nu").
                add(926, "Xi").
                add(927, "Omicron").
                add(928, "Pi").
                add(929, "Rho").
                add(931, "Sigma").
                add(932, "Tau").
                add(933, "Upsilon").
                add(934, "Phi").
                add(935, "Chi").
                add(936, "Psi").
                add(937, "Omega").
                add(945, "alpha").
                add(946, "beta").
                add(947, "gamma").
                add(948, "delta").
                add(949, "epsilon").
                add(950, "zeta").
                add(951, "eta").
                add(952, "theta").
                add(953, "iota").
                add(954, "kappa").
                add(955, "lambda").
                add(956, "mu").
                add(957, "nu").
                add(958, "xi").
                add(959, "omicron").
                add(960, "pi").
                add(961, "rho").
                add(962, "sigmaf").
                add(963, "sigma").
                add(964, "tau").
                add(965, "upsilon").
                add(966, "phi").
                add(967, "chi").
                add(968, "psi").
                add(969, "omega").
                add(61667, "gamma").
                add(181, "mu").
                add(160," ").
                add(215, "x").
                add(8242,"'").
                add(8804, "<=").
                add(8805, ">=").
                add(8764, "~").
                add(8758, ":").
                add(183,".").
                add(8212,"-").
                add(8722,"-").
                add(8211,"-").
                add(177,"~").
                add(8594,"->").
                add(8727,"*").
                add(197,"A").
                add(239,"i").
                add(183,".").
                add(196,"Ae").
                add(214,"Oe").
                add(220,"Ue").
                add(228,"ae").
                add(252,"ue").
                add(246,"oe").
                add(96,"'").
                add(180,"'").
                add(714,"'").
                add(733,"\"").
                add(758,"\"").
                add(8217, "'").
                add(769, "'").
                add(8216, "\"").
                add(757, "\"").
                add(64, "at").
                add(223, "ss").
                add(126,"~").
                add(60,"<").
                add(62,">").
                add(8202," ").
                add(231,"c").
                add(0300,"A").
                add(0301,"A").
                add(0302,"A").
                add(0303,"A").
                add(0304,"Ae").
                add(0305,"A").
                add(0306,"Ae").
                add(0307,"C").
                add(0310,"E").
                add(0311,"E").
                add(0312,"E").
                add(0313,"E").
                add(0314,"I").
                add(0315,"I").
                add(0316,"I").
                add(0317,"I").
                add(0320,"D").
                add(0321,"N").
                add(0322,"O").
                add(0323,"O").
                add(0324,"O").
                add(0325,"O").
                add(0326,"Oe").
                add(0330,"O").
                add(0331,"U").
                add(0332,"U").
                add(0333,"U").
                add(0334,"Ue").
                add(0335,"Y").
                add(0337,"ss").
                add(0340,"a").
                add(0341,"a").
                add(0342,"a").
                add(0343,"a").
                add(0344,"ae").
                add(0345,"a").
                add(0346,"ae").
                add(0347,"c").
                add(0350,"e").
                add(0351,"e").
                add(0352,"e").
                add(0353,"e").
                add(0354,"i").
                add(0355,"i").
                add(0356,"i").
                add(0357,"i")
        ;
    }

    /**
     * One encoder is shared by the static helpers and decode. canEncode accepts only code points 0
     * to 127.
     */
    static CharsetEncoder asciiEncoder =
            Charset.forName("US-ASCII").newEncoder();

    /**
     * Returns true for an empty string, since there is nothing to reject.
     */
    public static boolean isPureAscii(String v) {
        return asciiEncoder.canEncode(v);
    }

    /**
     * Tests one UTF-16 unit. A surrogate half is never encodable, so each half of a supplementary
     * character counts as non-ASCII.
     */
    public static boolean isAscii(char ch) {
        return asciiEncoder.canEncode(ch);
    }

    /**
     * Counts UTF-16 units rather than code points. For example, "ab" followed by e-acute gives 1,
     * and one emoji made of a surrogate pair gives 2.
     */
    public static int numberOfNonAsciiChars(String s){
        int i=0;
        for(int j=0;j<s.length();j++){
            if(!asciiEncoder.canEncode(s.charAt(j))){
                i++;
            }
        }
        return i;
    }
    /**
     * Same count as the String overload, applied to the buffer's current contents.
     */
    public static int numberOfNonAsciiChars(StringBuffer s){
        int i=0;
        for(int j=0;j<s.length();j++){
            if(!asciiEncoder.canEncode(s.charAt(j))){
                i++;
            }
        }
        return i;

    }

    /* Non-ASCII characters without a mapping are dropped */
    public String decode(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {

            // ASCII characters are copied before any lookup takes place. Map entries with keys
            // below 128, such as 64 or 126, are therefore not consulted here.
            if (asciiEncoder.canEncode(text.charAt(i))) {
                sb.append(text.charAt(i));
            } else {
                // The char is widened to int to match the Integer keys. With the built-in map, 223
                // gives "ss" and 8594 gives "->", so one input char can become several output
                // chars.
                String replacement = this.characterMapping.get((int) text.charAt(i));
                // When no mapping exists, nothing is appended and the character disappears from
                // the output.
                if (replacement != null) {
                    sb.append(replacement);
                }
            }
        }

        return sb.toString();
    }


    /**
     * If any arguments are given they are treated as file paths and only scanned; the decode demo
     * runs only when there are no arguments.
     */
    public static void main(String[] args) throws Exception {
        if (args.length>0){
            for (String f: args) {
                // Hands each file's line iterator and a callback to ObjectGetter.apply. The
                // callback ignores pure-ASCII lines and prints every other line together with its
                // file name.
                ObjectGetter.apply(FileUtils.getLineIterator(new File(f)), line->{
                    if (isPureAscii(line)){
                        return;
                    }
                    System.out.println("not only ascii: " + line + " file: " +f);
                });
            }
            // Returning here stops the demo below from running after a file scan.
            return;
        }


        // Uses the built-in table, so the curly quotes, dashes and accented letters in the sample
        // are shown replaced by their ASCII forms.
        StringDecoder sd = new StringDecoder();
        System.out.println(sd.decode(
                " suggesting that miR-126’s atheroprotective functions may " +
                        "be exploited by ß äöü @ \"therapeutic\" mimetics or miR-126–loaded " +
                        "microparticles. The CXCR4- and CXCL12-" +
                        "related roles of neutrophil homeostasis, and " +
                        "endothelial homeostasis, as well as the involvement of " +
                        "miR-126 and its targets in atheroprotection " +
                        "emphasize the need to address these axes in cell-" +
                        "type–specific conditional knockouts." +
                        ""));
    }
}
