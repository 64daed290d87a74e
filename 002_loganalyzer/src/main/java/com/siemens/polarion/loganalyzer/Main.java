/*
 * Runs the analyzer end to end: it parses the arguments into the shared Main.cfg, loads the
 * parsing and analysis rules, analyzes the log files, sorts the results and then prints them.
 */
package com.siemens.polarion.loganalyzer;

import java.io.File;
import java.util.List;

public class Main {

    /**
     * Other classes read this statically, so it must be set before any rules are loaded.
     */
    public static Configuration cfg;
    public static final String VERSION = "1.0.5";

    public static void main(String[] args) {
        cfg = Configuration.processParameters(args);
        if (cfg == null) {
            Configuration.printUsage();
            System.exit(1);
        }

        List<File> logFileGroup = FileManager.getAllLogFiles(Main.cfg.getLogFilePath());
        LogLineParsed.initRules();
        RuleManager.initRules();

        LogFileAnalyzer lfp = new LogFileAnalyzer(logFileGroup);
        lfp.analyze();

        RuleManager.postProcessResults();

        RuleManager.printResults(lfp.getLines());

        System.out.println("\nAll done");
    }
}
