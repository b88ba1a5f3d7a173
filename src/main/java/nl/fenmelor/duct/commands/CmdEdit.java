/*
 * Edits one corpus file in an external editor: the file is created empty if nothing matches,
 * exported to a temp dir, opened in the editor, and imported back only when the editor changed the
 * exported copy. A newly created file that stays unchanged is deleted again, so an abandoned edit
 * leaves no empty file behind.
 */
package nl.fenmelor.duct.commands;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.duct.exceptions.DuctFileException;
import nl.fenmelor.util.CollUtil;

import org.skife.jdbi.v2.sqlobject.Transaction;

public class CmdEdit extends Cmd {

    private FileSpec targets;

    public CmdEdit(FileSpec targets) {
        this.targets = targets;
    }

    @Override
    @Transaction
    public void execute(DuctEnvironment env) throws DuctException {
        super.execute(env);

        Set<CorpusFile> matches = targets.matches(db);
        // Only a single file can be edited; zero matches means the spec names a new file.
        if (matches.size() > 1)
            throw new DuctFileException("Cannot edit multiple files: " + targets);

        CorpusFile fileToEdit;

        if (matches.size() == 0) {
            // Create new file
            out.verbose("Creating file: " + targets);
            fileToEdit = createSingleFile(targets);
        } else {
            // Edit existing file
            fileToEdit = CollUtil.firstOf(matches);
        }
        Timestamp lastUpdate = fileToEdit.getLastUpdate();
        boolean created = false;
        // A file last updated under 500 ms ago is taken as created by this call, e.g. an update
        // 200 ms old sets created.
        if (new Date().getTime() - lastUpdate.getTime() < 500) {
            // Just created; we should delete it if it remains unchanged.
            created = true;
        }

        // Export to temp dir
        try {
            File tempPath = env.config().createTempDir("edit");
            // Exports with overwrite on and no date filter, so the export never stops to ask about
            // existing files.
            CmdExport cmdExport = new CmdExport(targets, tempPath, true, null);
            cmdExport.execute(env);
            Set<File> exported = cmdExport.getExportedFiles();
            // Null when the user declined to export several states
            if (exported == null)
                return;
            File exportedFile = CollUtil.firstOf(exported);

            // Open editor
            long lastMod = exportedFile.lastModified();
            // Blocks until the editor exits, sharing this process's terminal; the exit status it
            // returns is not checked here.
            runCommand(getEditor(), exportedFile.getAbsolutePath());

            // A change is detected only by the file's modification time moving forward.
            if (exportedFile.lastModified() > lastMod) {

                // File changed, import it again
                out.verbose("File changed, importing..");
                String importPath = fileToEdit.getParentDir().getFullPath();
                // Imports the temp dir back into the edited file's parent dir path, keeping the
                // states given in the spec.
                CmdImport cmdImport = new CmdImport(new FileSpec(CollUtil.asSet(importPath),
                        targets.getStates()), tempPath, true);
                cmdImport.execute(env);
            } else {
                out.verbose("File unchanged.");
                if (created) {
                    out.verbose("Deleting empty file from db.");
                    db.deleteFiles(CollUtil.asSet(fileToEdit), false);
                }
            }

            if (!exportedFile.delete())
                out.error("Could not delete file: " + exportedFile);
            if (!tempPath.delete())
                out.error("Could not delete temp dir: " + tempPath);
        } catch (IOException | InterruptedException e) {
            throw new DuctException(e);
        }
    }

    private int runCommand(String... command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectInput(ProcessBuilder.Redirect.INHERIT);
        Process proc = processBuilder.start();
        return proc.waitFor();
    }

    private String getEditor() {
        // Uses the EDITOR environment variable, falling back to vi when it is unset or empty.
        String editor = System.getenv("EDITOR");
        if (editor == null || editor.length() == 0)
            editor = "vi";
        return editor;
    }

    /**
     * Needs exactly one path and one state; the path is split at its last slash, e.g.
     * "/docs/a.txt" gives parent "/docs" and name "a.txt", and a path with no slash is rejected.
     * The parent must already exist; the new file gets empty UTF-8 contents and is then read back
     * from the db.
     */
    public CorpusFile createSingleFile(FileSpec targets) throws DuctFileException {
        if (targets.multipleGlobs())
            throw new DuctFileException("Multiple paths given. Specify exactly one file!");
        if (targets.multipleStates())
            throw new DuctFileException("Multiple states given. Specify exactly one state!");
        String path = CollUtil.firstOf(targets.getGlobs());
        int i = path.lastIndexOf("/");
        if (i < 0)
            throw new DuctFileException("Illegal target path " + path);

        String toParent = path.substring(0, i);
        CorpusFile parentDir = db.getFileByPathAndState(toParent, null);
        if (parentDir == null)
            throw new DuctFileException("Target dir does not exist: " + toParent);

        String name = path.substring(i + 1);
        State state = CollUtil.firstOf(targets.getStates());
        db.createFileUtf8(false, parentDir, name, state, "", null, null, false);
        return db.getFileByParentNameAndState(parentDir, name, state);
    }

}
