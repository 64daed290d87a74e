/*
 * Collects the named log file and every file in the same folder whose name starts with that file's
 * name. Longer names come first, and names of equal length are in pathname order. For app.log
 * beside app.log.1 and app.log.2, the result is app.log.1, app.log.2, app.log.
 */
package com.siemens.polarion.loganalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FileManager {
    private FileManager(){}
    
    public static List<File> getAllLogFiles(String logFileName){
        List<File> logFileGroup = new ArrayList<File>();
        File logFile = new File(logFileName);
        String mainLogFileName = logFile.getName();
        File logFolder =logFile.getAbsoluteFile().getParentFile();
        
        for(File file : logFolder.listFiles()){
            if(file.getName().startsWith(mainLogFileName)){
                logFileGroup.add(file);
            }
        }
        
        // Files with longer names (rolled-over parts) are sorted first
        logFileGroup.sort(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o2.getName().length() < o1.getName().length()){
                    return -1;
                }
                if (o1.getName().length() < o2.getName().length()){
                    return 1;
                }
                return o1.compareTo(o2); 
            }
        });
        return logFileGroup;
    }
}
