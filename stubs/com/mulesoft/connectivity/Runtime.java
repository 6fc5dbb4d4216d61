// Stand-in for the connectivity runtime's DataWeave module com::mulesoft::connectivity::Runtime,
// resolved by the engine stand-in's module rule: the members the library's scripts call, run on
// the connector's values. A result is {success: true, value} or {success: false, error}.
package com.mulesoft.connectivity;

import static org.mule.weave.v2.runtime.Values.call;
import static org.mule.weave.v2.runtime.Values.select;
import static org.mule.weave.v2.runtime.Values.unwrap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.weave.v2.runtime.Values;

public class Runtime {

  /**
   * Runs the operation's executor(parameters, connection).
   */
  public static Object executeOperation(Object operation, Object parameters, Object connection) {
    return call(select(operation, "executor"), parameters, connection);
  }

  /**
   * The next page is the same executor called with the args of the previous page's nextPage.
   */
  public static Object executePaginatedOperationNextPage(Object operation, Object parameters, Object connection) {
    return executeOperation(operation, parameters, connection);
  }

  public static Object executeValueProvider(Object valueProvider, Object parameters, Object connection) {
    return executeOperation(valueProvider, parameters, connection);
  }

  public static Object executePaginatedValueProvider(Object valueProvider, Object parameters, Object connection) {
    return executeOperation(valueProvider, parameters, connection);
  }

  public static Object executePaginatedValueProviderNextPage(Object valueProvider, Object parameters, Object connection) {
    return executeOperation(valueProvider, parameters, connection);
  }

  public static Object executeMetadataProvider(Object metadataProvider, Object parameters, Object connection) {
    return executeOperation(metadataProvider, parameters, connection);
  }

  /**
   * Polls from the watermark, adding to a successful result's value its nextPoll.
   */
  public static Object executeTrigger(Object trigger, Object watermark, Object parameters, Object connection) {
    return executeTriggerNextPage(trigger, watermark, watermark, parameters, connection);
  }

  /**
   * Polls the next page from the same watermark; the greatest watermark goes on from the partial
   * greatest of the pages before.
   */
  public static Object executeTriggerNextPage(Object trigger, Object watermark, Object partialGreatestWatermark,
                                              Object parameters, Object connection) {
    return withNextPoll(trigger, call(select(trigger, "executor"), parameters, watermark, connection), watermark,
                        partialGreatestWatermark);
  }

  private static Object withNextPoll(Object trigger, Object response, Object latest, Object greatest) {
    if (!succeeded(response)) {
      return response;
    }
    Object value = select(response, "value");
    for (Object item : (List<?>) unwrap(select(value, "items"))) {
      Object watermark = select(item, "watermark");
      if (compare(trigger, watermark, greatest) > 0) {
        greatest = watermark;
      }
    }
    Object nextPoll = with(with(Map.of(), "latestWatermark", latest), "greatestWatermark", greatest);
    return with(response, "value", with(value, "nextPoll", nextPoll));
  }

  /**
   * The trigger's watermarkCompareTo(a, b) as -1, 0 or 1.
   */
  public static Object executeTriggerCompareWatermark(Object trigger, Object a, Object b) {
    return compare(trigger, a, b);
  }

  private static int compare(Object trigger, Object a, Object b) {
    return (int) Math.signum(((Number) unwrap(call(select(trigger, "watermarkCompareTo"), a, b))).doubleValue());
  }

  public static Object getInitialWatermark(Object trigger, Object parameters, Object connection) {
    return call(select(trigger, "initialWatermark"), parameters, connection);
  }

  /**
   * A value as JSON text, the serializable form in which watermarks and next pages travel.
   */
  public static Object serializeObject(Object value) {
    return Values.write(value, "application/json");
  }

  public static Object deserializeObject(Object serialized) {
    return Values.read(serialized, "application/json");
  }

  /**
   * Serializes a successful response's two watermarks and its nextPage; a failure stays as it is.
   */
  public static Object serializeTriggerResponseIfSuccess(Object response) {
    if (!succeeded(response)) {
      return response;
    }
    Object value = select(response, "value");
    Object nextPoll = select(value, "nextPoll");
    Object serialized = with(value, "nextPoll",
                             with(with(nextPoll, "latestWatermark", serializeObject(select(nextPoll, "latestWatermark"))),
                                  "greatestWatermark", serializeObject(select(nextPoll, "greatestWatermark"))));
    if (select(value, "nextPage") != null) {
      serialized = with(serialized, "nextPage", serializeObject(select(value, "nextPage")));
    }
    return with(response, "value", serialized);
  }

  private static boolean succeeded(Object response) {
    return Boolean.TRUE.equals(unwrap(select(response, "success")));
  }

  private static Map<Object, Object> with(Object object, String key, Object value) {
    Map<Object, Object> copy = new LinkedHashMap<>((Map<?, ?>) unwrap(object));
    copy.put(key, value);
    return copy;
  }
}
