package nl.fenmelor.duct.commands;

import nl.fenmelor.duct.Database;
import nl.fenmelor.duct.DuctConsole;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.exceptions.DuctException;

public abstract class Cmd {

    protected DuctEnvironment env;

    protected Database db;

    protected DuctConsole out;

    protected boolean hideState = false;

    protected void setEnv(DuctEnvironment env) {
        this.env = env;
        this.db = env.database();
        this.out = env.console();
    }

    /**
     * Subclasses call this first so that env, db and out are set before they use them.
     */
    public void execute(DuctEnvironment env) throws DuctException {
        setEnv(env);
    }

    /**
     * Set whether we want to hide state information.
     *
     * Default: false
     *
     * @param hideState if true, don't show state information
     */
    public void setHideState(boolean hideState) {
        this.hideState = hideState;
    }
}
