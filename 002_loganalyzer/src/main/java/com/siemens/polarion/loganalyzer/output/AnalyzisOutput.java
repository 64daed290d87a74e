/*
 * Declares the report-writer contract: init with the processed line count, then per section
 * openSection, printRuleOutput per rule and closeSection, then finish and close.
 */
package com.siemens.polarion.loganalyzer.output;

import com.siemens.polarion.loganalyzer.LogProcessingRule;

import java.io.IOException;

public interface AnalyzisOutput {

    final int DEFAULT_LIMIT = 10;

    void init(int lines) throws IOException;

    void openSection(String sectionId) throws IOException;

    void printRuleOutput(LogProcessingRule rule) throws IOException;

    void closeSection() throws IOException;

    void finish() throws IOException;

    void close() throws IOException;

}
