package nl.fenmelor.duct.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Runs fixup.xslt and then to-tei.xslt as before-actions. The to-tei step writes result files into
 * a temp folder, and this action's own step validates them against local TEI DTDs and stores them
 * directly.
 */
public class ActionFixupTei extends Action {

	private File tmpOutDir;

	private File teiDtdDir;

	private ActionXslt toTei;
	/**
	 * Construct the action.
	 * @param env duct's configuration
	 * @param dbActionString action descriptor as in the database
	 * @throws DuctActionException
	 */
	public ActionFixupTei(DuctEnvironment env, String dbActionString) throws DuctActionException {
		super(env, dbActionString);
		if (param.length != 1)
			throw new DuctActionException(getActionPrefix() + " action needs 1 parameter: the dataset identifier");

		String dataset = param[0];

		// Setup temporary output folder
		tmpOutDir = config.createTempDir(getActionPrefix());

		// Set special config dir
		teiDtdDir = config.getActionFile(getActionPrefix(), "tei-dtd");

		// Setup XSLT parameters
		Map<String, String> xsltParams = new HashMap<String, String>();
		try {
			// The folder is passed as a file URL. The prefix must stay "tei-result." to match the
			// pattern in determineResultFileName.
			xsltParams.put("outputfolder-url", tmpOutDir.toURI().toURL().toString());
			xsltParams.put("outputfile-prefix", "tei-result.");
		} catch (MalformedURLException e) {
			throw new DuctActionException("Error with tmp dir: " + tmpOutDir, e);
		}

		// Setup fixups and to-tei XSLTs
		doBefore(new ActionXslt(env, config.getDatasetFile(getActionPrefix(), dataset, "fixup.xslt")));
		toTei = new ActionXslt(env, config.getDatasetFile(getActionPrefix(), dataset, "to-tei.xslt"));
		toTei.setParameters(xsltParams);
		doBefore(toTei);
	}

	@Override
	public void prePerform() throws DuctActionException {
		// Make sure tmp output folder exists
		if (!tmpOutDir.isDirectory() && !tmpOutDir.mkdirs()) {
			throw new DuctActionException("Could not create tmp output dir: " + tmpOutDir);
		}
	}

	@Override
	public void postPerform() throws DuctActionException {
		// Delete tmp dir
		if (!tmpOutDir.delete()) {
			out.error("Could not delete tmp dir: " + tmpOutDir);
		}
	}

	/**
	 * File operation. Validates the files the TEI conversion wrote to the
	 * tmp output folder, stores them in the database and deletes them.
	 *
	 * @param inputFile the input file, if there is one
	 * @param contents contents of the file
	 * @param outputState output state we're producing
	 * @return an empty string; the results are stored directly
	 */
	@Override
	public String perform(CorpusFile inputFile, String contents, State outputState) throws DuctActionException {
		// Files will already have been created by this action, so don't create any.
		preventWriteOutputToDatabase();

		// Validate all results and create from all results.
		out.verbose("Validating and importing files in result folder: " + tmpOutDir.getPath());
		File[] filesCreatedByTeiConversion = tmpOutDir.listFiles();
		// When no files are found, the input is excluded but still counted as succeeded, and an
		// empty string is returned.
		if (filesCreatedByTeiConversion.length == 0) {
			db.logError(inputFile, this, outputState, "No output files were created.", null);
			db.setFileExclude(inputFile.getId(), true); // no point in trying again
		}
		try {
			for (File f: filesCreatedByTeiConversion) {
				boolean validTei = validateXML(env, f);
				if (!validTei) {
					// Report invalid TEI
					out.error(inputFile + " converted using XSLT " + toTei + " produced invalid TEI");
				}

				// Create the result file.
				try {
					// Read the file and link it to its source
					String fileContents = new String(Files.readAllBytes(f.toPath()), "utf-8");
					String name = determineResultFileName(f, inputFile);
					// The file is stored even when invalid; the last argument records it as having
					// errors.
					db.createFileUtf8(true, inputFile.getParentDir(), name, outputState, fileContents, inputFile.getId(), getDbActionString(), !validTei);
				} catch (IOException e) {
					throw new DuctActionException(e);
				}

				// Delete the file
				if (!f.delete()) {
					out.error("Could not delete tmp file: " + f);
				}
			}
		} finally {
			// Whatever happened, no result file stays behind to be taken as the next input's
			for (File f: filesCreatedByTeiConversion)
				f.delete();
		}

		return ""; // No new result file
	}

	private String determineResultFileName(File resultFile, CorpusFile inputFile) {
		String name = inputFile.getName();
		String ext = "";

		// Remove file suffix from input file and use in output file.
		// So, input file inputfilename#123.xml and result file
		// tei-result.footnotes.xml yield inputfilename.footnotes#123.xml
		int i = name.lastIndexOf("#");
		// '#' takes precedence over '.'. With neither, ext stays empty and the whole name is kept;
		// for example, "doc.xml" and "tei-result.notes.xml" give "doc.notes.xml".
		if (i < 0)
			i = name.lastIndexOf(".");
		if (i >= 0) {
			ext = name.substring(i);
			name = name.substring(0, i);
		}

		// The ext is put back only when the result ends in ".xml" and does not already end with
		// it.
		String result = resultFile.getName().replaceAll("^tei-result\\b", Matcher.quoteReplacement(name));
		if (!result.endsWith(ext)) {
			result = result.replaceAll("\\.xml$", Matcher.quoteReplacement(ext));
		}
		return result;
	}

	public boolean validateXML(DuctEnvironment runner, File xmlFile) throws DuctActionException {
		try {
			// Set up the parser so that we can do validation
			SimpleSAXErrorHandler errorHandler = new SimpleSAXErrorHandler();
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			try {
				xmlReader.setFeature("http://xml.org/sax/features/validation", true);
			} catch (org.xml.sax.SAXException e) {
				System.err.println("Validation not supported by class " + xmlReader.getClass().getName());
				// When validation is unsupported, the file is treated as invalid rather than as
				// unchecked.
				return false;
			}

			// Tell the parser where to find .dtd files
			InputSource inputSource = new InputSource(xmlFile.getPath());
			// The system id is a file URL so that relative DTD references resolve against the
			// file's location.
			inputSource.setSystemId(xmlFile.toURI().toURL().toString());
			xmlReader.setEntityResolver(new TEIEntityResolver(teiDtdDir));

			// Configure error handling and do validating parse
			xmlReader.setErrorHandler(errorHandler);
			xmlReader.parse(inputSource);

			// Return validation result
			return !errorHandler.errorsOccurred();
		} catch (SAXException | IOException e) {
			throw new DuctActionException("Could not validate XML file: " + xmlFile, e);
		}
	}

	class TEIEntityResolver implements EntityResolver {
		private File teiDir;

		public TEIEntityResolver(File teiDir) {
			this.teiDir = teiDir;
		}

		/**
		 * Method resolveEntity.
		 *
		 * Redirects requests for TEI P4 entities to files of the same name
		 * in the local TEI dir.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			// Only public ids starting with "-//TEI P4" are redirected. Returning null lets the
			// parser resolve all other entities as usual.
			if (publicId != null && publicId.startsWith("-//TEI P4")) {
				try {
					// Remove the URI scheme and authority, we just want the filename
					String path = new URI(systemId).getPath();
					// Only the last path segment is kept; a system id ending in "x/y/name.dtd"
					// loads name.dtd from teiDir.
					String localName = new File(path).getName();

					File localFile = new File(teiDir, localName);
					Reader r = new InputStreamReader(new FileInputStream(localFile), "utf-8");

					return new InputSource(r);
				} catch (Exception ex) {
					out.error("TEIEntityResolver, problem resolving " + systemId + ": " + ex);
					throw new SAXException(ex);
				}
			}
			return null;
		}
	}

	class SimpleSAXErrorHandler implements ErrorHandler {
		/** State signals a clean parse */
		protected boolean fCleanParse = true;

		public SimpleSAXErrorHandler() {
		}

		public boolean errorsOccurred() {
			return !fCleanParse;
		}

		public void reportError(SAXParseException e) {
			out.error("Validation error: " + e.getMessage());
			fCleanParse = false;
		}

		/**
		 * Method error. Implements ErrorHandler.error
		 */
		public void error(SAXParseException e) {
			reportError(e);
		}

		/**
		 * Method fatalError. Implements ErrorHandler.fatalError
		 */
		public void fatalError(SAXParseException e) {
			reportError(e);
		}

		/**
		 * Method warning. Implements ErrorHandler.warning
		 */
		public void warning(SAXParseException e) {
			// Warnings also mark the parse as unclean, so a single warning makes the file count as
			// invalid TEI.
			reportError(e);
		}
	}
}
