/*
 * Runs a ModelInterpreter over each kind of component that RecordsConnector declares and prints
 * each result: a connection test, one record fetched and one lookup failing, a list read over two
 * pages, a trigger polled from its initial watermark over two pages, a value provider and a
 * metadata provider. Every result is unwrapped with orElseThrow, so a missing value or a missing
 * error stops the run with an exception. The later page calls depend on data read from the earlier
 * pages before try-with-resources closes them.
 */
package example;

import com.garletia.connectivity.linkweave.api.interpreter.Connection;
import com.garletia.connectivity.linkweave.api.interpreter.Content;
import com.garletia.connectivity.linkweave.api.interpreter.ModelInterpreter;
import com.garletia.connectivity.linkweave.api.model.Page;
import com.garletia.connectivity.linkweave.api.model.provider.ProvidedValue;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerItem;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerPage;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mule.weave.v2.api.tooling.ts.ObjectType;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;

/**
 * Runs each job of the interpreter on {@link RecordsConnector}, printing what comes back.
 */
public class Example {

  public static void main(String[] args) {
    ModelInterpreter interpreter = new ModelInterpreter(new DataWeaveScriptingEngine());
    // The three records, ids 1 to 3, are what every connector function reads back through the
    // "records" field, and the page traces below assume this count.
    Connection<?> connection = Connection.of(RecordsConnector.CONNECTION, Map.of("username", "ada", "records", List.of(
        Map.of("id", 1, "name", "Ada"), Map.of("id", 2, "name", "Grace"), Map.of("id", 3, "name", "Edsger"))));
    System.out.println("connection: " + connection);
    System.out.println("test connection valid: "
        + interpreter.testConnection(RecordsConnector.CONNECTION, connection.getInfo()).isValid());

    try (Content record = (Content) interpreter.executeOperation(connection, RecordsConnector.GET_RECORD, Map.of("id", 2))
        .getValue().orElseThrow()) {
      System.out.println("getRecord: " + record.get() + " as " + record.rawContentType().orElse(null));
    }
    // Id 9 matches none of the three records, so the connector takes its NOT_FOUND branch, whose
    // description is "No record 9"; getError().orElseThrow() throws if the call succeeds instead.
    System.out.println("getRecord 9 fails: " + interpreter.executeOperation(connection, RecordsConnector.GET_RECORD,
        Map.of("id", 9)).getError().orElseThrow().getDescription().orElse(null));

    Serializable nextPage;
    // With size 2 and no offset, the connector's page() gives records 1 and 2 and, as 0 + 2 is
    // below 3, next-page args {size: 2, offset: 2}.
    try (Page<?> page = (Page<?>) interpreter.executeOperation(connection, RecordsConnector.LIST_RECORDS, Map.of("size", 2))
        .getValue().orElseThrow()) {
      System.out.println("listRecords: " + page.getItems() + ", next page " + page.getNextPage().orElse(null));
      // The token is read inside the block, before the page closes; orElseThrow throws if this
      // page was the last.
      nextPage = page.getNextPage().orElseThrow();
    }
    try (Page<Object> page = interpreter.executeOperationNextPage(connection, RecordsConnector.LIST_RECORDS, nextPage)
        .getValue().orElseThrow()) {
      System.out.println("listRecords next page: " + page.getItems());
    }

    // The connector's initial watermark is 0 and every id is above it, so the first poll sees all
    // three records, two per page.
    Serializable watermark = interpreter.getInitialWatermark(connection, RecordsConnector.NEW_RECORDS, Map.of());
    try (TriggerPage<? extends TriggerItem> poll = interpreter.executeTrigger(connection, RecordsConnector.NEW_RECORDS,
        watermark, Map.of("size", 2)).getValue().orElseThrow()) {
      poll.getItems().forEach(item -> System.out.println("polled " + item.getIdentity() + ": " + item.getValue()));
      try (TriggerPage<? extends TriggerItem> next = interpreter.executeTriggerNextPage(connection,
          RecordsConnector.NEW_RECORDS, poll.getNextData()).getValue().orElseThrow()) {
        next.getItems().forEach(item -> System.out.println("polled " + item.getIdentity() + ": " + item.getValue()));
        System.out.println("next poll from watermark " + next.getNextPoll().getGreatestWatermark());
      }
    }

    for (ProvidedValue value : interpreter.executeValueProvider(connection, RecordsConnector.RECORD_IDS, Map.of())
        .getValue().orElseThrow().getItems()) {
      System.out.println("value " + value.getValue() + ": " + value.getDisplayName());
    }
    ObjectType recordType = (ObjectType) interpreter.executeMetadataProvider(connection, RecordsConnector.RECORD_TYPE,
        Map.of()).getValue().orElseThrow();
    recordType.getProperties().forEach(property -> System.out.println(
        "recordType." + property.getKey().getName() + ": " + property.getValue().getClass().getSimpleName()));
  }
}
