/*
 * Reads all given log files in list order as one continuous stream and feeds each complete log
 * entry to every rule set in RuleManager. Reading keeps one line of lookahead: lines that do not
 * parse as valid entries are appended to the valid entry before them. This way a multi-line
 * message reaches the rules as one entry. Along the way it records the first and last timestamps
 * in RuleManager and keeps a bounded deque of earlier entries, which the rule sets receive as
 * context.
 */
package com.siemens.polarion.loganalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class LogFileAnalyzer {
    private int lines;
    private List<File> logfiles;
    
    public LogFileAnalyzer (List<File> logfiles){
        this.logfiles = logfiles;
    }

    public void analyze(){
        BlockingDeque<LogLineParsed> previousLines = new LinkedBlockingDeque<>(Main.cfg.circularBufferSize);
        List<FileInputStream> fileStream = new ArrayList<FileInputStream>();
        for(File logFile : logfiles){
            System.out.println("Analysing log file '" + logFile.getName() + "'");
            try {
                // A file that cannot be opened is reported and left out; the remaining files are
                // still read.
                fileStream.add(new FileInputStream(logFile));
            }  catch (FileNotFoundException e){
                System.out.println(e);
            }
        }

        // creating enumeration object using Collections.enumeration()
        Enumeration<FileInputStream> enumOfLogFiles = Collections.enumeration(fileStream);
        SequenceInputStream streamedLogFile  = new SequenceInputStream(enumOfLogFiles);
        
        lines = 1;
        int invalidLines = 0;
        String line = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(streamedLogFile))) {
            LogLineParsed llp;
            line = br.readLine();
            // The counter holds the number of the current entry's first line, and the lookahead
            // line is numbered one past it.
            llp = new LogLineParsed(line, lines);
            while (line != null) {
                String nextLine = br.readLine();
                LogLineParsed nextLlp = new LogLineParsed(nextLine, lines+1); 
                if(llp.hasTimestamp()){
                    // LocalDateTime.MAX marks that no timestamp has been seen yet, so only the
                    // first timestamped line sets the start.
                    if(RuleManager.firstTimestamp == LocalDateTime.MAX){
                        RuleManager.firstTimestamp = llp.timestamp;
                    }
                    RuleManager.lastTimestamp = llp.timestamp;
                }
                if(llp.isValid()){
                    // Absorbs continuation lines until the next valid line or the end of input.
                    // The counter advances for each absorbed line so that later line numbers stay
                    // right.
                    while((nextLine != null) && !nextLlp.isValid()){
                        llp.message += "\n" + nextLine;
                        llp.raw += "\n" + nextLine;
                        lines++;
                        nextLine = br.readLine();
                        nextLlp = new LogLineParsed(nextLine, lines+1); 
                    }
                    // Rules see the current entry and the deque of entries before it; the entry
                    // itself is added to the deque only afterwards.
                    processLine(previousLines, llp);
                }else{
                    // Continuation lines after a valid entry were already absorbed above, so this
                    // counts only lines before the first valid entry.
                    invalidLines++;
                }
                
                // When the deque is full, the oldest entry is dropped to make room, so it keeps at
                // most circularBufferSize entries.
                if(!previousLines.offerLast(llp)){
                    previousLines.removeFirst();
                    previousLines.addLast(llp);
                }
                line = nextLine;
                llp = nextLlp;
                lines++;
                // Prints a progress dot when this increment crosses a multiple of 100000.
                if(lines/100000 != (lines-1)/100000){
                    System.out.print(".");
                }
            }
        } catch(IOException ioe) {
            System.out.println("IO exception on line " + lines + ": " + ioe);
            System.out.println(line);
            ioe.printStackTrace();
            System.exit(3);
        } catch(Throwable t) {
            System.out.println("Unknown exception on line " + lines + ": " + t);
            System.out.println(line);
            t.printStackTrace();
            System.exit(3);
        }
        // The loop counts one past the last line. Two single-line entries leave the counter at 3,
        // so it is taken back to 2.
        lines--;
        // Moves the end one minute on, so the per-minute chart loop, which stops before this
        // value, still includes the last minute.
        RuleManager.lastTimestamp = RuleManager.lastTimestamp.plusMinutes(1);
        System.out.println();
        System.out.println("Total lines processed: " + lines);
        System.out.println("Invalid lines: " + invalidLines);
    }
    
    private void processLine(BlockingDeque<LogLineParsed> previousLines, LogLineParsed llp){
        for(Map.Entry<String, RuleManager.RuleSet> ruleSet : RuleManager.rules().entrySet()){
            ruleSet.getValue().processLine(llp, previousLines);
        }
    }
    
    public int getLines() {
        return lines;
    }
}
