/*
 * Presents the analysis results as plain values and strings, reading everything from shared static
 * state: the sections, section properties, rule sets and first and last timestamps held by
 * RuleManager, and the settings in Main.cfg. Chart data for a section is built on demand and
 * cached for the most recently requested section. As a result, getChartXArray and getChartYArray
 * called in turn for the same section share one build. The limit and row-span helpers work out how
 * many of a rule's results are shown and how many rows they take.
 */
package com.siemens.polarion.loganalyzer;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TreeMap;

public class DataModel {
    private final int lines;
    /**
     * Names the section whose chart arrays are currently held in lastChartXData and
     * lastChartYData; a request for any other section rebuilds both.
     */
    private String lastChartDataSection;
    private Object[] lastChartXData;
    private Object[] lastChartYData;
    
    public DataModel(int lines){
        this.lines = lines;
    }
    
    public String getLogFileName() {
        return Main.cfg.getLogFilePath();
    }
    
    public int getLines() {
        return lines;
    }
    
    public List<String> getSections(){
        return RuleManager.sections;
    }
    
    public boolean firstSection(String section){
        if(!RuleManager.sections.isEmpty() && section.equals(RuleManager.sections.get(0))){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean hasChart(String section){
        RuleManager.SectionProperties sp = RuleManager.sectionMap.get(section);
        if((sp != null) && (sp.chartType != null)){
            return true;
        }else{
            return false;
        }
    }
    
    public String getChartName(String section){
        RuleManager.SectionProperties sp = RuleManager.sectionMap.get(section);
        return (sp != null)?sp.chartName:"";
    }

    private void buildChartData(String section, RuleManager.SectionProperties sp) {
        RuleManager.RuleSet rs = RuleManager.rules().get(section);
        TreeMap<LocalDateTime, Double> tm = new TreeMap<LocalDateTime, Double>();
        switch(sp.chartType){
            case TIME_COUNTS:
                // Creates one zero-valued bucket per minute, from the first timestamp truncated to
                // the minute up to but excluding the last timestamp. The analyzer moves the last
                // timestamp one minute on after reading, so the final minute still gets a bucket.
                // For 10:00:30 to 10:02:10 (stored as 10:03:10) this gives 10:00, 10:01, 10:02 and
                // 10:03.
                for(LocalDateTime i = RuleManager.firstTimestamp.truncatedTo(ChronoUnit.MINUTES); i.isBefore(RuleManager.lastTimestamp); i = i.plusMinutes(1L)){
                    tm.put(i, 0.0);
                }
            
                for(LogProcessingRule rule : rs.getAllRules()){
                    for(LogProcessingRule.Result r: rule.getResult()){
                        // A result from before the first timestamped line has no minute to count in.
                        if(r.timestamp == null){
                            continue;
                        }
                        LocalDateTime t = r.timestamp.truncatedTo(ChronoUnit.MINUTES);
                        Double value = tm.get(t);
                        value++;
                        tm.put(t, value);
                    }
                }
                break;
            case OCCURENCE_TIMES:
                for(LogProcessingRule rule : rs.getAllRules()){
                    for(LogProcessingRule.Result r: rule.getResult()){
                        // Only results at or above the TXLOGGER threshold are plotted, keyed by
                        // their timestamp. A result with the same timestamp as an earlier one
                        // replaces its value in the map.
                        if(r.value >= Main.cfg.txLoggerTimeThreshold){
                            tm.put(r.timestamp, r.value);
                        }
                    }
                }
                break;
            default: // Do nothing
        }
        // The TreeMap keeps its keys sorted, so the X array is in time order and the Y array lines
        // up with it index by index.
        lastChartXData = tm.keySet().toArray();
        lastChartYData = tm.values().toArray();
    }
    
    private String arrayToString(Object[] array, boolean quoted){
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for(Object element: array){
            // A length above 1 means an element already follows the opening bracket, so commas go
            // only between elements: two quoted items give ["a","b"].
            if(sb.length() > 1){
                sb.append(',');
            }
            if(quoted){
                sb.append('"');
            }
            sb.append(element.toString());
            if(quoted){
                sb.append('"');
            }
        }
        sb.append(']');
        return sb.toString();
    }
    
    public String getChartXArray(String section){
        RuleManager.SectionProperties sp = RuleManager.sectionMap.get(section);
        if(sp == null){
            return null;
        }
        
        // Chart data is rebuilt only when the section changes. The Y getter checks the same field,
        // so the pair is built once per section in either call order.
        if(!section.equals(lastChartDataSection)){
            buildChartData(section, sp);
            lastChartDataSection = section;
        }
        return arrayToString(lastChartXData, true);
    }
    
    public String getChartYArray(String section){
        RuleManager.SectionProperties sp = RuleManager.sectionMap.get(section);
        if(sp == null){
            return null;
        }
        if(!section.equals(lastChartDataSection)){
            buildChartData(section, sp);
            lastChartDataSection = section;
        }
        
        return arrayToString(lastChartYData, false);
    }
    
    public List<LogProcessingRule> getRules(String section){
        RuleManager.SectionProperties sp = RuleManager.sectionMap.get(section);
        if((sp != null) && sp.sortedByOccurrences){
            return RuleManager.rules().get(section).getSortedAllRules();
        }else{
            return RuleManager.rules().get(section).getAllRules();
        }
    }
    
    public int itemsLimit(LogProcessingRule rule){
        // A rule's own resultsLimit wins unless it is 0, in which case TXLOGGER rules get 50 and
        // all other rules get 10.
        return (rule.resultsLimit != 0)?rule.resultsLimit:((rule.getType() == LogProcessingRule.Type.TXLOGGER)?Configuration.DEFAULT_HTMLOUTPUT_ITEMS_LIMIT_FOR_TXLOGGER : Configuration.DEFAULT_OUTPUT_ITEMS_LIMIT);
    }
    
    public List<LogProcessingRule.Result> limitedResults(LogProcessingRule rule){
        return rule.getResult().subList(0, Math.min(rule.getResult().size(), itemsLimit(rule)));
    }
    
    public int rowSpan(LogProcessingRule rule){
        // Starts at one row and adds one when there are several results, and one when there are
        // none and empty results are shown. It then adds one per shown result beyond the first,
        // and two more when results are cut off. For 12 results with a limit of 10: 1 + 1 + 9 + 2
        // = 13. For no results with -e: 1 + 1 + (0 - 1) = 1.
        int num = 1;
        if(rule.getResult().size() > 1){
            num++;
        }
        if(rule.getResult().isEmpty() && Main.cfg.isShowEmptyResults()){
            num++;
        }
        int itemsLimit = itemsLimit(rule);
        num += Math.min(itemsLimit(rule), rule.getResult().size()) - 1;
        if(rule.getResult().size() > itemsLimit){
            num += 2;
        }
        return num;
    }
    
    public boolean isShowEmptyResults(){
        return Main.cfg.showEmptyResults;
    }
    
    public String getAppVersion(){
        return Main.VERSION;
    }
}
