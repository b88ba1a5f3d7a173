package nl.fenmelor.duct;

/**
 * Configuration and shared objects, such as database, console output,
 * locations, paths, global properties.
 */
public interface DuctEnvironment {
	
	/**
	 * Settings from duct.properties and the config dir, including action and dataset config
	 * lookups.
	 */
	public DuctConfig config();
	
	/**
	 * Get the database.
	 * 
	 * @return the database
	 */
	public Database database();
	
	/**
	 * Get the console object.<br>
	 * 
	 * Used for all console output.
	 * 
	 * @return the console
	 */
	public DuctConsole console();
}
