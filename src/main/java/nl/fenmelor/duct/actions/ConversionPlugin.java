/*
 * Base for conversion plugins chosen by class name: get creates one, init gives it the config dir
 * and console, and perform converts an input stream into an output stream.
 */
package nl.fenmelor.duct.actions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import nl.fenmelor.duct.DuctConsole;
import nl.fenmelor.duct.exceptions.DuctActionException;

public abstract class ConversionPlugin {

    protected DuctConsole console;

    protected File configDir;

    /**
     * Loads the class via Class.forName and calls its no-argument constructor; lookup or
     * construction failures are wrapped in a DuctActionException.
     */
    public static ConversionPlugin get(String fullyQualifiedClassName) throws DuctActionException {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends ConversionPlugin> cl = (Class<? extends ConversionPlugin>) Class.forName(fullyQualifiedClassName);
            return cl.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new DuctActionException("Could not instantiate " + fullyQualifiedClassName, e);
        }
    }

    public void init(File configDir, DuctConsole console) throws DuctActionException {
        this.configDir = configDir;
        this.console = console;
    }

    /**
     * Does nothing by default, so the output stays empty unless a subclass overrides it.
     */
    public void perform(InputStream input, OutputStream output) throws DuctActionException {
    }

    @Override
    public String toString() {
        return getClass().getName() + " plugin";
    }

}
