// Stand-in for the DataWeave module dw::Runtime: the one member the library's scripts call.
package dw;

import org.mule.weave.v2.core.exception.UserException;

public class Runtime {

  public static Object fail(String message) {
    throw new UserException(message);
  }
}
