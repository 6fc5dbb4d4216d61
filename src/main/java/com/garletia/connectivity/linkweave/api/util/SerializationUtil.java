package com.garletia.connectivity.linkweave.api.util;

import com.garletia.connectivity.linkweave.api.interpreter.ModelInterpreterConfig;
import com.garletia.connectivity.linkweave.api.interpreter.ReaderWriterConfig;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.runtime.ScriptingBindings;

/**
 * Interprets serialized values as parameters to the interpreter operations, and writes values,
 * with the reader and writer of a {@link ModelInterpreterConfig}.
 */
public class SerializationUtil {

  private final DataWeaveScriptingEngine dataWeaveEngine;
  private final ModelInterpreterConfig config;

  public SerializationUtil(DataWeaveScriptingEngine dataWeaveEngine, ModelInterpreterConfig config) {
    this.dataWeaveEngine = dataWeaveEngine;
    this.config = config;
  }

  /**
   * Reads a serialized value, with the reader's mime type and properties, into the plain Java value
   * to pass as an operation's parameters.
   */
  public @Nullable Object read(@Nullable Object serialized) {
    return run("read(value, mimeType, properties)", serialized, config.getReaderConfig());
  }

  /**
   * Writes a value with the writer's mime type and properties.
   */
  public @Nullable Object write(@Nullable Object value) {
    return run("write(value, mimeType, properties)", value, config.getWriterConfig());
  }

  private @Nullable Object run(String scriptText, @Nullable Object value, ReaderWriterConfig format) {
    ScriptingBindings bindings = new ScriptingBindings();
    bindings.addBinding("value", value, "application/java");
    bindings.addBinding("mimeType", format.getMimeType(), "application/java");
    bindings.addBinding("properties", format.getProperties(), "application/java");
    return config.getCache()
        .computeIfAbsent(scriptText, text -> dataWeaveEngine.compile(text, bindings.bindingNames()))
        .write(bindings, config.getServiceManager(), "application/java")
        .getContent();
  }
}
