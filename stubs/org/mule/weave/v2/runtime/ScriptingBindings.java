// Stand-in for the DataWeave engine's ScriptingBindings: the named inputs of a script.
package org.mule.weave.v2.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptingBindings {

  final Map<String, Object> values = new LinkedHashMap<>();

  public static ScriptingBindings apply() {
    return new ScriptingBindings();
  }

  /**
   * Binds a value that the engine gave, as it is.
   */
  public ScriptingBindings addBinding(String name, Object materializedValue) {
    values.put(name, materializedValue);
    return this;
  }

  /**
   * Binds a value read in the given format; application/java takes the Java object as it is.
   */
  public ScriptingBindings addBinding(String name, Object value, String mimeType) {
    return addBinding(name, Values.read(value, mimeType));
  }

  public String[] bindingNames() {
    return values.keySet().toArray(new String[0]);
  }
}
