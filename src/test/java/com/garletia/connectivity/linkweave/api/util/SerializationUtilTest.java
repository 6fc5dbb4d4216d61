/*
 * Checks that the reader and writer settings of ModelInterpreterConfig drive SerializationUtil. A
 * JSON reader turns JSON text into operation parameters, and a JSON writer turns a map into
 * compact JSON text. With neither set, read and write both hand back values equal to their Java
 * input.
 */
package com.garletia.connectivity.linkweave.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garletia.connectivity.linkweave.api.interpreter.Connection;
import com.garletia.connectivity.linkweave.api.interpreter.Content;
import com.garletia.connectivity.linkweave.api.interpreter.ModelInterpreter;
import com.garletia.connectivity.linkweave.api.interpreter.ModelInterpreterConfig;
import com.garletia.connectivity.linkweave.api.interpreter.ReaderWriterConfig;

import java.util.List;
import java.util.Map;

import example.RecordsConnector;
import org.junit.jupiter.api.Test;
import org.mule.weave.v2.runtime.DataWeaveScriptingEngine;

class SerializationUtilTest {

  private static final ReaderWriterConfig JSON = new ReaderWriterConfig("application/json", Map.of());

  @Test
  void readsParametersWithTheConfiguredReader() {
    ModelInterpreter interpreter = interpreter(new ModelInterpreterConfig.Builder().readerConfig(JSON));
    Connection<?> connection = Connection.of(RecordsConnector.CONNECTION,
                                             Map.of("records", List.of(Map.of("id", 7, "name", "Barbara"))));
    // The JSON text becomes a map with id 7, which the operation takes as its parameters to find
    // the connection's single record.
    Object parameters = interpreter.getSerializationUtil().read("{\"id\": 7}");
    try (Content record = (Content) interpreter.executeOperation(connection, RecordsConnector.GET_RECORD, parameters)
        .getValue().orElseThrow()) {
      assertEquals(Map.of("id", 7, "name", "Barbara"), record.get());
    }
  }

  @Test
  void writesWithTheConfiguredWriter() {
    SerializationUtil json = interpreter(new ModelInterpreterConfig.Builder().writerConfig(JSON)).getSerializationUtil();
    // The JSON writer, with no properties, produces compact JSON with no spaces.
    assertEquals("{\"ids\":[7]}", json.write(Map.of("ids", List.of(7))));
  }

  @Test
  void passesJavaValuesThroughByDefault() {
    SerializationUtil java = new ModelInterpreter(new DataWeaveScriptingEngine()).getSerializationUtil();
    // With no reader or writer configured, a map comes back equal from both read and write.
    assertEquals(Map.of("id", 7), java.read(Map.of("id", 7)));
    assertEquals(Map.of("id", 7), java.write(Map.of("id", 7)));
  }

  private static ModelInterpreter interpreter(ModelInterpreterConfig.Builder config) {
    return new ModelInterpreter(new DataWeaveScriptingEngine(), config.build());
  }
}
