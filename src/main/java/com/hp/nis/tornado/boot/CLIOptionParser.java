package com.hp.nis.tornado.boot;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command-line option parser. Allows a script to specify the options it
 * supports and the parser takes care of parsing the command line. <br>
 * <br>
 * The options for this task are specified using an array of strings, as follows
 * :<br>
 * If the constructor
 * {@link #CLIOptionParser(String[], String[], String, boolean) CLIOptionParser (args, optionSpecs, usage, allowOtherOptions)}
 * is used, the following steps are performed during construction :
 * <ol>
 * <li>A default <code>Locale</code> is set</li>
 * <li>The argument list and option specification array is set</li>
 * <li>
 * An option specification is <code>String</code> that specifies a command-line
 * option and an optional default value for that option. The format is
 * as follows :
 * <p>
 * [the command line option as shown on a command line]:[default value]
 * </p>
 * Example 1 : <strong><code>-linux:13</code></strong> <br>
 * The option is -linux with a default value of 13. <br>
 * <br>
 * Example 2 : <strong><code>a*bc:def</code></strong> <br>
 * <ul>
 * <li>There is a command line option called abc.</li>
 * <li>You can specify either a, ab or abc on the command line.</li>
 * <li>The default value is <code>def</code></li>
 * </ul>
 * </li>
 * <li>
 * The usage message key is set</li>
 * <li>
 * The argument list is parsed. The parsing algorithm works as follows for each
 * argument <code>arg</code> :
 * <ol>
 * <li>if the parser recognizes the command line option, it marks the command
 * line option as present.</li>
 * <li>if the parser doesn't recognize the command line option, the option
 * starts with a dash ('<code>-</code>') and other options are not allowed,
 * the parser displays the usage message and exits the application if a usage
 * message is set, otherwise it records the index of the illegal option.</li>
 * <li>if the command line option specifies that it's expecting a value, e.g.
 * <code>-linux: 13</code>, the parser will take the next item after the command
 * line option in the command line and sets its as the option's value</li>
 * <li>if the command line option is not recognized, it's added in the
 * <code>String[] </code> returned by the {@link #getRemainingArgs()} method</li>
 * </ol>
 * </li>
 * </ol>
 * 
 * If you want to know whether an illegal option appears in the command line,
 * use {@link #isUsageValid()}. <br>
 */
public class CLIOptionParser {
    private Hashtable<String,String> optionVariants;
    private Hashtable<String,String> optionValues;
    private Hashtable<String,Boolean> optionsPresent;
    private String[] remainingArgs;
    private String[] args;
    private String[] optionSpecs;
    private String command;
    private String usage;
    private int illegalOptionIndex = -1;
    private boolean allowOnlyPrescribedOptions = false;
    private boolean ignoreMissingLastValue = false; // Assume the last option
                                                    // must have a value
    private Locale locale = Locale.getDefault();    

    /**
     * Constructor that takes only the option specifications, without any
     * command line arguments.
     */
    public CLIOptionParser(String[] options){
        this(new String[0], options, null, false);
    }
    
    /**
     *  Constructor that assumes the <CODE>Locale.getDefault()</CODE>
     *
     * @param args CL arguments
     * @param options permissible options for the CL arguments.
     * See {@link CLIOptionParser} for more details.
     * @param usage command line usage message that will be displayed when
     * {@link #reportUsageError()} is called.
     * @param allowOtherOptions <code>true</code> if the parser accepts other
     * options that don't appear in the option specifications
     *
     * @throws NullPointerException if <code>args</code> or <code>options</code>
     *                              is null.
     */
    public CLIOptionParser(String[] args, String[] options, String usage,
                           boolean allowOtherOptions) {
        this(args, options, null, usage, Locale.getDefault(),
             allowOtherOptions);
    }

    /**
     *  Construct a curious CLIOptionParser
     *
     * @param args CL arguments
     * @param options permissible options for the CL arguments.
     * See {@link CLIOptionParser} for more details.
     * @param command the <code>null</code> or the application name to be used in
     * building the output to the usage in {@link #reportUsageError()}.
     *
     * @param usage command line usage message that will be displayed when
     * {@link #reportUsageError()} is called.
     * @param locale the locale that identifies the appropriate ResourceBundle for 
     * internationalization purposes. (see {@link  ResourceBundle}
     *
     * @param allowOtherOptions <code>true</code> if the parser accepts other
     * options that don't appear in the option specifications
     *
     * @throws NullPointerException if <code>args</code> or <code>options</code>
     *                              is null.
     * @see #reportUsageError()
     */
    public CLIOptionParser(String[] args, String[] options, String command,
                           String usage, Locale locale, boolean allowOtherOptions) {
        this(args, options, command, usage, locale, allowOtherOptions, true);
    }

    /**
     *  Construct a curious CLIOptionParser
     *
     * @param args CL arguments
     * @param options permissible options for the CL arguments.
     * See {@link CLIOptionParser} for more details.
     * @param command the <code>null</code> or the application name to be used in
     * building the output to the usage in {@link #reportUsageError()}.
     *
     * @param usage command line usage message that will be displayed when
     * {@link #reportUsageError()} is called.
     * @param locale the locale that identifies the appropriate ResourceBundle for 
     * internationalization purposes. (see {@link  ResourceBundle}
     *
     * @param allowOtherOptions <code>true</code> if the parser accepts other
     * options that don't appear in the option specifications
     * @param exitOnMissingValue if set to <code>true</code> we will exit if an
     * option is specifed but no value is given as its argument.
     *
     * @throws NullPointerException if <code>args</code> or <code>options</code>
     *                              is null.
     * @see #reportUsageError()
     */
    public CLIOptionParser(String[] args, String[] options, String command,
                           String usage, Locale locale, boolean allowOtherOptions,
                           boolean exitOnMissingValue) {

        setAllowOtherOptions(allowOtherOptions);
        setCommandMessage(command);
        // The stored flag is the inverse: true means a missing last value is ignored rather than
        // reported.
        setIgnoreMissingLastValue(!exitOnMissingValue);
        setLocale(locale);
        setUsageMessage(usage);

        // optionSpecs must be assigned before parse, which reads it.
        this.optionSpecs = options;
        parse(args);
    }

    /**
     * Sets whether options that were not declared in the option
     * specifications are accepted on the command line.
     * @param bool if set to <code>false</code> only options that were declared
     * at creation time will be allowed.
     * Default is that other options are allowed.
     */
    public void setAllowOtherOptions(boolean bool) {
        allowOnlyPrescribedOptions = !bool;
    }
    /**
     * Was this CLOptionsParser instantiated to allow other than the
     * pre-declared options to be allowed
     */
    public boolean allowsOtherOptions() {
        return !allowOnlyPrescribedOptions;
    }

    /** 
     * Was this CLIOptionParser instantiated to ignore options with the value missing? 
     * @return <true> if it did, <false> otherwise
     */
    public boolean ignoreMissingLastValue(){
        return ignoreMissingLastValue;
    }

     /** 
     * Set whether this CLIOptionParser will not display
     * usage information when it encounters the case of an option defined
     * but with no value supplied as it's argument.
     * Default is that it will display the usage message.
     * @param bool if <true>, do NOT display and exit, otherwise handle the prev condition
     * in its default manner.
     */
     public void setIgnoreMissingLastValue(boolean bool){
         ignoreMissingLastValue=bool;
     }

    /**
     * Sets the name of the command; this is really the name of the
     * application (e.g. goenroll). This information is used to
     * report usage errors. By default this will be the command passed
     * in the constructor, or <code>null</code>
     *@param the name of the application (e.g. goenroll) that uses this parser.
     */
    public void setCommandMessage(String command) {
        this.command = command;
    }

    /**
     * Return the name of command to which the parser's args relate to.
     * The return value is used when reporting usage errors in {@link #reportUsageError()}.
     * @see #setCommandMessage(String)
     * @see #reportUsageError()
     */
    public String getCommandMessage() {
        return command;
    }

     /**
      * Help text explaining the usage options for this command.
      * As this is used when validation fails, it might be redundant to embed
      * the options in the usage, because it is part of the list of
      * expected options, but it is usually a good idea to document it and
      * put it in a ResourceBundle so that it can be presented to the user
      * in various languages. 
      */
     public void setUsageMessage(String usage) {
         this.usage = usage;
     } 

    /**
     * Returns the text associated with the usage for this command.
     * This is typically an internationalized string describing usage.
     */
    public String getUsageMessage() {
         return usage;
    }

    /**
     * Parses the command line arguments using the specified arguments
     * for this command
     */
    public boolean parse(String[] args) {
        this.args = args;
        return parse();
    }

    /**
     * Returns the command line arguments set for this parser
     */
    public String[] getArgs() {
        return this.args;
    }

    /**
     * Sets the locale used to look up the usage error message.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the locale used to look up the usage error message.
     */
    public Locale getLocale() {
        return this.locale;
    }
    
    /**
     * This method will returns the "true" name of an option.
     * If the command option specified by user doesn't exist in the
     * option specifications, then null will be returned.
     */
    public String getCanonicOption(String option) {
        return optionVariants.get(option);
    }

    /**
     * @return the option value of an option variant. If the option
     *         specified by user doesn't exist, null will be returned.
     */
    public String getOptionValue(String option) {
        String canonicOption = getCanonicOption(option);
        if (canonicOption != null)
            return optionValues.get(canonicOption);
        return null;
    }

    /*
     * @return the integer value of an option. If the return value cannot be 
     * translated into an int, then the parameter passed in "defValue" 
     * is returned.
     */
    public int getOptionInt(String option, int defValue){
        int rVal;
        String canonicOption = getCanonicOption(option);
        if (canonicOption != null) {
            try{
                // A null value (a flag option) also throws NumberFormatException, so flags return
                // defValue.
                rVal = Integer.parseInt(optionValues.get(canonicOption));
            }
            catch(NumberFormatException nfe){
                rVal = defValue;
            }
        } else {
            rVal =  defValue;
        }
        
        return (rVal);
    }

    /**
     * @return true if an option of the parsed command line array is identical
     *         to the option name passed in as a parameter (or declared by
     *         the user. 
     */
    public boolean isOptionPresent(String option) {
        String canonicOption = getCanonicOption(option);
        if (canonicOption != null)
            return optionsPresent.get(canonicOption).booleanValue();
        return false;
    }

    /**
     * @return true if the passed-in option is declared with a value, i.e.
     *              the next command line argument is taken as its value
     */
    public boolean isExpectingValue(String option) {
        String canonicOption = getCanonicOption(option);
        if (canonicOption != null)
            return (optionValues.get(canonicOption) != null);
        return false;
    }

    /**
     * @return a String[] of arguments that are not options
     */
    public String[] getRemainingArgs() {
        return remainingArgs;
    }

    /** 
     * @return <code>true</code> if the command line was parsed successfully,
     * <code>false</code> if an unrecognized option was specified on the command
     * line. The command line is
     * parsed to perform environment constraint validation.
     * In the case there are some unrecognized options in the command line, then
     * the first unrecognized option will be returned by calling the
     * {@link #getFirstIllegalArgIndex()} method.
     *
     * @see #getFirstIllegalArgIndex()
     */
    public boolean isUsageValid(){
        return (illegalOptionIndex == -1);
    }

    /**
     * @return The index of the first unrecognized command line option
     * in the list of arguments passed in the constructor, or -1 if there
     * was no illegal option.
     */
    public int getFirstIllegalArgIndex() {
        return illegalOptionIndex;
    }

    /**
     * Parse command line arguments specified in the constructor
     * 
     * @return true if the command line could be parsed without any error, i.e.
     *         if isUsageValid() returns true
     */
    protected boolean parse() {
        optionVariants = new Hashtable<String, String>();
        optionValues = new Hashtable<String, String>();
        // Rebuilt on every parse, so a second call to parse(String[]) starts from an empty state
        // and does not mix options from an earlier argument list.
        optionsPresent = new Hashtable<String, Boolean>();
        String option;
        String variantOption;
        String optionValue;

        // A null options array throws NullPointerException here, before any argument is read.
        for (int i = 0; i < optionSpecs.length; i++) {
            // For each option, parse it an put it into option vector
        	variantOption = getOption(optionSpecs[i]);
            // Every abbreviation maps to the full name, so later lookups in optionValues and
            // optionsPresent always use the canonical key.
            option = registerOptionVariants(variantOption);
            optionValue = getDefaultValue(optionSpecs[i]);
            
            // Only specs with a colon get an entry in optionValues; that entry is what makes
            // isExpectingValue true, so a spec like "-s*top" is a flag that takes no value.
            if (optionValue != null) {
                optionValues.put(option, optionValue);
            }

            // Each declared option starts as absent, so isOptionPresent never unboxes a missing
            // entry for a known option.
            optionsPresent.put(option, new Boolean(false));
        }

        Vector<String> remaining = new Vector<String>();

        // A null argument array throws NullPointerException here.
        for (int i = 0; i < args.length; i++) {
            // Look up the option in the hashtable to see
            // if this is one of the variants
            option = getCanonicOption(args[i]);

            if (option != null) {
                boolean optionSpecified = true;
                // An option with a default value consumes the next argument as its value, even
                // when that argument itself looks like an option; "-config -stop" sets config to
                // "-stop".
                if (isExpectingValue(option)) {
                    i++;
                    // If the option is the last argument, there is no value to take: either the
                    // option is marked absent and keeps its default, or the usage error ends the
                    // process.
                    if (i < args.length)
                        optionValues.put(option, args[i]);
                    else if (ignoreMissingLastValue()) {
                        optionSpecified=false;
                    } else {
                        // i has already been advanced past the end, so i - 1 is the option that
                        // lacks its value.
                        setCommandMessage(args[i - 1]);
                        reportUsageError();
                    }
                }
                // Turn on that this option is specified regardless if error out
                // or ignore the missing value
                optionsPresent.put(option, new Boolean(optionSpecified));
            } else if (allowOnlyPrescribedOptions && args[i].startsWith("-")) {
                // Common usage dictates that a valid option is always
                // preceeded by a hyphen (-).
                if (usage != null) {
                    // With a usage message, reportUsageError exits the JVM and parsing never
                    // returns.
                    setCommandMessage(args[i]);
                    reportUsageError();
                } else if (illegalOptionIndex == -1) {
                    illegalOptionIndex = i;
                }
            } else {
                // Unknown arguments without a leading dash, and all unknown arguments when other
                // options are allowed, are passed through in their original order.
                remaining.addElement(args[i]);
            }
        }

        remainingArgs = new String[remaining.size()];

        for (int i = 0; i < remaining.size(); i++) {
            remainingArgs[i] = remaining.elementAt(i);
        }

        return isUsageValid();
    }

    /**
     * This method will register all possible variants of an option string.
     * For example : for an option string like this ABC*DEF, variants ABC, ABCD,
     * ABCDE and ABCDEF will be registered with the same value, i.e. ABCDEF.
     * Then the method will return ABCDEF to caller for later reference.
     *
     * @return Last variant of the option. For option like abc, the return
     *         value will be abc. And for option like a*bc, the return value
     *         will be abc too because all variants like a, ab, abc will
     *         be regarded as one option.
     * @param variantOption
     *            java.lang.String
     */
    private String registerOptionVariants(String variantOption) {
        int ai;
        // An asterisk at index 0 fails the ai > 0 test, so "*abc" is registered literally,
        // asterisk included.
        ai = variantOption.indexOf('*');
        if (ai > 0) { // Remove the asterisk ('*')
        	String option=variantOption.substring(0, ai)
                    + variantOption.substring(ai + 1);
            // For "a*bc" (ai = 1) this registers "a", "ab" and "abc", each mapping to "abc".
            // Because the upper bound is inclusive, the full name is always one of the keys.
            for (int i=ai + 1; i<=variantOption.length(); i++) {
                // If two specs share a prefix, the spec processed later overwrites the mapping for
                // that prefix.
                optionVariants.put(variantOption.substring(0,ai)+variantOption.substring(ai + 1,i), option);
            }
            return option;
        }
        // the whole string is the name of the option
        else{
            optionVariants.put(variantOption, variantOption);
            return(variantOption);
        }
    }

    /**
     * @return the name of the option. An optionspec string contains both the name
     * of an option string (which will be chopped in the following stages), but
     * also the default value assigned to the option (if any).
     * This method extracts the part of the spec string that represents the option
     * name.
     * @param a string with the option spec, like abc, abc:23, ab*cde or ad*c:false
     * @return abc from any of the option specs above.
     */
    private static String getOption(String optionSpec) {
        // A colon at index 0 fails the ci > 0 test, so the whole spec, including the colon,
        // becomes the option name.
        int ci = optionSpec.indexOf(':');
        // The colon (':) is used to separate option from the default value
        return ci>0 ? optionSpec.substring(0,ci): optionSpec;
    }

    /**
     * @return the default value assigned to the option (if any).
     * The default value is optional and is prefixed by the colon (:) character.
     * @param a string with the option spec, like abc, abc:23, ab*cde or ad*c:false
     */
    private static String getDefaultValue(String optionSpec) {
        int ci = optionSpec.indexOf(':');
        // The colon (':) is used to separate option from the default value
        // If there is a default value, it will be used here
        if(ci>0){
            // ci is always less than the length here, so a trailing colon ("abc:") falls through
            // to substring and yields "" as the default value. An empty default still marks the
            // option as expecting a value.
            if(ci<optionSpec.length()){
                return (optionSpec.substring(ci+1));
            }
            else{
                // A command line option was specified with colon but not
                // default value -> Empty default
                return("");
            }
        }
        else{
            // There was no colon (':'), no default value specified
            return (null);
        }
    }

    /**
     * Display the error message indicating that the command used was not the proper one.
     */
    private void reportUsageError() {
        // Exit code 2 distinguishes a usage error from the exit(0) and exit(1) used elsewhere by
        // the caller.
        int exitCode = 2;
        // Throws MissingResourceException if the bundle or the "bad_usage" key is not found for
        // the locale.
        ResourceBundle res = ResourceBundle.getBundle(
            "com.hp.nis.tornado.boot.resource.CLIOptionParser", getLocale());

        System.err.println("\n" + MessageFormat.format(res.getString(
            "bad_usage"), getCommandMessage(), getUsageMessage()));
        System.exit(exitCode);
    }

} // end class CLIOptionParser
