/*
 * Runs each kind of ModelInterpreter call against the example RecordsConnector, with INFO as the
 * connection info: connection tests, extensions, operations with their errors and pages, trigger
 * polls, watermark comparison, and value and metadata providers. Most tests share one Connection
 * built from INFO, and pages, trigger items and content are closed once read. The copy helper
 * round-trips results through Java serialization to check what survives it.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connectivity.linkweave.api.loader.TypeUtils;
import com.garletia.connectivity.linkweave.api.model.BaseExecutableComponentModel;
import com.garletia.connectivity.linkweave.api.model.EagerPage;
import com.garletia.connectivity.linkweave.api.model.Page;
import com.garletia.connectivity.linkweave.api.model.connection.BaseConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.ConnectionValidationResult;
import com.garletia.connectivity.linkweave.api.model.operation.OperationResult;
import com.garletia.connectivity.linkweave.api.model.operation.ResultError;
import com.garletia.connectivity.linkweave.api.model.provider.ProvidedValue;
import com.garletia.connectivity.linkweave.api.model.trigger.NextData;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerItem;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import example.RecordsConnector;
import org.junit.jupiter.api.Test;
import org.mule.weave.v2.api.tooling.ts.NumberType;
import org.mule.weave.v2.api.tooling.ts.ObjectType;
import org.mule.weave.v2.runtime.DataWeaveScript;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;

class ModelInterpreterTest {

  /**
   * Connection info with a username and three records; ids 1 to 3 are what the operations, pages
   * and providers below look up, and the count of 3 is what extensions and paging are checked
   * against.
   */
  static final Map<String, Object> INFO = Map.of("username", "ada", "records", List.of(
      Map.of("id", 1, "name", "Ada"), Map.of("id", 2, "name", "Grace"), Map.of("id", 3, "name", "Edsger")));

  private static final ObjectMapper JSON = new ObjectMapper();
  private final ModelInterpreter interpreter = new ModelInterpreter(new DataWeaveScriptingEngine());
  private final Connection<?> connection = Connection.of(RecordsConnector.CONNECTION, INFO);

  @Test
  void testsConnections() {
    assertTrue(interpreter.testConnection(RecordsConnector.CONNECTION, INFO).isValid());
    assertTrue(interpreter.testConnection(RecordsConnector.HAS_USER, RecordsConnector.CONNECTION, INFO).isValid());
    // HAS_USER passes with INFO but fails on an empty map.
    assertFalse(interpreter.testConnection(RecordsConnector.HAS_USER, RecordsConnector.CONNECTION, Map.of()).isValid());

    // An empty record list makes validate report failure, and the result carries its message and
    // error code.
    ConnectionValidationResult invalid = interpreter.testConnection(RecordsConnector.CONNECTION, Map.of("records", List.of()));
    assertFalse(invalid.isValid());
    assertEquals("No records", invalid.getMessage());
    assertEquals("EMPTY", invalid.getError());

    // A provider model built with null for the other two arguments makes testConnection throw
    // instead of returning a result; the message names the provider's path.
    BaseConnectionProviderModel untested = new BaseConnectionProviderModel("example::RecordsConnector::connection", null, null);
    assertEquals("No 'validate' function found in example::RecordsConnector::connection to run a test connection",
                 assertThrows(IllegalStateException.class, () -> interpreter.testConnection(untested, INFO)).getMessage());
  }

  @Test
  void resolvesConnectionExtensions() {
    // A single extension, whose size of 3 matches the three records in INFO.
    assertEquals(List.of(Map.of("name", "records", "size", 3)), interpreter.executeResolveConnectionExtensions(connection));
  }

  @Test
  void printsConnectionsWithoutTheirSecrets() {
    assertEquals("records - basic: ada", connection.toString());
    // With only a password in the info, the printed form is "unknown auth" and the password does
    // not appear in it.
    assertEquals("unknown auth", Connection.of(new BaseConnectionProviderModel("p", null, null), Map.of("password", "x")).toString());
  }

  @Test
  void sharesTheConfigCacheBetweenInterpreters() {
    Map<String, DataWeaveScript> cache = new HashMap<>();
    ModelInterpreterConfig config = new ModelInterpreterConfig.Builder().cache(cache).build();
    new ModelInterpreter(new DataWeaveScriptingEngine(), config).testConnection(RecordsConnector.CONNECTION, INFO);
    // Snapshot of what the first interpreter compiled into the shared map; the second interpreter,
    // built on the same config, must leave the map equal to it.
    Map<String, DataWeaveScript> compiled = new HashMap<>(cache);
    new ModelInterpreter(new DataWeaveScriptingEngine(), config).testConnection(RecordsConnector.CONNECTION, INFO);
    // Scripts are keyed by their DataWeave text, here the expression that connects with info and
    // validates the result.
    assertTrue(cache.containsKey("testConnection.validate(connection.connect(info))"));
    assertEquals(compiled, cache);
  }

  @Test
  void executesOperations() throws Exception {
    OperationResult<? extends AutoCloseable> result = interpreter.executeOperation(connection, RecordsConnector.GET_RECORD, Map.of("id", 2));
    // With a Connection, the value is a Content that must be closed; it gives the parsed record,
    // the raw JSON bytes, their content type and the transport attributes.
    try (Content content = (Content) result.getValue().orElseThrow()) {
      assertEquals(Map.of("id", 2, "name", "Grace"), content.get());
      assertEquals(Map.of("id", 2, "name", "Grace"), JSON.readValue(content.raw().orElseThrow(), Map.class));
      assertEquals("application/json", content.rawContentType().orElseThrow());
      assertEquals(Map.of("status", 200), content.getTransportAttributes().orElseThrow());
    }
    // The overload taking the connection model and info directly yields the record as a plain map.
    assertEquals(Map.of("id", 2, "name", "Grace"),
                 interpreter.executeOperation(RecordsConnector.CONNECTION, INFO, RecordsConnector.GET_RECORD, Map.of("id", 2))
                     .getValue().orElseThrow());
  }

  @Test
  void readsOperationErrors() throws Exception {
    // Id 9 is not among the records, so the operation returns an error instead of a value.
    ResultError error = interpreter.executeOperation(connection, RecordsConnector.GET_RECORD, Map.of("id", 9)).getError().orElseThrow();
    ResultError eager = copy(error);
    // The serialized copy must read the same as the live error: description, value, kind,
    // categories, the extra status field, and a cause one level deep.
    for (ResultError read : List.of(error, eager)) {
      assertEquals("No record 9", read.getDescription().orElseThrow());
      assertEquals(Map.of("id", 9), read.getValue());
      assertEquals("NOT_FOUND", read.getKind());
      assertEquals(Set.of("CLIENT"), read.getCategories());
      assertEquals(404, read.get("status").orElseThrow());
      ResultError cause = read.getCause().orElseThrow();
      assertEquals("Lookup found nothing", cause.getDescription().orElseThrow());
      assertEquals("LOOKUP", cause.getKind());
      assertEquals(Map.of("id", 9), cause.getValue());
      assertFalse(cause.getCause().isPresent());
    }
    // Only the live error can still be viewed as content; the copy's asContent is empty.
    assertFalse(eager.asContent().isPresent());
    assertEquals(Map.of("id", 9), error.asContent().orElseThrow().get());
  }

  @Test
  void executesPaginatedOperations() throws Exception {
    // Size 2 over three records gives a first page of ids 1 and 2, plus a next page.
    Page<?> page = (Page<?>) interpreter.executeOperation(connection, RecordsConnector.LIST_RECORDS, Map.of("size", 2))
        .getValue().orElseThrow();
    assertEquals(List.of(Map.of("id", 1, "name", "Ada"), Map.of("id", 2, "name", "Grace")), page.getItems());
    // The raw items iterate as one Content per item and throw once both have been taken.
    Iterator<Content> raw = ((LazyPage<?>) page).getRawItems();
    assertEquals(Map.of("id", 1, "name", "Ada"), raw.next().get());
    assertEquals("application/json", raw.next().rawContentType().orElseThrow());
    assertFalse(raw.hasNext());
    assertThrows(NoSuchElementException.class, raw::next);
    Serializable nextPage = page.getNextPage().orElseThrow();
    // The next page holds the args for the following call: the same size and an offset of 2, the
    // count already returned.
    assertEquals(Map.of("args", Map.of("size", 2, "offset", 2)), nextPage);

    // Serializing the live page yields an EagerPage with the same items and next page; the copy is
    // taken before the page is closed.
    EagerPage<?> eager = assertInstanceOf(EagerPage.class, copy(page));
    assertEquals(page.getItems(), eager.getItems());
    assertEquals(nextPage, eager.getNextPage().orElseThrow());
    page.close();

    // Passing the stored next page gives the remaining record, id 3, with no further page.
    Page<Object> last = interpreter.executeOperationNextPage(connection, RecordsConnector.LIST_RECORDS, nextPage).getValue().orElseThrow();
    assertEquals(List.of(Map.of("id", 3, "name", "Edsger")), last.getItems());
    assertFalse(last.getNextPage().isPresent());
    // Passing a next page to the non-paginated GET_RECORD throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
                 () -> interpreter.executeOperationNextPage(connection, RecordsConnector.GET_RECORD, nextPage));
  }

  @Test
  void pollsTriggers() throws Exception {
    BaseExecutableComponentModel<?> trigger = RecordsConnector.NEW_RECORDS;
    Serializable initial = interpreter.getInitialWatermark(connection, trigger, Map.of());
    // The initial watermark comes back as a string, like the watermarks in nextPoll below, while
    // an item's own watermark stays a number.
    assertEquals("0", initial);

    TriggerPage<? extends TriggerItem> first = interpreter.executeTrigger(connection, trigger, initial, Map.of("size", 2))
        .getValue().orElseThrow();
    TriggerItem item = first.getItems().get(1);
    assertEquals(Map.of("id", 2, "name", "Grace"), item.getValue());
    assertEquals(2, item.getWatermark());
    assertEquals("record-2", item.getIdentity());
    // A polled item also carries its content, closed here after its raw JSON is read.
    try (Content content = ((LazyTriggerItem) item).getContent()) {
      assertEquals(Map.of("id", 2, "name", "Grace"), JSON.readValue(content.raw().orElseThrow(), Map.class));
    }
    // After the first page, greatest is the highest item watermark seen, 2, and latest is the
    // watermark the poll started from, 0.
    assertEquals("2", first.getNextPoll().getGreatestWatermark());
    assertEquals("0", first.getNextPoll().getLatestWatermark());
    NextData nextData = first.getNextData();
    first.close();

    // The next page continues from nextData: it adds record 3, so greatest rises to 3 while latest
    // stays 0, and no page remains.
    TriggerPage<? extends TriggerItem> second = interpreter.executeTriggerNextPage(connection, trigger, nextData).getValue().orElseThrow();
    assertEquals(List.of("record-3"), second.getItems().stream().map(TriggerItem::getIdentity).toList());
    assertEquals("3", second.getNextPoll().getGreatestWatermark());
    assertEquals("0", second.getNextPoll().getLatestWatermark());
    assertFalse(second.getNextData().getNextPage().isPresent());

    // Comparison gives only the sign: -1 when the first watermark is lower, and 0 when they are
    // equal.
    assertEquals(-1, interpreter.executeTriggerCompareWatermark(trigger, 2, 3));
    assertEquals(0, interpreter.executeTriggerCompareWatermark(trigger, 3, 3));
  }

  @Test
  void runsValueProviders() {
    List<ProvidedValue> values = interpreter.executeValueProvider(connection, RecordsConnector.RECORD_IDS, Map.of())
        .getValue().orElseThrow().getItems();
    // Provided values are the ids as strings, and the display names are the record names.
    assertEquals(List.of("1", "2", "3"), values.stream().map(ProvidedValue::getValue).toList());
    assertEquals("Grace", values.get(1).getDisplayName());

    Page<ProvidedValue> first = interpreter.executeValueProvider(connection, RecordsConnector.RECORD_ID_PAGES, Map.of("size", 2))
        .getValue().orElseThrow();
    assertEquals(List.of("Ada", "Grace"), first.getItems().stream().map(ProvidedValue::getDisplayName).toList());
    // Size 2 gives the first two values; the next page gives the last one and no page after it.
    Page<ProvidedValue> second = interpreter.executeValueProviderNextPage(connection, RecordsConnector.RECORD_ID_PAGES,
                                                                          first.getNextPage().orElseThrow())
        .getValue().orElseThrow();
    assertEquals(List.of("3"), second.getItems().stream().map(ProvidedValue::getValue).toList());
    assertFalse(second.getNextPage().isPresent());
  }

  @Test
  void runsMetadataProviders() {
    ObjectType type = (ObjectType) interpreter.executeMetadataProvider(connection, RecordsConnector.RECORD_TYPE, Map.of())
        .getValue().orElseThrow();
    // The metadata type is an object with three properties: id typed Number, and owner itself an
    // object.
    assertInstanceOf(NumberType.class, type.getProperties().stream()
        .filter(p -> p.getKey().getName().equals("id")).findFirst().orElseThrow().getValue());
    assertInstanceOf(ObjectType.class, TypeUtils.getObjectPropertyType(type, "owner").orElseThrow());
    assertEquals(3, type.getProperties().size());
  }

  /**
   * Round-trips a value through Java serialization to get what a deserialized reader sees; any
   * non-serializable part throws, and the cast is unchecked, so a wrong type shows up only where
   * the result is used.
   */
  @SuppressWarnings("unchecked")
  static <T> T copy(Serializable value) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    }
    return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }
}
