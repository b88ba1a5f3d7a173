/*
 * Copies files from the local filesystem into the corpus database, under exactly one state and one
 * target path. execute checks the source and the FileSpec, then resolves or creates the target
 * directory chain with getOrCreateDir. It then walks a local directory with importDir, or imports
 * a single file directly. importFile either updates the record with the same parent, name and
 * state, or creates a new one. The overwrite flag and the progress counter are shared across the
 * whole run, and setQuiet and setUpdateCreatedFrom only take effect if called before execute.
 */
package nl.fenmelor.duct.commands;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.duct.exceptions.DuctInputException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdImport extends Cmd {
    private FileSpec targets;

    private File importFrom;

    private boolean overwrite;

    private boolean quiet;

    /**
     * When true, each imported file's created-from link points to the same-named file in the same
     * directory in updateCreatedFromInputState, and its create action becomes updateCreateAction;
     * when false, an existing record's values are carried over.
     */
    private boolean updateCreatedFrom = false;

    private State updateCreatedFromInputState;

    private String updateCreateAction;

    /**
     * Counts created and updated files over the whole run, skipped ones excluded, to print a
     * progress line every 100 files.
     */
    private int filesImported = 0;

    public CmdImport(FileSpec targets, File importFrom, boolean overwrite) {
        this.targets = targets;
        this.importFrom = importFrom;
        this.overwrite = overwrite;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);
        if (importFrom == null) {
            throw new DuctInputException("Specify dir or file to import from");
        }
        if (!importFrom.exists() || !importFrom.canRead()) {
            throw new DuctInputException(importFrom + " does not exist or cannot read from it");
        }

        // Check if the targets make sense
        if (targets.multipleStates()) {
            throw new DuctInputException("Specify exactly one state for import.");
        }
        State state = CollUtil.firstOf(targets.getStates());
        if (targets.multipleGlobs()) {
            throw new DuctInputException("Specify exactly one path for import.");
        }

        // Import the files
        if (!quiet)
            out.verbose("Importing files from " + importFrom + " into " + targets);
        // The single glob is used as a literal path, not expanded: "/a/b" makes sure directories a
        // and b exist under the root.
        String path = CollUtil.firstOf(targets.getGlobs());
        CorpusFile toDir = getOrCreateDir(path);
        if (importFrom.isDirectory())
            importDir(state, toDir, importFrom);
        else
            importFile(state, toDir, importFrom.getName(), importFrom);
    }

    /**
     * Example "/a/b": substring(1) gives "a/b", split gives [a, b], and each missing part is
     * created under the previous one. A trailing slash as in "/a/" adds no empty part, since split
     * drops trailing empty strings, and a path without a leading "/" is rejected. Directories are
     * looked up with a null state.
     */
    private CorpusFile getOrCreateDir(String path) throws DuctException {
        // Special case: empty string or "/", the root
        if (path.length() == 0 || path.equals("/"))
            return CorpusFile.ROOT;

        // Walk the path, using existing dirs or creating missing ones
        if (path.charAt(0) != '/')
            throw new DuctException("path doesn't start with /");
        String[] parts = path.substring(1).split("/");
        CorpusFile current = CorpusFile.ROOT;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            CorpusFile child = db.getFileByParentNameAndState(current, part, null);
            if (child == null) {
                db.createDir(current, part);
                // The record is read again after createDir, because the loop needs it as the
                // parent for the next part.
                child = db.getFileByParentNameAndState(current, part, null);
            }
            current = child;
        }
        return current;
    }

    /**
     * Mirrors the local tree into the corpus: each local subdirectory reuses or creates a
     * same-named corpus directory and is recursed into, and each plain file is imported into the
     * current corpus directory, in whatever order listFiles returns.
     */
    private void importDir(State state, CorpusFile toDir, File fromDir) throws DuctException {
        // listFiles gives null for a dir that cannot be read
        File[] files = fromDir.listFiles();
        if (files == null)
            throw new DuctInputException("Error reading directory: " + fromDir);
        for (File file: files) {
            if (file.isDirectory()) {
                CorpusFile newDir = db.getFileByParentNameAndState(toDir, file.getName(), null);
                if (newDir == null) {
                    db.createDir(toDir, file.getName());
                    newDir = db.getFileByParentNameAndState(toDir, file.getName(), null);
                }
                importDir(state, newDir, file);
            } else {
                importFile(state, toDir, file.getName(), file);
            }
        }
    }

    private void importFile(State state, CorpusFile toDir, String importAs, File file) throws DuctException {
        String toDirPath = toDir.getFullPath();
        byte[] contents;
        try {
            // The whole file is read into memory before the existing-record check, so even a file
            // that is later skipped is read fully.
            contents = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new DuctInputException("Error reading file: " + file, e);
        }
        String fileName = file.getName();

        String theFullPath = toDirPath + "/" + fileName;
        // For example "/a/b.txt@raw" when states are shown, or "/a/b.txt" when hideState is set.
        String fileDesc =  hideState ? theFullPath : theFullPath + "@" + state.getName();

        boolean update = false;
        // Existence is checked per state, so a same-named file in another state does not count and
        // a new record is created.
        CorpusFile existing = db.getFileByParentNameAndState(toDir, fileName, state);
        if (existing != null) {
            update = true;
            if (!overwrite) {
                out.info(existing + " exists in database, overwrite? (y/n/a/q)");
                // ALWAYS turns overwrite on for the rest of the run, so later existing files are
                // replaced without a prompt. NO skips this file without counting it, and QUIT ends
                // the whole import with an exception. Any other answer falls through to the
                // update.
                switch (out.ynaq()) {
                case ALWAYS:
                    overwrite = true;
                    break;
                case NO:
                    out.verbose("Skipped " + fileDesc);
                    return;
                case QUIT:
                    throw new DuctFileException("Aborted");
                default:
                    break;
                }
            }
        }

        Integer newCreatedFrom;
        String newCreateAction;
        if (updateCreatedFrom) {
            // The source is looked up by the same parent and name, so a missing counterpart leaves
            // the created-from link null rather than failing.
            CorpusFile createdFromFile = db.getFileByParentNameAndState(toDir, fileName, updateCreatedFromInputState);
            newCreatedFrom = createdFromFile == null ? null : createdFromFile.getId();
            newCreateAction = updateCreateAction;
        } else {
            newCreatedFrom = existing == null ? null : existing.getCreatedFromFile();
            newCreateAction = existing == null ? null : existing.getCreateAction();
        }
        if (update) {
            db.updateFile(existing.getId(), contents, newCreatedFrom, newCreateAction, false);
        } else {
            db.createFile(false, toDir, fileName, state, contents, newCreatedFrom, newCreateAction, false);
        }
        if (!quiet)
            out.verbose(fileDesc);
        filesImported++;
        // Prints "100...", "200..." and so on, even in quiet mode.
        if (filesImported % 100 == 0)
            out.verbose(filesImported + "...");
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * The three values are only read by importFile, so they must be set before execute.
     */
    public void setUpdateCreatedFrom(boolean updateCreatedFrom, State inputState, String createAction) {
        this.updateCreatedFrom = updateCreatedFrom;
        this.updateCreatedFromInputState = inputState;
        this.updateCreateAction = createAction;
    }
}
