// Stand-in for the DataWeave engine's values: plain Java values (Map, List, String, Number,
// Boolean, null, DataWeaveFunction) and ValueWithMetadata holders, selected, called, coerced,
// read and written as the engine stand-in and the Runtime module stand-in need.
package org.mule.weave.v2.runtime;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class Values {

  private static final ObjectMapper JSON = new ObjectMapper();

  private Values() {}

  /**
   * The value without its metadata.
   */
  public static Object unwrap(Object value) {
    return value instanceof ValueWithMetadata ? ((ValueWithMetadata) value).getValue() : value;
  }

  static Map<?, ?> metadata(Object value) {
    return value instanceof ValueWithMetadata ? ((ValueWithMetadata) value).getMetadata() : Map.of();
  }

  static Object withMetadata(Object value, Object metadata) {
    Map<Object, Object> all = new LinkedHashMap<>(metadata(value));
    all.putAll((Map<?, ?>) unwrap(metadata));
    return new ValueWithMetadata(unwrap(value), all);
  }

  /**
   * A field of an object or an item of an array; null on null, on a missing key and on any other
   * value.
   */
  public static Object select(Object value, Object key) {
    Object target = unwrap(value);
    if (target instanceof Map) {
      return ((Map<?, ?>) target).get(key);
    } else if (target instanceof List && key instanceof Number) {
      List<?> list = (List<?>) target;
      int index = ((Number) key).intValue();
      // A negative index gives null here, while DataWeave counts it from the end, so [1, 2, 3][-1]
      // is 3.
      return index >= 0 && index < list.size() ? list.get(index) : null;
    }
    // A field name selected on an array gives null here, while DataWeave applies the selector to
    // each object in the array and collects the results.
    return null;
  }

  public static Object call(Object function, Object... args) {
    if (!(unwrap(function) instanceof DataWeaveFunction)) {
      throw new IllegalArgumentException("Not a function: " + function);
    }
    return ((DataWeaveFunction) unwrap(function)).call(args);
  }

  /**
   * The public static method of a module class as a function, or else its public static field.
   */
  static Object member(String className, String name) {
    try {
      Class<?> module = Class.forName(className);
      for (Method method : module.getMethods()) {
        if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
          return (DataWeaveFunction) args -> invoke(method, args);
        }
      }
      return module.getField(name).get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Unable to resolve " + className + "::" + name, e);
    }
  }

  private static Object invoke(Method method, Object[] args) {
    try {
      return method.invoke(null, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object sizeOf(Object value) {
    Object target = unwrap(value);
    return target instanceof Map ? ((Map<?, ?>) target).size()
        : target instanceof String ? ((String) target).length() : ((Collection<?>) target).size();
  }

  static Object minus(Object object, Object keys) {
    Map<Object, Object> rest = new LinkedHashMap<>((Map<?, ?>) unwrap(object));
    ((List<?>) unwrap(keys)).forEach(rest::remove);
    return rest;
  }

  static Object as(Object value, String type) {
    Object target = unwrap(value);
    if (type.equals("Binary") && (target instanceof String || target instanceof byte[])) {
      return target instanceof String ? ((String) target).getBytes(UTF_8) : target;
    }
    throw new IllegalArgumentException("Cannot coerce " + target + " to " + type);
  }

  /**
   * application/java gives the Java value, metadata dropped and Binary as an InputStream;
   * application/json and text/plain give text.
   */
  public static Object write(Object value, String mimeType) {
    switch (mimeType) {
      case "application/java":
        return toJava(value, true);
      case "application/json":
        try {
          return JSON.writeValueAsString(toJava(value, false));
        } catch (JsonProcessingException e) {
          throw new IllegalArgumentException("Cannot write " + value + " as JSON", e);
        }
      case "text/plain":
        return String.valueOf(unwrap(value));
      default:
        // Only these three formats are written here, while the real engine also writes formats
        // such as application/xml and application/csv, which throw an IllegalArgumentException in
        // this stub.
        throw new IllegalArgumentException("Unsupported mime type to write: " + mimeType);
    }
  }

  /**
   * application/java takes the value as it is; application/json and text/plain read text or Binary.
   */
  public static Object read(Object value, String mimeType) {
    switch (mimeType) {
      case "application/java":
        return value;
      case "application/json":
        try {
          return JSON.readValue(text(value), Object.class);
        } catch (JsonProcessingException e) {
          throw new IllegalArgumentException("Cannot read " + value + " as JSON", e);
        }
      case "text/plain":
        return text(value);
      default:
        // Reading has the same limit to three formats as writing.
        throw new IllegalArgumentException("Unsupported mime type to read: " + mimeType);
    }
  }

  private static String text(Object value) {
    Object target = unwrap(value);
    return target instanceof byte[] ? new String((byte[]) target, UTF_8) : (String) target;
  }

  private static Object toJava(Object value, boolean streams) {
    Object target = unwrap(value);
    if (target instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ((Map<?, ?>) target).forEach((key, item) -> map.put(key, toJava(item, streams)));
      return map;
    } else if (target instanceof List) {
      List<Object> list = new ArrayList<>();
      ((List<?>) target).forEach(item -> list.add(toJava(item, streams)));
      return list;
    }
    return streams && target instanceof byte[] ? new ByteArrayInputStream((byte[]) target) : target;
  }
}
