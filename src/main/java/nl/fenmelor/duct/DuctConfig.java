package nl.fenmelor.duct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Holds the settings from duct.properties and resolves action and dataset configuration under the
 * config dir.
 */
public class DuctConfig {
	
	private File logDir;
	
	private File tmpDir;
	
	private File configDir;
	
	private int deleteLogFilesAfterDays;

	public static DuctConfig fromProps(File configDir, PropGetter props) {
		// There is no default, so the log dir is null when logDir is not set.
		File logDir = props.getFile("logDir", null);
		// tmpDir falls back to the JVM temp dir, and deleteLogFilesAfterDays falls back to 30.
		File tmpDir = props.getFile("tmpDir", new File(System.getProperty("java.io.tmpdir")));
		int deleteLogFilesAfterDays = props.getInt("deleteLogFilesAfterDays", 30);
		return new DuctConfig(configDir, tmpDir, logDir, deleteLogFilesAfterDays);
	}
	
	public DuctConfig(File configDir, File tmpDir, File logDir, int deleteLogFilesAfterDays) {
		this.configDir = configDir;
		this.tmpDir = tmpDir;
		this.logDir = logDir;
		this.deleteLogFilesAfterDays = deleteLogFilesAfterDays;
	}

	public File getLogDir() {
		return logDir;
	}

	public File getTempDir() {
		return tmpDir;
	}

	public File createTempDir(String prefix) throws DuctActionException {
		try {
			// The name is "Duct_" + prefix + "_" followed by a generated suffix, e.g.
			// "Duct_to-tei_" plus random characters. deleteOnExit only removes the directory if it
			// is empty when the JVM exits.
			File dir = Files.createTempDirectory(tmpDir.toPath(), "Duct_" + prefix + "_").toFile();
			dir.deleteOnExit();
			return dir;
		} catch (IOException e) {
			throw new DuctActionException("Could not create temp dir", e);
		}
	}

	public File getConfigDir() {
		return configDir;
	}

	public int getDeleteLogFilesAfterDays() {
		return deleteLogFilesAfterDays;
	}

	/**
	 * Returns specific action configuration dir.<br>
	 * 
	 * These directories contain any configuration required for an action (program)
	 * that may be applied to Duct datasets.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @return the dir
	 * @throws DuctActionException if dir not found
	 */
	public final File getActionDir(String actionPrefix) throws DuctActionException {
		// Existence is checked on every call. Every lookup below therefore fails with
		// DuctActionException when the action dir, e.g. configDir/to-tei, is missing.
		File dir = new File(getConfigDir(), actionPrefix);
		if (!dir.exists())
			throw new DuctActionException("Action dir not found: " + dir);
		return dir;
	}
	
	/**
	 * Look for the given file in the given action dir.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param name file name 
	 * @return the file
	 * @throws DuctActionException if dir or file not found
	 */
	public final File getActionFile(String actionPrefix, String name) throws DuctActionException {
		return getActionFile(actionPrefix, name, true);
	}

	/**
	 * Look for the given file in the given action dir.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param name file name 
	 * @param mustExist if true, required file is required to exist
	 * @return the file
	 * @throws DuctActionException if dir not found
	 */
	protected final File getActionFile(String actionPrefix, String name, boolean mustExist) throws DuctActionException {
		// The action dir must exist even when mustExist is false; only the file check is optional.
		File f = new File(getActionDir(actionPrefix), name);
		if (mustExist && !f.exists())
			throw new DuctActionException("Required file not found: " + f);
		return f;
	}
	
	/**
	 * Return specific action configuration dir for a dataset.<br>
	 * 
	 * This is a subdir of the action dir, for dataset-specific configuration
	 * of the action. 
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param dataset dataset name (e.g. fp)
	 * @return the dir
	 * @throws DuctActionException if action dir not found
	 */
	protected final File getDatasetDir(String actionPrefix, String dataset) throws DuctActionException {
		// Only the action dir is checked. The dataset subdir, e.g. to-tei/fp, may not exist.
		return new File(getActionDir(actionPrefix), dataset);
	}
	
	/**
	 * Look for the given file in the given dataset dir.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param dataset dataset name (e.g. fp)
	 * @param file file name
	 * @return the file
	 * @throws DuctActionException on error
	 */
	public final File getDatasetFile(String actionPrefix, String dataset, String file) throws DuctActionException {
		return getDatasetFile(actionPrefix, dataset, file, true);
	}
	
	/**
	 * Look for the given file in the given dataset dir.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param dataset dataset name (e.g. fp)
	 * @param file file name
	 * @param mustExist if true, required file is required to exist
	 * @return the file
	 * @throws DuctActionException on error
	 */
	public final File getDatasetFile(String actionPrefix, String dataset, String file, boolean mustExist) throws DuctActionException {
		File f = new File(getDatasetDir(actionPrefix, dataset), file);
		if (mustExist && !f.exists())
			throw new DuctActionException("Required file not found: " + f);
		return f;
	}

	/**
	 * Read the action's properties config file and return them.
	 * 
	 * Will look for action.properties in the action dir.<br>
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @return the properties
	 * @throws DuctActionException on error
	 */
	public final PropGetter getActionProps(String actionPrefix) throws DuctActionException {
		return PropGetter.fromFile(getActionDir(actionPrefix), "action");
	}
	
	/**
	 * Read the dataset's properties config file for an action and return them.
	 * 
	 * Will look for <dataset>.properties in the action dir if present,
	 * otherwise in the dataset dir of the action dir.
	 * 
	 * @param actionPrefix action name (e.g. to-tei)
	 * @param dataset dataset name (e.g. fp)
	 * @return the properties
	 * @throws DuctActionException on error
	 */
	public final PropGetter getDatasetProps(String actionPrefix, String dataset) throws DuctActionException {
		// The action-level file wins, so to-tei/fp.properties is used over
		// to-tei/fp/fp.properties. The fallback path is passed on without an existence check here.
		File propFile = new File(getActionDir(actionPrefix), dataset + ".properties");
		if (!propFile.exists()) {
			// Not found at the action level; try the dataset level
			propFile = new File(getDatasetDir(actionPrefix, dataset), dataset + ".properties");
		}
		return PropGetter.fromFile(propFile);
	}
	
}
