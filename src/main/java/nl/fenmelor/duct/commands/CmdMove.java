/*
 * Moves corpus files into a directory, or moves and renames a single file. If toPath names an
 * existing directory, every file matching the targets goes into it. Otherwise toPath is the new
 * full path of exactly one matched file, whose parent must exist and must not already hold a file
 * at that path in the file's state.
 */
package nl.fenmelor.duct.commands;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.util.CollUtil;

public class CmdMove extends Cmd {
    private FileSpec targets;

    private String toPath;

    private Date fromDate;

    public CmdMove(FileSpec targets, String toPath, Date fromDate) {
        this.targets = targets;
        this.toPath = toPath;
        this.fromDate = fromDate;
    }

    @Override
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        // Is the target an existing directory? If not, we assume we only move one file and it
        // will get the exact name specified in toPath.
        if (toPath.endsWith("/")) {
            // Only one trailing slash is removed, "/a/" becomes "/a", and the field itself is
            // changed.
            toPath = toPath.substring(0, toPath.length() - 1); // remove trailing /
        }
        CorpusFile toDir = db.getFileByPathAndState(toPath, null);
        if (toDir == null) {
            // Get the file to move
            Set<CorpusFile> matches = targets.matches(db, true, false, fromDate);
            if (matches.size() == 0)
                throw new DuctFileException("File not found: " + targets);
            if (matches.size() > 1)
                throw new DuctFileException("Cannot move multiple files to single file: " + targets);
            CorpusFile fileToMove = CollUtil.firstOf(matches);

            // Check if target corpusfile doesn't already exist and has a correct parent
            int i = toPath.lastIndexOf("/");
            if (i < 0)
                throw new DuctFileException("Illegal target path " + toPath);
            String toParent = toPath.substring(0, i);
            toDir = db.getFileByPathAndState(toParent, null);
            if (toDir == null)
                throw new DuctFileException("Target path does not exist: " + toParent);
            String newName = toPath.substring(i + 1);
            Set<CorpusFile> files = new LinkedHashSet<>();
            // Occupancy is checked only in the moving file's own state, so a same-named file in
            // another state does not block the move.
            db.getFiles(files, CollUtil.asSet(fileToMove.getState()), CollUtil.asSet(toPath),
                    false, false, null);
            if (files.size() > 0)
                throw new DuctFileException("Target file(s) exist: " + toPath);

            String optRenameMsg = "";
            // The rename note appears only when the last path part differs from the current name.
            if (!newName.equals(fileToMove.getName()))
                optRenameMsg = ", rename to " + newName;
            out.verbose("Move " + fileToMove + " to dir " + toDir + optRenameMsg);
            db.moveTo(fileToMove, toDir, newName);
        } else {
            // Get files
            Set<CorpusFile> files = new LinkedHashSet<>();
            // When toPath is a directory, the files are taken from the target states, globs and
            // fromDate, with no limit on how many are moved.
            db.getFiles(files, targets.getStates(), targets.getGlobs(), true, false, fromDate);
            if (files.size() == 0)
                throw new DuctFileException("No files matched: " + targets);

            out.verbose("Moving " + files.size() + " files to dir " + toDir);
            db.moveTo(files, toDir);
        }
    }

}
