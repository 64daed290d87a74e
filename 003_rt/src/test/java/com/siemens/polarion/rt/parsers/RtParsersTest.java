/*
 * Exercises the Java and XML link parsers in three ways: parsing sample files through parsers that
 * the provider hands out from the loaded extension registry, parsing link syntax straight from
 * comment text, and naming each kind of Java declaration. Each parse runs over a parsing context
 * made from a parser configuration and a file whose content is either inline text or a test
 * resource. Results are rendered to strings, so a whole file's elements with their ids, types,
 * positions and links are compared in one assertion.
 */
package com.siemens.polarion.rt.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.polarion.subterra.base.location.Location;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtFileParser;
import com.siemens.polarion.rt.config.RtExtensionRegistryLoader;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.java.RtJavaParser;
import com.siemens.polarion.rt.parsers.model.RtFileImpl;
import com.siemens.polarion.rt.parsers.model.RtFilePropertiesImpl;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;
import com.siemens.polarion.rt.parsers.xml.RtXmlParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RtParsersTest {

    private static RtParserConfiguration configuration(String parserName) {
        // A configuration that names the requested parser and covers the java and xml extensions.
        return new RtParserConfiguration("id", new RtFileParser("java,xml", "p", parserName, null));
    }

    private static RtParsingContextImpl context(String parserName, String path, String text) {
        // With null text the content is read from the classpath under /parsers, so "/Outer.java"
        // reads /parsers/Outer.java; otherwise the text is served as UTF-8 bytes. The supplier
        // opens a new stream on each call.
        return new RtParsingContextImpl(configuration(parserName), new RtFileImpl(
                new RtFilePropertiesImpl("P", "repo", "trunk", Location.getLocationWithRepositoryAndRevision("repo", path, "1")),
                () -> text == null ? RtParsersTest.class.getResourceAsStream("/parsers" + path)
                        : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static List<String> render(List<RtElement> elements, Function<RtElement, String> element) {
        return elements.stream().map(element).collect(Collectors.toList());
    }

    /** "@wi.role PROJECT/ID:revision message@line" (RtLinkImpl's text and the link's line), joined by "|". */
    private static String links(List<RtLink> links) {
        return links.stream().map(link -> link + "@" + link.getPosition().value()).collect(Collectors.joining("|"));
    }

    /** The job: parsers handed out by the registry loaded from plugin.xml, over a Java and an XML file. */
    @Test
    void parsesJavaAndXmlWithParsersFromPluginXml() throws Exception {
        // The provider finds parsers by name in this registry, so it is loaded first.
        RtExtensionRegistryLoader.loadIfAbsent();
        RtParserProvider provider = new RtParserProviderImpl();
        Function<RtElement, String> full = e -> e.getId() + " " + e.getType() + " " + e.getPosition().value() + " " + links(e.getLinks());

        RtParser java = provider.getParser(configuration(RtJavaParser.NAME));
        assertEquals(List.of(
                "pkg.Outer CLASS 4 @wi.implements PROJ/WI-12 the message@3",
                "pkg.Outer.count FIELD 6 @wi P/WI-5:77 field note@5",
                "pkg.Outer.Inner.method(int , String) METHOD 14 @wi.verifies P/WI-7 first line second line@11|@wi OTHER/WI-8 @15"),
                render(java.parse(context(RtJavaParser.NAME, "/Outer.java", null)), full));

        RtParser xml = provider.getParser(configuration(RtXmlParser.NAME));
        // XML elements are identified by their path from the root, with an index such as req[2]
        // for a repeated sibling.
        assertEquals(List.of(
                "/spec/req[2] XML_ELEMENT 4 @wi P/WI-7 @4",
                "/spec/note XML_ELEMENT 7 @wi.tests PROJ/WI-3:42 line one line two@7"),
                render(xml.parse(context(RtXmlParser.NAME, "/spec.xml", null)), full));

        assertEquals("line 4", provider.getParserDescriptor(configuration(RtXmlParser.NAME)).positionMessage("4"));
    }

    /** Bare and braced links, roles, projects, revisions, several and multi-line links, URL form, invalid links. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "see @wi WI-1;                                       @wi P/WI-1 @1",
            "@wi.implements PRJ/WI-2:5 the msg;                  @wi.implements PRJ/WI-2:5 the msg@1",
            "x {@wi WI-3 a} y {@wi.tests WI-4} z;                @wi P/WI-3 a@1|@wi.tests P/WI-4 @1",
            "{@wi WI-6 one\\n * two\\n }\\n @wi WI-9;               @wi P/WI-6 one two@1|@wi P/WI-9 @4",
            "@wi https://h/polarion/#/project/PRJ/workitem?id=WI-5&revision=9 m; @wi PRJ/WI-5:9 m@1",
            "@wi https://h/polarion/#/project/PRJ/item?id=WI-5;  ''",
            "{@wi bad one\\n two} @wi WI5\\n @with WI-1 @wi.r WI-7; @wi.r P/WI-7 @3",
    })
    void parsesLinkSyntax(String text, String expected) {
        assertEquals(expected, links(context(RtJavaParser.NAME, "/A.java", null)
                .parseLinks(text.replace("\\n", "\n"), new RtLineNumberPosition(1))));
    }

    /** Each declaration kind the Java walker names, nested ones included. */
    @Test
    void namesJavaDeclarations() throws Exception {
        // Each declaration is preceded by a comment with a link, because only declarations that
        // carry links are reported.
        String source = """
                package p;
                /** @wi WI-1 */ public final class C {
                  // @wi WI-1
                  static { }
                  // @wi WI-1
                  @Deprecated C(int[] a, java.util.List<String> l) { }
                  // @wi WI-1
                  int f, g = 2;
                  // @wi WI-1
                  <T> void m(final T t, String... s) { }
                  // @wi WI-1
                  interface I {
                    // @wi WI-1
                    int K = 1;
                    // @wi WI-1
                    void n();
                  }
                  // @wi WI-1
                  enum E {
                    // @wi WI-1
                    A, B { }
                  }
                  // @wi WI-1
                  @interface N {
                    // @wi WI-1
                    String v() default "";
                  }
                }
                """;
        // Parameter types are rendered as their tokens joined by spaces, with type arguments
        // dropped and modifiers such as final kept. Of "int f, g = 2" only f is expected, of the
        // enum constants only A, and the annotation type and its element come out as INTERFACE and
        // METHOD.
        assertEquals(List.of("p.C CLASS", "p.C.[static block] STATIC_BLOCK", "p.C.C(int [ ] , java . util . List) CONSTRUCTOR",
                "p.C.f FIELD", "p.C.m(final T , String ...) METHOD", "p.C.I INTERFACE", "p.C.I.K FIELD", "p.C.I.n() METHOD",
                "p.C.E ENUM", "p.C.E.A FIELD", "p.C.N INTERFACE", "p.C.N.v() METHOD"),
                render(new RtJavaParser().parse(context(RtJavaParser.NAME, "/C.java", source)), e -> e.getId() + " " + e.getType()));
    }
}
