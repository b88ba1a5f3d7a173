/*
 * Turns the command-line arguments into one DuctOptions object. Flags set fields directly. The
 * first non-option argument is either a command word or a database path list with optional states,
 * and one later argument can become the filesystem path or second dbpath for import, export and
 * mv. State specs are resolved through the Database, so it must be connected first. Invalid input
 * goes to exitInputError, which ends the process. Missing target states get a per-command default
 * and are bundled with the paths into a FileSpec.
 */
package nl.fenmelor.duct;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.fenmelor.util.CollUtil;

public class DuctOptions {
	/**
	 * Duct.run switches on these same names, so adding a command means changing both.
	 */
	private static final Set<String> commands = CollUtil.asSet(new String[] { "make", "ls", "find", "cat", "edit", "mv", "rm", "mkdir", "rmdir", "import", "export", "rules" });

	public static DuctOptions fromCmdLine(Database db, DuctConsole out, String[] args) {
		
		DuctOptions opts = new DuctOptions();
		
		// Parse the command line
		if (args.length == 0) {
			out.showUsage(true);
			System.exit(0);
		}
		boolean targetStatesSpecified = false;
		boolean commandSpecified = false;
		Set<String> pathsToProcess = new LinkedHashSet<>();
		Set<State> targetStates = new LinkedHashSet<>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("--")) {
				// Long option
				if (arg.startsWith("--fromdate=")) {
					// The substring offsets are the prefix lengths: '--fromdate=' has 11
					// characters and '--fromstate=' has 12. Repeated --fromstate options add to
					// the same source state set.
					opts.setFromDate(parseFromDate(out, arg.substring(11)));
				} else if (arg.startsWith("--fromstate=")) {
					// Only generate from a certain state onwards
					opts.getSourceStates().addAll(getStatesFromSpec(db, arg.substring(12)));
				} else if (arg.equals("--verbose")) {
					out.setVerbose(true);
				} else if (arg.equals("--recursive")) {
					opts.setRecursive(true);
				} else if (arg.equals("--force")) {
	  				opts.setForce(true);
				} else if (arg.equals("--nostate")) {
	  				opts.setShowState(false);
				} else if (arg.equals("--noheader")) {
	  				opts.setCatShowFileHeader(false);
				} else if (arg.equals("--help")) {
					out.showUsage(false);
					System.exit(0);
				} else {
					out.exitInputError("Unknown option: " + arg);
				}
			} else if (arg.startsWith("-")) {
				// Short option
				for (int j = 1; j < arg.length(); j++) {
					// Short flags may be combined, e.g. '-rv' sets recursive and verbose. A lone
					// '-' has no characters after the dash, so the loop does not run and it is
					// ignored.
					switch (arg.charAt(j)) {
					case 'f':
						opts.setForce(true);
						break;
					case 'h':
						out.showUsage(false);
						System.exit(0);
						break;
					case 'l':
						opts.setLongOutput(true);
						break;
					case 'r':
						opts.setRecursive(true);
						break;
					case 'v':
						out.setVerbose(true);
						break;
					default:
						out.exitInputError("Unknown option: " + arg);
						break;
					}
				}
			} else {
				// Argument
				if (pathsToProcess.size() == 0) {
					// Only the first non-option argument is classified this way, so a command must
					// come before the paths. In 'duct /nrc ls', 'ls' reaches the later branch and,
					// with the default command make, fails as too many parameters.
					if (arg.charAt(0) == '/') {
						// If the argument starts with a '/', interpret as database path, with optional states attached at the end.
						int j = arg.lastIndexOf(DuctRunner.PATH_STATE_DELIMITER);
						String strStates = null, strPaths;
						if (j < 0)
							strPaths = arg;
						else {
							// The split is at the last delimiter: '/nrc,/std' followed by the
							// delimiter and 'tei-pid' gives the paths '/nrc,/std' and the states
							// 'tei-pid'.
							strPaths = arg.substring(0, j);
							strStates = arg.substring(j + 1);
						}
						// A limit of -1 keeps empty parts, so '/nrc,' yields '/nrc' and ''. A '*'
						// part and the root '/' both become '', and '/nrc/' collapses with '/nrc'
						// in the ordered set.
						String[] paths = strPaths.split(",", -1);
						for (String part: paths) {
							if (part.equals("*"))
								part = "";
							if (part.endsWith("/"))
								part = part.substring(0, part.length() - 1);
							pathsToProcess.add(part);
						}
						if (strStates != null) {
							targetStatesSpecified = true;
							targetStates.addAll(getStatesFromSpec(db, strStates));
						}
					} else {
						// Command
						if (commandSpecified)
							out.exitInputError("More than one command: " + arg);
						if (!commands.contains(arg)) 
							out.exitInputError("Unknown command: " + arg);
						commandSpecified = true;
						opts.setCommand(arg);
					}
				} else {
					// Only one extra argument is allowed, and only for import, export and mv. A
					// second '/'-path here is how mv receives its destination.
					if (opts.getCommand().matches("import|export|mv") && opts.getFsPath() == null) {
						// For import/export/mv, the next argument is the filesystem dir or target dbpath
						opts.setFsPath(arg);
					} else {
						out.exitInputError("Too many parameters");
					}
				}
			}
		}
		
		if (pathsToProcess.size() == 0 && !opts.getCommand().equals("rules")) {
			out.exitInputError("No paths specified!");
		}
		
		// If no states specified, use default set
		if (targetStates.size() == 0) {
			// A spec was given but resolved to nothing, e.g. '^' when the database has no initial
			// states.
			if (targetStatesSpecified) {
				// Apparently targetstates was specified but no states matched the description
				out.exitInputError("No states match the given state spec.");
			} else {
				switch (opts.getCommand()) {
				case "make":
					// By default, make all final states.
					targetStates.addAll(db.getFinalStates());
					break;
				case "edit":
					// By default, edit all initial states.
					targetStates.addAll(db.getInitialStates());
					break;
				default:
					// By default, see/delete all states
					targetStates.addAll(db.getAllStates());
					break;
				}
			}
		}
		
		opts.setTargetPathAndStates(new FileSpec(pathsToProcess, targetStates));
		
		return opts;
	}
	
	/**
	 * Each comma-separated part is either a special specifier or a state name looked up with
	 * getState. The results are merged in order without duplicates.
	 */
	private static Set<State> getStatesFromSpec(Database db, String stateSpec) {
		Set<State> statesForName = new LinkedHashSet<>();
		String[] stateNames = stateSpec.split(",", -1);
		for (String name: stateNames) {
			if (name.equals("^"))
				statesForName.addAll(db.getInitialStates());
			else if (name.equals("$"))
				statesForName.addAll(db.getFinalStates());
			else if (name.equals("%"))
				statesForName.addAll(db.getAllStatesExceptInitial());
			else if (name.equals("*"))
				statesForName.addAll(db.getAllStates());
			else {
				statesForName.add(db.getState(name));
			}
		}
		return statesForName;
	}

	private static Date parseFromDate(DuctConsole out, String fromDate) {
		Parser parser = new Parser();
		List<DateGroup> groups = parser.parse(fromDate);
		// Natty must find exactly one date. exitInputError ends the process, so get(0) below is
		// only reached with one group.
		if (groups.size() != 1)
			out.exitInputError("Incorrect date specified: " + fromDate);
		List<Date> dates = groups.get(0).getDates();
		if (dates.size() != 1)
			out.exitInputError("Incorrect date specified: " + fromDate);
		Calendar c = Calendar.getInstance();
		c.setTime(dates.get(0));
		// Hours, minutes and seconds are zeroed, so '4 days ago' at 15:30 becomes 00:00:00 of that
		// day and covers the whole day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}
	
	/**
	 * Used when no command word is given, so 'duct /nrc' means make.
	 */
	private String command = "make";
	private Set<State> sourceStates = new LinkedHashSet<>();
	private FileSpec targetPathAndStates;
	private String fsPath = null;

	private boolean showState = true;
	private boolean recursive = false;
	private boolean longOutput = false;
	private boolean catShowFileHeader = true;
	private boolean force = false;
	private Date fromDate = null;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setSourceStates(Set<State> sourceStates) {
		this.sourceStates = sourceStates;
	}

	public void setTargetPathAndStates(FileSpec targetPathAndStates) {
		this.targetPathAndStates = targetPathAndStates;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public void setShowState(boolean showState) {
		this.showState = showState;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public void setLongOutput(boolean longOutput) {
		this.longOutput = longOutput;
	}

	public void setCatShowFileHeader(boolean catShowFileHeader) {
		this.catShowFileHeader = catShowFileHeader;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public String getCommand() {
		return command;
	}

	public Set<State> getSourceStates() {
		return sourceStates;
	}

	public FileSpec getTargetPathAndStates() {
		return targetPathAndStates;
	}

	public String getFsPath() {
		return fsPath;
	}

	public boolean isShowState() {
		return showState;
	}

	public boolean hideState() {
		return !showState;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public boolean isLongOutput() {
		return longOutput;
	}

	public boolean isForce() {
		return force;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public boolean isCatShowFileHeader() {
		return catShowFileHeader;
	}
}
