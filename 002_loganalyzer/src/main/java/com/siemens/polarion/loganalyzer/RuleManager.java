/*
 * Loads analysis rules and section settings from JSON into static maps and drives the steps that
 * follow analysis. initRules reads the bundled defaultRules.json, then an optional extra rules
 * file named in Main.cfg, then the bundled sections.json. Each top-level key is a section holding
 * a RuleSet, whose processLine runs one parsed line through that section's rules. Afterwards
 * postProcessResults sorts results in place, and printResults builds a DataModel for text output
 * and optional HTML output. All state is static, and initRules must run before anything reads it.
 */
package com.siemens.polarion.loganalyzer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.siemens.polarion.loganalyzer.output.TextStreamOutput;
import com.siemens.polarion.loganalyzer.output.ThymeleafHtmlOutput;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.BlockingDeque;

public class RuleManager {

    /**
     * Holds section keys in the order they were first seen across the rule files; ruleMap, a
     * TreeMap, iterates them alphabetically instead.
     */
    public static List<String> sections;
    private static Map<String, RuleSet> ruleMap;
    public static Map<String, SectionProperties> sectionMap;
    /**
     * Scratch slot for the RuleSet being filled in loadRules; the forEach lambda assigns through
     * it.
     */
    private static RuleSet ruleSet;

    public static enum ChartType {
        TIME_COUNTS,
        OCCURENCE_TIMES
    }

    public static class RuleSet {

        private List<LogProcessingRule> rules = new ArrayList<>();
        private LogProcessingRule genericRule;
        private List<LogProcessingRule> rulesSorted;

        /**
         * Every rule sees every line, and |= keeps running the remaining rules after a match. The
         * generic rule only gets lines that no other rule claimed. A NullPointerException from a
         * rule is printed, and that rule then counts as not having claimed the line.
         */
        public void processLine(LogLineParsed llp, BlockingDeque<LogLineParsed> previousLines) {
            boolean processed = false;
            for (LogProcessingRule rule : rules) {
                try {
                    processed |= rule.process(llp, previousLines);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
            if (!processed && (genericRule != null)) {
                genericRule.process(llp, previousLines);
            }
        }

        public List<LogProcessingRule> getAllRules() {
            List<LogProcessingRule> allRules = new ArrayList<>(rules);
            if (genericRule != null) {
                allRules.add(genericRule);
            }
            return allRules;
        }

        /**
         * Computed once and cached, with rules ordered by result count, most first. Call it only
         * after analysis, because later results don't reorder the cache.
         */
        public List<LogProcessingRule> getSortedAllRules() {
            if (rulesSorted == null) {
                rulesSorted = new ArrayList<>(rules);
                if (genericRule != null) {
                    rulesSorted.add(genericRule);
                }
                rulesSorted.sort(Comparator.<LogProcessingRule>comparingInt(LogProcessingRule::getResultSize).reversed());
            }
            return rulesSorted;
        }
    }

    public static class SectionProperties {

        public boolean sortedByOccurrences;
        public ChartType chartType;
        public String chartName;

    }
    /**
     * Both start at the extreme values, so the first real timestamp compared against either one
     * replaces it.
     */
    public static LocalDateTime firstTimestamp = LocalDateTime.MAX;
    public static LocalDateTime lastTimestamp = LocalDateTime.MIN;

    /**
     * Later rule files override earlier ones by rule name, so the extra file can replace default
     * rules. Main.cfg must be set before this runs.
     */
    public static void initRules() {
        sections = new ArrayList<>();
        ruleMap = new TreeMap<>();
        sectionMap = new TreeMap<>();

        InputStream is = RuleManager.class.getResourceAsStream("/defaultRules.json");
        loadRules(is);

        // If the extra file can't be opened, the program exits with status 2.
        if (Main.cfg.getAnalysisRulesFilePath() != null) {
            try {
                is = new FileInputStream(Main.cfg.getAnalysisRulesFilePath());
            } catch (IOException e) {
                System.out.println("Error opening extra rules file");
                System.exit(2);
            }
            loadRules(is);
        }

        is = RuleManager.class.getResourceAsStream("/sections.json");
        loadSections(is);
    }

    private static String getJEString(JsonObject jo, String key) {
        JsonElement je = jo.get(key);
        return (je != null) ? je.getAsString() : null;
    }

    /**
     * A missing key reads as 0, so a rule without "countLimit" gets resultsLimit 0.
     */
    private static int getJEInt(JsonObject jo, String key) {
        JsonElement je = jo.get(key);
        return (je != null) ? je.getAsInt() : 0;

    }
    /**
     * An unknown or missing "type" makes valueOf throw. Any "durationStartTake" or
     * "durationEndTake" value other than "FIRST", including none, means the last occurrence is
     * taken.
     */
    private static LogProcessingRule parseRule(JsonObject jo) {
        LogProcessingRule.Type type = LogProcessingRule.Type.valueOf(getJEString(jo, "type"));
        String name = getJEString(jo, "name");
        String messageRegEx = getJEString(jo, "messageRegEx");
        String messageRegExEnd = getJEString(jo, "messageRegExEnd");
        boolean durationStartTakeFirst = "FIRST".equals(getJEString(jo, "durationStartTake"));
        boolean durationEndTakeFirst = "FIRST".equals(getJEString(jo, "durationEndTake"));
        String classRegEx = getJEString(jo, "classRegEx");
        String threadRegEx = getJEString(jo, "threadRegEx");
        String levelRegEx = getJEString(jo, "levelRegEx");
        int resultsLimit = getJEInt(jo, "countLimit");

        String hint = getJEString(jo, "hint");

        return new LogProcessingRule(type, name, messageRegEx, messageRegExEnd,
                durationStartTakeFirst, durationEndTakeFirst, classRegEx, threadRegEx, levelRegEx,
                resultsLimit, hint);
    }

    /**
     * The root must be an object that maps section names to arrays of rule objects; a value that
     * is not an array throws from getAsJsonArray. Sections already present from an earlier file
     * are extended, not replaced.
     */
    private static void loadRules(InputStream is) {
        try (JsonReader reader = new JsonReader(new InputStreamReader(is))) {
            JsonElement je = JsonParser.parseReader(reader);
            if (!je.isJsonObject()) {
                throw new RuntimeException("Wrong rules syntax");
            }
            Iterator<String> allKeys = je.getAsJsonObject().keySet().iterator();
            while (allKeys.hasNext()) {
                final String key = allKeys.next();
                JsonElement value = je.getAsJsonObject().get(key);
                JsonArray ja = value.getAsJsonArray();
                ruleSet = ruleMap.get(key);
                if (ruleSet == null) {
                    ruleSet = new RuleSet();
                    ruleMap.put(key, ruleSet);
                    sections.add(key);
                }
                ja.forEach(jo -> {
                    LogProcessingRule lpr = parseRule(jo.getAsJsonObject());
                    // A generic rule overwrites any earlier generic rule of the same section,
                    // whatever its name.
                    if (lpr.isGeneric()) {
                        ruleSet.genericRule = lpr;
                    } else {
                        // Removing and then adding moves the replacement to the end: default rules
                        // A, B, C plus a custom B become A, C, B.
                        if (ruleSet.rules.contains(lpr)) {
                            ruleSet.rules.remove(lpr); //to replace earlier rules with same name (e.g. default rules replaced with custom rules, etc)
                        }
                        ruleSet.rules.add(lpr);
                    }
                });
            }
        } catch (IOException e) {
            System.err.println("Error reading rules");
            System.exit(2);
        }
    }

    /**
     * Only the value "occurrences" sets sortedByOccurrences. The "chart" object is optional;
     * without it, chartType and chartName keep their previous values, which are null for a new
     * section.
     */
    private static void parseSectionProperties(SectionProperties sp, JsonObject jo) {
        sp.sortedByOccurrences = "occurrences".equals(getJEString(jo, "sorted"));
        JsonObject chart = jo.getAsJsonObject("chart");
        if (chart != null) {
            sp.chartType = ChartType.valueOf(getJEString(chart, "type"));
            sp.chartName = getJEString(chart, "name");
        }
    }

    private static void loadSections(InputStream is) {
        try (JsonReader reader = new JsonReader(new InputStreamReader(is))) {
            JsonElement je = JsonParser.parseReader(reader);
            if (!je.isJsonObject()) {
                throw new RuntimeException("Wrong sections syntax");
            }
            Iterator<String> allKeys = je.getAsJsonObject().keySet().iterator();
            while (allKeys.hasNext()) {
                final String key = allKeys.next();
                JsonElement value = je.getAsJsonObject().get(key);
                JsonObject jo = value.getAsJsonObject();
                // A section already in sectionMap is updated in place.
                SectionProperties sp = sectionMap.get(key);
                if (sp == null) {
                    sp = new SectionProperties();
                    sectionMap.put(key, sp);
                }
                parseSectionProperties(sp, jo);
            }
        } catch (IOException e) {
            System.err.println("Error reading rules");
            System.exit(2);
        }
    }

    public static Map<String, RuleSet> rules() {
        return ruleMap;
    }

    /**
     * Only TXLOGGER result lists with more than one entry are sorted, by Result's natural order,
     * largest totals first. DURATION lists and all other types keep the order in which results
     * were added. Generic rules are handled separately because they are not in the rules list.
     */
    public static void postProcessResults() {
        for (Entry<String, RuleManager.RuleSet> ruleSetEntry : ruleMap.entrySet()) {
            for (LogProcessingRule rule : ruleSetEntry.getValue().rules) {
                var results = rule.getResult();
                if (results.size() > 1) { // IMP: We do not need sorting for a single result !!!
                    switch (rule.getType()) {
                        case DURATION:
                            break;
                        case TXLOGGER:
                            results.sort(null);
                            break;
                    }
                }
            }
            if (ruleSetEntry.getValue().genericRule != null) {
                var results = ruleSetEntry.getValue().genericRule.getResult();
                if (results.size() > 1) { // IMP: We do not need sorting for a single result !!!
                    switch (ruleSetEntry.getValue().genericRule.getType()) {
                        case DURATION:
                            break;
                        case TXLOGGER:
                            results.sort(null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * lines is the number of analyzed lines and is passed into DataModel. Text output always runs;
     * HTML output runs only when an HTML path is configured.
     */
    public static void printResults(int lines) {
        DataModel dm = new DataModel(lines);

        new TextStreamOutput(dm).execute();

        if (Main.cfg.getHtmlFilePath() != null) {
            new ThymeleafHtmlOutput(dm).execute();
        }
    }
}
