/*
 * Deletes the files a file spec matches, together with files generated from them, first listing
 * the matches and asking for confirmation unless forced.
 */
package nl.fenmelor.duct.commands;

import java.util.Date;

import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.util.StringUtil;

public class CmdDelete extends Cmd {

    private FileSpec targets;

    private boolean recursive;

    private boolean force;

    private Date fromDate;

    public CmdDelete(FileSpec targets, boolean recursive, boolean force, Date fromDate) {
        this.targets = targets;
        this.recursive = recursive;
        this.force = force;
        this.fromDate = fromDate;
    }

    @Override
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        out.verbose("Deleting files in " + targets);

        // Without force, the matches are listed through CmdList with the same targets, recursion
        // and date filter, and nothing is deleted when none match or the user answers no or quit;
        // any other answer goes on.
        if (!force) {
            CmdList cmdList = new CmdList(targets, recursive, recursive, false, fromDate);
            cmdList.execute(env);
            int n = cmdList.getFileCount();
            if (n == 0) {
                out.info("No files matched the specified path(s): " + targets);
                return;
            }
            if (n == 1)
                out.info("This file, and any files generated from it, will be PERMANENTLY DELETED!");
            else
                out.info("These " + n + " " + StringUtil.pluralize("file", n)
                        + ", and any files generated from them, will be PERMANENTLY DELETED!");
            out.info("Are you sure? y/N");
            switch (out.ynaq()) {
            case NO:
            case QUIT:
                out.info("Aborted.");
                return;
            default:
                break;
            }
        }

        // The count printed is what db.deleteFiles returns, and the note about files converted
        // from them is added only when that count is above zero, so a count of 0 prints no such
        // note.
        int n = db.deleteFiles(targets.matches(db, recursive, recursive, fromDate), recursive);
        String alsoDeletedWarning = "";
        if (n > 0)
            alsoDeletedWarning = " (plus any files converted from them)";
        out.info(n + " " + StringUtil.pluralize("file", n) + alsoDeletedWarning + " deleted.");
    }

}
