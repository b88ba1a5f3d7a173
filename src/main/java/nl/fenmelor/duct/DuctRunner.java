/*
 * Holds the database, configuration and console that commands run against, and hands them to each
 * Cmd through the DuctEnvironment accessors when run passes itself to execute. The constructor
 * registers the runner with the database, then sets up file logging. Logging setup first removes
 * aged log files from the configured log directory and then attaches a daily-rolling appender to
 * the root logger.
 */
package nl.fenmelor.duct;

import java.io.File;
import java.util.Collection;

import nl.fenmelor.duct.commands.Cmd;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctInputException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Runs Duct commands
 */
public class DuctRunner implements DuctEnvironment {

    public static final String DEFAULT_ENCODING = "utf-8";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int, so the multiplication cannot
     * overflow before it is widened to long.
     */
    private static final long ONE_DAY_IN_MS = 1000 * 60 * 60 * 24;

    // Separates the paths from the states in a file spec
    public static final String PATH_STATE_DELIMITER = "@";

    /** The database we're using */
    private Database db;

    /** Options for the current operation. */
    private DuctOptions opts;

    /** The console, to print output to */
    private DuctConsole out;

    /** Configuration for running commands */
    private DuctConfig config;

    public DuctRunner(Database db, DuctConfig config, DuctConsole output)
            throws DuctInputException {
        super();
        this.db = db;
        db.setEnv(this);
        this.config = config;
        this.out = output;
        // Runs last because it reads config for the log directory and reports failed deletions
        // through out.
        initLogging();
    }

    public void run(Cmd cmd) throws DuctException {
        cmd.execute(this);
    }

    /**
     * Set up file logging.
     *
     * @throws DuctInputException if no log dir is configured or it can't be created
     */
    private void initLogging() throws DuctInputException {
        if (config.getLogDir() == null)
            throw new DuctInputException("Config should contain logDir");

        // Create directory for logging
        if (!config.getLogDir().exists() && !config.getLogDir().mkdirs())
            throw new DuctInputException("Could not create log dir: " + config.getLogDir());

        // Delete old logs
        long tooOld = config.getDeleteLogFilesAfterDays() * ONE_DAY_IN_MS;
        for (File f: config.getLogDir().listFiles()) {
            // A file is removed when its name starts with "duct.log" and its age exceeds the
            // limit; with 7 days the limit is 604,800,000 ms.
            if (f.getName().startsWith("duct.log") && (System.currentTimeMillis() - f.lastModified() > tooOld)) {
                if (!f.delete()) {
                    out.error("Failed to delete old log file" + f);
                }
            }
        }

        // The appender rolls duct.log over by date, leaving dated copies that the prefix check
        // above later deletes.
        FileAppender fo = new DailyRollingFileAppender();
        fo.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss,SSS} %-5p %m%n"));
        fo.setFile(new File(config.getLogDir(), "duct.log").getAbsolutePath());
        fo.setThreshold(Level.DEBUG);
        // Opens the log file with the layout, path and threshold set above, so it has to come
        // after those setters and before the appender is added.
        fo.activateOptions();
        Logger.getRootLogger().addAppender(fo);
    }

    /**
     * Joins the globs with commas and shows the empty "all paths" glob as "/", so ["", "/foo/"]
     * gives "/,/foo/"; an empty collection gives "".
     */
    public static String showPaths(Collection<String> globs) {
        StringBuilder b = new StringBuilder();
        for (String path : globs) {
            if (b.length() > 0)
                b.append(",");
            b.append(path.length() == 0 ? "/" : path);
        }
        return b.toString();
    }

    public static String showStates(Collection<State> states) {
        StringBuilder b = new StringBuilder();
        for (State state : states) {
            if (b.length() > 0)
                b.append(",");
            // Only the names are joined, e.g. "initial,error".
            b.append(state.getName());
        }
        return b.toString();
    }

    @Override
    public Database database() {
        return db;
    }

    @Override
    public DuctConfig config() {
        return config;
    }

    @Override
    public DuctConsole console() {
        return out;
    }

    public DuctOptions opts() {
        return opts;
    }
}
