/*
 * Starts the standalone Axis server once for the whole class, on a free port, with a temporary
 * folder holding two project JSON files and with the settings set as system properties. The tests
 * then post hand-built SOAP envelopes over HTTP and check the parsed XML answers. One test reads
 * both projects' configurations and then asks for one unchanged project. The other logs in with a
 * wrong and a right password and follows the session cookie through hasSubject and endSession. The
 * static state set in start is shared by both tests, and stop undoes the properties.
 */
package com.siemens.polarion.rt.communication.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class RtStandaloneAxisTest {
    /**
     * start pairs these names with its values index by index, and stop clears the same names.
     */
    private static final String[] SETTINGS = {"rt.configurationsFolder", "ws.user", "ws.password"};
    /**
     * %1$s is replaced by the project name, so alpha gives the connection id alphaSvn. The four
     * backslashes in the text block become two in the file, and JSON decoding leaves one, which
     * matches WI-\d+ in the assertions.
     */
    private static final String PROJECT = """
            {"repositoryConfigurations": ["svn;id=%1$sSvn;url=file:///tmp/%1$s;user=u;password=p"],
             "categories": [{"id": "code", "name": "Code",
               "fileParsers": [{"id": "java", "name": "Java", "extensions": "java", "properties": {"pattern": "WI-\\\\d+"}}],
               "schedulers": [{"cron": "0 0 * * * ?"}],
               "repositories": [{"id": "main", "repository": "%1$sSvn", "branches": [{"id": "trunk", "path": "trunk"}],
                 "paths": [{"dir": "src"}], "fileParsers": [{"id": "xml", "name": "XML", "extensions": "xml"}],
                 "schedulers": [{"cron": "0 */5 * * * ?"}]}]}]}""";

    @TempDir
    static Path folder;
    static RtStandaloneAxis axis;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(folder.resolve("alpha.json"), PROJECT.formatted("alpha"));
        Files.writeString(folder.resolve("beta.json"), PROJECT.formatted("beta"));
        String[] values = {folder.toString(), "admin", "secret"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
        int port;
        // Port 0 makes the system pick a free port. The socket is closed right after the port is
        // read, so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        axis = new RtStandaloneAxis();
        axis.start(port);
        base = "http://127.0.0.1:" + port + "/axis/services/";
    }

    @AfterAll
    static void stop() {
        axis.stop();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    @Test
    void getConfigurationsAnswersAllProjectsAndUnchangedOnes() throws Exception {
        // An empty map with fetchAll true returns both projects from the folder.
        Answer all = call("RtWebService", null, "getConfigurations",
                "<projectsWithRevisions xsi:type=\"apachesoap:Map\"/><fetchAll xsi:type=\"xsd:boolean\">true</fetchAll>");
        assertEquals(200, all.status);
        assertEquals(List.of("alpha", "beta"), all.texts("projectId").stream().sorted().toList());
        assertEquals(List.of("alphaSvn", "betaSvn"), all.texts("repository").stream().sorted().toList());
        // These lists are unsorted, so they depend on the order inside each project. The
        // category's java parser comes before the repository's xml parser, but in the cron list
        // the repository's pattern comes before the category's, because the category's
        // repositories element sits between its fileParsers and schedulers elements.
        assertEquals(List.of("java", "xml", "java", "xml"), all.texts("extensions"));
        assertEquals(List.of("pattern", "pattern"), all.texts("key"));
        assertEquals(List.of("WI-\\d+", "WI-\\d+"), all.texts("value"));
        assertEquals(List.of("0 */5 * * * ?", "0 0 * * * ?", "0 */5 * * * ?", "0 0 * * * ?"), all.texts("cron"));
        // Only branches have a path element, since RtPath uses dir, so there is one entry per
        // project.
        assertEquals(List.of("trunk", "trunk"), all.texts("path"));
        assertTrue(all.texts("repositoryConfigurations").contains("svn;id=betaSvn;url=file:///tmp/beta;user=u;password=p"));

        // The lastRevision the server reports equals the file's modification time in milliseconds.
        // Sending that time back for alpha marks it as unchanged.
        long revision = Files.getLastModifiedTime(folder.resolve("alpha.json")).toMillis();
        Answer unchanged = call("RtWebService", null, "getConfigurations",
                "<projectsWithRevisions xsi:type=\"apachesoap:Map\"><item><key xsi:type=\"xsd:string\">alpha</key><value xsi:type=\"xsd:string\">"
                        + revision + "</value></item></projectsWithRevisions><fetchAll xsi:type=\"xsd:boolean\">false</fetchAll>");
        assertEquals(List.of("alpha"), unchanged.texts("projectId"));
        assertEquals(List.of(String.valueOf(revision)), unchanged.texts("lastRevision"));
        // An unchanged project comes back with a nil configuration, which matches the null that
        // the wrapper passes on.
        assertEquals("true", unchanged.doc.getElementsByTagName("rtConfiguration").item(0)
                .getAttributes().getNamedItem("xsi:nil").getNodeValue());
    }

    @Test
    void sessionCallsFollowTheClientsSession() throws Exception {
        Answer wrong = call("SessionWebService", null, "logIn", "<user>admin</user><password>nope</password>");
        // A failed login comes back as a SOAP fault with HTTP status 500, which call reads from
        // the error stream.
        assertEquals(500, wrong.status);
        assertTrue(wrong.texts("faultstring").get(0).contains("Authentication failed"));

        Answer right = call("SessionWebService", null, "logIn", "<user>admin</user><password>secret</password>");
        assertEquals(200, right.status);
        // The Set-Cookie header value is sent back unchanged as the Cookie header. Only that
        // session reports a subject.
        String session = right.cookie;
        assertEquals(List.of("true"), call("SessionWebService", session, "hasSubject", "").texts("hasSubjectReturn"));
        assertEquals(List.of("false"), call("SessionWebService", null, "hasSubject", "").texts("hasSubjectReturn"));
        // The failed login's cookie, whether null or set, gives no subject.
        assertEquals(List.of("false"), call("SessionWebService", wrong.cookie, "hasSubject", "").texts("hasSubjectReturn"));

        assertEquals(200, call("SessionWebService", session, "endSession", "").status);
        // After endSession, the same cookie no longer has a subject.
        assertEquals(List.of("false"), call("SessionWebService", session, "hasSubject", "").texts("hasSubjectReturn"));
    }

    record Answer(int status, String cookie, Document doc) {
        List<String> texts(String tag) {
            List<String> texts = new ArrayList<>();
            // The default DocumentBuilderFactory is not namespace-aware, so tags match by the name
            // exactly as written in the XML. Results come in document order.
            for (int i = 0; i < doc.getElementsByTagName(tag).getLength(); i++) {
                texts.add(doc.getElementsByTagName(tag).item(i).getTextContent());
            }
            return texts;
        }
    }

    static Answer call(String service, String cookie, String operation, String arguments) throws Exception {
        // Every operation uses the same rpc-encoded envelope under a fixed urn:test namespace. The
        // arguments are pasted in as raw XML, so their xsi, xsd and apachesoap prefixes depend on
        // the declarations made here.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:apachesoap=\"http://xml.apache.org/xml-soap\"><soapenv:Body><op:" + operation
                + " xmlns:op=\"urn:test\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + arguments + "</op:" + operation + "></soapenv:Body></soapenv:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) URI.create(base + service).toURL().openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // For status 400 and above, getInputStream throws, so faults are read from the error
        // stream instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
            // The cookie is null when the response sets none.
            return new Answer(status, connection.getHeaderField("Set-Cookie"), doc);
        }
    }
}
