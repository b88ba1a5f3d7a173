package nl.fenmelor.duct.actions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Use a plugin to convert the contents.
 *
 * Will receive all contents of a file in an InputStream, and write
 * the result to the provided OutputStream.
 */
public class ActionConversionUsingPlugin extends Action {

	/**
	 * Construct the action.
	 * @param env duct's configuration
	 * @param dbActionString action descriptor as in the database
	 * @throws DuctActionException
	 */
	public ActionConversionUsingPlugin(DuctEnvironment env, String dbActionString) throws DuctActionException {
		// The descriptor must be "plugin:<class>" with exactly one parameter, so the class name
		// cannot contain a colon.
		super(env, dbActionString);
		if (param.length != 1)
			throw new DuctActionException(getActionPrefix() + " action needs 1 parameter: the class to instantiate");

		String fullyQualifiedClassName = param[0];
		plugin = ConversionPlugin.get(fullyQualifiedClassName);

		// Plugin-specific files are looked up under the action dir,
		// in a folder named after the short class name of the plugin.
		int i = fullyQualifiedClassName.lastIndexOf(".");
		if (i < 0)
			throw new DuctActionException(getActionPrefix() + " action needs fully qualified class name!");
		// For example, "a.b.MyPlugin" gives the folder "MyPlugin" under this action's directory.
		String shortClassName = fullyQualifiedClassName.substring(i + 1);
		File pluginDir = new File(env.config().getActionDir(getActionPrefix()), shortClassName);
		plugin.init(pluginDir, env.console());
	}

	@Override
	public String toString() {
		return super.toString() + ":" + plugin.toString();
	}

	/**
	 * The plugin object used to perform the conversion.
	 */
	private ConversionPlugin plugin;

	/**
	 * Streams straight to the plugin, bypassing the buffered default; performInternal still
	 * buffers between stages.
	 */
	@Override
	protected void perform(CorpusFile inputFile, InputStream contents, State outputState, OutputStream result) throws DuctActionException  {
		out.verbose("Performing plugin action " + this + " on file " + inputFile + " to produce " + outputState);
		plugin.perform(contents, result);
	}

	@Override
	protected void performNoInputs(CorpusFile path) throws DuctActionException {
		throw new DuctActionException("Plugin action " + this + " must have input file!");
	}
}
