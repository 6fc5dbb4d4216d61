package com.garletia.connectivity.linkweave.api.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.mule.weave.v2.api.tooling.location.Location;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.api.tooling.ts.IntersectionType;
import org.mule.weave.v2.api.tooling.ts.KeyType;
import org.mule.weave.v2.api.tooling.ts.KeyValuePairType;
import org.mule.weave.v2.api.tooling.ts.ObjectType;
import org.mule.weave.v2.api.tooling.ts.SimpleReferenceType;

/**
 * Utilities to read DataWeave types.
 */
public final class TypeUtils {

  private TypeUtils() {}

  /**
   * Follows a chain of references to the type they name; any other type is returned as it is.
   */
  public static DWType resolveReferenceType(DWType type) {
    return type instanceof SimpleReferenceType
        ? resolveReferenceType(((SimpleReferenceType) type).getReferencedType())
        : type;
  }

  /**
   * The property of an object type, looking through references and into the members of an
   * intersection, the first that declares it.
   */
  public static Optional<KeyValuePairType> getObjectProperty(DWType type, String propertyName) {
    DWType resolved = resolveReferenceType(type);
    if (resolved instanceof ObjectType) {
      return ((ObjectType) resolved).getProperties().stream()
          .filter(property -> property.getKey().getName().equals(propertyName))
          .findFirst();
    } else if (resolved instanceof IntersectionType) {
      return ((IntersectionType) resolved).getOf().stream()
          .flatMap(member -> getObjectProperty(member, propertyName).stream())
          .findFirst();
    }
    return Optional.empty();
  }

  public static Optional<DWType> getObjectPropertyType(DWType type, String propertyName) {
    return getObjectProperty(type, propertyName).map(KeyValuePairType::getValue);
  }

  /**
   * The object type that a map describes: each field is a type expression, resolved by the given
   * function, or a nested map of the same form. Its keys take the locations of their types; the
   * object, written nowhere, is located at offset 0.
   */
  public static ObjectType resolveWeaveType(Function<String, DWType> typeResolver, Map<?, ?> fields) {
    List<KeyValuePairType> properties = new ArrayList<>();
    fields.forEach((key, value) -> {
      DWType type = value instanceof Map ? resolveWeaveType(typeResolver, (Map<?, ?>) value)
          : typeResolver.apply((String) value);
      properties.add(new KeyValuePairType(new KeyType(key.toString(), type.getLocation()), type, false));
    });
    return new ObjectType(properties, new Location(0, 0));
  }
}
