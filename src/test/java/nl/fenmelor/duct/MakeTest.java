/*
 * Runs make end to end over the states A (initial), B and C (final), with a rule for each action
 * type. The helpers put the user-side data a rule needs into the config dir (stylesheets, a DTD,
 * shell tools, properties), import small XML files under /p and run make, given either as the make
 * command or as bare paths. Results are read back from the file and errorlog tables. Besides
 * conversion output, the tests cover up-to-date checks, --fromstate and --fromdate, exclusion
 * after errors and the created_from link from a result to its source.
 */
package nl.fenmelor.duct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * make, with a rule for each action type; the stylesheets, DTD, tools and plug-in are the user's,
 * so test data here.
 */
public class MakeTest extends DuctTestCase {

    /**
     * Opening tag shared by the simple XSLT 1.0 stylesheets below; each test appends its templates
     * and the closing tag.
     */
    private static final String STYLESHEET_START = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n";

    @Before
    public void setUp() throws Exception {
        state("A", true, false, 1);
        state("B", false, false, 2);
        state("C", false, true, 3);
    }

    /** Imports /p/one.xml and /p/d/two.xml in state A */
    private void importTree() throws Exception {
        File tree = tmp.newFolder("tree");
        write(new File(tree, "one.xml"), "<a/>");
        write(new File(tree, "d/two.xml"), "<b/>");
        ok("import", "/p@A", tree.getPath());
    }

    /**
     * -f lets the import overwrite one.xml@A, which makes its B and C versions out of date.
     */
    private void reimportOne(String contents) throws Exception {
        ok("import", "-f", "/p@A", write(new File(tmp.getRoot(), "one.xml"), contents).getPath());
    }

    private File config(String path, String contents) throws Exception {
        return write(new File(configDir, path), contents);
    }

    /**
     * Tools are written next to the action.properties that names them (such as ./upper.sh) and
     * made executable.
     */
    private File tool(String path, String script) throws Exception {
        File tool = config(path, "#!/bin/sh\n" + script + "\n");
        tool.setExecutable(true);
        return tool;
    }

    @Test
    public void chainUpToDateFromStateAndFromDate() throws Exception {
        rule("/p", "A", "B", "debug:hello");
        rule("/p", "B", "C", "prepost:<c>:</c>");
        importTree();
        // A to B uses debug, which appends a comment; B to C uses prepost, which wraps the result
        // between <c> and </c>.
        ok("make", "/p");
        assertEquals("<c><a/>\n<!-- Debug action performed: hello --></c>", contents("one.xml", "C"));
        assertEquals("<c><b/>\n<!-- Debug action performed: hello --></c>", contents("two.xml", "C"));

        // A bare path runs make, and this second run finds the C files up to date, so nothing is
        // converted.
        Result r = ok("-v", "/p");
        assertTrue(r.out, r.out.contains("Up to date: /p/one.xml@C"));
        assertFalse(r.out, r.out.contains("Converting /p"));
        // Two paths and two states: each rule is applied once, for the state that it makes
        r = ok("-v", "/p/one.xml,/p/d@B,C");
        // Splitting on the phrase gives one more piece than it has occurrences, so length - 1
        // counts how often the B to C rule was applied.
        assertEquals(r.out, 1, r.out.split("Applying \"To convert /p from B to C").length - 1);

        // Only the re-imported one.xml goes through both rules again; two.xml stays up to date.
        reimportOne("<new/>");
        r = ok("-v", "/p");
        assertTrue(r.out, r.out.contains("Converting /p/one.xml@A to state B"));
        assertTrue(r.out, r.out.contains("Converting /p/one.xml@B to state C"));
        assertTrue(r.out, r.out.contains("Up to date: /p/d/two.xml@C"));
        assertEquals("<c><new/>\n<!-- Debug action performed: hello --></c>", contents("one.xml", "C"));

        reimportOne("<newer/>");
        // --fromstate=B starts from the existing B files, so the newer A contents do not reach B.
        r = ok("-v", "--fromstate=B", "/p");
        assertFalse(r.out, r.out.contains("to state B"));
        assertEquals("<new/>\n<!-- Debug action performed: hello -->", contents("one.xml", "B"));

        // --fromdate skips sources older than the given day: tomorrow skips the imported files,
        // today includes them.
        r = ok("-v", "--fromdate=tomorrow", "/p");
        assertTrue(r.out, r.out.contains("Older than fromDate: /p/one.xml@A"));
        r = ok("-v", "--fromdate=today", "/p");
        assertTrue(r.out, r.out.contains("Converting /p/one.xml@A to state B"));
        r = duct(null, "--fromdate=xyzzy", "/p");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Incorrect date specified: xyzzy"));
    }

    @Test
    public void xsltAndExclusionOnError() throws Exception {
        // up.xslt outputs the root element's name in an up element; bad.xslt stops every transform
        // through a terminating xsl:message.
        config("xslt/up.xslt", STYLESHEET_START
                + "<xsl:template match=\"/*\"><up><xsl:value-of select=\"name()\"/></up></xsl:template></xsl:stylesheet>");
        config("xslt/bad.xslt", STYLESHEET_START
                + "<xsl:template match=\"/\"><xsl:message terminate=\"yes\">no</xsl:message></xsl:template></xsl:stylesheet>");
        rule("/p", "A", "B", "xslt:up.xslt");
        rule("/p", "A", "C", "xslt:bad.xslt");
        importTree();
        // Only the A to B rule is needed for @B, so bad.xslt does not run here.
        ok("/p@B");
        assertTrue(contents("one.xml", "B").endsWith("<up>a</up>"));

        Result r = duct(null, "/p@C");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Error transforming /p/one.xml@A to C"));
        // Both A files fail, giving one errorlog row each and marking both as excluded; PostgreSQL
        // returns a boolean as the string t.
        assertEquals(Arrays.asList("C", "C"), query("SELECT output_state FROM errorlog"));
        assertEquals(Arrays.asList("t", "t"), query("SELECT exclude FROM \"file\" WHERE state = 'A'"));
        // A later run skips the excluded files instead of failing again, so it exits 0.
        r = ok("-v", "/p@C");
        assertTrue(r.out, r.out.contains("Skipping excluded file /p/one.xml@A"));
    }

    @Test
    public void utf8Pid() throws Exception {
        // Copies the project's own utf8.xslt, read relative to the working directory, which must
        // therefore be the project root.
        config("utf8-pid/utf8.xslt", read(new File("config/utf8-pid/utf8.xslt")));
        // Dataset ds has a pid stylesheet that adds a pid attribute; the plain rule names a
        // dataset without one.
        config("utf8-pid/ds/pid.xslt", STYLESHEET_START
                + "<xsl:template match=\"/doc\"><doc pid=\"ds-1\"><xsl:value-of select=\".\"/></doc></xsl:template></xsl:stylesheet>");
        rule("/p", "A", "B", "utf8-pid:plain");
        rule("/q", "A", "B", "utf8-pid:ds");
        File latin1 = new File(tmp.getRoot(), "doc.xml");
        // Written as ISO-8859-1 with a matching declaration, so é is a single byte that has to be
        // re-encoded.
        Files.write(latin1.toPath(),
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<doc>café</doc>".getBytes(StandardCharsets.ISO_8859_1));
        ok("import", "/p@A", latin1.getPath());
        ok("import", "/q@A", latin1.getPath());
        ok("/p,/q@B");
        // Both results are UTF-8: the plain one keeps the newline after the declaration, while the
        // one through pid.xslt loses it. ORDER BY parent puts /p first because it was created
        // first.
        assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc>café</doc>",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc pid=\"ds-1\">café</doc>"),
                query("SELECT convert_from(contents, 'UTF8') FROM \"file\" WHERE state = 'B' ORDER BY parent"));
    }

    @Test
    public void fixupTei() throws Exception {
        // The DTD allows TEI.2 to contain only text, so a notes element makes the second output
        // invalid.
        config("fixup-tei/tei-dtd/tei2.dtd", "<!ELEMENT TEI.2 (text)>\n<!ELEMENT text (#PCDATA)>\n");
        config("fixup-tei/ds/fixup.xslt", STYLESHEET_START
                + "<xsl:template match=\"/doc\"><doc fixed=\"yes\"><xsl:value-of select=\".\"/></doc></xsl:template></xsl:stylesheet>");
        // Shared start of each redirect:write: the output path is the folder from outputfolder-url
        // without its file: prefix, then the prefix, then a suffix that each output adds.
        String write = "<redirect:write file=\"{substring-after($outputfolder-url, 'file:')}{$outputfile-prefix}";
        // For each doc the stylesheet writes <prefix>xml and <prefix>notes.xml; for a doc whose
        // text is < a higher-priority template instead writes that text unescaped to
        // <prefix>bad.xml, which is not well-formed.
        config("fixup-tei/ds/to-tei.xslt", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:redirect=\"http://xml.apache.org/xalan/redirect\" extension-element-prefixes=\"redirect\">\n"
                + "<xsl:param name=\"outputfolder-url\"/><xsl:param name=\"outputfile-prefix\"/>\n"
                + "<xsl:output doctype-public=\"-//TEI P4//DTD Main Document Type//EN\" doctype-system=\"http://www.tei-c.org/tei2.dtd\"/>\n"
                + "<xsl:template match=\"/doc\">\n"
                + write + "xml\"><TEI.2><text><xsl:value-of select=\"concat(@fixed, ':', .)\"/></text></TEI.2></redirect:write>\n"
                + write + "notes.xml\"><TEI.2><notes/></TEI.2></redirect:write>\n"
                + "</xsl:template>\n<xsl:template match=\"/doc[. = '&lt;']\" priority=\"1\">"
                + write + "bad.xml\"><xsl:value-of select=\".\" disable-output-escaping=\"yes\"/></redirect:write>\n"
                + "</xsl:template></xsl:stylesheet>");
        rule("/p", "A", "B", "fixup-tei:ds");
        // The first input's result is not well-formed; nothing of it is left to be taken as the next one's
        ok("import", "/p@A", write(new File(tmp.getRoot(), "bad.xml"), "<doc>&lt;</doc>").getPath());
        ok("import", "/p@A", write(new File(tmp.getRoot(), "x#12.xml"), "<doc>hi</doc>").getPath());

        // The run exits 1 because the notes output does not validate against the DTD.
        Result r = duct(null, "/p@B");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("/p/x#12.xml@A converted using XSLT"));
        assertTrue(r.err, r.err.contains("produced invalid TEI"));
        assertTrue(r.err, r.err.contains("Could not validate XML file"));
        // The main output is valid, and fixed=yes shows that fixup.xslt ran before to-tei.xslt.
        assertTrue(contents("x#12.xml", "B").endsWith("<TEI.2><text>yes:hi</text></TEI.2>"));
        // Names keep #12 and the notes output becomes x.notes#12.xml, excluded as invalid; both
        // have created_from 3, the id of x#12.xml@A after /p (1) and bad.xml (2).
        assertEquals(Arrays.asList("x#12.xml false 3", "x.notes#12.xml true 3"),
                query("SELECT name || ' ' || exclude || ' ' || created_from FROM \"file\" WHERE state = 'B' ORDER BY name"));
    }

    @Test
    public void externalPipe() throws Exception {
        // Maps each action name used in a rule to the tool it runs.
        config("external-pipe/action.properties", "upper=./upper.sh\nfail=./fail.sh\n");
        // More output and errors than a pipe holds
        tool("external-pipe/upper.sh", "tr a-z A-Z; seq 20000");
        // fail.sh reads all of stdin, writes a lot to stderr and exits with 3.
        tool("external-pipe/fail.sh", "cat > /dev/null; seq 20000 >&2; echo broken >&2; exit 3");
        rule("/p", "A", "B", "external-pipe:upper");
        rule("/p", "A", "C", "external-pipe:fail");
        importTree();
        ok("/p@B");
        // The tool's stdout becomes the file: the upper-cased input followed by the seq lines.
        assertTrue(contents("one.xml", "B").startsWith("<A/>1\n2\n"));
        assertTrue(contents("one.xml", "B").endsWith("\n19999\n20000\n"));

        Result r = duct(null, "/p@C");
        assertEquals(1, r.exit);
        // The tool's stderr appears in full after ERROR:, and the exit value is named in the
        // error.
        assertTrue(r.err, r.err.contains("ERROR: 1\n2\n") && r.err.contains("\n20000\nbroken"));
        assertTrue(r.err, r.err.contains("External tool ./fail.sh failed with value 3 for file /p/one.xml@A"));
    }

    @Test
    public void externalOnTree() throws Exception {
        config("external/action.properties", "copy=./copy.sh\n");
        // It also logs more than a pipe holds
        tool("external/copy.sh", "cp -r \"$1\"/. \"$2\"/ && find \"$2\" -type f -exec sh -c 'echo tool >> \"$1\"' _ {} \\; && seq 20000");
        rule("/p", "A", "B", "external:copy");
        importTree();
        // The tool's stdout is passed on to duct's stdout.
        assertTrue(ok("/p@B").out.endsWith("\n19999\n20000\n"));
        // copy.sh is given an input dir and an output dir; each file it leaves in the output
        // becomes a B file linked to its A source.
        assertEquals("<a/>tool\n", contents("one.xml", "B"));
        assertEquals(query("SELECT id FROM \"file\" WHERE name = 'one.xml' AND state = 'A'"),
                query("SELECT created_from FROM \"file\" WHERE name = 'one.xml' AND state = 'B'"));
        // The tool's working dirs under tmpDir are removed after the run.
        assertEquals(0, new File(tmp.getRoot(), "tmp").list().length);
    }

    @Test
    public void plugin() throws Exception {
        // The plug-in's config dir is named after its simple class name.
        config("plugin/UpperCasePlugin/suffix.txt", "!");
        rule("/p", "A", "B", "plugin:" + UpperCasePlugin.class.getName());
        importTree();
        ok("/p@B");
        assertEquals("<A/>!", contents("one.xml", "B"));
    }
}
