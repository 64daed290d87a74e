/*
 * Turns the command-line arguments into one settings object. It starts from the class defaults and
 * overwrites them flag by flag in a single left-to-right pass. processParameters is the only way
 * to get an instance, since the constructor is private. It reports any problem on standard output
 * and returns null rather than throwing, so callers must check for null. Other classes in the
 * package read the package-private fields directly as well as through the getters, and printUsage
 * describes the same flags.
 */
package com.siemens.polarion.loganalyzer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Configuration {
    /**
     * When a rule sets no results limit, 10 items are shown in general and 50 for TXLOGGER rules.
     * The buffer keeps 1000 preceding lines and the TXLOGGER threshold starts at 3.0.
     */
    public static final int DEFAULT_OUTPUT_ITEMS_LIMIT = 10;
    public static final int DEFAULT_HTMLOUTPUT_ITEMS_LIMIT_FOR_TXLOGGER = 50;
    public static final int DEFAULT_CIRCULAR_BUFFER_SIZE = 1000;
    public static final double DEFAULT_TXLOGGER_TIME_THRESHOLD = 3.0;

    private String logFilePath;
    private boolean textPrintOutAll;
    private String htmlFilePath;
    String logLineRulesFilePath;
    String analysisRulesFilePath;
    
    int circularBufferSize = DEFAULT_CIRCULAR_BUFFER_SIZE;
    double txLoggerTimeThreshold = DEFAULT_TXLOGGER_TIME_THRESHOLD;
    boolean showEmptyResults;
    
    private Configuration(){}
    
    /**
     * Flags that take a value read the next argument through the same iterator, so "-b 500
     * app.log" sets the buffer size to 500 and then reads app.log as the log path. Every error is
     * raised as a RuntimeException inside the try, so one handler prints it and returns null.
     */
    public static final Configuration processParameters(String[] args) {
        Configuration cfg = new Configuration();
        List<String> list = Arrays.asList(args);
        try {
            String arg = null;
            for(Iterator<String> iterator = list.iterator(); iterator.hasNext();){
                arg = iterator.next();
                if("-a".equals(arg)){
                    cfg.textPrintOutAll = true;
                }else if("-h".equals(arg)){
                    if(iterator.hasNext()){
                        cfg.htmlFilePath = iterator.next();
                    }else{
                        throw new RuntimeException("Missing HTML file path");
                    }
                }else if("-l".equals(arg)){
                        if(iterator.hasNext()){
                            cfg.logLineRulesFilePath = iterator.next();
                        }else{
                            throw new RuntimeException("Missing log line rules file path");
                        }
                }else if("-r".equals(arg)){
                    if(iterator.hasNext()){
                        cfg.analysisRulesFilePath = iterator.next();
                    }else{
                        throw new RuntimeException("Missing analysis rules file path");
                    }
                }else if("-b".equals(arg)){
                    if(iterator.hasNext()){
                        String bufferSize = iterator.next();
                        try {
                            cfg.circularBufferSize = Integer.parseInt(bufferSize);
                        } catch (NumberFormatException nfe) {
                            throw new RuntimeException("Invalid circular buffer size value \"" + bufferSize + "\"", nfe);
                        }
                    } else {
                        throw new RuntimeException("Missing circular buffer size value");
                    }
                }else if("-e".equals(arg)){
                    cfg.showEmptyResults = true;
                } else if("-t".equals(arg)){
                    // This flag has no hasNext check. A missing value throws
                    // NoSuchElementException and a bad number throws NumberFormatException; both
                    // are RuntimeExceptions and are caught below like the other errors.
                    cfg.txLoggerTimeThreshold = Double.parseDouble(iterator.next());
                } else {
                    // Any unrecognised argument is taken as the log path, but only when it is the
                    // last one. In "-x app.log" the "-x" is rejected because another argument
                    // follows it.
                    if (iterator.hasNext()) {
                        throw new RuntimeException("No further parameters expected");
                    }
                    cfg.logFilePath = arg;
                }
            }
        }catch(RuntimeException re){
            System.out.println("Invalid parameters: " + re.getMessage());
            return null;
        }
        // This is also reached when no arguments are given at all, since nothing then sets the
        // path.
        if(cfg.logFilePath == null){
            System.out.println("Invalid parameters: missing log file path");
            return null;
        }
        
        return cfg;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public boolean isTextPrintOutAll() {
        return textPrintOutAll;
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }
    
    public String getLogLineRulesFilePath(){
        return logLineRulesFilePath;
    }
    
    public String getAnalysisRulesFilePath() {
        return analysisRulesFilePath;
    }
    
    public int getCircularBufferSize() {
        return circularBufferSize;
    }
    
    public double getTxLoggerTimeThreshold() {
        return txLoggerTimeThreshold;
    }
    
    public boolean isShowEmptyResults() {
        return showEmptyResults;
    }
    
    public static final void printUsage(){
        System.out.println("Usage: java -jar PolarionLogParserAnalyzer [options] <log_file>");
        System.out.println("Options:");
        System.out.println("    -a - Prints all occurences of multi-ouput rules in text output");
        System.out.println("    -b <size> - Overrides the number of preceding lines kept for rules (default " + DEFAULT_CIRCULAR_BUFFER_SIZE + ")");
        System.out.println("    -e - Shows empty results for rules of ERROR, EXCEPTION and TXLOGGER types");
        System.out.println("    -h <html_file_path> - Generates also HTML output");
        System.out.println("    -l <format_rules_file_path> - Overrides Polarion log lines format parsing rules");
        System.out.println("    -r <extra_rules_file_path> - Adds extra / override analysis rules");
        System.out.println("    -t - Overrides the TXLOGGER minimum threshold time value");
        System.out.println();
    }
}
