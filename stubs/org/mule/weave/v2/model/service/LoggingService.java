// Stand-in for the DataWeave engine's logging service.
package org.mule.weave.v2.model.service;

public interface LoggingService {

  void logError(String message);
}
