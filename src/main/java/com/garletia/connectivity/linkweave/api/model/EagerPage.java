package com.garletia.connectivity.linkweave.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A page whose items are all read.
 *
 * @param <T> the type of the items
 */
public class EagerPage<T> implements Page<T> {

  private static final long serialVersionUID = 1L;
  private final ArrayList<T> items;
  private final @Nullable Serializable nextPage;

  public EagerPage(List<T> items, @Nullable Serializable nextPage) {
    this.items = new ArrayList<>(items);
    this.nextPage = nextPage;
  }

  @Override
  public List<T> getItems() {
    return items;
  }

  @Override
  public Optional<Serializable> getNextPage() {
    return Optional.ofNullable(nextPage);
  }

  @Override
  public void close() {}

  public static <T> Factory<T> factory() {
    return new Factory<>();
  }

  /**
   * Builds eager pages from the values that a connector gives.
   *
   * @param <T> the type of the items
   */
  public static class Factory<T> {

    /**
     * A paginated value is {@code {items, nextPage}}; any other is the plain list of items.
     */
    public Function<Object, EagerPage<T>> getBuilderFunction(boolean paginated, Function<Object, ? extends T> itemMapper) {
      return value -> {
        Object items = paginated ? ((Map<?, ?>) value).get("items") : value;
        return new EagerPage<>(((List<?>) items).stream().<T>map(itemMapper).collect(Collectors.toList()),
                               paginated ? (Serializable) ((Map<?, ?>) value).get("nextPage") : null);
      };
    }
  }
}
