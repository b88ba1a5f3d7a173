package nl.fenmelor.duct;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

import nl.fenmelor.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * All user-facing output goes through here. It also records whether any error was reported, which
 * decides the exit status.
 */
public class DuctConsole {

	/**
	 * Logs under Duct's category, so console messages and Duct's own log lines share one logger.
	 */
	private static Logger logger = Logger.getLogger(Duct.class);

	private boolean verbose = false;

	/**
	 * resetErrorCheck clears this flag, so callers can check one step at a time.
	 * errorsOccurredThisRun is never cleared and drives the exit status.
	 */
	private boolean errorsOccurredSinceLastReset = false;

	private boolean errorsOccurredThisRun = false;

	/** Reads the answers to ynaq; one for the whole run, as closing it would close System.in. */
	private final Scanner scanner = new Scanner(System.in);

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void exitInputError(String message) {
		exitInputError(message, null);
	}

	/**
	 * Never returns. It reports the error, prints the abbreviated usage and exits with status 1,
	 * so on bad input the lines after a call are not reached.
	 */
	public void exitInputError(String message, Throwable e) {
		error(message, e);
		info("");
		showUsage(true);
		System.exit(1);
	}

	/**
	 * The abbreviated form lists only the commands plus a pointer to -h. The full form adds the
	 * title, options, notes and examples.
	 */
	void showUsage(boolean abbreviated) {
		if (!abbreviated)
			System.out.println("duct - Data Update Creation Tool\n");
		System.out.println("Usage: duct [command] [options] <dbpath>[@<state>] [dir]\n" +
				"\n" +
				"Commands:\n" + 
				"  make     produce files in certain paths and states\n" +
				"  ls       list files\n" +
				"  find     list files with full path\n" +
				"  cat      show contents of files\n" +
				"  edit     edit a file\n" +
				"  mv       move/rename a file (needs second dbpath instead of dir)\n" +
				"  rm       delete files\n" +
				"  mkdir    make directory\n" +
				"  rmdir    remove directory\n" +
				"  import   import files (needs a dir)\n" +
				"  export   export files (needs a dir)\n" +
				"  rules    list the states and rules (doesn't take any parameters)\n");

		if (abbreviated) {
			System.out.println("Use 'duct -h' for more detailed information.");
			return;
		}

		String delim = DuctRunner.PATH_STATE_DELIMITER;
		System.out.println("Options:\n" +
				"  --fromdate=<date>       Only look at files updated on or after\n" +
				"                          this date. Accepts ISO dates and phrases like\n" +
				"                          'today', '4 days ago', etc.\n" +
				"  --fromstate=<state(s)>  (make) Only apply rules where the input state is\n" +
				"                          the specified state or a later state.\n" +
				"  -f --force              (rm,import,export) Force file overwrite/delete\n" +
				"  -h --help               Show this usage information\n" +
				"  --noheader              (cat) Don't display file header\n" +
				"                          multiple files\n" +
				"  --nostate               Don't display state with file\n" +
				"  -r --recursive          (ls, rm) Recursive\n" +
				"  -v --verbose            Show verbose information\n" +
				"\n" +
				"Special state specifiers:\n" +
				"  *   all states\n" +
				"  ^   all initial states\n" +
				"  %   all states except initial one(s)\n" +
				"  $   all final states\n" +
				"\n" +
				"If no command is specified, 'make' is assumed.\n" +
				"\n" +
				"Multiple dbpaths and/or states may be specified, separated by commas.\n" +
				"Some special state indicators are available (see below)\n" +
				"If no state is specified, 'make' assumes all final states,\n" +
				"'edit' assume initial states, whereas other commands assume all states.\n" +
				"\n" +
				"'make', 'import' and 'export' always work recursively. 'ls' and 'rm' will\n" +
				"only work recursively if you specify the -r option.\n" +
				"\n" +
				"'rm' (delete) also deletes all files generated from any deleted files.\n" +
				"\n" +
				"Only 'import', 'export' and 'mv' take a second argument: the filesystem\n" +
				"directory to import from or export to, or the dbpath to move to.\n" +
				"\n" +
				"As of yet, there are no commands to edit states or rules. Do this\n" +
				"directly in the database.\n" +
				"\n" +
				"duct reads duct.properties from either $DUCT_CONFIG_DIR/, ~/.duct/ or /etc/duct/\n" +
				"and uses settings dbHost, dbPort(0=default), dbName, dbUser and dbPass to connect to the\n" +
				"database. The config dir contains subdirs for action configs (XSLTs, etc.),\n" +
				"which may in turn contain subdirs for dataset-specific configs.\n" +
				"\n" +
				"Daily log files are written to the log dir, given in the logDir property.\n" +
				"The deleteLogFilesAfterDays property indicates how long they are kept.\n" +
				"\n" +
				"Examples:\n" +
				"  Update all /nrc files\n" +
				"    duct make /nrc   # OR:\n" +
				"    duct /nrc\n" +
				"  Update /nrc files up to tei-pid state:\n" +
				"    duct /nrc" + delim + "tei-pid\n" +
				"  Update /nrc and /std files up to tei-pid and/or tei-pid-alt state:\n" +
				"    duct /nrc,/std" + delim + "tei-pid,tei-pid-alt\n" +
				"  Update /nrc files, starting from tei-raw state:\n" +
				"    duct --fromstate=tei-raw /nrc\n" +
				"  List all /nrc files:\n" +
				"    duct ls /nrc\n" +
				"  List all tei-verrijkt files:\n" +
				"    duct ls /" + delim + "tei-verrijkt\n" +
				"  Display file:\n" +
				"    duct cat /nrc/2015/06/03" + delim + "origineel\n" +
				"  Display all states of file:\n" +
				"    duct cat /nrc/2015/06/03\n" +
				"  Edit a file:\n" +
				"    duct edit /nrc/2015/06/03" + delim + "origineel\n" +
				"  Import NRC origineel files from subdirectory test:\n" +
				"    duct import /nrc" + delim + "origineel test\n" +
				"  Export NRC origineel files to subdirectory test:\n" +
				"    duct export /nrc" + delim + "origineel test\n" +
				"  Show states and rules:\n" +
				"    duct rules\n"
				);
	}
	
	/**
	 * Debug message (programmer), goes to the logs only.
	 * @param message
	 */
	public void debug(String message) {
		logger.debug(message);
	}

	/**
	 * Verbose message (user), goes to the console and the logs, if requested.
	 * 
	 * @param message
	 */
	public void verbose(String message) {
		if (verbose)
			info(message);
	}

	/**
	 * Normal message (user), goes to the console and the logs.
	 * @param message
	 */
	public void info(String message) {
		System.out.println(message);
		System.out.flush();
		// The log copy goes through StringUtil.abbreviate with a limit of 1000, while the console
		// gets the whole message.
		logger.info(StringUtil.abbreviate(message, 1000));
	}

	/**
	 * Normal message (user), goes to the console and the logs.
	 * @param buffer
	 */
	public void info(byte[] buffer) {
		// Bytes go to stdout undecoded and without an added newline. The log gets them decoded as
		// UTF-8 up to 1000 bytes. A longer buffer is logged only as its size, e.g. "(displayed
		// 5000 bytes)".
		try {
			System.out.write(buffer);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.out.flush();
		if (buffer.length > 1000)
			logger.info("(displayed " + buffer.length + " bytes)");
		else
			try {
				logger.info(new String(buffer, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
	}

	/**
	 * Warning message, goes to console and the logs.
	 * @param message
	 */
	public void warn(String message) {
		// The message reaches the log twice: at info level with the WARNING prefix via info, and
		// at warn level without it.
		info("WARNING: " + message);
		logger.warn(message);
	}

	/**
	 * Error message, goes to console and the logs.
	 * 
	 * If verbose output is enabled, the stack trace is displayed.
	 * 
	 * @param message
	 */
	public void error(String message, Throwable e) {
		// Errors go to stderr, unlike info and warn, which use stdout. Without verbose, only the
		// cause's message is shown. The log always receives the full throwable.
		errorsOccurredSinceLastReset = true;
		errorsOccurredThisRun = true;
		System.err.println("ERROR: " + message);
		if (e != null) {
			if (verbose)
				e.printStackTrace(System.err);
			else
				System.err.println("       " + e.getMessage());
		}
		System.err.flush();
		logger.error(message, e);
	}

	/**
	 * Error message, goes to console and the logs.
	 * @param message
	 */
	public void error(String message) {
		error(message, null);
	}

	/**
	 * Reset the error check.
	 * 
	 * @see #errorsOccurredSinceLastReset()
	 */
	public void resetErrorCheck() {
		this.errorsOccurredSinceLastReset = false;
	}

	/**
	 * Were there any errors since the last reset?
	 * 
	 * @return true if there were errors
	 */
	public boolean errorsOccurredSinceLastReset() {
		return errorsOccurredSinceLastReset;
	}

	/**
	 * Were there any errors during this run?
	 * 
	 * Used to determine the return value of the program (e.g. for use in
	 * batch/sh files).
	 * 
	 * @return true if there were errors
	 */
	public boolean errorsOccurredThisRun() {
		return errorsOccurredThisRun;
	}

	public enum Ynaq {
		YES, NO, ALWAYS, QUIT
	}

	/**
	 * Prompts the user to answer yes/no/always/quit.
	 * 
	 * @return one of the responses
	 */
	public Ynaq ynaq() {
		while (true) {
			// Reads whitespace-separated tokens and accepts only the single letters y, n, a
			// and q, in either case. Input such as "yes" is rejected and the prompt repeats.
			String answer = scanner.next();
			switch (answer.toLowerCase()) {
			case "y":
				return Ynaq.YES;
			case "n":
				return Ynaq.NO;
			case "a":
				return Ynaq.ALWAYS;
			case "q":
				return Ynaq.QUIT;
			default:
				info("Please answer with y(es), n(o), a(lways) or q(uit).");
				break;
			}
		}
	}
}
