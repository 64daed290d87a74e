/*
 * Parses the content of a Java file from the parsing context into traceability elements. parse
 * reads the content as UTF-8, lexes it with the generated ANTLR lexer and parses it from the
 * compilation-unit rule. It then hands the token stream and the parse tree to
 * RtJavaCommentsProcessor, whose elements become the result. Syntax errors from both the lexer and
 * the parser go to the inner listener, which only reports them to the context with their line, so
 * they do not abort the parse. An IOException while reading is wrapped in RtParsingException.
 */
package com.siemens.polarion.rt.parsers.java;

import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.exceptions.RtParsingException;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaLexer;
import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaParser;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.jetbrains.annotations.NotNull;

/**
 * Parser for Java files
 *
 * - Uses Antlr grammar and generated parser to recognize Java source code
 * - Uses custom tree visitor to extract method/field/other declarations
 * - Uses custom comments processor to find Polarion specific tags in comments/javadoc
 */
public class RtJavaParser implements RtParser
{
	@NotNull
	public static final String NAME = "com.siemens.polarion.rt.parsers.java";

	/**
	 * Implements error handler for the parser, uses RtParsingContext.logParseError()
	 * to report java parsing errors at the location of error
	 */
	private class RtParserErrorListener extends BaseErrorListener
	{
		/**
		 * The context that collects the errors reported by syntaxError.
		 */
		private RtParsingContext ctx;

		public RtParserErrorListener(@NotNull RtParsingContext ctx) {
			super();
			this.ctx = ctx;
		}

		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
			super.syntaxError(recognizer, offendingSymbol, line, charPositionInLine, msg, e);
			// Only the line is kept and the column is dropped. ANTLR counts lines from 1, which
			// meets the positive line number that RtLineNumberPosition requires.
			ctx.logParseError(new RtLineNumberPosition(line), msg,  RtJavaParser.class);
		}
	}

	@Override
	@NotNull
	public List<RtElement> parse(@NotNull RtParsingContext context) throws RtParsingException {
		// getContent asks the file's supplier for a stream, and try-with-resources closes it
		// however parsing ends.
		try (InputStream fileInputStream = context.getFile().getContent()) {
			Reader fileReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);

			// Lexer
			ANTLRInputStream input = new ANTLRInputStream(fileReader);
			RtAntlrJavaLexer lexer = new RtAntlrJavaLexer(input);

			// Parser
			CommonTokenStream tokens = new CommonTokenStream(lexer);
			RtAntlrJavaParser parser = new RtAntlrJavaParser(tokens);

			// Removing the default listeners keeps ANTLR from printing errors to the console, so
			// errors reach only the context.
			parser.removeErrorListeners();
			lexer.removeErrorListeners();

			// One listener instance serves both the lexer and the parser, and both report to the
			// same context.
			RtParserErrorListener errListener = new RtParserErrorListener(context);
			parser.addErrorListener(errListener);
			lexer.addErrorListener(errListener);

			// Running the start rule pulls tokens from the lexer, so the token stream is filled
			// here before the comments processor receives it.
			ParseTree tree = parser.compilationUnit();

			// Comments processing
			RtJavaCommentsProcessor processor = new RtJavaCommentsProcessor(tokens, tree, context);
			// processComments runs before getElements reads the collected elements.
			processor.processComments();
			return processor.getElements();
		} catch (IOException e) {
			throw new RtParsingException(e);
		}
	}
}
