/*
 * Runs duct's non-make commands in a child JVM and checks their output, exit codes and the rows
 * they leave behind. setUp seeds an initial state origineel and a final state tei and writes a
 * small disk tree with a.xml and sub/b.xml. Tests that need stored files call importTree, which
 * loads that tree under /nrc in state origineel. The daily log test also covers removal of old
 * rotated logs.
 */
package nl.fenmelor.duct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The commands other than make, run as a user runs them.
 */
public class FileCommandsTest extends DuctTestCase {

    /**
     * A tree on disk, not in duct; importTree loads it.
     */
    private File tree;

    @Before
    public void setUp() throws Exception {
        // Sort orders 1 and 2 put origineel before tei, the order in which the rules listing and
        // the invalid-state message show them.
        state("origineel", true, false, 1);
        state("tei", false, true, 2);
        tree = tmp.newFolder("tree");
        write(new File(tree, "a.xml"), "<a>1</a>");
        write(new File(tree, "sub/b.xml"), "<b>2</b>");
    }

    /**
     * Yields four file rows, the dir /nrc, a.xml, the dir sub and b.xml; the delete test's count
     * of 5 is these plus one inserted row.
     */
    private void importTree() throws Exception {
        ok("import", "/nrc@origineel", tree.getPath());
    }

    @Test
    public void usageAndInputErrors() throws Exception {
        // With no arguments duct prints its usage and still exits 0.
        Result r = ok();
        assertTrue(r.out, r.out.startsWith("Usage: duct"));
        assertTrue(r.out, ok("-h").out.contains("Special state specifiers"));

        // Each row holds the expected message first and the arguments after it; copyOfRange drops
        // the message before running.
        String[][] cases = { { "Unknown option: -x", "-x", "/a" }, { "Unknown command: frob", "frob", "/a" },
                { "Invalid state specified: nope (valid states are: origineel, tei)", "ls", "/a@nope" },
                { "No paths specified!", "ls" }, { "Specify dir or file to import from", "import", "/a@origineel" },
                { "Specify dir to export to", "export", "/a@origineel" } };
        for (String[] c : cases) {
            r = duct(null, Arrays.copyOfRange(c, 1, c.length));
            assertEquals(r.toString(), 1, r.exit);
            // The error goes to stderr with an ERROR: prefix, while the hint to run duct -h goes
            // to stdout.
            assertTrue(r.err, r.err.contains("ERROR: " + c[0]));
            assertTrue(r.out, r.out.contains("Use 'duct -h'"));
        }
    }

    @Test
    public void rules() throws Exception {
        rule("/nrc", "origineel", "tei", "debug:x");
        Result r = ok("rules");
        assertEquals("States:\n  origineel (initial state)\n  tei (final state)\n\nRules:\n  To convert /nrc from origineel to tei: debug:x (rule name: \"tei\")\n",
                r.out);
    }

    @Test
    public void mkdirAndRmdir() throws Exception {
        ok("mkdir", "/a");
        ok("mkdir", "/a/b");
        // mkdir does not make missing parents: /x/y fails because /x does not exist.
        assertTrue(duct(null, "mkdir", "/x/y").err.contains("Target dir does not exist: /x"));
        Result r = duct(null, "rmdir", "/a");
        assertEquals(1, r.exit);
        assertTrue(r.err, r.err.contains("Directory not empty: [/a]"));
        ok("rmdir", "/a/b");
        ok("rmdir", "/a");
        // Both dirs were rows of the file table, and after removing both none remain.
        assertEquals("0", query("SELECT count(*) FROM \"file\"").get(0));
        // A file is no directory: rmdir leaves it
        importTree();
        // A file given to rmdir only gives a warning, so the exit is 0 and a.xml keeps its
        // contents.
        assertTrue(ok("rmdir", "/nrc/a.xml").out.contains("WARNING: Not a directory: /nrc/a.xml@origineel"));
        assertEquals("<a>1</a>", contents("a.xml", "origineel"));
    }

    @Test
    public void importListAndFind() throws Exception {
        importTree();
        assertEquals("<b>2</b>", contents("b.xml", "origineel"));
        // Without -r ls shows direct children only, files with their @state and dirs in brackets;
        // --nostate drops the @state suffix.
        assertEquals("a.xml@origineel\n[sub]\n", ok("ls", "/nrc").out);
        assertEquals("\n--- /nrc:\na.xml\n[sub]\n\n--- /nrc/sub:\nb.xml\n", ok("ls", "-r", "--nostate", "/nrc").out);
        // -l puts a yyyy-mm-dd hh:mm:ss timestamp before each entry; because . does not cross line
        // ends, .* only covers what precedes [sub] on its own line.
        assertTrue(ok("ls", "-l", "/nrc").out.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  a.xml@origineel\n.*\\[sub\\]\n"));
        // find lists files only, with full paths, and leaves directories out.
        assertEquals("/nrc/a.xml@origineel\n/nrc/sub/b.xml@origineel\n", ok("find", "/").out);
        // '_' in a glob is no wildcard
        assertEquals("", ok("ls", "/nrc/a_*").out);
    }

    @Test
    public void cat() throws Exception {
        importTree();
        // A single file can be imported as well; it lands directly under /nrc.
        ok("import", "/nrc@origineel", write(new File(tmp.getRoot(), "c.xml"), "<c/>").getPath());
        assertEquals("<a>1</a>", ok("cat", "/nrc/a.xml@origineel").out);
        // With several matches each file gets a --- header with its full path; --noheader drops
        // the headers but keeps a line break between files.
        assertEquals("--- /nrc/a.xml@origineel\n<a>1</a>\n--- /nrc/c.xml@origineel\n<c/>", ok("cat", "/nrc/*.xml").out);
        assertEquals("<a>1</a>\n<c/>", ok("cat", "--noheader", "/nrc/*.xml").out);
    }

    @Test
    public void export() throws Exception {
        importTree();
        File dir = tmp.newFolder("export");
        ok("export", "/nrc@origineel", dir.getPath());
        assertEquals("<b>2</b>", read(new File(dir, "nrc/sub/b.xml")));
        // Two paths in one dir: each file lands relative to that dir
        File two = tmp.newFolder("two");
        ok("export", "/nrc/a.xml,/nrc/sub@origineel", two.getPath());
        assertEquals("<a>1</a>", read(new File(two, "a.xml")));
        assertEquals("<b>2</b>", read(new File(two, "sub/b.xml")));

        // Both files exist now: two prompts in one run
        write(new File(dir, "nrc/a.xml"), "old");
        write(new File(dir, "nrc/sub/b.xml"), "old");
        // Each y answers one overwrite prompt in turn, so two lines are needed for the two
        // existing files.
        Result r = duct("y\ny\n", "export", "/nrc@origineel", dir.getPath());
        assertEquals(r.toString(), 0, r.exit);
        assertEquals("<a>1</a>", read(new File(dir, "nrc/a.xml")));
        assertEquals("<b>2</b>", read(new File(dir, "nrc/sub/b.xml")));

        // Parent 1 is /nrc, thanks to RESTART IDENTITY; this adds a tei version of a.xml beside
        // the origineel one.
        sql("INSERT INTO \"file\" (name, parent, state, contents) VALUES ('a.xml', 1, 'tei', 'T')");
        r = duct("y\n", "export", "/nrc", dir.getPath());
        assertTrue(r.out, r.out.contains("Multiple states specified"));
        assertEquals("T", read(new File(dir, "nrc/a@tei.xml")));
        assertEquals("<a>1</a>", read(new File(dir, "nrc/a@origineel.xml")));
    }

    @Test
    public void move() throws Exception {
        importTree();
        // A target name that does not exist yet renames the file; an existing dir as target moves
        // the file into it, as the next mv shows.
        ok("mv", "/nrc/a.xml", "/nrc/c.xml");
        ok("mkdir", "/std");
        ok("mv", "/nrc/c.xml", "/std");
        assertEquals("/std/c.xml@origineel\n", ok("find", "/std").out);
        Result r = duct(null, "mv", "/nrc/sub/b.xml", "/std/c.xml");
        assertEquals(1, r.exit);
        // mv will not overwrite an existing file and exits 1.
        assertTrue(r.err, r.err.contains("Target file(s) exist: /std/c.xml"));
    }

    @Test
    public void delete() throws Exception {
        importTree();
        // tei/a.xml was made from origineel/a.xml
        sql("INSERT INTO \"file\" (name, parent, state, contents, created_from) VALUES ('a.xml', 1, 'tei', '', "
                + "(SELECT id FROM \"file\" WHERE name = 'a.xml'))");
        // Answering n aborts, so all five rows stay.
        Result r = duct("n\n", "rm", "/nrc/a.xml@origineel");
        assertTrue(r.out, r.out.contains("Aborted."));
        assertEquals("5", query("SELECT count(*) FROM \"file\"").get(0));

        // Deleting origineel a.xml also removes the tei row whose created_from points to it, so
        // only nrc, sub and b.xml remain.
        r = duct("y\n", "rm", "/nrc/a.xml@origineel");
        assertTrue(r.out, r.out.contains("1 file (plus any files converted from them) deleted."));
        assertEquals(Arrays.asList("nrc", "sub", "b.xml"), query("SELECT name FROM \"file\" ORDER BY id"));

        // -f needs no answer on stdin, and -r removes /nrc with everything under it.
        assertEquals("1 file (plus any files converted from them) deleted.\n", ok("rm", "-f", "-r", "/nrc").out);
        assertEquals("0", query("SELECT count(*) FROM \"file\"").get(0));
    }

    @Test
    public void edit() throws Exception {
        importTree();
        // The script appends a line to the file whose path it is given.
        File editor = write(new File(tmp.getRoot(), "editor.sh"), "#!/bin/sh\nsleep 0.1\necho edited >> \"$1\"\n");
        editor.setExecutable(true);
        env.put("EDITOR", editor.getPath());
        ok("edit", "/nrc/a.xml@origineel");
        assertEquals("<a>1</a>edited\n", contents("a.xml", "origineel"));
        // Editing a path that does not exist yet creates it, in the initial state origineel when
        // no state is given.
        ok("edit", "/nrc/new.xml");
        assertEquals("edited\n", contents("new.xml", "origineel"));

        // true exits without touching the file, and a new file left unchanged is not stored.
        env.put("EDITOR", "true");
        ok("edit", "/nrc/unchanged.xml");
        assertNull(contents("unchanged.xml", "origineel"));
    }

    @Test
    public void dailyLog() throws Exception {
        File old = write(new File(logDir, "duct.log.2020-01-01"), "old");
        // The old log's time is set 31 days back; the run removes it while writing the current
        // duct.log.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        ok("ls", "/");
        // Each run logs its command line after a ========== marker.
        assertTrue(read(new File(logDir, "duct.log")).contains("INFO  ========== duct ls /"));
        assertFalse(old.exists());
    }
}
