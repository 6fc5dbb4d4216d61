/*
 * Reads a result error lazily from a live value whose result holds an error object, running one
 * DataWeave script per accessor against result.error. A cause is a nested error rewritten into the
 * same shape, and serialization replaces the live view with an eager ResultError.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.operation.ResultError;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

class LazyResultError implements ResultError {

  private static final long serialVersionUID = 1L;
  private final DataWeaveLiveValue liveValue;

  LazyResultError(DataWeaveLiveValue liveValue) {
    this.liveValue = liveValue;
  }

  @Override
  public Optional<String> getDescription() {
    return Optional.ofNullable(liveValue.run("result.error.description"))
        .filter(String.class::isInstance)
        .map(String.class::cast);
  }

  @Override
  public Object getValue() {
    // A null value throws NullPointerException instead of being returned.
    return Objects.requireNonNull(liveValue.run("result.error.value"));
  }

  @Override
  public Optional<Content> asContent() {
    return Optional.of(new Content(liveValue.execute("result.error.value")));
  }

  @Override
  public String getKind() {
    return (String) Objects.requireNonNull(liveValue.run("result.error.kind"));
  }

  @Override
  public Set<String> getCategories() {
    // Copies the categories into a fresh set; a missing categories field makes the script return
    // null, and the HashSet constructor then throws.
    return new HashSet<>((Collection<String>) liveValue.run("result.error.categories"));
  }

  @Override
  public Optional<Object> get(String property) {
    try (DataWeaveCall call = liveValue.call()) {
      Object value = call.bind("prop", property).write("result.error[prop]");
      return Optional.ofNullable(value);
    }
  }

  @Override
  public Optional<ResultError> getCause() {
    if (!Boolean.TRUE.equals(liveValue.run("result.error.cause?"))) {
      return Optional.empty();
    }

    // Builds a live value whose error field is the cause, with the cause's value set, or added if
    // absent, to the enclosing error's value. The returned LazyResultError can then read the cause
    // through the same result.error paths.
    return Optional.of(new LazyResultError(liveValue.execute(
                                                             "result update {\n" +
                                                                 "    case .error -> result.error.cause update {\n" +
                                                                 "        case .value! -> result.error.value\n" +
                                                                 "    }\n" +
                                                                 "}\n")));
  }

  private Object writeReplace() throws ObjectStreamException {
    // Every error field except the four read separately goes into the additional properties, so
    // custom error fields survive serialization.
    Map<String, Object> additionalProperties = (Map<String, Object>) liveValue
        .run("result.error -- ['description', 'value', 'kind', 'categories']");
    return ResultError.error(getDescription().orElse(null),
                             getValue(),
                             getKind(),
                             getCategories(),
                             additionalProperties);
  }
}
