/*
 * Puts a fixed prefix and postfix around a file's text. The two strings come either from the
 * action's two parameters or, through the second constructor, straight from code that builds other
 * actions.
 */
package nl.fenmelor.duct.actions;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Action to add a prefix and postfix to a file.
 *
 */
public class ActionPrepost extends Action {

    private String prefix;

    private String postfix;

    public ActionPrepost(DuctEnvironment env, String dbActionString) throws DuctActionException {
        super(env, dbActionString);

        if (param.length != 2) {
            throw new DuctActionException(getActionPrefix()
                    + " action needs 2 parameters: prefix, postfix");
        }

        prefix = param[0];
        postfix = param[1];
    }

    /**
     * Builds the action directly from strings, without an action string to parse, so there is no
     * parameter-count check here; the action string is always "prepost".
     */
    public ActionPrepost(DuctEnvironment env, String pre, String post) {
        super(env, "prepost");
        this.prefix = pre;
        this.postfix = post;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + prefix + ":" + postfix;
    }

    @Override
    public String perform(CorpusFile inputFile, String contents, State outputState)
            throws DuctActionException {
        // With prefix "<a>", contents "x" and postfix "</a>" the result is "<a>x</a>"; an empty
        // prefix or postfix leaves that side unchanged.
        return prefix + contents + postfix;
    }

}
