package nl.fenmelor.duct.actions;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;
import nl.fenmelor.util.StringUtil;

/**
 * DEBUG ONLY action that passes the contents from the pipeline on
 * and appends a comment specified as a parameter.
 */
public class ActionDebug extends Action {

	/** the string comprising the primitive action */
	private String debugAction;

	/**
	 * Construct the action.
	 * @param env duct's configuration
	 * @param dbActionString action descriptor as in the database
	 */
	public ActionDebug(DuctEnvironment env, String dbActionString) {
		super(env, dbActionString);
		// Parameters are rejoined with spaces; "debug:a:b" shows as "a b".
		debugAction = StringUtil.join(param, " ");
	}

	@Override
	public String toString() {
		return super.toString() + ":" + debugAction;
	}

	/**
	 * File operation. Sends the contents of the file on to the next
	 * action in the pipeline, and appends a comment with the parameter's value.
	 *
	 * @param inputFile the input file, if there is one
	 * @param contents contents of the file
	 * @param outputState output state we're producing
	 * @return results, which are sent along to the next action on the pipeline
	 */
	@Override
	public String perform(CorpusFile inputFile, String contents, State outputState) {
		out.verbose("Performing debug action " + this + " on file " + inputFile + " to produce " + outputState);
		// Each run appends one more trailing comment line to the text it passes on.
		return contents + "\n<!-- Debug action performed: " + debugAction + " -->";
	}

	@Override
	protected void performNoInputs(CorpusFile path) throws DuctActionException {
		// In no-input mode this only logs and creates no files.
		out.verbose("Performing no-input debug action " + this + " on path " + path);
	}

}
