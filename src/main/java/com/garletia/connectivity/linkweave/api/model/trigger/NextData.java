package com.garletia.connectivity.linkweave.api.model.trigger;

import java.io.Serializable;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * What the next page of a poll is fetched with: its watermarks and the serialized next page.
 */
public class NextData implements Serializable {

  private static final long serialVersionUID = 1L;
  private final NextPoll nextPoll;
  private final @Nullable Serializable nextPage;

  public NextData(NextPoll nextPoll, @Nullable Serializable nextPage) {
    this.nextPoll = nextPoll;
    this.nextPage = nextPage;
  }

  public NextPoll getNextPoll() {
    return nextPoll;
  }

  /**
   * @return the next page, or empty after the last one.
   */
  public Optional<Serializable> getNextPage() {
    return Optional.ofNullable(nextPage);
  }
}
