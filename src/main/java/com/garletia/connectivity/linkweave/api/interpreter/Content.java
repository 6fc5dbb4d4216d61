package com.garletia.connectivity.linkweave.api.interpreter;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Represents the Body of a Message, providing multiple accessors for it.
 */
public class Content implements AutoCloseable {

  private final DataWeaveLiveValue liveValue;
  private final boolean serialize;

  Content(DataWeaveLiveValue liveValue) {
    this(liveValue, false);
  }

  /**
   * When serialize is true, raw() writes the value in its mime type instead of returning the bytes
   * it was read from. rawContentType() then falls back to application/json.
   */
  Content(DataWeaveLiveValue liveValue, boolean serialize) {
    this.liveValue = liveValue;
    this.serialize = serialize;
  }

  /**
   * @return the value that this body contains.
   */
  public @Nullable Object get() {
    return liveValue.run("result");
  }

  /**
   * @return an optional containing the raw bytes of the body if
   *         no modifications were done on the body, or an empty optional if they were.
   */
  public Optional<InputStream> raw() {
    // Without serialize, only unmodified bodies keep raw bytes; any non-stream result becomes
    // empty.
    String rawScript = serialize ? "write(result, result.^mimeType default 'application/json') as Binary" : "result.^raw";
    Object raw = liveValue.run(rawScript);
    return Optional.ofNullable(raw)
        .filter(InputStream.class::isInstance)
        .map(InputStream.class::cast);
  }

  /**
   * @return the content type of the raw contents of the body, or an empty optional if no contents were read.
   */
  public Optional<String> rawContentType() {
    // Without serialize, a result with no mime type gives empty.
    return Optional
        .ofNullable((String) liveValue
            .run(serialize ? "result.^mimeType default 'application/json'" : "result.^mimeType"));
  }

  /**
   * @return an optional containing a map of transport protocol specific attributes,
   *         or an empty optional if there's no such information.
   */
  public Optional<Map<String, Object>> getTransportAttributes() {
    // Anything other than a Map counts as no attributes.
    Object transportAttributes = liveValue.run("result.^transportAttributes");
    return Optional.ofNullable(transportAttributes)
        .filter(Map.class::isInstance)
        .map(Map.class::cast);
  }

  @Override
  public void close() {
    liveValue.close();
  }
}
