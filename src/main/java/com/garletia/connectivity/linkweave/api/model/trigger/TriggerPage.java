package com.garletia.connectivity.linkweave.api.model.trigger;

import com.garletia.connectivity.linkweave.api.model.Page;

/**
 * A page of polled items.
 *
 * @param <T> the type of the items
 */
public interface TriggerPage<T extends TriggerItem> extends Page<T> {

  /**
   * @return the watermarks to poll from next.
   */
  NextPoll getNextPoll();

  /**
   * @return what the next page of this poll is fetched with.
   */
  NextData getNextData();
}
