/*
 * Renders the data model as an HTML report: the constructor sets up a Thymeleaf engine whose
 * resolver takes template text directly, and execute reads the bundled template resource into a
 * string, binds the model under "model", processes it and writes the HTML to the configured path.
 */
package com.siemens.polarion.loganalyzer.output;

import com.siemens.polarion.loganalyzer.DataModel;
import com.siemens.polarion.loganalyzer.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

public class ThymeleafHtmlOutput {
    private final TemplateEngine templateEngine;
    private final DataModel dm;

    public ThymeleafHtmlOutput(DataModel dm) {
        this.dm = dm;
        // init Thymeleaf
        this.templateEngine = new TemplateEngine();
        // With a string resolver, process() receives the template content itself rather than a
        // name, which is why execute reads the resource first.
        StringTemplateResolver templateResolver = new StringTemplateResolver();
        templateResolver.setTemplateMode(TemplateMode.HTML);
        templateEngine.setTemplateResolver(templateResolver);
    }

    public void execute() {
        Context context = new Context();
        context.setVariable("model", dm);
        InputStream htmlTemplate = ThymeleafHtmlOutput.class.getResourceAsStream("/template.html");
        String htmlTemplateStr;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(htmlTemplate))) {
            // Joining with "\n" normalizes line endings and drops the final trailing newline;
            // decoding uses the platform default charset.
            htmlTemplateStr = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String html = templateEngine.process(htmlTemplateStr, context);
        Path htmlOutputfileName = Path.of(Main.cfg.getHtmlFilePath());
        try {
            Files.writeString(htmlOutputfileName, html);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
