/*
 * Prints every state from the database, then every rule, each on its own indented line, under a
 * "States:" and a "Rules:" heading.
 */
package nl.fenmelor.duct.commands;

import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.Rule;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctException;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdRules extends Cmd {
    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);
        out.info("States:");
        for (State state: db.getAllStates()) {
            out.info("  " + state);
        }
        out.info("\nRules:");
        for (Rule rule: db.getAllRules()) {
            out.info("  " + rule);
        }
    }

}
