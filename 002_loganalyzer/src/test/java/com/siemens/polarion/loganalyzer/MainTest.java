/*
 * Runs Main.main end to end on a two-file log group in a temporary folder: app.log.1 holds the
 * older lines and app.log the newer ones. The tests capture standard output to check the text
 * report, and read back the HTML file for the -h option. They also cover an extra rule file given
 * with -r and command-line errors. RuleManager keeps first and last timestamps in static fields
 * that outlive a run, so they are set back before each test.
 */
package com.siemens.polarion.loganalyzer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the analyzer, each run through Main on a log group of two files.
 */
class MainTest {
    /**
     * Five lines here and four in NEWER give the nine lines the text report counts. The two lines
     * after the ERROR in NEWER carry no timestamp.
     */
    static final String OLDER = """
            2024-03-05 10:00:01,000 [main] INFO  com.example.Boot - Java version: 21.0.2
            2024-03-05 10:00:02,000 [main] INFO  com.example.Boot - Starting server
            2024-03-05 10:00:30,500 [main] WARN  com.example.Cache - cache folder missing
            2024-03-05 10:01:10,000 [main] INFO  com.example.Boot - Server started
            2024-03-05 10:01:20,000 [http-1 | u:admin] INFO  TXLOGGER - Tx /rest/items, Total: 12.5 s
            """;
    static final String NEWER = """
            2024-03-05 10:02:00,000 [worker-2] ERROR com.example.Db - JDBC connection refused
            java.lang.IllegalStateException: broken
            \tat com.example.Job.run(Job.java:10)
            2024-03-05 10:03:10,000 [worker-1] INFO  TXLOGGER - Tx job, Total: 4 s
            """;

    @TempDir
    Path dir;
    String log;

    @BeforeEach
    void writeLogGroup() throws Exception {
        Files.writeString(dir.resolve("app.log.1"), OLDER);
        Files.writeString(dir.resolve("app.log"), NEWER);
        log = dir.resolve("app.log").toString();
        // Set to the extremes LocalDateTime.MAX and MIN so that values from an earlier test do not
        // carry over.
        RuleManager.firstTimestamp = LocalDateTime.MAX;
        RuleManager.lastTimestamp = LocalDateTime.MIN;
    }

    /**
     * Swaps System.out for a buffer because Main writes its report there; the finally block puts
     * the real stream back even if main throws.
     */
    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void textReport() {
        String out = run(log);
        // The rotated file app.log.1 must be reported before app.log.
        assertTrue(out.indexOf("'app.log.1'") < out.indexOf("'app.log'"), out);
        assertTrue(out.contains("Total lines processed: 9"), out);
        assertTrue(out.contains("::=== Start-up ===\n1::Java version:21.0.2\n"), out);
        // "Starting server" at 10:00:02 and "Server started" at 10:01:10 are 68 s apart, shown as
        // PT1M8S; the leading 4 is that end line's number in the group.
        assertTrue(out.contains("4::Start-up time:68 s ~ PT1M8S"), out);
        assertTrue(out.contains("6::Database errors:Error in com.example.Db @2024-03-05T10:02: JDBC connection refused"), out);
        assertTrue(out.contains("3::Other warnings:Warning in com.example.Cache: cache folder missing"), out);
        assertTrue(out.contains("7::Other exceptions:Exception of type java.lang.IllegalStateException @2024-03-05T10:02: broken"), out);
        assertTrue(out.contains("::=== Transactions ===\n5::Long web transactions:TXLOGGER: http-1 | u:admin - 12.5 s\n9::Other long"), out);
    }

    @Test
    void htmlReport() throws Exception {
        Path html = dir.resolve("out.html");
        // the group starts in a stack trace, before any timestamped line
        Files.writeString(dir.resolve("app.log.1"), "java.lang.IllegalStateException: early\n" + OLDER);
        run("-h", html.toString(), log);
        String page = Files.readString(html);
        assertTrue(page.contains("data-tab=\"s4\">Transactions</button>"), page);
        assertTrue(page.contains("data-x=\"[&quot;2024-03-05T10:00&quot;,&quot;2024-03-05T10:01&quot;,&quot;2024-03-05T10:02&quot;,"), page);
        assertTrue(page.contains("data-y=\"[0.0,0.0,1.0,0.0,0.0]\""), page);
        // The durations of the two TXLOGGER lines, 12.5 s and 4 s.
        assertTrue(page.contains("data-y=\"[12.5,4.0]\""), page);
        assertTrue(page.contains("JDBC connection refused</td>"), page);
    }

    @Test
    void extraRulesAddAndReplaceByName() throws Exception {
        Path extra = dir.resolve("extra.json");
        // "Database errors" in Errors has the name of a built-in rule and takes its place, adding
        // a hint; "Jobs" is a new section. The text block's four backslashes become two in the
        // JSON, and the JSON gives the regex \d+, which captures "21".
        Files.writeString(extra, """
                {"Errors": [{"type": "ERROR", "name": "Database errors", "messageRegEx": "refused", "hint": "Check the database"}],
                 "Jobs": [{"type": "MESSAGE", "name": "Java", "messageRegEx": "Java version: (\\\\d+)"}]}
                """);
        String out = run("-r", extra.toString(), log);
        // The hint line follows the replaced rule, and Errors is still followed by Warnings.
        assertTrue(out.contains("::=== Errors ===\n6::Database errors:Error in com.example.Db @2024-03-05T10:02: JDBC connection refused\nH::Check the database:\n::=== Warnings"), out);
        assertTrue(out.contains("::=== Jobs ===\n1::Java:21\n"), out);
    }

    @Test
    void wrongCommandLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            // processParameters returns null and prints its reason to standard output, which is
            // why output is captured here: an option after the file name, and -b without a value.
            assertNull(Configuration.processParameters(new String[] {"x.log", "-a"}));
            assertNull(Configuration.processParameters(new String[] {"-b"}));
        } finally {
            System.setOut(out);
        }
        assertTrue(bytes.toString().contains("No further parameters expected"));
        assertTrue(bytes.toString().contains("Missing circular buffer size value"));
    }
}
