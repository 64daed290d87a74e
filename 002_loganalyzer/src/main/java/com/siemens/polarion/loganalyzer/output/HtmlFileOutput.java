/*
 * Writes the analysis results as one self-contained HTML page in which each section is a tab. init
 * creates the file, writes the page head with the embedded CSS, and writes the header and one
 * button per entry of RuleManager.sections. Then each openSection, printRuleOutput and
 * closeSection sequence adds a table for one section, and finish appends the footer and the
 * JavaScript. close flushes the page to the file. init must run first, because it creates the
 * writer that every other method appends to. The first flag is the only state besides the writer,
 * and it makes only the first section visible when the page loads.
 */
package com.siemens.polarion.loganalyzer.output;

import com.siemens.polarion.loganalyzer.LogProcessingRule;
import com.siemens.polarion.loganalyzer.Main;
import com.siemens.polarion.loganalyzer.RuleManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HtmlFileOutput implements AnalyzisOutput {

    /**
     * The tabcontent rule hides every section div by default, so only the div that openSection
     * gives an inline display: block is visible when the page loads.
     */
    private static String CSS = "* {\n"+
            "    font-family: Arial, Helvetica;\n"+
            "}\n"+
            "table {\n"+
            "    margin: 10px\n"+
            "}\n"+
            "th, td {\n"+
            "    padding: 5px;\n"+
            "}\n"+
            "th {\n"+
            "    background-color: #444;\n"+
            "    color: #fff;\n"+
            "}\n"+
            "tr:nth-of-type(even) {\n"+
            "    background-color: #eee;\n"+
            "}\n"+
            ".tabcontent {\n"+
            "    display: none;\n"+
            "    padding: 5px;\n"+
            "}\n";

    /**
     * A button click hides all section divs, removes "active" from every button's class, and shows
     * the div whose id equals the name. This works only if openSection wrote a div with that exact
     * section id.
     */
    private static String JS = "function openSection(evt, name) {\n"+
            "    var i, tabcontent, tablinks;\n"+
            "    tabcontent = document.getElementsByClassName(\"tabcontent\");\n"+
            "    for (i = 0; i < tabcontent.length; i++) {\n"+
            "        tabcontent[i].style.display = \"none\";\n"+
            "    }\n"+
            "    tablinks = document.getElementsByClassName(\"tablinks\");\n"+
            "    for(i = 0; i < tablinks.length; i++) {\n"+
            "        tablinks[i].className = tablinks[i].className.replace( \"active\", \"\");\n"+
            "    }\n"+
            "    document.getElementById(name).style.display = \"block\";\n"+
            "    evt.currentTarget.className += \" active\";\n"+
            "}\n";

    private final String fileName;

    private BufferedWriter bufferWriter = null;

    /**
     * Set to true by init and cleared by the first openSection call.
     */
    private boolean first = false;

    public HtmlFileOutput(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void init(int lines) throws IOException {
        // Files.newBufferedWriter with no options creates the file, or truncates an existing one,
        // and writes UTF-8.
        Path path = Paths.get(fileName);
        bufferWriter = Files.newBufferedWriter(path);
        first = true;
        bufferWriter.append("<!DOCTYPE html>\n"+
                            "<html>\n"+
                            "\t<head>\n"+
                            "\t\t<title>Polarion Log Parser / Analyzer</title>\n"+
                            "\t<style>\n" + CSS + "\t</style>\n"+
                            "\t</head>\n"+
                            "\t<body>\n");
        bufferWriter.append("\t\t<h1>Polarion Log Parser / Analyzer</h1>\n");
        bufferWriter.append("\t\t<p><b>Input file:</b> " + Main.cfg.getLogFilePath() + "</p>\n");
        bufferWriter.append("\t\t<p><b>Processed lines:</b> " + lines + "</p>\n");
        bufferWriter.append("\t\t<div class=\"tab\"><b>Sections: </b>\n");
        // The button labels and the onclick arguments are taken from RuleManager.sections, not
        // from the ids later passed to openSection.
        for(String section : RuleManager.sections) {
            bufferWriter.append("\t\t\t<button class=\"tablinks\" onclick=\"openSection(event, '"+section+"')\">" + section + "</button>\n");
        }
        bufferWriter.append("\t\t</div>\n");
    }

    @Override
    public void openSection(String sectionId) throws IOException {
        String firstStyle = "";
        // Only the first section opened after init gets the inline style that overrides the hidden
        // default.
        if(first) {
            firstStyle = " style=\"display: block;\"";
            first = false;
        }
        bufferWriter.append("\t\t<div id=\""+sectionId+"\" class=\"tabcontent\""+firstStyle+">\n");
        bufferWriter.append("\t\t\t<h2>"+sectionId+"</h2>\n");
        bufferWriter.append("\t\t\t<table>\n"+
                            "\t\t\t\t<thead>\n"+
                            "\t\t\t\t\t<tr><th>Rule</th><th>Line number</th><th>Value</th></tr>\n"
                            +"\t\t\t\t</thead>\n"+
                            "\t\t\t\t<tbody>\n");
    }

    @Override
    public void printRuleOutput(LogProcessingRule rule) throws IOException {
        // An empty multi-result rule is skipped unless the configuration asks for empty results. A
        // single-result rule always shows a "none" row.
        if(rule.getResult().isEmpty()) {
            if(Main.cfg.isShowEmptyResults() || !rule.isMultiResult()) {
                bufferWriter.append("\t\t\t\t\t<tr><td><b>" + rule.getName() + "</b></td><td></td><td><i>none</i></td></tr>\n");
            }
        }
        else if(rule.getResult().size() == 1) {
            // With a hint, the name cell spans two rows so that the hint row fits beneath it. A
            // line number of 0 prints an empty cell, and the raw line goes into the escaped title
            // tooltip.
            bufferWriter.append("\t\t\t\t\t<tr><td" + (rule.getHint() != null ? " rowspan='2'" : "") + "><b>" + rule.getName() + "</b></td><td align=\"right\">" + (rule.getResult().get(0).lineNumber != 0 ? rule.getResult().get(0).lineNumber : "") + "</td><td title=\"" + simpleEscape(rule.getResult().get(0).rawLine) + "\">" + simpleEscape(rule.getResult().get(0).text) + "</td></tr>\n");
            if(rule.getHint() != null) {
                bufferWriter.append("\t\t\t\t\t<tr><td colspan='2'><i>" + rule.getHint() + "</i></td></tr>\n");
            }
        }
        else {
            // A results limit of 0 means DEFAULT_LIMIT. For example, 25 results with limit 0 give
            // n = min(25, 10) = 10.
            int n = Math.min(rule.getResult().size(), rule.getResultsLimit() == 0 ? DEFAULT_LIMIT : rule.getResultsLimit());
            // The name cell spans the count row, the n result rows, the ellipsis and last rows if
            // truncated, and the hint row. With 25 results, n = 10 and a hint, that is 1 + 10 + 2
            // + 1 = 14 rows.
            bufferWriter.append("\t\t\t\t\t<tr><td rowspan='" + (n + 1 + (rule.getResult().size() > n ? 2 : 0) + (rule.getHint() != null ? 1 : 0)) + "'><b>" + rule.getName() + "</b></td><td colspan='2'>" + rule.getResult().size() + " occurrences</td></tr>\n");
            for(int i=0; i<n; i++) {
                bufferWriter.append("\t\t\t\t\t<tr><td align=\"right\">" + (rule.getResult().get(i).lineNumber != 0 ? rule.getResult().get(i).lineNumber : "") + "</td><td title=\"" + simpleEscape(rule.getResult().get(i).rawLine) + "\">" + simpleEscape(rule.getResult().get(i).text) + "</td></tr>\n");
            }
            // When results were cut off, an ellipsis row and then the final result are shown, so
            // the first n results and the last one are all visible.
            if(rule.getResult().size() > n) {
                bufferWriter.append("\t\t\t\t\t<tr><td colspan='2'>...</td></tr>\n");
                bufferWriter.append("\t\t\t\t\t<tr><td align=\"right\">" + (rule.getResult().get(rule.getResult().size()-1).lineNumber != 0 ? rule.getResult().get(rule.getResult().size()-1).lineNumber : "") + "</td><td title=\"" + simpleEscape(rule.getResult().get(rule.getResult().size()-1).rawLine) + "\">" + simpleEscape(rule.getResult().get(rule.getResult().size()-1).text) + "</td></tr>\n");
            }
            if(rule.getHint() != null) {
                bufferWriter.append("\t\t\t\t\t<tr><td colspan='2'><i>" + rule.getHint() + "</i></td></tr>\n");
            }
        }
    }

    @Override
    public void closeSection() throws IOException {
        bufferWriter.append("\t\t\t\t</tbody>\n\t\t\t</table>\n");
        bufferWriter.append("\t\t</div>\n");
    }

    @Override
    public void finish() throws IOException {
        // The script is written after all section markup, and it is needed only when a button is
        // clicked.
        bufferWriter.append("\t<hr/>\n");
        bufferWriter.append("<i>Polarion Log Parser / Analyzer v1.0.2</i>");
        bufferWriter.append("\t<script>\n" + JS + "\t</script>\n");
        bufferWriter.append("\t</body>\n"+
                "</html>\n");
    }

    @Override
    public void close() throws IOException {
        // A failure to flush the buffered HTML reaches the caller.
        bufferWriter.close();
    }

    /**
     * Returns an empty string for null, and otherwise replaces double quotes and angle brackets
     * with entities so the text can go into both a title attribute and cell content.
     */
    private String simpleEscape(String str) {
        if(str == null)
            return "";
        return str.replace("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
