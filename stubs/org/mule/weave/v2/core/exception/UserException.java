// Stand-in for the DataWeave engine's UserException: what dw::Runtime::fail(message) throws.
package org.mule.weave.v2.core.exception;

public class UserException extends RuntimeException {

  public UserException(String message) {
    super(message);
  }
}
