package nl.fenmelor.duct.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.fenmelor.duct.CorpusFile;
import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.State;
import nl.fenmelor.duct.exceptions.DuctActionException;
import nl.fenmelor.util.RethrowingTransformerErrorListener;
import nl.fenmelor.util.RethrowingXMLReaderErrorHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Apply an XSLT
 */
public class ActionXslt extends Action {

    /**
     * One factory is shared by all instances; each instance compiles its own stylesheet from it in
     * init().
     */
    private static TransformerFactory transformerFactory = TransformerFactory.newInstance();

    private File xsltFile;

    /**
     * The reader and transformer are built once per action and reused by every perform call; a
     * JAXP Transformer is not thread-safe, so one instance must not run perform concurrently.
     */
    private XMLReader xmlReader;

    private Transformer transformer;

    private Map<String, String> params;

    private boolean autoRepairIncorrectCRLF = false;

    /**
     * When true, the parser picks the encoding from the bytes; when false, the input is decoded as
     * UTF-8 before parsing.
     */
    private boolean autodetectEncoding = true;

    private boolean reportXsltOutputAsError = true;

    public ActionXslt(DuctEnvironment env, String dbActionString) throws DuctActionException {
        super(env, dbActionString);
        if (param.length != 1)
            throw new DuctActionException(
                    getActionPrefix() + " action needs 1 parameter: the XSLT file to use");
        this.xsltFile = config.getActionFile(getActionPrefix(), param[0]);
        init();
    }

    public ActionXslt(DuctEnvironment env, File xsltFile) throws DuctActionException {
        super(env, "xslt");
        this.xsltFile = xsltFile;
        init();
    }

    /**
     * Fails at construction if the stylesheet is unreadable or does not compile, rather than on
     * the first perform.
     */
    private void init() throws DuctActionException {
        try {
            if (!xsltFile.canRead())
                throw new DuctActionException("Cannot read XSLT file: " + xsltFile);
            xmlReader = XMLReaderFactory.createXMLReader(); // parser explicit so we can set error reporting
            xmlReader.setErrorHandler(new RethrowingXMLReaderErrorHandler());
            // External entities and external DTDs are not loaded, so parsing an input document
            // does not read other files or URLs.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The stylesheet is compiled here once; an XSLT syntax error surfaces as
            // TransformerConfigurationException.
            transformer = transformerFactory.newTransformer(new StreamSource(xsltFile));
            transformer.setErrorListener(new RethrowingTransformerErrorListener());
        } catch (TransformerConfigurationException | IllegalArgumentException | SAXException e) {
            throw new DuctActionException("Error initializing transformer for " + xsltFile, e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ":" + xsltFile;
    }

    @Override
    public byte[] perform(CorpusFile inputFile, byte[] contentsBytes, State outputState)
            throws DuctActionException {
        if (autoRepairIncorrectCRLF) {
            try {
                // Decoding as "UTF-16" honours a BOM and assumes big-endian without one; the input
                // is only changed when the decoded text contains the pattern.
                String bytesAsUTF16 = new String(contentsBytes, "UTF-16"); // try to interpret file as UTF-16 (with BOM)
                if (bytesAsUTF16.contains("\u0d00\n")) {
                    // File has a byte-swapped CR (U+0D00) followed by LF. Replace it with LF CR.
                    bytesAsUTF16 = bytesAsUTF16.replaceAll("\u0d00\n", "\n\r");
                    // Java's UTF-16 encoder writes a big-endian BOM, so repaired content is always
                    // big-endian UTF-16, whatever the input's byte order was.
                    contentsBytes = bytesAsUTF16.getBytes("UTF-16");
                }
            } catch (UnsupportedEncodingException e) {
                // Should not occur.
                throw new DuctActionException(e);
            }
        }

        // Rewire System.out so that we can hide messages from the XSLT from the user, or
        // report them as errors.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buffer);
        PrintStream oldOut = System.out;
        // System.out is process-wide, so anything printed by any thread during the transform is
        // captured too; it must be restored in the finally block.
        System.setOut(ps);

        byte[] bytes;
        try {
            Writer resultWriter = new StringWriter();
            try {
                // Set up the data source to transform.
                Source xmlInput;
                if (autodetectEncoding) {
                    // Autodetect the encoding the file uses (encoding declaration if present,
                    // BOM otherwise, ASCII/UTF-8 if neither are present)
                    xmlInput = new SAXSource(xmlReader, new InputSource(new ByteArrayInputStream(contentsBytes)));
                } else {
                    // Don't autodetect; assume UTF-8 always
                    String contents = new String(contentsBytes, "utf-8");
                    xmlInput = new SAXSource(xmlReader, new InputSource(new StringReader(contents)));
                }

                // Set parameters if we have any
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        transformer.setParameter(entry.getKey(), entry.getValue());
                    }
                }

                // Perform the transform
                transformer.transform(xmlInput, new StreamResult(resultWriter));
                // Returns the transformer to its initial state for the next perform, which drops
                // the error listener, so it is set again; a transform that throws skips this.
                transformer.reset();
                transformer.setErrorListener(new RethrowingTransformerErrorListener());

                // Return the result
                bytes = resultWriter.toString().getBytes("utf-8");

            } catch (UnsupportedEncodingException e) {
                throw new DuctActionException(e);
            } catch (TransformerException e) {
                throw new DuctActionException(
                        "Error transforming " + inputFile + " to " + outputState.getName(), e);
            }
        } finally {
            // Restore System.out and report any messages the XSLT may have output
            System.setOut(oldOut);
            // Captured output is reported only when there is some, and only after System.out has
            // been restored.
            if (buffer.size() > 0) {
                String msg;
                try {
                    msg = "XSLT " + xsltFile + " produced message(s) for " + inputFile + ": "
                            + buffer.toString("utf-8");
                    if (reportXsltOutputAsError)
                        out.error(msg);
                    else
                        out.info(msg);
                } catch (UnsupportedEncodingException e) {
                    throw new DuctActionException(e);
                }
            }
        }

        return bytes;
    }

    /**
     * Set parameters
     *
     * @param params
     */
    public void setParameters(Map<String, String> params) {
        // The map is kept by reference; null means no parameters.
        this.params = params;
    }

    public void setAutoRepairIncorrectCRLF(boolean enabled) {
        this.autoRepairIncorrectCRLF = enabled;
    }

    public void setAutodetectEncoding(boolean enabled) {
        this.autodetectEncoding = enabled;
    }

    /**
     * Set whether messages output by the XSLT are reported as errors.
     * 
     * Default: true
     * 
     * @param treatXsltOutputAsError
     */
    public void setTreatXsltMessageAsError(boolean treatXsltOutputAsError) {
        this.reportXsltOutputAsError = treatXsltOutputAsError;
    }

}
