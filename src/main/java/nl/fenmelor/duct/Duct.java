/*
 * Entry point of the duct command-line tool. It locates and loads the configuration, connects to
 * the database, parses the arguments into options, builds the matching command object and hands it
 * to a DuctRunner. The steps must run in this order: the properties read from the config file feed
 * both the config and the database connection, and option parsing looks up state names in the
 * database. Input errors and other DuctExceptions both end the process with exit code 1. A
 * completed run exits with 1 if the console recorded any error, otherwise 0.
 */
package nl.fenmelor.duct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import nl.fenmelor.duct.commands.Cmd;
import nl.fenmelor.duct.commands.CmdDelete;
import nl.fenmelor.duct.commands.CmdEdit;
import nl.fenmelor.duct.commands.CmdExport;
import nl.fenmelor.duct.commands.CmdFind;
import nl.fenmelor.duct.commands.CmdImport;
import nl.fenmelor.duct.commands.CmdList;
import nl.fenmelor.duct.commands.CmdMake;
import nl.fenmelor.duct.commands.CmdMkdir;
import nl.fenmelor.duct.commands.CmdMove;
import nl.fenmelor.duct.commands.CmdRmdir;
import nl.fenmelor.duct.commands.CmdRules;
import nl.fenmelor.duct.commands.CmdView;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctInputException;
import nl.fenmelor.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Command-line processor.<br>
 * 
 * Reads and executes the command given.
 */
public class Duct {

	private static Logger logger = Logger.getLogger(Duct.class);

	/** Our config dir */
	private File configDir;

	private DuctConsole out;

	/**
	 * Loaded by readConfigFile and null until that has run, so run() must call it before building
	 * DuctConfig or Database.
	 */
	private PropGetter props;

	public static void main(String[] args) {
		Duct duct = new Duct();
		int exitCode = duct.run(args);
		System.exit(exitCode);
	}

	private int run(String[] cmdLineArgs) {
		try {
			out = new DuctConsole();

			// Read config file
			readConfigFile();
			DuctConfig config = DuctConfig.fromProps(configDir, props);

			// Connect to database
			Database db = Database.fromProps(out, props);

			// Create runner
			DuctRunner runner = new DuctRunner(db, config, out);

			// Parse command line
			logger.info("========== duct " + StringUtil.join(cmdLineArgs, " "));
			DuctOptions opts = DuctOptions.fromCmdLine(db, out, cmdLineArgs);

			// Create command
			Cmd cmd = null;
			FileSpec targetPathAndStates = opts.getTargetPathAndStates();
			// The dir or file that import and export take; null when none was given
			File fsPath = opts.getFsPath() == null ? null : new File(opts.getFsPath());
			// Each known command maps to one Cmd. DuctOptions already rejects command words
			// outside its list, so the default branch is only reached if that list and this switch
			// disagree.
			switch (opts.getCommand()) {
			case "make":
				cmd = new CmdMake(targetPathAndStates, opts.getSourceStates(), opts.getFromDate());
				break;
			case "ls":
				cmd = new CmdList(targetPathAndStates, true, opts.isRecursive(), opts.isLongOutput(),
						opts.getFromDate());
				break;
			case "find":
				cmd = new CmdFind(targetPathAndStates, opts.getFromDate());
				break;
			case "mv":
				// mv gets the raw second argument, which for this command is the target dbpath
				// rather than a filesystem dir.
				cmd = new CmdMove(targetPathAndStates, opts.getFsPath(), opts.getFromDate());
				break;
			case "rm":
				cmd = new CmdDelete(targetPathAndStates, opts.isRecursive(), opts.isForce(), opts.getFromDate());
				break;
			case "mkdir":
				cmd = new CmdMkdir(targetPathAndStates);
				break;
			case "rmdir":
				cmd = new CmdRmdir(targetPathAndStates);
				break;
			case "cat":
				cmd = new CmdView(targetPathAndStates, opts.isCatShowFileHeader(), opts.getFromDate());
				break;
			case "import":
				cmd = new CmdImport(targetPathAndStates, fsPath, opts.isForce());
				break;
			case "export":
				cmd = new CmdExport(targetPathAndStates, fsPath, opts.isForce(), opts.getFromDate());
				break;
			case "rules":
				cmd = new CmdRules();
				break;
			case "edit":
				cmd = new CmdEdit(targetPathAndStates);
				break;
			default:
				throw new DuctInputException("Unknown command: " + opts.getCommand());
			}
			cmd.setHideState(opts.hideState());

			// Run the command
			runner.run(cmd);
			return out.errorsOccurredThisRun() ? 1 : 0;
		}
		catch (DuctInputException e) {
			out.exitInputError(e.getMessage(), e.getCause());
		} 
		catch (DuctException e) {
			// Unlike exitInputError, this branch prints only the message and no usage summary
			// before exiting with 1.
			out.error(e.getMessage());
			out.info("");
			System.exit(1);
		}
		// Both catch branches call System.exit, so this value is not returned in practice.
		return 999; // (never happens)
	}

	/**
	 * Read config file
	 * @throws DuctException on error
	 */
	private void readConfigFile() throws DuctException {
		// Determine config dir
		String env = System.getenv("DUCT_CONFIG_DIR");
		if (env != null && env.length() > 0) {
			configDir = new File(env);
		} else {
			File userHomeDir = new File(System.getProperty("user.home"));
			configDir = new File(userHomeDir, ".duct");
		}
		// This fallback also applies when $DUCT_CONFIG_DIR is set but does not exist: /etc/duct is
		// tried next, not ~/.duct.
		if (!configDir.exists())
			configDir = new File("/etc/duct");
		// exitInputError ends the process, so the code below only runs with an existing config
		// dir.
		if (!configDir.exists())
			out.exitInputError("Duct config dir not found in $DUCT_CONFIG_DIR/, ~/.duct/ or /etc/duct/. Dir should contain duct.properties containing settings tmpDir, logDir, dbHost, dbName, dbUser, dbPass and dbPort(optional), as well as subdirs for action configs. Action dirs may contain further subdirs per dataset.");

		// Find properties file
		File propFile = new File(configDir, "duct.properties");
		if (!propFile.exists())
			out.exitInputError("Config file not found: " + propFile);

		// Reading through a UTF-8 reader keeps non-ASCII values as written. Any read or parse
		// failure is wrapped in a DuctException, which run() reports before exiting with 1.
		try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(propFile), "utf-8"))) {
			Properties properties = new Properties();
			properties.load(in);
			this.props = PropGetter.fromProperties(properties);
		} catch (Exception e) {
			throw new DuctException(e);
		}
	}
}
