/*
 * Reads the whole input as UTF-8, upper-cases it and writes it out, then appends the raw bytes of
 * suffix.txt from the inherited configDir, so <a/> with suffix ! becomes <A/>!.
 */
package nl.fenmelor.duct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.fenmelor.duct.actions.ConversionPlugin;
import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * A user's plug-in, as test data: upper-cases the contents and appends suffix.txt from its config
 * dir.
 */
public class UpperCasePlugin extends ConversionPlugin {

    @Override
    public void perform(InputStream input, OutputStream output) throws DuctActionException {
        try {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8).toUpperCase();
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.write(Files.readAllBytes(new File(configDir, "suffix.txt").toPath()));
        } catch (IOException e) {
            // Any I/O failure, a missing suffix.txt included, is wrapped in DuctActionException,
            // the only checked exception perform declares.
            throw new DuctActionException(e);
        }
    }
}
