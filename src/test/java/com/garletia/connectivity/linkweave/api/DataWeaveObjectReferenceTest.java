/*
 * Checks how a DataWeaveObjectReference reads a connector value through its declared type.
 * Properties are looked up through the reference and across the intersection of two object types,
 * and Null-typed or undeclared names come back absent. A missing or non-object property raises an
 * InvalidConnectorException whose location points into the TYPE text. One test hands the
 * reference's path to a ModelInterpreter to show the engine resolves it to the same value.
 */
package com.garletia.connectivity.linkweave.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.connectivity.linkweave.api.interpreter.ModelInterpreter;
import com.garletia.connectivity.linkweave.api.loader.InvalidConnectorException;
import com.garletia.connectivity.linkweave.api.model.connection.TestConnectionModel;

import java.util.List;
import java.util.Map;

import example.RecordsConnector;
import org.junit.jupiter.api.Test;
import org.mule.weave.v2.api.tooling.ts.AnyType;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.api.tooling.ts.SimpleReferenceType;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;
import org.mule.weave.v2.ts.TypeType;

class DataWeaveObjectReferenceTest {

  /**
   * The offsets asserted below are indexes into this text: "connect" starts at 1, after the
   * opening brace, and the first "Any" starts at 10.
   */
  private static final String TYPE =
      "{connect: Any, owner: Null} & {testConnection: {validate: Any}, extensions: Any, missing?: String}";
  private final DataWeaveScriptingEngine engine = new DataWeaveScriptingEngine();
  /**
   * The inferred type is wrapped in a reference with no location of its own, so each lookup below
   * goes through the reference first and then through the intersection.
   */
  private final DataWeaveObjectReference connection = new DataWeaveObjectReference(
      "example::RecordsConnector::connection",
      new SimpleReferenceType(((TypeType) engine.inferTypeOf(TYPE).get()).getType(), null),
      RecordsConnector.connection);

  @Test
  void readsPropertiesThroughReferencesAndIntersections() {
    DataWeaveReference<?> connect = connection.requireProperty("connect");
    assertInstanceOf(AnyType.class, connect.getType());
    assertEquals(RecordsConnector.connection.get("connect"), connect.getValue());
    // owner is declared Null, and the test expects it to read as absent, the same as a name the
    // type never declares.
    assertFalse(connection.getProperty("owner").isPresent());
    assertFalse(connection.getProperty("undeclared").isPresent());
    // Besides owner, the optional missing property is left out too; sorting keeps the check
    // independent of the order in which properties() streams the entries.
    assertEquals(List.of("connect", "extensions", "testConnection"),
                 connection.properties().map(Map.Entry::getKey).sorted().toList());
    assertEquals(TYPE.indexOf("connect"), connection.getPropertyLocation("connect").getStartOffset());
  }

  @Test
  void givesObjectPropertiesAPathTheEngineResolves() {
    DataWeaveObjectReference testConnection = connection.requireObjectProperty("testConnection");
    assertEquals(RecordsConnector.connection.get("testConnection"), testConnection.getValue());
    assertTrue(new ModelInterpreter(engine).testConnection(new TestConnectionModel(testConnection.getPath()),
                                                           RecordsConnector.CONNECTION, Map.of("records", List.of(1)))
        .isValid());
  }

  @Test
  void locatesMissingAndWronglyTypedProperties() {
    InvalidConnectorException missing = assertThrows(InvalidConnectorException.class,
                                                     () -> connection.requireObjectProperty("missing"));
    assertEquals("A required property 'missing' is missing.", missing.getMessage());
    // The expected end offset is where the "Any" typing extensions ends, the property written just
    // before missing: the index of that "Any" plus its three characters.
    assertEquals(TYPE.indexOf("Any, missing") + 3, missing.getLocation().getEndOffset());
    InvalidConnectorException notObject = assertThrows(InvalidConnectorException.class,
                                                       () -> connection.getObjectProperty("connect"));
    assertEquals("The property 'connect' was expected to be an object, but it's a AnyType instead.", notObject.getMessage());
    // Here the location is that of connect's own Any type, at offset 10.
    assertEquals(TYPE.indexOf("Any"), notObject.getLocation().getStartOffset());
  }
}
