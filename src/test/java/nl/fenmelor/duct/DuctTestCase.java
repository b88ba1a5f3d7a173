/*
 * End-to-end test base: before each test it makes a fresh temporary config dir holding
 * duct.properties (with log and tmp dirs), opens a JDBC connection to the local duct_test
 * PostgreSQL database and empties its tables. Subclasses seed states and rules through sql, then
 * call duct or ok, which start a child JVM on the same class path and return its exit code and
 * output as a Result. Afterwards query and contents read back what the child stored. JUnit 4 runs
 * this superclass @Before before a subclass's own @Before, so subclasses can insert rows there.
 */
package nl.fenmelor.duct;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs duct as a user does: a child JVM on Duct.main, with DUCT_CONFIG_DIR pointing at a temporary
 * config dir for the test database (made as the README says), emptied before each test.
 */
public abstract class DuctTestCase {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so config, log, tmp and
     * output files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Subclasses write extra config files under it, such as stylesheets, tools or dataset
     * properties, before running duct.
     */
    protected File configDir;

    /**
     * Only named in duct.properties and not created here; tests look in it for the log files the
     * child writes.
     */
    protected File logDir;

    /** Extra environment for the child JVM, e.g. EDITOR */
    protected Map<String, String> env = new HashMap<>();

    /**
     * Opened in setUpDuct and closed in closeDb; it is used by sql, query and contents, and is
     * separate from the connection the child JVM opens.
     */
    private Connection db;

    protected static class Result {
        int exit;
        String out;
        String err;

        @Override
        public String toString() {
            // Used as the assertion message, so a failed check shows the exit code and both
            // streams.
            return "exit " + exit + "\n--- stdout:\n" + out + "\n--- stderr:\n" + err;
        }
    }

    @Before
    public void setUpDuct() throws Exception {
        configDir = tmp.newFolder("config");
        logDir = new File(tmp.getRoot(), "log");
        // Names the same host, database, user and password as the JDBC URL below, so the child and
        // the test see the same rows.
        write(new File(configDir, "duct.properties"), "dbHost=127.0.0.1\ndbPort=5432\ndbName=duct_test\n"
                + "dbUser=duct\ndbPass=duct\nlogDir=" + logDir + "\ntmpDir=" + tmp.newFolder("tmp") + "\n");
        db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/duct_test", "duct", "duct");
        // RESTART IDENTITY resets the id sequences, so the first row a test creates gets id 1;
        // tests that insert rows with parent 1, or that check created_from ids, rely on this.
        sql("TRUNCATE errorlog, \"file\", rule, state RESTART IDENTITY");
    }

    @After
    public void closeDb() throws SQLException {
        db.close();
    }

    /** Runs duct with the given standard input (may be null) and arguments. */
    protected Result duct(String input, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child runs the same compiled
        // Duct, test classes such as UpperCasePlugin included.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Duct.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("DUCT_CONFIG_DIR", configDir.getPath());
        // Applied after DUCT_CONFIG_DIR, so an env entry with that key would replace it.
        pb.environment().putAll(env);
        // Output goes to files rather than pipes, so a child that writes more than a pipe buffer
        // holds cannot block while the test waits.
        File out = tmp.newFile(), err = tmp.newFile();
        pb.redirectOutput(out).redirectError(err);
        Process p = pb.start();
        if (input != null)
            p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin even without input gives the child end-of-file at once, so a prompt it
        // reads does not wait for more.
        p.getOutputStream().close();
        Result r = new Result();
        // A run that hangs is stopped, and so fails
        if (!p.waitFor(2, TimeUnit.MINUTES))
            p.destroyForcibly();
        // This second waitFor collects the exit code, whether the child ended on its own or was
        // killed.
        r.exit = p.waitFor();
        r.out = read(out);
        r.err = read(err);
        return r;
    }

    /** Runs duct and asserts that it succeeded. */
    protected Result ok(String... args) throws Exception {
        Result r = duct(null, args);
        assertEquals(r.toString(), 0, r.exit);
        return r;
    }

    private PreparedStatement prepare(String statement, Object... params) throws SQLException {
        PreparedStatement st = db.prepareStatement(statement);
        // JDBC parameters are 1-based, hence i + 1; setObject lets the driver pick the SQL type
        // from each Java value, such as a Boolean for is_initial.
        for (int i = 0; i < params.length; i++)
            st.setObject(i + 1, params[i]);
        return st;
    }

    protected void sql(String statement, Object... params) throws SQLException {
        try (PreparedStatement st = prepare(statement, params)) {
            st.execute();
        }
    }

    /** The first column of each row of a query, as strings. */
    protected List<String> query(String query, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement st = prepare(query, params); ResultSet rs = st.executeQuery()) {
            while (rs.next())
                rows.add(rs.getString(1));
        }
        return rows;
    }

    protected void state(String name, boolean initial, boolean isFinal, int sortOrder) throws SQLException {
        sql("INSERT INTO state (name, is_initial, is_final, sort_order) VALUES (?, ?, ?, ?)", name, initial,
                isFinal, sortOrder);
    }

    protected void rule(String paths, String inputState, String outputState, String action) throws SQLException {
        // The output state is bound twice because it also serves as the rule's name: rule("/nrc",
        // "origineel", "tei", ...) is listed with rule name "tei".
        sql("INSERT INTO rule (name, paths, input_state, output_state, action) VALUES (?, ?, ?, ?, ?)",
                outputState, paths, inputState, outputState, action);
    }

    /** Contents of the file with this name in this state, as UTF-8 */
    protected String contents(String name, String state) throws SQLException {
        // convert_from decodes the stored bytes as UTF-8 in the database; if several rows match
        // only the first is returned, and null if none do.
        List<String> rows = query("SELECT convert_from(contents, 'UTF8') FROM \"file\" WHERE name = ? AND state = ?",
                name, state);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected static File write(File file, String contents) throws IOException {
        // Parent dirs are made first, so nested paths like sub/b.xml or krantftp/ds.properties
        // need only one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
