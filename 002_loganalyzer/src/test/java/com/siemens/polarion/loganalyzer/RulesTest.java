/*
 * Tests the rule logic that the reports rely on, without going through Main. Rules are built
 * directly and fed parsed lines. One test checks each rule type's result texts. A second checks
 * that a rule set's generic rule gets only the lines no earlier rule in the set took. A third runs
 * LogFileAnalyzer on a file to see continuation lines joined to the entry before them. Main.cfg
 * and the rules are static, so each test sets them up first through init.
 */
package com.siemens.polarion.loganalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.siemens.polarion.loganalyzer.LogProcessingRule.Type;

/**
 * The rule branches the reports rest on.
 */
class RulesTest {
    static final String[] LINES = {
            "2024-03-05 10:00:00,000 [main] INFO  com.example.Boot - Starting server",
            "2024-03-05 10:00:10,000 [main] INFO  com.example.Boot - Starting server",
            "2024-03-05 10:00:40,000 [main] INFO  com.example.Boot - Server started in 5 s",
            "2024-03-05 10:01:00,000 [main] INFO  com.example.Boot - Server started in 7 s",
            "2024-03-05 10:01:05,000 [http-1] WARN  com.example.Web - slow request",
            "2024-03-05 10:01:06,000 [http-1] ERROR com.example.Db - jdbc failure",
            "java.lang.IllegalStateException: broken",
            "2024-03-05 10:01:07,000 [http-1] INFO  TXLOGGER - Tx a, Total: 12.5 s",
            "2024-03-05 10:01:08,000 [http-2] INFO  TXLOGGER - Tx b, Total: 1.5 s",
            "2024-03-05 10:01:09,000 [main] ERROR com.example.Job - job failed"};

    /**
     * The configuration is static and is set before the rules are initialised; every test calls
     * this first.
     */
    static void init(String... args) {
        Main.cfg = Configuration.processParameters(args);
        LogLineParsed.initRules();
    }

    static LogProcessingRule rule(Type type, String message, String messageEnd, String thread, String level, String cls) {
        // The constructor takes class, thread and level in that order, not the helper's order.
        // Each rule is named after its type.
        return new LogProcessingRule(type, type.name(), message, messageEnd, false, true, cls, thread, level, 0, null);
    }

    static String texts(LogProcessingRule rule) {
        return rule.getResult().stream().map(r -> r.text).collect(Collectors.joining(" | "));
    }

    @Test
    void eachRuleType() {
        init("-t", "2", "x.log");
        List<LogProcessingRule> rules = List.of(
                rule(Type.MESSAGE, "started in (\\d+) s", null, null, null, null),
                rule(Type.WHEN, null, null, "^http", null, null),
                rule(Type.DURATION, "Starting server", "Server started", null, null, null),
                rule(Type.COUNT, null, "Starting", null, "ERROR", null),
                rule(Type.WARN, null, null, null, null, null),
                rule(Type.ERROR, "jdbc", null, null, null, null),
                rule(Type.EXCEPTION, null, null, null, null, "IllegalState"),
                rule(Type.TXLOGGER, null, null, null, null, null));
        for (int i = 0; i < LINES.length; i++) {
            LogLineParsed llp = new LogLineParsed(LINES[i], i + 1);
            rules.forEach(r -> r.process(llp, null));
        }
        // The MESSAGE rule keeps the regex group: 5 and 7 from the two "started in" lines.
        assertEquals("5 | 7", texts(rules.get(0)));
        // The four timestamped lines on http threads match; the exception line has no thread of
        // its own.
        assertEquals("@2024-03-05T10:01:05 | @2024-03-05T10:01:06 | @2024-03-05T10:01:07 | @2024-03-05T10:01:08", texts(rules.get(1)));
        // Two starts at 10:00:00 and 10:00:10, then an end at 10:00:40, give 30 s: the later start
        // is measured, and the second end adds no result.
        assertEquals("30 s ~ PT30S", texts(rules.get(2)));
        assertEquals("4", texts(rules.get(3)));
        assertEquals("Warning in com.example.Web: slow request", texts(rules.get(4)));
        assertEquals("Error in com.example.Db @2024-03-05T10:01:06: jdbc failure", texts(rules.get(5)));
        // The exception line takes the timestamp of the ERROR line before it.
        assertEquals("Exception of type java.lang.IllegalStateException @2024-03-05T10:01:06: broken", texts(rules.get(6)));
        assertEquals("TXLOGGER: http-1 - 12.5 s", texts(rules.get(7)));
    }

    @Test
    void genericRuleTakesOnlyUnclaimedLines() {
        init("x.log");
        RuleManager.initRules();
        RuleManager.RuleSet errors = RuleManager.rules().get("Errors");
        for (int i = 0; i < LINES.length; i++) {
            errors.processLine(new LogLineParsed(LINES[i], i + 1), null);
        }
        // The jdbc line goes to "Database errors", so "Other errors" keeps only "job failed".
        assertEquals("[Out of memory errors=0, Database errors=1, Other errors=1]", errors.getAllRules().stream()
                .map(r -> r.getName() + "=" + r.getResultSize()).toList().toString());
        assertEquals(10, errors.getAllRules().get(2).getResult().get(0).lineNumber);
    }

    @Test
    void continuationLinesJoinTheEntryBefore(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("c.log");
        // Six lines: an ERROR, an exception with two "at" lines and a "Caused by" between them,
        // then a WARN.
        Files.writeString(log, String.join("\n", LINES[5], LINES[6], "\tat com.example.Job.run(Job.java:10)",
                "Caused by: java.lang.NullPointerException", "\tat com.example.Job.step(Job.java:20)", LINES[4]));
        init(log.toString());
        RuleManager.initRules();
        LogFileAnalyzer lfa = new LogFileAnalyzer(FileManager.getAllLogFiles(log.toString()));
        lfa.analyze();
        // All six physical lines are counted, though four of them form one entry.
        assertEquals(6, lfa.getLines());
        List<LogProcessingRule> exceptions = RuleManager.rules().get("Exceptions").getAllRules();
        assertEquals("[0, 0, 1]", exceptions.stream().map(r -> r.getResultSize()).toList().toString());
        LogProcessingRule.Result r = exceptions.get(2).getResult().get(0);
        assertEquals(2, r.lineNumber);
        // The entry's raw text holds the exception and its three continuation lines.
        assertEquals(4, r.rawLine.split("\n").length);
        assertEquals(6, RuleManager.rules().get("Warnings").getAllRules().get(0).getResult().get(0).lineNumber);
    }
}
