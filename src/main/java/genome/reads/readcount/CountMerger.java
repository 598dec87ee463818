/*
 * Merges tab-separated count tables that share a layout. It writes the first file's header once,
 * copies every other non-TOTAL line of every file unchanged, and sums the TOTAL rows of all files
 * column by column into a single TOTAL line at the end.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class CountMerger
{
    public static void main(String[] args)
    {
        
        // The UK locale makes the decimal sums print with a dot separator.
        Locale.setDefault(Locale.UK);
        SimpleOptionParser cmd = new SimpleOptionParser
                        (
                           "files",
                           "o"
                        );

        cmd.setFile("files");
        if(!OptionParser.parseParams(args, true, false, true,   cmd))
        {
            return;
        }
        
        PrintWriter pw = cmd.getWriter("o");      
        boolean wrote_header = false;
        String prefix = "TOTAL";
        FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
        FileUtils.Converter c = new FileUtils.Converter();
        String[] headers = null;
        double[] sum = null;
        HashSet<Integer> empty_fields = new HashSet<>();
        for(File f : FileUtils.readPaths(cmd.getFile("files")))
        {
            Iterator<String> it = FileUtils.getLineIterator(f);
            // Every file's first line is taken as its header, but only the first file's header is
            // written; the other files are assumed to share its columns.
            String header = it.next();
            if(!wrote_header)
            {
                headers = SP.split(header);
                pw.println(header);
                wrote_header = true;
            }
            while(it.hasNext())
            {
                String l = it.next();
                // Rows starting with TOTAL are not copied; their columns are added into sum.
                if(!l.startsWith(prefix))
                {
                    pw.println(l);
                    continue;
                }
                c.set(SP.split(l));
                // The first TOTAL row fixes the column count. Column 0 holds the label and is
                // never summed, and columns empty in that row stay excluded for every later file.
                // At least one input needs a TOTAL row for sum to exist at the end.
                if(sum == null)
                {
                    sum = new double[c.length()];
                    int i = 1;
                    for(; i < c.length(); i++)
                    {
                        if(c.toString(i).length() <= 0)
                        {
                            empty_fields.add(i);
                            System.out.printf("header: %s is empty\n", headers[i]);
                        }
                    }
                    System.out.printf("init length: %d empty: %d\n", sum.length, empty_fields.size());
                }
                for(int i = 1; i < c.length(); i++)
                {
                    if(!empty_fields.contains(i))
                    {
                        sum[i] += c.toDbl(i);
                    }
                }
            }
        }
        pw.printf(prefix); // each summed column below starts with its own tab
        for(int i = 1; i < sum.length; i++)
        {

            if(empty_fields.contains(i))
            {
                // An empty tab-separated field keeps the later columns aligned with the header.
                pw.printf("\t");
                continue;
            }
            // Truncation to int tests for a whole number, e.g. 12.0 prints as "12" and 12.5 prints
            // with five decimals; a sum beyond the int range never matches and prints as a
            // decimal.
            double d = (int)sum[i];

            if(Math.abs(d - sum[i]) < 1e-5)
            {
                System.out.printf("%s is int (write: %2.1f)\n", headers[i], d);
                pw.printf("\t%d", (int)sum[i]);

            }
            else
            {

                System.out.printf("write double %s:  %2.1f)\n", headers[i], d);
                pw.printf("\t%2.5f", sum[i]);
            }
        }
        pw.printf("\n");
        pw.close();
    }
}
