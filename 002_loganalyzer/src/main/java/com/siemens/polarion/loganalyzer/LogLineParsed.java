/*
 * Splits one raw log line into timestamp, thread, level, class and message using regular
 * expressions loaded from JSON. The JSON comes either from a configured file or from a bundled
 * resource. initRules must run before any line is parsed, because every instance reads the shared
 * static patterns and date formatter. A line matching the exception-class pattern is treated as an
 * exception entry. Any other line is parsed field by field, and isValid decides whether the result
 * counts as a log entry.
 */
package com.siemens.polarion.loganalyzer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogLineParsed
{
    private static Pattern timestampPattern;
    private static Pattern threadPattern;
    private static Pattern levelPattern;
    private static Pattern classPattern;
    private static Pattern messagePattern;
    private static Pattern exceptionClassPattern;
    private static Pattern exceptionMessagePattern;

    private static DateTimeFormatter dtFormatter;

    public static final String LEVEL_EXCEPTION = "Exception";

       /**
        * A configured rules file takes precedence, and if it cannot be opened the program exits
        * with status 2. Otherwise the /logParsingRules.json resource on the classpath is used.
        */
       public static void initRules() {
              if (Main.cfg.getLogLineRulesFilePath() != null) {
                 try {
                        InputStream is = new FileInputStream(Main.cfg.getLogLineRulesFilePath());
                        loadRules(is);
                 } catch (IOException e) {
                        System.err.println("Error accessing log parsing rules");
                        System.exit(2);
                 }
              } else {
                 InputStream is = com.siemens.polarion.loganalyzer.RuleManager.class.getResourceAsStream("/logParsingRules.json");
                 loadRules(is);
              }
       }

    /**
     * Returns null for an absent key instead of throwing.
     */
    private static String getJEString(JsonObject jo, String key) {
        JsonElement je = jo.get(key);
        return (je != null) ? je.getAsString() : null;
    }

    /**
     * The JSON must be an object. Each of its eight keys is read in turn and compiled into the
     * matching static pattern, and timestampFormat becomes the DateTimeFormatter. Anything other
     * than an object raises a RuntimeException, and a read error exits with status 2.
     */
    private static void loadRules(InputStream is) {
              try (JsonReader reader = new JsonReader(new InputStreamReader(is))) {
                 JsonElement je = JsonParser.parseReader(reader);
                 if (je.isJsonObject()) {
                        JsonObject jo = je.getAsJsonObject();
                        String value = getJEString(jo, "timestamp"); timestampPattern = Pattern.compile(value);
                                        value = getJEString(jo, "timestampFormat"); dtFormatter = DateTimeFormatter.ofPattern(value);
                                        value = getJEString(jo, "thread"); threadPattern = Pattern.compile(value);
                                        value = getJEString(jo, "level"); levelPattern = Pattern.compile(value);
                                        value = getJEString(jo, "class"); classPattern = Pattern.compile(value);
                                        value = getJEString(jo, "exceptionClass"); exceptionClassPattern = Pattern.compile(value);
                                        value = getJEString(jo, "message"); messagePattern = Pattern.compile(value);
                                        value = getJEString(jo, "exceptionMessage"); exceptionMessagePattern = Pattern.compile(value);
                 } else {
                        throw new RuntimeException("Wrong rules syntax");
                 }
              } catch (IOException e) {
                 System.err.println("Error reading log parsing rules");
                 System.exit(2);
              }
       }

    String raw;
    int lineNum;
    LocalDateTime timestamp;
    String thread;
    String level;
    String className;
    String message;

    public LogLineParsed(String line, int lineNum) {

        // A null line, as produced when the lookahead reaches the end of input, leaves every field
        // null, so the instance is never valid.
        if (line == null) {
            return;
        }

        this.raw = line;
        this.lineNum = lineNum;

        className = parseTerm(line, exceptionClassPattern);
        // The exception pattern is tried first. An exception line gets the fixed level "Exception"
        // and leaves its timestamp and thread null.
        if (className != null)
        {
            // exception
            level = LEVEL_EXCEPTION;
            message = parseTerm(line, exceptionMessagePattern);
        } else
        {
            String timestamp = parseTerm(line, timestampPattern);
            try {
                this.timestamp = LocalDateTime.parse(timestamp, dtFormatter);
            } catch(NullPointerException|DateTimeParseException e) {
                this.timestamp = null;
            }
            thread = parseTerm(line, threadPattern);
            level = parseTerm(line, levelPattern);
            className = parseTerm(line, classPattern);
            message = parseTerm(line, messagePattern);
        }

    }

    private String parseTerm(String line, Pattern p) {
        Matcher m = p.matcher(line);
        // Only the first match counts, and its group 1, trimmed, is the value, so every pattern
        // needs at least one capturing group.
        if (m.find()) {
            return m.group(1).trim();
        } else {
            return null;
        }
    }

    public boolean hasTimestamp(){
        if(timestamp != null){
            return true;
        } else {
            return false;
        }
    }

    public boolean isValid() {
        // A line is valid when level, class and message are all set, plus either both timestamp
        // and thread or the exception level. A plain line with no thread is therefore invalid, and
        // the analyzer folds it into the previous entry.
        if ((level != null) && (className != null) && (message != null) &&
                ((((timestamp != null) && (thread != null)) || LEVEL_EXCEPTION.equals(level)))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isException(){
        return LEVEL_EXCEPTION.equals(level);
    }

    /**
     * Gives the time from the older entry to this one, which is positive when this one is later;
     * Duration.between needs both timestamps to be set.
     */
    public Duration compareTo(LogLineParsed older) {
        return Duration.between(older.timestamp, timestamp);
    }

    @Override
    public String toString(){
        return String.format("LogLineParsed: {lineNum=%d, timestamp=%s, thread=%s, level=%s, className=%s, message=%s}", lineNum, timestamp, thread, level, className, message);
    }
}
