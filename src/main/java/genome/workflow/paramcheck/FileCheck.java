/*
 * Checks that a workflow parameter's value names an existing file or directory, optionally with a
 * minimum byte length, and stores these settings as attributes on a JDOM element. The constructor
 * sets the check type from the directory flag and drops any size limit for directories. check
 * tests, in order, a null value, existence, the file-or-directory kind and the size, and returns
 * at the first failure with a formatted message.
 */
package genome.workflow.paramcheck;

import genome.workflow.Parameter;

import java.io.File;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class FileCheck extends ParameterCheck {
    Logger log=LogConfig.getLogger();
    Long min_size = null;
    boolean is_directory=false;

    public FileCheck() {
        this(null, false);
    }
    public FileCheck(Long min_size, boolean is_directory) {
        type = is_directory ? ParamCheckType.DIRECTORY : ParamCheckType.FILE;
        this.is_directory = is_directory;
        // A size floor applies only to plain files, so a directory check never carries one.
        this.min_size=is_directory ? null : min_size;
    }

    public FileCheck(boolean is_directory) {
        this(null, is_directory);
    }
    public FileCheck(Long min_size) {
        this(min_size, false);
    }

    @Override
    public Pair<Boolean, StringBuffer> check(Parameter parameter) {
        Object value=parameter.getValue();
        if (value == null) {
            return ParameterCheck.getErrorMsg("value is null");
        }
        File f=parameter.getFile();

        // f is used without a null test, so the value check above has to come first.
        log.trace("for %s:%s will check %s (exists: %s file: %s)", parameter.getJobId(), parameter.getName(), f.getAbsolutePath(), f.exists(), f.isFile());
        if (!f.exists()) {
            return ParameterCheck.getErrorMsg("file does not exist: %s", f.getAbsolutePath());
        }
        if (is_directory && !f.isDirectory()) {
            return ParameterCheck.getErrorMsg("is not a directory; %s",f.getAbsolutePath());
        }
        if (!is_directory && !f.isFile()) {
            return ParameterCheck.getErrorMsg("is not a file; %s", f.getAbsolutePath());
        }
        // Example: min_size 1 and a zero-length file gives 1>0, so the file is rejected; a null
        // min_size skips this test.
        if (!is_directory && min_size != null && min_size>f.length()) {
            return ParameterCheck.getErrorMsg("file too small, expected at least: %d got: %d file: %s", min_size, f.length(), f.getAbsolutePath());
        }
        return Pair.create(true, null);
    }

    @Override
    public void readSpecificInfos(Element xml) {
        // Reads back the attributes written by addSpecificInfos; type is not changed here and
        // keeps the value set by the constructor.
        this.min_size = XMLUtils.getLongAttrib(xml, "minsize", null);
        this.is_directory = XMLUtils.getBooleanAttrib(xml, "is_dir", false);
    }

    @Override
    public void addSpecificInfos(Element xml) {
        // minsize is left out when unset, which matches the null default used when it is read
        // back.
        if (min_size!=null) {
            xml.setAttribute("minsize", ""+min_size);
        }
        xml.setAttribute("is_dir", ""+is_directory);
    }
}
