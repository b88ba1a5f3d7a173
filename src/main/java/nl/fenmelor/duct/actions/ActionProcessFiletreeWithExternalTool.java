/*
 * Runs an external command over a whole path at once. The files of the path in the input state are
 * exported to a fresh temporary input directory. The command gets that directory and an empty
 * output directory as its two arguments. Whatever it writes there is then imported under the
 * parent of the path in the output state. The input directory is removed before the import and the
 * output directory in the outer finally, so both are cleaned up on success, on failure and on the
 * early return when nothing was exported.
 */
package nl.fenmelor.duct.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.FileSpec;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.commands.CmdExport;
import nl.fenmelor.duct.commands.CmdImport;
import nl.fenmelor.duct.exceptions.DuctActionException;
import nl.fenmelor.duct.exceptions.DuctException;
import nl.fenmelor.util.CollUtil;

public class ActionProcessFiletreeWithExternalTool extends Action {

    private static final String OUTPUT_ENCODING = "utf-8";

    private String command;

    public ActionProcessFiletreeWithExternalTool(DuctEnvironment env, String dbActionString) throws DuctActionException {
        super(env, dbActionString);

        if (param.length != 1)
            throw new DuctActionException(getActionPrefix()
                    + " action needs 1 parameter: operation name");

        // The parameter is a key in the action properties, not the command itself; its value is
        // the program to run.
        command = config.getActionProps(getActionPrefix()).getStr(param[0]);
        if (command == null)
            throw new DuctActionException(getActionPrefix() + " action: command not found in action.properties: " + param[0]);
    }

    @Override
    public String toString() {
        return super.toString() + ":" + command;
    }

    @Override
    public void performOnPath(String path, Date fromDate, State inputState, State outputState)
            throws DuctActionException {

        // Temporary directory for the tool's output
        File outDir = config.createTempDir(getActionPrefix() + "_out");
        try {

            // Export target path to temporary directory
            File inDir = config.createTempDir(getActionPrefix() + "_in");
            try {
                try {
                    // Selects only this one path, and only its files in the input state.
                    FileSpec fileSpec = new FileSpec(CollUtil.asSet(path), CollUtil.asSet(inputState));

                    CmdExport cmdExport = new CmdExport(fileSpec, inDir, true, fromDate);
                    cmdExport.setQuiet(true);
                    cmdExport.execute(env);
                    if (cmdExport.getExportedFiles().size() == 0) {
                        out.warn("No files to process: " + this);
                        // Returning here still runs both finally blocks, so both temporary
                        // directories are deleted and nothing is imported.
                        return;
                    }

                } catch (DuctException e1) {
                    throw new DuctActionException("Error while exporting files in path " + path, e1);
                }

                // Run external tool on the export
                try {
                    // No shell is involved: the property value is one program name, and the two
                    // absolute directory paths are its only arguments.
                    ProcessBuilder pb = new ProcessBuilder(command, inDir.getAbsolutePath(), outDir.getAbsolutePath());
                    pb.directory(config.getActionDir(getActionPrefix()));
                    // Standard error is merged into standard output, so the single reader below
                    // drains both streams.
                    pb.redirectErrorStream(true);
                    Process p = pb.start();

                    // Log any output, as it comes, so that the tool never waits on a full pipe
                    try (BufferedReader is =
                            new BufferedReader(new InputStreamReader(p.getInputStream(), OUTPUT_ENCODING))) {
                        while (true) {
                            String line = is.readLine();
                            if (line == null)
                                    break;
                            out.info(line);
                        }
                    }
                    // The output has ended by now; waiting for the process is still needed before
                    // exitValue, which throws while the process is running.
                    p.waitFor();

                    int v = p.exitValue();
                    if (v != 0)
                        throw new DuctActionException("External tool " + command + " failed with value " + v + " for path " + path);
                } catch (InterruptedException | IOException e) {
                    throw new DuctActionException("Error while processing " + path + " with " + command, e);
                }

                // Clean up input export before importing result
            } finally {
                // Only a directory directly inside the configured temp dir is deleted recursively.
                // Throwing from a finally block replaces any exception already in flight.
                if (!inDir.getParentFile().equals(config.getTempDir()))
                    throw new DuctActionException("inDir is not a subdir of tmp dir: " + inDir);
                delTree(inDir);
            }

            // Import result to DB.
            try {
                // Determine path component to import resulting files into.
                int lastSlash = path.lastIndexOf('/');
                // A path "a/b/c" imports into "a/b"; a path without a slash, such as "c", imports
                // into the root "".
                String importPath = lastSlash < 0 ? "" : path.substring(0, lastSlash);
                FileSpec fileSpec = new FileSpec(CollUtil.asSet(importPath), CollUtil.asSet(outputState));
                
                CmdImport cmdImport = new CmdImport(fileSpec, outDir, true);
                cmdImport.setQuiet(true);
                cmdImport.setUpdateCreatedFrom(true, inputState, getDbActionString());
                cmdImport.execute(env);
                
            } catch (DuctException e1) {
                throw new DuctActionException("Error while importing files to path " + path, e1);
            }

        } finally {
            // Clean up the temporary directory
            if (!outDir.getParentFile().equals(config.getTempDir()))
                throw new DuctActionException("inDir is not a subdir of tmp dir: " + outDir);
            delTree(outDir);
        }
    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. Failed
     * deletes are not reported. Anything that is neither a file nor a directory, such as a path
     * that no longer exists, throws.
     */
    private void delTree(File d) throws DuctActionException {
        if (d.isDirectory()) {
            for (File f : d.listFiles())
                delTree(f);
            d.delete();
        } else if (d.isFile()) {
            d.delete();
        } else {
            throw new DuctActionException("Not a dir, not a file: " + d);
        }
    }

}
