/*
 * Wraps a DataWeave object type and the Java map holding its value, and navigates it one property
 * at a time. Each lookup asks TypeUtils for the declared type of the property. It then wraps the
 * map entry under that name in a child reference whose path extends this one. Missing required
 * properties raise InvalidConnectorException at a location drawn from the properties that are
 * present.
 */
package com.garletia.connectivity.linkweave.api;

import com.garletia.connectivity.linkweave.api.loader.InvalidConnectorException;
import com.garletia.connectivity.linkweave.api.loader.TypeUtils;
import com.garletia.connectivity.linkweave.api.model.ModelReferenceOperations;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.api.tooling.location.Location;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.api.tooling.ts.IntersectionType;
import org.mule.weave.v2.api.tooling.ts.NullType;
import org.mule.weave.v2.api.tooling.ts.ObjectType;
import org.mule.weave.v2.api.tooling.ts.SimpleReferenceType;

/**
 * Object type specific reference with utilities to navigate the objects
 */
public class DataWeaveObjectReference extends DataWeaveReference<Map<?, ?>> {

  public DataWeaveObjectReference(String path, DWType type, Map<?, ?> value) {
    super(path, type, value);
  }

  /**
   * Empty when the type declares no such property, when the declared type is NullType, or when the
   * map holds no value for it; a null value gives empty in every branch of create.
   */
  public Optional<DataWeaveReference<?>> getProperty(final String propertyName) {
    return TypeUtils.getObjectPropertyType(getType(), propertyName)
        .flatMap(propertyType -> create(getValue().get(propertyName), propertyType,
                                        ModelReferenceOperations.innerFieldReference(getPath(), propertyName)));
  }

  public DataWeaveReference<?> requireProperty(String propertyName) {
    return getProperty(propertyName)
        .orElseThrow(() -> new InvalidConnectorException("A required property '" + propertyName + "' is missing.",
                                                         lastLocation()));
  }

  /**
   * A Map value becomes an object reference whatever its declared type, so a map under a
   * non-object type can still be navigated; any other non-null value becomes a plain reference.
   */
  private static Optional<DataWeaveReference<?>> create(@Nullable Object value, DWType propertyType, String propertyPath) {
    if (propertyType instanceof NullType) {
      return Optional.empty();
    } else if (value instanceof Map<?, ?> || value == null && isObjectType(propertyType)) {
      return value == null ? Optional.empty()
          : Optional.of(new DataWeaveObjectReference(propertyPath, propertyType, (Map<?, ?>) value));
    } else {
      return value == null ? Optional.empty() : Optional.of(new DataWeaveReference<>(propertyPath, propertyType, value));
    }
  }

  public Optional<DataWeaveObjectReference> getObjectProperty(String propertyName) {
    return getProperty(propertyName)
        .map(property -> {
          // A property that is present but is not an object is an error, not empty; the message
          // names the Java class of its DataWeave type.
          if (!(property instanceof DataWeaveObjectReference)) {
            throw new InvalidConnectorException(
                                                "The property '" + propertyName + "' was expected to be an object, but it's a "
                                                    + property.getType().getClass().getSimpleName() + " instead.",
                                                property.getType().getLocation());
          }

          return (DataWeaveObjectReference) property;
        });
  }

  public DataWeaveObjectReference requireObjectProperty(String propertyName) {
    return getObjectProperty(propertyName)
        .orElseThrow(() -> new InvalidConnectorException("A required property '" + propertyName + "' is missing.",
                                                         lastLocation()));
  }

  /**
   * Follows SimpleReferenceType chains recursively, so a reference to a reference to an ObjectType
   * also counts as an object type.
   */
  private static boolean isObjectType(DWType propertyType) {
    return propertyType instanceof ObjectType
        || propertyType instanceof IntersectionType
        || (propertyType instanceof SimpleReferenceType && isObjectType(TypeUtils.resolveReferenceType(propertyType)));
  }

  public void forEachProperty(BiConsumer<String, DataWeaveReference<?>> code) {
    properties().forEach(e -> code.accept(e.getKey(), e.getValue()));
  }

  /**
   * Keys are turned to strings with toString and passed through getProperty, so keys with no
   * declared type or with a null value are dropped from the stream.
   */
  public Stream<Map.Entry<String, ? extends DataWeaveReference<?>>> properties() {
    return getValue().keySet().stream()
        .flatMap(o -> getProperty(o.toString()).map(p -> Map.entry(o.toString(), p)).stream());
  }

  public Location getPropertyLocation(String propertyName) {
    // Throws NoSuchElementException from orElseThrow when the type declares no property of that
    // name.
    return TypeUtils.getObjectProperty(getType(), propertyName)
        .map(p -> p.getKey().getLocation())
        .orElseThrow();
  }

  /**
   * Gathers the type locations of the properties that are present and lets
   * InvalidConnectorException.lastLocation choose one; gives null when it finds none.
   */
  private @Nullable Location lastLocation() {
    return InvalidConnectorException.lastLocation(properties()
        .map(p -> p.getValue().getType().getLocation())
        .toList())
            .orElse(null);
  }
}
