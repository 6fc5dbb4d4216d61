package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.Model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.runtime.DataWeaveScript;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.runtime.ExecuteResult;
import org.mule.weave.v2.runtime.ScriptingBindings;

/**
 * A DataWeave call to be run.
 * <p>
 * Each call operation will execute it and produce the result.
 */
public class DataWeaveCall implements AutoCloseable {

  private final ScriptingBindings bindings = new ScriptingBindings();
  private final ModelInterpreterConfig config;
  private final DataWeaveScriptingEngine dataWeaveEngine;
  /**
   * Results created while binding models and connections; they are closed with this call.
   */
  private final List<ExecuteResult> closeables = new ArrayList<>();
  /**
   * Not final: a call built by a live value gets its supplier set again, and every nested call and
   * returned live value reuses it.
   */
  private Supplier<DataWeaveCall> callSupplier;

  DataWeaveCall(ModelInterpreterConfig config, DataWeaveScriptingEngine dataWeaveEngine,
                Supplier<DataWeaveCall> callSupplier) {
    this.config = Objects.requireNonNull(config);
    this.dataWeaveEngine = Objects.requireNonNull(dataWeaveEngine);
    this.callSupplier = Objects.requireNonNull(callSupplier);
  }

  /**
   * Binds the given value to the call using the name supplied as key.
   * <p>
   * Values should be models generated via a Linkweave generator,
   * DataWeave types, Java object data, instances of {@link Connection}
   * or prior calls to {@link #execute(String)}.
   */
  public DataWeaveCall bind(String name, @Nullable Object value) {
    // Results are bound in materialized form. A model is first resolved to a result, tracked for
    // closing, then bound through this same path.
    if (value instanceof ExecuteResult) {
      this.bindings.addBinding(name, ((ExecuteResult) value).getResultMaterialized());
      return this;
    } else if (value instanceof Model) {
      ExecuteResult res = resolve(ModelInterpreter.getModelReference((Model) value));
      closeables.add(res);
      return bind(name, res);
    }
    if (value instanceof Connection<?>) {
      Connection<?> connection = (Connection<?>) value;
      ExecuteResult connectedConnection;
      // Connecting runs in a separate call, so its "provider" and "info" bindings never join this
      // call's bindings. The connected result is not among that call's tracked results, so it
      // survives that close and is tracked here.
      try (final DataWeaveCall call = new DataWeaveCall(config, dataWeaveEngine, callSupplier)) {
        connectedConnection = call.bind("provider", connection.getProvider())
            .bind("info", connection.getInfo())
            .execute("provider.connect(info)")
            .getExecuteResult();
      }
      closeables.add(connectedConnection);
      return bind(name, connectedConnection);
    }

    // Every other value, null included, is bound as Java data.
    this.bindings.addBinding(name, value, "application/java");
    return this;
  }

  // Constant to prevent allocating the set of bindings in every call
  private static final ScriptingBindings EMPTY_BINDINGS = ScriptingBindings.apply();

  /**
   * Compiled with no binding names and run with no bindings, so the model reference script must be
   * self-contained.
   */
  ExecuteResult resolve(String modelReference) {
    return execute(getFromCacheOrCompile(modelReference, new String[0]), EMPTY_BINDINGS);
  }

  /**
   * Executes this call with the given DataWeave script.
   * <p>
   * This runs at DataWeave runtime on this call bindings and execution context and returns the resulting value to be
   * further called or read.
   *
   * @param scriptText the script to be executed.
   * @return the result value of this execution
   */
  public DataWeaveLiveValue execute(String scriptText) {
    // Compiled with the names bound so far. The cache is keyed by script text alone, so the names
    // from the first compile of a text apply.
    DataWeaveScript script = getScript(scriptText);
    ExecuteResult result;
    try {
      result = script.exec(bindings, config.getServiceManager());
    } catch (Exception e) {
      // Failures are logged, then rethrown unchanged.
      logViaDWService(e);
      throw e;
    }
    return new DataWeaveLiveValue(result, callSupplier);
  }

  private ExecuteResult execute(DataWeaveScript script, ScriptingBindings emptyBindings) {
    try {
      return script.exec(emptyBindings, config.getServiceManager());
    } catch (Exception e) {
      logViaDWService(e);
      throw e;
    }
  }

  /**
   * Unlike execute, returns a plain Java object written as application/java.
   */
  @Nullable
  Object write(String scriptText) {
    DataWeaveScript script = getScript(scriptText);

    try {
      return script.write(bindings, config.getServiceManager(), "application/java").getContent();
    } catch (Exception e) {
      logViaDWService(e);
      throw e;
    }
  }

  private DataWeaveScript getScript(String scriptText) {
    return getFromCacheOrCompile(scriptText, bindings.bindingNames());
  }

  DataWeaveScript getFromCacheOrCompile(String scriptText, String[] names) {
    return config.getCache().computeIfAbsent(scriptText, k -> {
      try {
        return dataWeaveEngine.compile(scriptText, names);
      } catch (Exception e) {
        logViaDWService(e);
        throw e;
      }
    });
  }

  /**
   * Logs the full stack trace, and only when the engine has a logging service.
   */
  void logViaDWService(Exception e) {

    dataWeaveEngine.loggingService().exists(service -> {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));
      service.logError(String.format("Dataweave execution failed: %s", sw));
      return null;
    });

  }

  /**
   * Every tracked result is closed even if some fail. The first failure becomes the cause and
   * later ones are added as suppressed.
   */
  @Override
  public synchronized void close() {
    Exception primaryException = null;
    for (ExecuteResult closeable : closeables) {
      try {
        closeable.close();
      } catch (Exception e) {
        if (primaryException == null) {
          primaryException = e;
        } else {
          primaryException.addSuppressed(e);
        }
      }
    }
    if (primaryException != null) {
      throw new IllegalStateException("Exception while closing DataWeaveCall", primaryException);
    }
  }

  void setCallSupplier(Supplier<DataWeaveCall> callSupplier) {
    this.callSupplier = callSupplier;
  }
}
