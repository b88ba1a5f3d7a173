/*
 * Creates one new corpus directory for each path in the FileSpec, taken literally. The parent must
 * already exist and the path itself must not, and the first failing path throws.
 */
package nl.fenmelor.duct.commands;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdMkdir extends Cmd {
    private FileSpec targets;

    public CmdMkdir(FileSpec targets) {
        this.targets = targets;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);
        for (String path: targets.getGlobs()) {
            // Check if path doesn't already exist and has a correct parent
            int i = path.lastIndexOf("/");
            // Example "/a/b": the parent path is "/a" and the new name is "b"; a path with no "/"
            // is rejected.
            if (i < 0)
                throw new DuctFileException("Illegal target path " + path);
            // Directories are looked up with a null state, so an existing directory at this path
            // causes an error.
            CorpusFile existingDir = db.getFileByPathAndState(path, null);
            if (existingDir != null)
                throw new DuctFileException("Directory already exists: " + existingDir);
            String toParent = path.substring(0, i);
            CorpusFile parentDir = db.getFileByPathAndState(toParent, null);
            if (parentDir == null)
                throw new DuctFileException("Target dir does not exist: " + toParent);

            String newDirName = path.substring(i + 1);
            out.verbose("Creating " + newDirName + " in " + parentDir);
            db.createDir(parentDir, newDirName);
        }
    }
}
