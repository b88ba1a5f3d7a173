package nl.fenmelor.duct.commands;

import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

/**
 * Deletes matching directories, but only those that are empty.
 */
public class CmdRmdir extends Cmd {
    private FileSpec targets;

    public CmdRmdir(FileSpec targets) {
        this.targets = targets;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        // Get the dirs
        Set<CorpusFile> matches = targets.matches(db);
        if (matches.size() == 0)
            throw new DuctFileException("No directories match.");

        // Delete all matches
        for (CorpusFile path : matches) {
            // A match that is not a directory only gets a warning, and is left as it is.
            if (!path.isDir()) {
                out.warn("Not a directory: " + path);
                continue;
            }
            // TODO: if path was specified with wildcard, and it matched nothing in
            // this state (to be deleted), check other states.
            if (db.isDirEmpty(path)) {
                out.verbose("Deleting " + path);
                db.deleteFiles(CollUtil.asSet(path), true);
            } else {
                // Stops at the first non-empty directory. Matches after it are not processed.
                throw new DuctFileException("Directory not empty: " + path);
            }
        }
    }
}
