package nl.fenmelor.util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Rethrows every warning and error it is given, so a transform stops at the first problem.
 */
public class RethrowingTransformerErrorListener implements ErrorListener {

  @Override
  public void warning(TransformerException exception) throws TransformerException {
    throw exception;
  }

  @Override
  public void error(TransformerException exception) throws TransformerException {
    throw exception;
  }

  @Override
  public void fatalError(TransformerException exception) throws TransformerException {
    throw exception;
  }

}
