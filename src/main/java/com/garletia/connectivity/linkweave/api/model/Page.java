package com.garletia.connectivity.linkweave.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * A page of items, and what is needed to fetch the next one.
 *
 * @param <T> the type of the items
 */
public interface Page<T> extends AutoCloseable, Serializable {

  List<T> getItems();

  /**
   * @return the data to fetch the next page with, or empty on the last page.
   */
  Optional<Serializable> getNextPage();

  @Override
  void close();
}
