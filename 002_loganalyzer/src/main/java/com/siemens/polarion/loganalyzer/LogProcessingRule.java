/*
 * Applies one configured log-analysis rule to parsed log lines one at a time and collects what it
 * finds as Result entries. process records the latest timestamp seen, then dispatches on the
 * rule's Type to a matcher routine. Each routine tests the line's message, class, thread or level
 * against the rule's optional patterns through find and appends to the result list. DURATION keeps
 * state between calls in startLine, so lines must arrive in log order, and EXCEPTION relies on
 * lastTimestamp taken from earlier lines. A true return means this rule claimed the line; results
 * are read afterwards through getResult and the related getters.
 */
package com.siemens.polarion.loganalyzer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogProcessingRule {

    /**
     * Captures the number before " s" that follows "Total: ", e.g. "... Total: 12.5 s" gives
     * "12.5"; the leading ".*" lets find succeed anywhere in the message.
     */
    private static final String PATTERN_TXLOGGER_TOTAL_TIME = ".*Total: (\\d+\\.?\\d*) s";
    private static final Pattern TXLOGGER_TOTAL_TIME = Pattern.compile(PATTERN_TXLOGGER_TOTAL_TIME);
    private final Type type;
    private final String name;
    /**
     * Used by DURATION only: true keeps the first start line found, false lets every later start
     * line replace it until an end line produces a result.
     */
    public boolean durationStartTakeFirst;
    /**
     * Used by DURATION only: true stops after the first end line, false adds a further result for
     * each later end line.
     */
    public boolean durationEndTakeFirst;
    public int resultsLimit;
    private final String hint;
    public Pattern messagePattern;
    public Pattern messagePatternEnd;
    public Pattern classPattern;
    public Pattern threadPattern;
    public Pattern levelPattern;
    /**
     * Current start line of a DURATION rule; it stays null until messagePattern first matches, and
     * it is public and mutable.
     */
    public LogLineParsed startLine;
    /**
     * Timestamp of the most recent timestamped line handed to this rule; EXCEPTION results use it
     * in place of the line's own timestamp.
     */
    private LocalDateTime lastTimestamp;
    /**
     * Grows for the whole run; getResult hands out this same list, which
     * RuleManager.postProcessResults sorts in place.
     */
    private List<Result> result;

    /**
     * Each regex argument may be null, which leaves its pattern null, and find then treats that
     * criterion as never matching. An invalid regex throws PatternSyntaxException here, at load
     * time.
     */
    public LogProcessingRule(Type type, String name,
            String messageRegEx, String messageRegExEnd,
            boolean durationStartTakeFirst, boolean durationEndTakeFirst,
            String classRegEx, String threadRegEx, String levelRegEx,
            int resultsLimit, String hint) {
        this.type = type;
        this.name = name;
        if (messageRegEx != null) {
            messagePattern = Pattern.compile(messageRegEx);
        }
        if (messageRegExEnd != null) {
            messagePatternEnd = Pattern.compile(messageRegExEnd);
        }
        this.durationStartTakeFirst = durationStartTakeFirst;
        this.durationEndTakeFirst = durationEndTakeFirst;
        if (classRegEx != null) {
            classPattern = Pattern.compile(classRegEx);
        }
        if (threadRegEx != null) {
            threadPattern = Pattern.compile(threadRegEx);
        }
        if (levelRegEx != null) {
            levelPattern = Pattern.compile(levelRegEx);
        }
        this.resultsLimit = resultsLimit;
        this.hint = hint;
        this.result = new ArrayList<>();
    }

    /**
     * Every line updates lastTimestamp before dispatch, even when the rule then rejects it. The
     * return value tells RuleSet.processLine whether this rule claimed the line, which decides
     * whether the generic rule sees it; previousLines is accepted, but no Type branch here reads
     * it.
     */
    public boolean process(LogLineParsed llp, BlockingDeque<LogLineParsed> previousLines) {
        if (llp.hasTimestamp()) {
            lastTimestamp = llp.timestamp;
        }
        switch (type) {
            case MESSAGE: {
                return processMessage(llp);
            }
            case WHEN: {
                return processWhen(llp);
            }
            case DURATION: {
                return processDuration(llp);
            }
            case COUNT: {
                return processCount(llp);
            }
            case WARN: {
                return processWarn(llp);
            }
            case ERROR: {
                return processError(llp);
            }
            case EXCEPTION: {
                return processException(llp);
            }
            case TXLOGGER: {
                return processTxLogger(llp);
            }
        }
        return false;
    }

    /**
     * Returns the matcher positioned at the first match anywhere in str (find, not matches), or
     * null when the pattern is unset, the field is null, or nothing matches.
     */
    private Matcher find(Pattern pattern, String str) {
        if ((pattern != null) && (str != null)) {
            var m = pattern.matcher(str);
            if (m.find()) {
                return m;
            }
        }
        return null;
    }

    /**
     * messagePattern must have at least one capturing group, because group(1) becomes the result
     * text; e.g. pattern "user (\\w+)" on "login user bob" reports "bob".
     */
    private boolean processMessage(LogLineParsed llp) {
        var mm = find(messagePattern, llp.message);
        if (mm != null) {
            result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, mm.group(1)));
            return true;
        }
        return false;
    }

    /**
     * Claims the line when any one of the message, class or thread patterns matches. Unset
     * patterns don't count, so a rule with none of them never matches. The text is the line's
     * timestamp prefixed with "@".
     */
    private boolean processWhen(LogLineParsed llp) {
        var mm = find(messagePattern, llp.message);
        var mc = find(classPattern, llp.className);
        var mt = find(threadPattern, llp.thread);
        if ((mm == null) && (mc == null) && (mt == null)) {
            return false;
        }
        result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "@" + llp.timestamp));
        return true;
    }

    /**
     * Works in three phases: no start line yet, start seen but no result, and at least one result.
     * Example with start LAST and end FIRST on the lines start, start, end, end: one result is
     * added, measured from the second start line, and the last end line is ignored.
     */
    private boolean processDuration(LogLineParsed llp) {
        if (startLine == null) { //finding startLine
            return durationMatchStart(llp);
        }
        if (result.isEmpty()) { //startLine found, finding endLine
            // A line matching the start pattern is used up here and is not tested as an end line.
            if (!durationStartTakeFirst && durationMatchStart(llp)) { // we need last occurrence of startLine and processing by occurrences order - check if there is another occurrence of startLine
                return true;
            }
            return durationMatchEnd(llp);
        }
        //both startLine and endLine has been found
        if (!durationEndTakeFirst) { //we need last occurrence of endLine - check if there is another occurrence of endLine
            // Each further end match appends another Result, still measured from the same
            // startLine.
            return durationMatchEnd(llp);
        }
        return false;
    }

    private boolean durationMatchStart(LogLineParsed llp) {
        var mm = find(messagePattern, llp.message);
        if (mm != null) {
            startLine = llp;
            return true;
        }
        return false;
    }

    /**
     * processDuration only calls this once startLine is set, so the " ? " branch covers direct
     * calls. The text shows whole seconds and then the ISO form, e.g. 90 seconds gives "90 s ~
     * PT1M30S".
     */
    private boolean durationMatchEnd(LogLineParsed llp) {
        var mm = find(messagePatternEnd, llp.message);
        if (mm != null) {
            if (startLine != null) {
                Duration d = llp.compareTo(startLine);
                result.add(new Result(startLine.raw + "\n" + llp.raw, llp.lineNum, llp.timestamp, String.format("%d s ~ %s", d.getSeconds(), d.toString())));
            } else {
                result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, " ? "));
            }
            return true;
        }
        return false;
    }

    /**
     * Counts lines where any of the end pattern, class, thread or level pattern matches into a
     * single Result at index 0. The first hit creates it with value 1; later hits add 1 and
     * rewrite the text, e.g. a third hit gives value 3.0 and text "3". Returns false even on a
     * hit, so counting never keeps a line from the generic rule by itself.
     */
    private boolean processCount(LogLineParsed llp) {
        var mm = find(messagePatternEnd, llp.message);
        var mc = find(classPattern, llp.className);
        var mt = find(threadPattern, llp.thread);
        var ml = find(levelPattern, llp.level);
        if ((mm != null) || (mc != null) || (mt != null) || (ml != null)) {
            if (result.isEmpty()) {
                // Has no raw line or line number because it sums many lines; it keeps the first
                // hit's timestamp.
                result.add(new Result(null, 0, llp.timestamp, "1", 1d));
            } else {
                result.get(0).value += 1d;
                result.get(0).text = String.format("%.0f", result.get(0).value);
            }
        }
        return false;
    }

    /**
     * Only lines with level exactly "WARN" qualify. Without a message pattern every such line is
     * reported; with one, only matching lines are reported and the timestamp is added to the text.
     */
    private boolean processWarn(LogLineParsed llp) {
        if ("WARN".equals(llp.level)) {
            if (this.messagePattern == null) {
                result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "Warning in " + llp.className + ": " + llp.message));
                return true;
            } else {
                var mm = find(messagePattern, llp.message);
                if (mm != null) {
                    result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "Warning in " + llp.className + " @" + llp.timestamp + ": " + llp.message));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scheme as processWarn, for levels "ERROR" or "FATAL".
     */
    private boolean processError(LogLineParsed llp) {
        if ("ERROR".equals(llp.level) || "FATAL".equals(llp.level)) {
            if (this.messagePattern == null) {
                result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "Error in " + llp.className + ": " + llp.message));
                return true;
            } else {
                var mm = find(messagePattern, llp.message);
                if (mm != null) {
                    result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "Error in " + llp.className + " @" + llp.timestamp + ": " + llp.message));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Claims lines whose level is "Exception". With neither a message nor a class pattern every
     * such line is reported; otherwise either pattern matching is enough. The timestamp is
     * lastTimestamp, and only the message's first line is kept, e.g. "IOException: x\n\tat A.b"
     * becomes "IOException: x".
     */
    private boolean processException(LogLineParsed llp) {
        if ("Exception".equals(llp.level)) {
            if ((this.messagePattern == null) && (this.classPattern == null)) {
                String at = " @" + lastTimestamp;
                String firstLine = llp.message.contains("\n") ? llp.message.substring(0, llp.message.indexOf('\n')) : llp.message;
                result.add(new Result(llp.raw, llp.lineNum, lastTimestamp, "Exception of type " + llp.className + at + ": " + firstLine));
                return true;
            } else {
                var mm = find(messagePattern, llp.message);
                var mc = find(classPattern, llp.className);
                if ((mm != null) || (mc != null)) {
                    String at = " @" + lastTimestamp;
                    String firstLine = llp.message.contains("\n") ? llp.message.substring(0, llp.message.indexOf('\n')) : llp.message;
                    result.add(new Result(llp.raw, llp.lineNum, lastTimestamp, "Exception of type " + llp.className + at + ": " + firstLine));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only lines whose className is "TXLOGGER" qualify. With no message or thread pattern every
     * such line goes to txLoggerResult; otherwise either one matching is enough. The line is
     * claimed even when txLoggerResult adds nothing.
     */
    private boolean processTxLogger(LogLineParsed llp) {
        if ("TXLOGGER".equals(llp.className)) {
            if ((messagePattern == null) && (threadPattern == null)) {
                txLoggerResult(llp);
                return true;
            } else {
                var mm = find(messagePattern, llp.message);
                var mt = find(threadPattern, llp.thread);
                if ((mm != null) || (mt != null)) {
                    txLoggerResult(llp);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a result only when the message has a "Total: N s" part and N is at least the configured
     * threshold, so Main.cfg must be set first. With threshold 10, "Total: 12.5 s" adds text
     * "TXLOGGER: <thread> - 12.5 s" with value 12.5, and "Total: 3 s" adds nothing. A total that
     * fails to parse is printed and skipped.
     */
    private void txLoggerResult(LogLineParsed llp) {
        Matcher m = TXLOGGER_TOTAL_TIME.matcher(llp.message);
        double thresholdValue = Main.cfg.getTxLoggerTimeThreshold();

        String totalStr = "Unknown";
        double total = Double.NaN;
        if (m.find()) {
            totalStr = m.group(1);
            try {
                total = Double.parseDouble(totalStr);
                if (total >= thresholdValue) {
                    result.add(new Result(llp.raw, llp.lineNum, llp.timestamp, "TXLOGGER: " + llp.thread + " - " + totalStr + " s", total));
                }
            } catch (NumberFormatException nfe) {
                System.out.println(nfe);
            }
        }
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getResultsLimit() {
        return resultsLimit;
    }

    public String getHint() {
        return hint;
    }

    public List<Result> getResult() {
        return result;
    }

    public int getResultSize() {
        return result.size();
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public Result getLastResult() {
        if (result.isEmpty()) {
            return null;
        }
        return result.get(result.size() - 1);
    }

    public boolean isMultiResult() {
        return type.multiResult;
    }

    /**
     * True for a multi-result type with no message, class or thread pattern; RuleManager.loadRules
     * stores such a rule as its section's generic fallback. levelPattern and the end pattern play
     * no part in this test.
     */
    public boolean isGeneric() {
        if (type.multiResult && (messagePattern == null) && (classPattern == null) && (threadPattern == null)) {
            return true;
        }
        return false;
    }

    /**
     * Identity is the name alone, which lets loadRules' contains/remove swap a rule for a later
     * one with the same name; a null name makes equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object lpr) {
        if (lpr instanceof LogProcessingRule) {
            return name.equals(((LogProcessingRule) lpr).name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return String.format("LogProcessingRule: {type=%s, name=%s, result.size=%d}", type.name(), name, result.size());
    }

    /**
     * multiResult is set for WARN, ERROR, EXCEPTION and TXLOGGER, the only types isGeneric accepts
     * as a section's fallback rule.
     */
    public static enum Type {

        MESSAGE(false),
        WHEN(false),
        DURATION(false),
        COUNT(false),
        WARN(true),
        ERROR(true),
        EXCEPTION(true),
        TXLOGGER(true);
        boolean multiResult;

        private Type(boolean multiresult) {
            this.multiResult = multiresult;
        }

        public boolean isMultiresult() {
            return multiResult;
        }
    }

    /**
     * For COUNT summaries rawLine and lineNumber are null and 0. value holds a count or a TXLOGGER
     * total, and stays 0.0 when the four-argument constructor is used.
     */
    public static final class Result implements Comparable<Result> {

        public final String rawLine;
        public final int lineNumber;
        public final LocalDateTime timestamp;
        public String text;
        public double value;

        public Result(String rawLine, int lineNumber, LocalDateTime timestamp, String text) {
            this.rawLine = rawLine;
            this.lineNumber = lineNumber;
            this.timestamp = timestamp;
            this.text = text;
        }

        public Result(String rawLine, int lineNumber, LocalDateTime timestamp, String text, double value) {
            this(rawLine, lineNumber, timestamp, text);
            this.value = value;
        }

        /**
         * Orders by value, largest first, with NaN last: the values 3.5, NaN and 7.0 sort as 7.0,
         * 3.5, NaN. List.sort(null) in RuleManager.postProcessResults uses this order.
         */
        @Override
        public int compareTo(Result o) {
            if (Double.isNaN(this.value)) {
                if (Double.isNaN(o.value)) {
                    return 0; //both are NaN
                }
                return 1; //NaN is for non-sortable elements => NaN is greater
            }
            if (Double.isNaN(o.value)) {
                return -1;//NaN is for non-sortable elements => NaN is greater
            }
            return -Double.compare(this.value, o.value); //elements with greater values come upper non-reverse ordering
        }

        @Override
        public String toString() {
            return String.format("#%d @%s - %s", lineNumber, timestamp, text);
        }
    }
}
