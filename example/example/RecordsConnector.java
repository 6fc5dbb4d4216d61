/*
 * Serves a connector over the list of records in the connection info. The lower-case maps hold
 * component values, which are functions under keys such as "executor" and "validate"; models
 * locate them by references made of MODULE plus a field path, and the upper-case fields are those
 * models. The executors that read records take their parameters in args[0] and the connection info
 * in their last argument. They return {success, value} or {success: false, error}, and the
 * paginated ones build their value through page().
 */
package example;

import com.garletia.connectivity.linkweave.api.model.BaseExecutableComponentModel;
import com.garletia.connectivity.linkweave.api.model.connection.ConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.HttpAuthenticationType;
import com.garletia.connectivity.linkweave.api.model.connection.TestConnectionModel;
import com.garletia.connectivity.linkweave.api.model.provider.MetadataProviderModel;
import com.garletia.connectivity.linkweave.api.model.provider.ValueProviderModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.mule.weave.v2.runtime.DataWeaveFunction;
import org.mule.weave.v2.runtime.ValueWithMetadata;
import org.mule.weave.v2.runtime.Values;

/**
 * A connector written for the DataWeave stand-in, over the records given in the connection info as
 * {@code {username, records: [{id, name}]}}. Its lower-case public static fields hold the values of
 * its models, which the engine resolves by the model references {@code example::RecordsConnector::field};
 * its upper-case ones are the models that a caller hands to the interpreter.
 */
public class RecordsConnector {

  /**
   * A reference is this prefix plus a field name, optionally followed by a path into it, as in
   * "connection.testConnection"; renaming a field means changing its string too.
   */
  private static final String MODULE = "example::RecordsConnector::";

  /**
   * connect hands back the info unchanged; extensions reports the record count, 3 in Example;
   * validate fails with error EMPTY only when the list is empty.
   */
  public static final Map<String, Object> connection = Map.of(
      "connect", (DataWeaveFunction) args -> args[0],
      "extensions", (DataWeaveFunction) args -> List.of(Map.of("name", "records", "size", records(args[0]).size())),
      "testConnection", Map.of("validate", (DataWeaveFunction) args -> records(args[0]).isEmpty()
          ? Map.of("isValid", false, "message", "No records", "error", "EMPTY")
          : Map.of("isValid", true)));

  public static final Map<String, Object> hasUser = Map.of("validate", (DataWeaveFunction) args -> Map.of(
      "isValid", Values.select(args[0], "username") != null));

  /**
   * {id} gives the record, with its raw JSON and transport attributes; an unknown id fails.
   */
  public static final Map<String, Object> getRecord = Map.of("executor", (DataWeaveFunction) args -> {
    // Ids are compared with equals on boxed values, so an id given as a Long 2 would not match a
    // record's Integer 2.
    Object id = Values.select(args[0], "id");
    // The failure's cause carries no value of its own; EagerResultError.getCause fills one in from
    // its parent error.
    return records(args[1]).stream().filter(record -> record.get("id").equals(id)).findFirst()
        .<Object>map(record -> Map.of("success", true, "value", new ValueWithMetadata(record, Map.of(
            "mimeType", "application/json",
            "raw", ((String) Values.write(record, "application/json")).getBytes(),
            "transportAttributes", Map.of("status", 200)))))
        .orElse(Map.of("success", false, "error", Map.of(
            "description", "No record " + id, "value", Map.of("id", id), "kind", "NOT_FOUND", "categories", List.of("CLIENT"),
            "status", 404, "cause", Map.of("description", "Lookup found nothing", "kind", "LOOKUP", "categories", List.of()))));
  });

  /**
   * {size, offset?} gives a page of records.
   */
  public static final Map<String, Object> listRecords = Map.of("executor", (DataWeaveFunction) args -> Map.of(
      "success", true, "value", page(records(args[1]), args[0], record -> record)));

  /**
   * Polls the records whose id is above the watermark, {size} at a time.
   */
  public static final Map<String, Object> newRecords = Map.of(
      "executor", (DataWeaveFunction) args -> {
        // Only ids strictly above the watermark are kept, so the record whose id equals it is not
        // polled again.
        int watermark = ((Number) args[1]).intValue();
        List<Map<?, ?>> newer = records(args[2]).stream()
            .filter(record -> ((Number) record.get("id")).intValue() > watermark).toList();
        // Each item's watermark is its id and its identity is "record-" plus the id, so record 3
        // becomes identity record-3 with watermark 3.
        return Map.of("success", true, "value", page(newer, args[0], record -> Map.of(
            "value", record, "watermark", record.get("id"), "identity", "record-" + record.get("id"))));
      },
      "initialWatermark", (DataWeaveFunction) args -> 0,
      "watermarkCompareTo", (DataWeaveFunction) args -> Integer.compare(((Number) args[0]).intValue(),
                                                                        ((Number) args[1]).intValue()));

  /**
   * Gives every record at once, as RECORD_IDS is not paginated; recordIdPages pages the same items
   * for RECORD_ID_PAGES.
   */
  public static final Map<String, Object> recordIds = Map.of("executor", (DataWeaveFunction) args -> Map.of(
      "success", true, "value", records(args[1]).stream().map(RecordsConnector::providedValue).toList()));

  public static final Map<String, Object> recordIdPages = Map.of("executor", (DataWeaveFunction) args -> Map.of(
      "success", true, "value", page(records(args[1]), args[0], RecordsConnector::providedValue)));

  public static final Map<String, Object> recordType = Map.of("executor", (DataWeaveFunction) args -> Map.of(
      "success", true, "value", Map.of("id", "Number", "name", "String", "owner", Map.of("username", "String"))));

  /**
   * HAS_USER is not the provider's test; CONNECTION points at the testConnection entry inside the
   * connection map.
   */
  public static final TestConnectionModel HAS_USER = new TestConnectionModel(MODULE + "hasUser");
  public static final ConnectionProviderModel CONNECTION = new ConnectionProviderModel(
      "records", MODULE + "connection", new HttpAuthenticationType("basic"),
      new TestConnectionModel(MODULE + "connection.testConnection"));
  /**
   * GET_RECORD yields a single value, while LIST_RECORDS and NEW_RECORDS are flagged paginated to
   * match executors that return page() results.
   */
  public static final BaseExecutableComponentModel<Map<String, Object>> GET_RECORD =
      new BaseExecutableComponentModel<>("getRecord", MODULE + "getRecord", false);
  public static final BaseExecutableComponentModel<Map<String, Object>> LIST_RECORDS =
      new BaseExecutableComponentModel<>("listRecords", MODULE + "listRecords", true);
  public static final BaseExecutableComponentModel<Map<String, Object>> NEW_RECORDS =
      new BaseExecutableComponentModel<>("newRecords", MODULE + "newRecords", true);
  public static final ValueProviderModel RECORD_IDS = new ValueProviderModel(MODULE + "recordIds", false);
  public static final ValueProviderModel RECORD_ID_PAGES = new ValueProviderModel(MODULE + "recordIdPages", true);
  public static final MetadataProviderModel RECORD_TYPE = new MetadataProviderModel(MODULE + "recordType");

  private static List<Map<?, ?>> records(Object connection) {
    return (List<Map<?, ?>>) Values.select(connection, "records");
  }

  /**
   * The id becomes a string because ProvidedValue.fromData casts value to String, and it casts the
   * name the same way.
   */
  private static Map<String, Object> providedValue(Map<?, ?> record) {
    return Map.of("value", String.valueOf(record.get("id")), "displayName", record.get("name"));
  }

  /**
   * {items, nextPage?} of {size} items from {offset}, the next page's args being the parameters with
   * the next offset.
   */
  private static Map<String, Object> page(List<Map<?, ?>> all, Object parameters, Function<Map<?, ?>, Object> item) {
    int size = ((Number) Values.select(parameters, "size")).intValue();
    Object offsetValue = Values.select(parameters, "offset");
    int offset = offsetValue == null ? 0 : ((Number) offsetValue).intValue();
    Map<String, Object> page = new LinkedHashMap<>();
    // skip and limit clamp to the list, so an offset past its end gives empty items rather than
    // failing.
    page.put("items", all.stream().skip(offset).limit(size).map(item).toList());
    // nextPage appears only while records remain: with three records and size 2, offset 0 gives
    // next offset 2, and offset 2 gives none since 4 is not below 3.
    if (offset + size < all.size()) {
      // Copies the parameters so size and any other entries carry into the next page while the
      // caller's map is left as it was; parameters must be a Map.
      Map<Object, Object> args = new LinkedHashMap<>((Map<?, ?>) parameters);
      args.put("offset", offset + size);
      page.put("nextPage", Map.of("args", args));
    }
    return page;
  }
}
