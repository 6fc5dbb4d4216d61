// Stand-in for the DataWeave engine's ServiceManager: the services a script runs with.
package org.mule.weave.v2.model;

import scala.collection.immutable.Map;

public class ServiceManager {

  private final Map<Class<?>, Object> services;

  private ServiceManager(Map<Class<?>, Object> services) {
    this.services = services;
  }

  public static ServiceManager apply(Map<Class<?>, Object> services) {
    return new ServiceManager(services);
  }
}
