package com.siemens.polarion.loganalyzer.output;

import com.siemens.polarion.loganalyzer.Configuration;
import com.siemens.polarion.loganalyzer.DataModel;
import com.siemens.polarion.loganalyzer.LogProcessingRule;
import com.siemens.polarion.loganalyzer.Main;

/**
 * Writes each section of the DataModel to standard output as colon-delimited lines, in the order
 * getSections and getRules return them.
 */
public class TextStreamOutput {
    private static final String TEXT_DELIMITER = ":";
    private final DataModel dm;

    public TextStreamOutput(DataModel dm) {
        this.dm = dm;
    }

    public void execute() {
        for (String section:dm.getSections()) {
            openSection(section);
            for (LogProcessingRule rule:dm.getRules(section))
                printRuleOutput(rule);
        }
    }

    /** Prints the section header:
     * <p>"::=== &lt;section&gt; ==="</p>
     * Rule results follow as "LineNumber::Rule.Name:Text".
     */
    public void openSection(String section) {
        System.out.println("::=== " + section + " ===");
    }

    public void printRuleOutput(LogProcessingRule rule) {
        if (rule.getResult().isEmpty()) {
            if (Main.cfg.isShowEmptyResults() || !rule.isMultiResult())
                System.out.println("::" + rule.getName() + TEXT_DELIMITER +
                        "<none>");
        } else if (rule.getResult().size() == 1) { // single-valued rule
            // The doubled delimiter leaves an empty field, giving "LineNumber::Rule.Name:Text".
            System.out.println(rule.getResult().get(0).lineNumber + TEXT_DELIMITER +
                    TEXT_DELIMITER + rule.getName() + TEXT_DELIMITER +
                    rule.getResult().get(0).text);
            // Let's add hint if not null
            if (rule.getHint() != null)
                System.out.println("H::" + rule.getHint() + TEXT_DELIMITER);
        } else { // multi-result rule
            // a results limit of 0 means the default of 10
            int n = Math.min(rule.getResult().size(), (rule.getResultsLimit() == 0 ? Configuration.DEFAULT_OUTPUT_ITEMS_LIMIT : rule.getResultsLimit()));
            // The count is the full result size, not the number of lines printed. With 25 results
            // and limit 0, this prints 25, then indices 0-9, then index 24.
            System.out.println("N::" + rule.getName() + TEXT_DELIMITER +
                    rule.getResult().size());
            for (int i = 0; i < n; i++)
                System.out.println(rule.getResult().get(i).lineNumber + TEXT_DELIMITER +
                        TEXT_DELIMITER + rule.getName() + TEXT_DELIMITER +
                        rule.getResult().get(i).text);
            // if there are more values than the limit, print out only the last one unless all are requested
            if (rule.getResult().size() > n) {
                // When not printing everything, the results between the limit and the last one are
                // skipped without any marker.
                if (Main.cfg.isTextPrintOutAll())
                    // print all remaining results
                    for (int i = n; i < rule.getResult().size(); i++)
                        System.out.println(rule.getResult().get(i).lineNumber + TEXT_DELIMITER +
                                TEXT_DELIMITER + rule.getName() + TEXT_DELIMITER +
                                rule.getResult().get(i).text);
                else
                    // print only the last result
                    System.out.println(rule.getResult().
                            get(rule.getResult().size() - 1).lineNumber + TEXT_DELIMITER +
                            TEXT_DELIMITER + rule.getName() + TEXT_DELIMITER +
                            rule.getResult().get(rule.getResult().size() - 1).text);
            }
            // Let's add hint if not null
            if (rule.getHint() != null)
                System.out.println("H::" + rule.getHint() + TEXT_DELIMITER);
        }
    }
}
