/*
 * Turns command-line arguments and XML config entries into option values for subclasses, which
 * register Option objects describing each switch, how many following arguments it takes and how
 * each argument is checked. The static parseParams first reads any XML config named by
 * --cmdconfigxml, then walks the argument array and offers each position to every parser in turn.
 * The matching Option's check validates the arguments, then the subclass's parse applies them, and
 * the parser marks the option as set in its options map. After the walk, isInited reports options
 * that take arguments, have no default and were never set, and help text is printed from the
 * registered options.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;

/**
 *
 * this is an abstract class offering command line option parsing utils.
 *
 * Parameter may be read from several sources, e.g cmdl and xml or default
 * value. If a parameter can be read from multiple sources it will be set to the
 * last found entry. To avoid priority you may set the parameter in only one
 * way.
 *
 * Derived classes register their options with the register...Option methods
 * and set the values in parse(...), which receives the option index of the
 * matched option.
 *
 */
public abstract class OptionParser<T> {

    /**
     * command line switches handled by the OptionParser class itself.
     */
    public static final String LONG_HELP_OPTION = "--longhelp";
    /**
     * In parseParams this switch forces help to be printed for every parser and then exits with
     * status 0; --longhelp only lifts the short-help suppression.
     */
    public static final String PRINT_HELP_OPTION = "--";
    public static final String CONFIG_XML_OPTION = "--cmdconfigxml";

    /**
     * Applied only by the six-argument registerOption overload, which every register... helper
     * reaches; registerOption(Option) stores the name as given.
     */
    String prefix = "";// module prefix prepended to option names

    /**
     * Both codes are negative so they can't be confused with the non-negative argument counts that
     * parseOption returns on success.
     */
    public static final int OPTION_NOT_FOUND = -1;
    public static final int OPTION_FOUND_BUT_ERROR = -100;

    /**
     *
     * a class for saving options
     *
     * just for storing purpose
     *
     *
     */
    public static class Option implements Comparable<Option> {

        /**
         * Identifier handed to the subclass's parse to say which option matched; it also sets the
         * order of the help listing.
         */
        int option_index;

        /**
         * Only changes the help layout here, which wraps the line in "(...)+".
         */
        boolean multiple_settable = false;
        String switch_name;
        String option_name;
        String help_info;
        /**
         * A non-null default makes the option not required in isInited and puts its help line in
         * brackets.
         */
        public String default_value = null;
        public String type;
        /**
         * Set by check once all argument checks pass; options without arguments return from check
         * before this is touched.
         */
        public boolean is_set = false;
        /**
         * These sets hold argument positions relative to the switch: index 1 means args[i+1] when
         * the switch is at args[i].
         */
        HashSet<Integer> outfile_params = new HashSet<Integer>();
        HashSet<Integer> existing_file_params = new HashSet<Integer>();
        HashSet<Integer> existing_dir_params = new HashSet<Integer>();
        HashSet<Integer> int_params = new HashSet<Integer>();
        HashSet<Integer> long_params = new HashSet<Integer>();
        HashSet<Integer> double_params = new HashSet<Integer>();
        HashSet<Integer> boolean_params = new HashSet<Integer>();
        HashMap<Integer, HashSet<String>> enum_params = new HashMap<Integer, HashSet<String>>();

        /**
         * Number of arguments after the switch that the option consumes; parseOption returns it so
         * the caller can skip them.
         */
        int nparams_needed = 0;

        public void setNParams(int n) {
            this.nparams_needed = n;
        }

        @Override
        public int compareTo(Option o) {
            // Orders options by option_index, so the sorted help lists them in index order.
            return option_index - o.option_index;
        }

        /**
         * The option answers to both the bare name and the dashed switch_name; parseOption and
         * getOption compare against both.
         */
        public Option(int option_index, String name, String helpinfo, String default_value, int params_needed) {
            this.option_index = option_index;
            this.option_name = name;
            this.switch_name = "-" + name;
            help_info = helpinfo;
            this.default_value = default_value;
            setNParams(params_needed);
            
        }

        public void setType(String type) {
            this.type = type;
        }
        public void setDefaultValue(String default_value) {
            
            this.default_value=default_value;
        }
        
       private static int LEADING_WHITE_SPACES=3;
        
        /**
         * Pads the switch, type and default into columns whose widths come from the maxima across
         * all options, then appends the help text and any enum choices. Example: maxSwitchName 8,
         * maxDefaultName 3, maxType 3, default "5" gives "   [" then the switch padded to 11, the
         * type to 3, "=5" to 5, then the text and "]".
         */
        public String getHelp(int maxSwitchName,int maxDefaultName,int maxType) {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%-" + LEADING_WHITE_SPACES + "s", ""));
            if (default_value != null) {
                sb.append('[');
                // The '[' takes one character, so the switch column shrinks by one to keep later
                // columns aligned with lines that have no bracket.
                if(--maxSwitchName<0)maxSwitchName=0;
            }
            // A zero width would give a "%-0s" format, which needs a width; using 2 keeps the
            // format valid when no option has a type.
            maxType=maxType>0?maxType:maxType+2;
            sb.append(String.format("%-" + (maxSwitchName + 4) + "s", switch_name));
            sb.append(String.format("%-" + maxType + "s", type==null?"":type));
            sb.append(String.format("%-" + (maxDefaultName + 2) + "s", (default_value == null || default_value.trim().length() == 0) ? "" : "=" + default_value));
            
            sb.append("" + help_info + "");
            if (default_value != null) {
                sb.append(']');
            }
            String hstr = sb.toString();
            // A "+" is added before the wrapping so a bracketed default line still shows
            // repetition inside the parentheses.
            if (multiple_settable) {
                if(default_value!=null)hstr+= "+";
                
                hstr = "(" + hstr + ")+";
            }
                        
            // Column where the help text starts, used to indent the enum choices below it; with
            // the widths 8, 3, 3 above it is 12+3+2+3+3+1 = 24.
            int offset=(maxSwitchName + 4) + maxDefaultName + 2+LEADING_WHITE_SPACES+maxType+1;
                        
            
            if(enum_params.size()>0){
                hstr+=String.format("\n%"+(offset)+"s%s","","Options:");
            }
            for (Map.Entry<Integer,HashSet<String>> e : enum_params.entrySet()) {
                
                // The parameter index is shown only when more than one argument has a value set;
                // each line lists that argument's allowed values.
                hstr+=String.format("\n%"+(offset+3)+"s%s","",
                        (enum_params.size()==1?"":(e.getKey()+":"))+StringUtils.join(", ",e.getValue())
                );
                
            }
            
            
            return hstr;
        }

        /**
         * Validates the arguments after the switch at args[i] and appends messages to error; the
         * result is false whenever error is non-empty at the end, so the caller must pass an empty
         * buffer. Example: switch at index 0 with one argument needs args.length of at least 2.
         */
        public boolean check(String[] args, int i, StringBuffer error) {
            if (nparams_needed == 0) {
                return true;
            }

            // All needed arguments must be present before any per-argument check runs; otherwise
            // the else branch reports how many remain.
            if (args.length > (i + nparams_needed)) {
                for (int fi : existing_file_params) {

                    if (args.length - 1 < i + fi) {
                        if (error.length() > 0) {
                            error.append('\n');
                        }
                        error.append("switch " + option_name + " requires an existing file for parameter: " + fi + " (missing)");
                        continue;
                    }

                    File f = new File(args[i + fi]);
                    if (!f.exists()) {
                        if (error.length() > 0) {
                            error.append('\n');
                        }
                        error.append("switch " + option_name + " requires an existing file for parameter: " + fi + " (" + args[i + fi] + ")");
                    }
                }
                for (int fi : outfile_params) {
                    if (args.length - 1 < i + fi) {
                        if (error.length() > 0) {
                            error.append('\n');
                        }
                        error.append("switch " + option_name + " requires a writeable filepath for parameter: " + fi + " (missing)");
                        continue;
                    }

                    File f = new File(args[i + fi]);
                    // A directory can't be an output file, so it is rejected before the write
                    // test.
                    if (f.isDirectory()) {
                        error.append("switch " + option_name + " can not open output file for writing: " + f.getAbsolutePath() + " reason: output file is a directory");
                        continue;
                    }
                    // A file that does not exist yet is judged by whether its parent directory is
                    // writable, since that is where it would be created.
                    File fd = f.exists() ? f : new File(f.getAbsolutePath()).getParentFile();
                    if (!fd.canWrite()) {
                        String reason = (f != fd && !fd.exists()) ? "parent directory not existing" : " no write permission ";
                        error.append("switch " + option_name + " can not open output file for writing: " + f.getAbsolutePath() + " reason:" + reason);
                    }

                }
                for (int di : existing_dir_params) {

                    File f = new File(args[i + di]);
                    if (!f.isDirectory()) {

                        if (error.length() > 0) {
                            error.append('\n');
                        }
                        error.append("switch " + option_name + " requires an existing directory for parameter: " + di + " (" + args[i + di] + ")");

                    }
                }
                // Integer.parseInt also rejects values outside the int range, so such input is
                // reported as not an integer.
                for (int ii : int_params) {
                    try {

                        Integer.parseInt(args[ii + i]);
                    } catch (NumberFormatException e) {
                        error.append("swith " + option_name + " requires an integer parameter: " + ii + " (" + args[i + ii] + ")");
                    }
                }

                for (int ii : long_params) {
                    try {

                        Long.parseLong(args[ii + i]);
                    } catch (NumberFormatException e) {
                        error.append("switch " + option_name + " requires a long parameter: " + ii + " (" + args[i + ii] + ")");
                    }
                }

                for (int ii : double_params) {
                    try {

                        Double.parseDouble(args[ii + i]);
                    } catch (NumberFormatException e) {
                        error.append("switch " + option_name + " requires a double parameter: " + ii + " (" + args[i + ii] + ")");
                    }
                }

                // Membership is an exact, case-sensitive string match against the registered set.
                for (Map.Entry<Integer, HashSet<String>> e : enum_params.entrySet()) {
                    String v = args[i + e.getKey()];
                    HashSet<String> hs = e.getValue();
                    if (hs.contains(v)) {
                        continue;
                    }
                    error.append("switch " + option_name + " requires for parameter " + e.getKey() + " a value from set: " + hs + " got " + args[i + e.getKey()]);
                }

                if (error.length() == 0) {
                    is_set = true;
                    return true;
                } else {
                    return false;
                }

            } else {
                // Lists the arguments that are left so the user sees what was given.
                error.append("switch " + option_name + " requires " + nparams_needed + " params, but there are " + "only " + (args.length - i - 1) + " left: ");
                for (int j = i + 1; j < args.length; j++) {
                    error.append(" " + args[j]);
                }
                return false;
            }

        }

        /**
         * Positions above the registered argument count throw at registration time, so type rules
         * can't point past the switch's arguments.
         */
        void check_param_index(int param_index) {
            if (param_index > nparams_needed) {
                throw new RuntimeException("error option " + option_name + " is registered with only " + nparams_needed + " params cannot set property for param index: " + param_index);
            }

        }

        /**
         * Repeated calls for the same position merge their values into one allowed set.
         */
        public void setEnumParam(int param_index, Collection<String> values) {
            check_param_index(param_index);
            HashSet<String> hs = enum_params.get(param_index);
            if (hs == null) {
                enum_params.put(param_index, hs = new HashSet<String>());

            }
            hs.addAll(values);
        }
        
        public void setEnumParam(int param_index, String... values) {
            // The cast makes the call resolve to the Object... overload below instead of calling
            // this method again.
            setEnumParam(param_index, (Object[]) values);
        }

        void setEnumParam(int param_index, Object... values) {
            check_param_index(param_index);
            HashSet<String> hs = enum_params.get(param_index);
            if (hs == null) {
                enum_params.put(param_index, hs = new HashSet<String>());

            }
            for (Object v : values) {
                // Each value is cast to String; callers in this class pass only strings.
                hs.add((String) v);
            }
        }

        public void setLongParam(int param_index) {
            check_param_index(param_index);
            long_params.add(param_index);
        }

        public void setIntParam(int param_index) {
            check_param_index(param_index);
            int_params.add(param_index);
        }

        public void setDoubleParam(int param_index) {
            check_param_index(param_index);
            double_params.add(param_index);
        }

        public void setBoolParam(int param_index) {
            // Booleans are an enum of exactly "false" and "true", so other spellings fail check.
            setEnumParam(param_index, new String[]{"false", "true"});
        }

        public void setDirParam(int param_index) {
            check_param_index(param_index);
            existing_dir_params.add(param_index);
        }

        public void setFileParam(int param_index) {
            check_param_index(param_index);
            existing_file_params.add(param_index);
        }

        public void setOutFileParam(int param_index) {
            check_param_index(param_index);
            outfile_params.add(param_index);
        }

        public String getOptionName() {
            return option_name;
        }

        @Override
        public String toString() {
            return String.format("option: " + option_name + " param index: " + option_index + " needed params: " + nparams_needed);
        }

        public void setHelp(String help) {
            help_info = help;
        }
    }

    /**
     * Maps each registered Option to whether it has been set; parseOption writes true and isInited
     * reads the flags. Option overrides neither equals nor hashCode here, so entries are keyed by
     * instance.
     */
    HashMap<Option, Boolean> options = new HashMap<Option, Boolean>();

    /**
     * Reused by each parseOption(String[], int, boolean, boolean) call, which clears it first.
     */
    StringBuffer error = new StringBuffer();

    /**
     * Called only after Option.check succeeds; it must apply the values for option_index from args
     * starting at i and return false on failure, optionally writing a reason into error.
     */
    protected abstract boolean parse(int option_index, String[] args, int i, StringBuffer error);

    public abstract T getObject();

    protected abstract String getName();

    public Collection<Option> getOptions() {
        return options.keySet();
    }

    /**
     * Linear search over the registered options; returns null when no option has this index.
     */
    public Option getOption(int index) {
        
        for (Option o : options.keySet()) {
            if (o.option_index == index) {
                return o;
            }
        }

        return null;
    }
    /**
     * Accepts either the bare name or the dashed switch, both of which already include the module
     * prefix.
     */
    public Option getOption(String name) {

        for (Option o : options.keySet()) {
            if (o.option_name.equals(name) || o.switch_name.equals(name)) {
                return o;
            }
        }

        return null;
    }

    public Option registerOneParamBoolOption(int option_index, String name, Boolean default_value) {

        // The default is stored as the string "true" or "false", which is also an allowed value of
        // the boolean argument.
        Option o = registerOption(option_index, name, "true or false " + (default_value == null ? "" : " defaults to" + default_value), default_value == null ? null : ("" + default_value), 1);
        o.setBoolParam(1);
        return o;

    }

    Option registerOneParamOption(int option_index, String name, String helpinfo, Object default_value) {

        // Any default object is turned into its string form, because defaults are kept as strings.
        return registerOption(option_index, name, helpinfo, default_value == null ? null : "" + default_value, 1);

    }

    public Option registerOneParamIntOption(int option_index, String name, String helpinfo, Integer default_value) {

        Option o = registerOneParamOption(option_index, name, helpinfo, default_value);
        o.setIntParam(1);
        return o;
    }
    
    public Option registerOneParamDoubleOption(int option_index, String name, String helpinfo, Double default_value) {
        
        // The default is stored with three decimals, so 0.5 is kept and shown as "0.500".
        Option o= registerOption(option_index, name, helpinfo, default_value==null?null:String.format("%2.3f",default_value), 1);
        o.setDoubleParam(1);
        return o;
        }

    public Option registerOption(int option_index, String name, String helpinfo, String default_value, int params_needed, boolean multiple) {
        Option o = (registerOption(new Option(option_index, prefix + name, helpinfo, default_value, params_needed)));
        o.multiple_settable = multiple;

        return o;
    }

    /**
     * No default is given, so unless the parser is optional this option must be set for isInited
     * to pass.
     */
    public Option registerOneParamInputFileOption(int option_index, String name, String helpinfo) {
        Option o = (registerOption(option_index, name, helpinfo, null, 1));
        o.setFileParam(1);
        return o;
    }

    public Option registerOneParamEnumOption(int option_index, String name, String helpinfo, String default_value, String... values) {

        // The cast selects the private Object[] overload, which registers the option and its
        // allowed values.
        return registerOneParamEnumOption(option_index, name, helpinfo, default_value, (Object[]) values);
    }

    private Option registerOneParamEnumOption(int option_index, String name, String helpinfo, String default_value, Object[] values) {
        Option o = registerOption(option_index, name, helpinfo, default_value, 1);
        o.setEnumParam(1, values);
        return o;

    }

    public Option registerOneParamEnumOption(int option_index, String name, String helpinfo, String default_value, Collection<String> values) {
        // toArray gives an Object[], which resolves to the same private overload.
        return registerOneParamEnumOption(option_index, name, helpinfo, default_value, values.toArray());
    }

    public Option registerOption(int option_index, String name, String helpinfo, String default_value, int params_needed) {
        return registerOption(option_index, name, helpinfo, default_value, params_needed, false);
    }

    /**
     * Registering the same instance again resets its set flag to false.
     */
    public Option registerOption(Option option) {

        options.put(option, false);
        return option;
    }

    boolean suppressLongHelp = false;

    public void suppressLongHelp(boolean b) {
        suppressLongHelp = b;
    }

    /**
     * When long help is suppressed, only a one-line summary with the option count and the
     * --longhelp hint is returned.
     */
    public String getHelp() {
        if (suppressLongHelp) {
            return String.format("( %d parameters for %s, use %s to get all options)\n", options.size(), getName(), LONG_HELP_OPTION);

        }
        StringBuffer sb = new StringBuffer(getName() + " parameters:\n");
        Vector<Option> params = new Vector<Option>();   
        params.addAll(options.keySet());
        Collections.sort(params);
        // Column widths are the longest switch name, default and type across all options, so every
        // help line aligns.
        int maxName=NumUtils.max(params, (o)->(o.switch_name.length()));
        int maxDefault=NumUtils.max(params, (o)->(o.default_value==null?0:o.default_value.length()));
        int maxType=NumUtils.max(params, (o)->(o.type==null?(0):(o.type.length())));
        
        for (Option o : params) {
            sb.append(o.getHelp(maxName,maxDefault,maxType) + "\n");
        }
        return sb.toString();
    }

    public boolean isInited() {
        return isInited(null);
    }

    /**
     * An option counts as missing if it was never set, takes at least one argument and has no
     * default. With a null buffer the method returns false at the first missing one; otherwise it
     * collects every missing switch, separated by spaces.
     */
    public boolean isInited(StringBuffer errorstr) {

        for (Map.Entry<Option, Boolean> e : options.entrySet()) {
            if (e.getValue() == false && e.getKey().nparams_needed != 0 && e.getKey().default_value == null) {
                if (errorstr == null) {
                    return false;
                }
                if (errorstr.length() > 0) {
                    errorstr.append(' ');
                }
                errorstr.append(e.getKey().switch_name);

            }
        }
        if (errorstr != null && errorstr.length() > 0) {
            return false;
        }
        return true;
    }

    public void parseOptions(Element e) {
        // Visits every descendant, not just direct children, so nested elements in the config are
        // read as well.
        Iterator it = e.getDescendants();
        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof Element)) {
                continue;
            }
            Element che = (Element) o;
            String key = che.getName();
            if (key == null) {
                XMLUtils.getAttrib(che, "param", null, false);
            }
            if (key == null) {
                key = XMLUtils.getAttrib(che, "name", null, false);
            }

            // The value comes from the "value" attribute, or from "path" if that is absent;
            // elements with neither are skipped.
            String value = XMLUtils.getAttrib(che, "value", null, false);
            if (value == null) {
                value = XMLUtils.getAttrib(che, "path", null, false);

            }
            if (key == null || value == null) {
                continue;
            }
            // Uses the throwing variant, so a bad value stops the config read, while keys this
            // parser doesn't know just return false; one config file can therefore hold options
            // for several parsers.
            this.parseOption(key, value);

        }
    }

    public boolean parseOption(String key, String value) {

        return parseOption(key, value, true, false);

    }

    public boolean parseOption(String key, String value, boolean throw_exc, boolean print_err) {
        // The key is placed at index 0 and the value at index 1, matching the layout of a
        // one-argument switch on the command line.
        String[] args = new String[]{key, value};
        int np = parseOption(args, 0, throw_exc, print_err);
        // True when the result is not negative, that is when the option was found and no error
        // result was returned.
        return np >= 0;

    }

    public int parseOption(String[] args, int i) {
        return parseOption(args, i, false, true);

    }

    /**
     * Returns OPTION_NOT_FOUND when no option matches, the argument count on success, and
     * OPTION_FOUND_BUT_ERROR after printing or throwing. If neither printing nor throwing is asked
     * for, an error case returns the argument count and the message stays in the error field.
     */
    public int parseOption(String[] args, int i, boolean throw_exc, boolean print_err) {

        error.setLength(0); // resetting error buffer
        Option option_found = parseOption(args, i, error);

        if (error.length() == 0 && option_found == null) {

            return OPTION_NOT_FOUND;

        } else if (error.length() == 0) {
            // Recording the option as set is what lets isInited treat it as present.
            options.put(option_found, true);
            return option_found.nparams_needed;
        } else {
            if (print_err || throw_exc) {
                String errstr = "error at parsing param: " + args[i] + " for " + getName() + " :" + error.toString();
                if (print_err) {
                    System.err.println(errstr);
                }
                if (throw_exc) {
                    throw new RuntimeException(errstr);
                }
            } else {

                return option_found.nparams_needed;

            }

            return OPTION_FOUND_BUT_ERROR;
        }
    }

    /**
     * tries to find the option matching args[i] and to check and parse its
     * parameters
     *
     *
     *
     * @param args params to search the parameter-string and it's value
     * @param i the position of the switch in args
     * @param error useful error string to get error info from
     * @return the matching option (error is filled if it could not be set), or
     * null if no option matches
     */
    Option parseOption(String[] args, int i, StringBuffer error) {
        // The first option matching by name or switch wins; if names collide, which one is found
        // depends on HashMap order.
        for (Option o : options.keySet()) {

            if (!o.switch_name.equals(args[i]) && !o.option_name.equals(args[i])) {
                continue;
            }

            // Exceptions from check or from the subclass's parse become error text with a stack
            // trace instead of propagating.
            try {

                if (o.check(args, i, error)) {
                    if (parse(o.option_index, args, i, error)) {
                        return o;
                    }

                }

            } catch (Exception e) {

                if (error.length() != 0) {
                    error.append('\n');
                }
                error.append("error at parameter evaluation of switch " + args[i] + " :" + e.getMessage());
                error.append("\nstacktrace:\n" + ExceptionManager.getStackTrace(e));

            }

            // Ensures a failed parse with no message still leaves error non-empty, so the caller
            // treats it as an error.
            if (error.length() == 0) {

                error.append("unspecified error at reading parameter: " + o.option_name);
            }
            // The option is returned even on failure so the caller can tell "found but bad" from
            // "not found".
            return o;

        }

        return null;

    }

    public OptionParser(String prefix) {
        this.prefix = prefix;
    }
    public OptionParser() {
        this("");
    }

    /**
     * Each non-null parser reads the resolved root element of the same file; any exception,
     * including a bad value from parseOption, is rethrown with the file path added.
     */
    public static void parseConfigXML(File f, OptionParser... parsers) {

        if (!f.exists()) {
            throw new RuntimeException(String.format("config file %s does not exist.", f.getAbsolutePath()));
        }
        try {
            for (OptionParser op : parsers) {
                if (op != null) {
                    op.parseOptions(XMLUtils.getResolvedRootElement(f));
                }
            }

        } catch (Exception e) {
            throw new RuntimeException("error  " + e.getMessage() + " at parsing config xml: " + f.getAbsolutePath(), e);
        }

    }

    /**
     * finds the CONFIG_XML switch in the cmd String array and, if available,
     * parses the config xml file given after it into the parsers or throws an
     * exception.
     *
     * only first occurence will be used
     *
     * @param args
     * @param parsers
     */
    public static void parseConfigXML(String[] args, OptionParser... parsers) {

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(CONFIG_XML_OPTION)) {
                // A switch in the last position has no path after it; this prints a message and
                // ends the process with status -1.
                if (args.length < i + 2) {
                    System.err.println("not enough arguments: switch config " + CONFIG_XML_OPTION + " needs an existing xml file as param");
                    System.exit(-1);
                }
                parseConfigXML(new File(args[++i]), parsers);

                return;
            }
        }

    }

    /**
     * one liner for parsing string[] and a potential config file for a
     * bunch of OptionParser instances.
     *
     *
     *
     * @param config
     * @param args
     * @param parsers
     * @return true if all non-optional parsers are inited
     */
    public static boolean parseConfigFileAndParams(File config, String[] args, OptionParser... parsers) {

        if (config != null) {
            // The config is appended as a switch pair; because parseConfigXML uses only the first
            // occurrence, a --cmdconfigxml already in args is the one used.
            args = StringUtils.concatArrays(args, CONFIG_XML_OPTION, config.getAbsolutePath());
        }
        // Prints errors without throwing and prints help when required options are missing.
        if (!parseParams(args, true, false, true, parsers)) {

            return false;

        }

        return true;

    }

    /**
     * 
     * parses the config xml given by the config switch first and then the
     * command line params
     * 
     */
    public static boolean parseParams(String[] args, boolean writerror, boolean throw_exception, boolean write_help_if_not_inited, OptionParser... parsers) {
        return parseParams(args, writerror, throw_exception, write_help_if_not_inited, true, parsers);
    }

    public static boolean parseParams(String[] args, boolean writerror, boolean throw_exception, boolean write_help_if_not_inited, boolean write_help_if_no_args, OptionParser... parsers) {

        int toskip = -1;
        StringBuffer errbuff = new StringBuffer();
        
        boolean USE_LONG_HELP = false;
        boolean force_longhelp = false;
        boolean print_longhelp = false;
        // The config XML is applied before the command-line loop, so command-line values are
        // parsed after it.
        parseConfigXML(args, parsers);
        
        for (int i = 0; i < args.length; i++) {

            boolean found = false;

            if (args[i].equals(PRINT_HELP_OPTION)) {
                force_longhelp = true;
                continue;
            } else if (args[i].equals(LONG_HELP_OPTION)) {
                USE_LONG_HELP = true;
                continue;
            }else
            if (args[i].equals(CONFIG_XML_OPTION)) {
                // Skips the config path as well, since it was already handled by parseConfigXML.
                i++;
                continue;
            }

            // Parsers are tried in the given order and the first one that recognizes args[i]
            // handles it.
            for (OptionParser op : parsers) {
                if (op == null) {
                    continue;
                }

                if (0 <= (toskip = op.parseOption(args, i, throw_exception, writerror))) {
                    found = true;
                    // Skips the consumed arguments; the loop's own increment then moves past the
                    // switch. Example: "-n 5" at index 0 returns 1, so i becomes 1 and then 2.
                    i += toskip;
                    break;
                } else
                if (toskip == OPTION_FOUND_BUT_ERROR) {
                    // OPTION_FOUND_BUT_ERROR stops parsing at once; the message itself was already
                    // printed or thrown by parseOption.
                    if (writerror) {
                        System.err.println(errbuff.toString());
                    }
                    return false;
                }

            }

            // Unrecognized arguments are only reported, and only when writerror is set; they do
            // not make the result false.
            if (found || !writerror) {
                continue;
            }

            System.err.println("unknown parameter: " + args[i]);

        }

        boolean inited = true;
        StringBuffer notinited = new StringBuffer();
        for (OptionParser op : parsers) {
            if (op == null) {
                continue;
            }
            StringBuffer err = new StringBuffer();
            // Optional parsers are never checked for required options.
            if (!op.isOptional() && !op.isInited(err)) {
                notinited.append(op.getName() + " requires the following non-optional parameters:\n   " + err.toString() + "\n");

                inited = false;
            }
        }

        // Help is printed when "--" was given, or when there are no arguments at all and every
        // required option is already covered; the forced case then exits with status 0.
        if (force_longhelp || (inited && args.length == 0 && write_help_if_no_args)) {

            for (OptionParser op : parsers) {
                if (op == null) {
                    continue;
                }
                if (USE_LONG_HELP) {
                    op.suppressLongHelp(false);
                }
                System.out.println(op.getHelp());
            }

            
            if(force_longhelp)System.exit(0);
            
            System.out.printf("to set multiple parameters from an xml file use the switch: %s\n", CONFIG_XML_OPTION);

        }

        // Prints the missing switches for each parser, followed by the full help, so the user sees
        // what still has to be supplied.
        if (!inited && write_help_if_not_inited) {
            System.out.println(notinited.toString());
            for (OptionParser op : parsers) {
                if (op == null) {
                    continue;
                }
                if (USE_LONG_HELP) {
                    op.suppressLongHelp(false);
                }
                System.out.println(op.getHelp());
            }

            System.out.printf("to set multiple parameters from an xml file use the switch: %s\n", CONFIG_XML_OPTION);
            return inited;
        }

        return inited;

    }


    /**
     * When true, parseParams skips this parser's required-option check.
     */
    boolean optional = false;
    public void setOptional(boolean b) {
        optional = b;
    }
    public boolean isOptional() {
        return optional;
       
    }

}
