package com.garletia.connectivity.linkweave.api.interpreter;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.runtime.ExecuteResult;

/**
 * A Live Value strategy in order to enable use DataWeave as foundation for implementing {@link ModelInterpreter}'s.
 */
public class DataWeaveLiveValue implements AutoCloseable {

  protected final ExecuteResult result;
  protected final Supplier<DataWeaveCall> callSupplier;
  private boolean closed = false;

  public DataWeaveLiveValue(ExecuteResult result, Supplier<DataWeaveCall> callSupplier) {
    this.result = Objects.requireNonNull(result, "result");
    this.callSupplier = Objects.requireNonNull(callSupplier, "callSupplier");
  }

  /**
   * Repeat calls do nothing. The flag is set only after a successful close, so a failed close can
   * be tried again.
   */
  @Override
  public synchronized void close() {

    if (closed) {
      return;
    }

    try {
      this.result.close();
    } catch (Exception e) {
      throw new IllegalStateException("Exception while closing DataWeaveLiveValue", e);
    }

    closed = true;

  }

  /**
   * Executes a script at runtime with this live value as input and returns a Java object that is the result of such execution.
   * <p>
   * This should be used whenever a pure Java Object is expected (like Strings or Booleans).
   *
   * @param scriptText the DataWeave script to be executed.
   * @return the resulting Java Object.
   */
  public @Nullable Object run(String scriptText) {
    // The temporary call is closed once the plain Java value is written.
    try (DataWeaveCall call = callSupplier.get()) {
      return bindValue(call)
          .write(scriptText);
    }
  }

  /**
   * Executes a new DataWeave call with this live value as input.
   * <p>
   * The resulting DataWeave live value should be used when the script is expected to return values like Arrays or
   * Objects as it will allow us to process the entries one by one.
   *
   * @param scriptText the DataWeave script to be executed.
   * @return the resulting live value.
   */
  public DataWeaveLiveValue execute(String scriptText) {
    // The temporary call is closed, but the returned live value holds its own result.
    try (DataWeaveCall call = callSupplier.get()) {
      return bindValue(call)
          .execute(scriptText);
    }
  }

  /**
   * The caller owns the returned call and must close it; it already has this value bound as
   * "result".
   */
  public DataWeaveCall call() {
    DataWeaveCall call = callSupplier.get();
    bindValue(call);
    call.setCallSupplier(callSupplier);
    return call;
  }

  private DataWeaveCall bindValue(DataWeaveCall call) {
    // Every script run against this value sees it as "result".
    return call.bind("result", this.result);
  }

  public ExecuteResult getExecuteResult() {
    return result;
  }
}
