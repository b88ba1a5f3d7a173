package nl.fenmelor.duct.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.Database;
import nl.fenmelor.duct.DuctConfig;
import nl.fenmelor.duct.DuctConsole;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

/**
 * Base for one pipeline step. For each input file the before-actions, then this action's own
 * transformation, then the after-actions run in turn, and each stage's output bytes become the
 * next stage's input.
 */
public abstract class Action {
	/** Create an action object. Subclasses will similarly be created.
	 *
	 * @param env duct's configuration
	 * @param actionDesc descriptor string for this action (starting with type and colon)
	 * @throws DuctActionException
	 */
	public static Action get(DuctEnvironment env, String actionDesc) throws DuctActionException {
		// The split is limited to 2, so only the text before the first colon picks the class. The
		// whole descriptor, colons included, is passed to the constructor; for example "xslt:a:b"
		// selects type "xslt".
		String[] parts = actionDesc.split(":", 2);
		String actionType = parts[0];
		// The type must match one of these strings exactly; anything else throws.
		switch (actionType) {
		case "debug":
			return new ActionDebug(env, actionDesc);
		case "xslt":
			return new ActionXslt(env, actionDesc);
		case "external-pipe":
			return new ActionPipeThroughExternalTool(env, actionDesc);
		case "external":
			return new ActionProcessFiletreeWithExternalTool(env, actionDesc);
		case "prepost":
			return new ActionPrepost(env, actionDesc);
		case "krantftp":
			return new ActionKrantFTP(env, actionDesc);
		case "fixup-tei":
			return new ActionFixupTei(env, actionDesc);
		case "utf8-pid":
			return new ActionUtf8Pid(env, actionDesc);
		case "plugin":
			return new ActionConversionUsingPlugin(env, actionDesc);
		default:
			throw new DuctActionException("Unknown action type " + actionType);
		}
	}

	/** duct's configuration */
	protected DuctEnvironment env;

	/** output */
	protected DuctConsole out;

	/** duct's configuration */
	protected DuctConfig config;

	/** duct's backend database */
	protected Database db;

	/** prefix associated with this action (xslt, external, etc.) */
	private String actionPrefix;

	/**
	 * These lists are filled through doBefore and doAfter, and their actions run in insertion
	 * order. Only a subaction's stream-level perform, prePerform and postPerform are called, never
	 * its own subactions.
	 */
	private List<Action> beforeActions = new ArrayList<Action>();
	private List<Action> afterActions = new ArrayList<Action>();

	/** Usually if an action returns a result to the next action but doesn't throw an exception,
	 * this is interpreted as a successful transformation and the result is written
	 * as a new file (version) to the database.
     *
     * This variable can be set to false by a subaction to indicate that no new
     * file should be created, for example, because that action produces new files
     * on a filesystem that another action should sync with the database.
     *
     * This variable is reset to true for every input file.
	 */
	private boolean writeOutputToDatabase;

	/**
	 * These counters are reset at the start of each perform call. Excluded files return before
	 * counting, so they appear in none of the three.
	 */
	private int filesSucceeded = 0;
	private int filesFailed = 0;
	private int filesTotal = 0;

	/**
	 * Returns the action descriptor string for this action (including parameters)
	 * @return
	 */
	public String getDbActionString() {
		return dbActionString;
	}

	/**
	 * Prevents the database item for this action from being written to the database.
	 * May be called by a subaction to indicate that it has already created database items.
	 */
	protected final void preventWriteOutputToDatabase() {
		writeOutputToDatabase = false;
	}

	/**
	 * Instantiate the object.
	 * @param env
	 * @param dbActionString action descriptor, as written to the database.
	 */
	public Action(DuctEnvironment env, String dbActionString) {
		this.env = env;
		out = env.console();
		config = env.config();
		db = env.database();
		this.dbActionString = dbActionString;
		// Unlike get, this split has no limit, so every colon-separated field after the prefix
		// becomes a parameter. For example "debug:a:b" gives prefix "debug" and param {"a","b"},
		// and plain "debug" gives an empty param array.
		String[] parts = dbActionString.split(":");
		actionPrefix = parts[0];
		param = Arrays.copyOfRange(parts, 1, parts.length);
	}

	@Override
	public String toString() {
		return actionPrefix;
	}

	protected final void doBefore(Action act) {
		beforeActions.add(act);
	}

	protected final void doAfter(Action act) {
		afterActions.add(act);
	}

	@Transaction
	public final void perform(Set<CorpusFile> files, State outputState) {
		filesFailed = 0;
		filesSucceeded = 0;
		filesTotal = 0;
		try {
			// A failing pre-perform is only logged; the files are still processed.
			prePerformInternal();
		} catch (DuctActionException e) {
			out.error("(pre)performing action " + this, e);
		}
		try {
			for (CorpusFile inputFile: files) {
				CorpusFile outputFile = findOutputFile(inputFile, outputState);
				// Equal timestamps count as up to date, so the output is regenerated only when the
				// input is strictly newer.
				if (outputFile != null && outputFile.getLastUpdate().compareTo(inputFile.getLastUpdate()) >= 0) {
					out.verbose("    Up to date: " + outputFile + ", skip action " + this);
				} else {
					try {
						performInternal(inputFile, outputFile, outputState);
					} catch (DuctActionException e) {
						out.error("performing action " + this + " on " + inputFile + " to convert it to " + outputState.getName(), e);
					}
				}
			}
		} finally {
			// This runs in finally so that subactions clean up even when an unchecked exception
			// leaves the loop.
			try {
				postPerformInternal();
			} catch (DuctActionException e) {
				out.error("(post)performing action " + this, e);
			}
		}
	}

	@Transaction
	public final void perform(Set<String> paths, Date fromDate, State inputState, State outputState) throws DuctActionException {
		filesFailed = 0;
		filesSucceeded = 0;
		filesTotal = 0;
		try {
			prePerformInternal();
		} catch (DuctActionException e) {
			out.error("(pre)performing action " + this, e);
		}
		try {
			for (String path: paths) {
				try {
					performOnPath(path, fromDate, inputState, outputState);
				} catch (DuctActionException e) {
					out.error("performing action on path " + this, e);
				}
			}
		} finally {
			try {
				postPerformInternal();
			} catch (DuctActionException e) {
				out.error("(post)performing action " + this, e);
			}
		}
	}

	/**
	 * The order is this action, then the before-actions, then the after-actions.
	 * postPerformInternal reverses it, so the outer action sets up first and tears down last.
	 */
	private final void prePerformInternal() throws DuctActionException {
		prePerform();
		for (Action subaction: beforeActions) {
			subaction.prePerform();
		}
		for (Action subaction: afterActions) {
			subaction.prePerform();
		}
	}

	private final void postPerformInternal() throws DuctActionException {
		for (Action subaction: afterActions) {
			subaction.postPerform();
		}
		for (Action subaction: beforeActions) {
			subaction.postPerform();
		}
		postPerform();
	}

	@Transaction
	private final void performInternal(CorpusFile inputFile, CorpusFile outputFile, State outputState) throws DuctActionException {
		if (inputFile.isExcluded()) {
			out.verbose("    Skipping excluded file " + inputFile);
			return;
		}
		try {
			InputStream contents = db.getFileContentsStream(inputFile.getId());
			out.verbose("    Converting " + inputFile + " to state " + outputState.getName() + " using action " + toString());

			// Reset these flag because they apply to a specific file, and
			// should be reset for every file/action
			writeOutputToDatabase = true;
			// After this reset, the error flag stored with the output reflects only errors logged
			// while converting this file.
			out.resetErrorCheck();

			// Perform the "before" actions
			for (Action subaction: beforeActions) {
				// Perform subaction
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				// Each stage writes into a fresh in-memory buffer, so the whole intermediate
				// result is held in memory before the next stage reads it.
				subaction.perform(inputFile, contents, outputState, result);
				contents = new ByteArrayInputStream(result.toByteArray());
			}
			// Perform the "regular" action
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			perform(inputFile, contents, outputState, result);
			contents = new ByteArrayInputStream(result.toByteArray());

			// Perform the "after" actions
			for (Action subaction: afterActions) {
				// Perform subaction
				ByteArrayOutputStream result2 = new ByteArrayOutputStream();
				subaction.perform(inputFile, contents, outputState, result2);
				contents = new ByteArrayInputStream(result2.toByteArray());
			}

			// When a stage has cleared the flag, the final stream is discarded, but the file still
			// counts as succeeded.
			if (writeOutputToDatabase) {
				// Write the result and link it to input file
				try {
					if (outputFile == null) {
						// A new output gets the input's parent and name and is linked by input id
						// and the full descriptor; findOutputFile finds it through that link on
						// later runs.
						db.createFile(false, inputFile.getParentDir(), inputFile.getName(), outputState, contents, inputFile.getId(), dbActionString, out.errorsOccurredSinceLastReset());
					} else {
						db.updateFile(outputFile.getId(), contents, inputFile.getId(), dbActionString, out.errorsOccurredSinceLastReset());
					}
				} catch (IOException e) {
					throw new DuctActionException(e);
				}
			}
			filesSucceeded++;
		} catch (Throwable e) {
			// Log the failure
			db.logError(inputFile, this, outputState, "", e);

			// Mark exclude
			db.setFileExclude(inputFile.getId(), true);

			filesFailed++;

			// Before rethrowing, any failure is logged, the input is marked excluded so later runs
			// skip it, and it is counted as failed. Callers catch only DuctActionException, so
			// other throwables end the whole file loop.
			throw e;
		} finally {
			filesTotal++;
		}
	}

	/**
	 * With an input state, each path expands to files in that state, recursively for directories.
	 * With a null input state, performNoInputs is called once per matching path instead.
	 */
	protected void performOnPath(String path, Date fromDate, State inputState, State outputState) throws DuctActionException {
		// Get the CorpusFiles at the specified path that exist at fromDate.
		Set<CorpusFile> pathMatches = new LinkedHashSet<CorpusFile>();
		// An empty set puts no state filter on the path lookup.
		Set<State> states = Collections.emptySet();
		if (inputState != null)
			states = CollUtil.asSet(inputState);
		db.getFiles(pathMatches, states, CollUtil.asSet(path), true, false, fromDate);

		for (CorpusFile pathMatch: pathMatches) {
			if (inputState != null) {
				// Get the CorpusFiles at the specified path that have the specified inputState.
				Set<CorpusFile> inputFiles = new LinkedHashSet<CorpusFile>();
				if (pathMatch.isDir()) {
					// This file was a directory.
					// Retrieve all files below it that have the input state.
					db.getFiles(inputFiles, pathMatch, states, null, false, true, fromDate);
				} else {
					// A single input file.
					inputFiles.add(pathMatch);
				}

				for (CorpusFile inputFile: inputFiles) {
					// Determine if the input file is older than fromDate (in case of subdirs)
					if (fromDate != null && inputFile.getLastUpdate().compareTo(fromDate) < 0) {
						out.verbose("    Older than fromDate: " + inputFile + ", skip action " + this);
						continue;
					}
					// Does a version of the input file already exist in the output state?
					CorpusFile outputFile = findOutputFile(inputFile, outputState);
					if (outputFile != null && outputFile.getLastUpdate().compareTo(inputFile.getLastUpdate()) >= 0) {
						out.verbose("    Up to date: " + outputFile + ", skip action " + this);
					} else {
						try {
							performInternal(inputFile, outputFile, outputState);
						} catch (DuctActionException e) {
							out.error("performing action " + this + " on " + inputFile + " to convert it to " + outputState.getName(), e);
						}
					}
				}
			} else {
				try {
					out.verbose("    Producing files in state " + outputState.getName() + " using action " + toString());
					performNoInputs(pathMatch);
				} catch (DuctActionException e) {
					out.error("performing no-inputs action " + this, e);
				}
			}
		}

	}

	/**
	 * Looks first for an output linked by source id and descriptor, then for one with the same
	 * parent, name and state. Null means a new file will be created.
	 */
	private CorpusFile findOutputFile(CorpusFile inputFile, State outputState) {
		CorpusFile outputFile = null;
		Set<CorpusFile> createdFrom = new HashSet<>();
		db.getFilesCreatedFrom(createdFrom, inputFile.getId(), dbActionString, outputState);
		if (createdFrom.size() > 0) {
			// Because of inputFile.getLastUpdate() < outputFile.getLastUpdate() check in calling code, the first one should do.
			outputFile = createdFrom.iterator().next();
		}
		if (outputFile == null) {
			// Fall back: look for corpus file of same name that was not properly linked through source id and action
			outputFile = db.getFileByParentNameAndState(inputFile.getParentDir(), inputFile.getName(), outputState);

			// This implies a database error; let's notify the user.
			if (outputFile != null) {
				out.warn("Found same-name output file (" + outputFile + ") that isn't properly linked for input file " + inputFile);
				out.warn("  Will use this file as output file, but please look into this database error.");
			}
		}
		return outputFile;
	}

	protected void prePerform() throws DuctActionException {
		// nothing
	}

	protected void postPerform() throws DuctActionException {
		// nothing
	}

	/**
	 * Perform this action on the contents sent to us on the pipeline, to produce results to be passed to any action on the pipeline.
	 *
	 * Default implementation reads the InputStream contents to a byte array,
     * calls perform(byte[]) and writes the result to an output stream.
	 *
	 * @param inputFile the input file, if there is one
	 * @param contents stream of data
	 * @param outputState
	 * @param result where to write result
	 */
	protected void perform(CorpusFile inputFile, InputStream contents, State outputState, OutputStream result) throws DuctActionException {
		try {
			// Get input bytes
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads in 16 KiB chunks, but the entire input is buffered before perform(byte[]) is
			// called.
			byte [] data = new byte[16384];
			int nRead;
			while ((nRead = contents.read(data, 0, data.length)) != -1) {
			  buffer.write(data, 0, nRead);
			}
			buffer.flush();

			// Perform the action
			result.write(perform(inputFile, buffer.toByteArray(), outputState));
		} catch (IOException e) {
			throw new DuctActionException(e);
		}
	}

	/**
	 * Perform the action on data read into a byte array.
	 *
	 * Default implementation interprets the bytes as UTF-8 encoded bytes,
	 * calls perform(String), and turns the result String back into bytes.
     *
     * Override this if your action can deal with either text or binary data.
	 *
	 * @param inputFile the input file, if there is one
	 * @param contents data
	 * @param outputState output state we're producing
	 * @return bytes to pass to any action on the pipeline
	 */
	protected byte[] perform(CorpusFile inputFile, byte[] contents, State outputState) throws DuctActionException {
		try {
			// Malformed UTF-8 becomes replacement characters when decoded, so binary data does not
			// survive this text path. Binary actions must override a byte or stream variant.
			return perform(inputFile, new String(contents, "utf-8"), outputState).getBytes("utf-8");
		} catch(UnsupportedEncodingException e) {
			throw new DuctActionException(e);
		}
	}

	/**
	 * Perform the action on text contents sent to us on the pipeline,
     * to produce results to be passed to any action on the pipeline.
     *
     * This allows easy implementation for alll actions that work with
     * text data. Other actions can override perform(byte[]) or perform(InputStream).
	 *
	 * @param inputFile the input file, if there is one
	 * @param contents contents sent to us on the pipeline
	 * @param outputState
	 * @return result result to be passed to any action on the pipeline
	 */
	protected String perform(CorpusFile inputFile, String contents, State outputState) throws DuctActionException {
		// No-op; derived class expected to replace this method.
		return contents;
	}

	/**
	 * This action has no input: perform to produce input for the next action on the pipeline.
	 * @param path the path in the database (directory, possibly logical)
	 */
	protected void performNoInputs(CorpusFile path) throws DuctActionException {
		// No-op
	}

	public int getFilesSucceeded() {
		return filesSucceeded;
	}

	public int getFilesFailed() {
		return filesFailed;
	}

	public int getFilesTotal() {
		return filesTotal;
	}

	/**
	 * This divides by the total. For example, 1 failed and 4 succeeded gives 0.2; no files at all
	 * gives NaN.
	 */
	public double getPercentageFailed() {
		return (double) filesFailed / filesTotal;
	}

	protected final String getActionPrefix() {
		return actionPrefix;
	}

	/** Parameters to the action */
	protected String[] param;

	/** Descriptor for this action, as written in the database */
	private String dbActionString;
}
