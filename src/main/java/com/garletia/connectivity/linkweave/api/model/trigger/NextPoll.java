package com.garletia.connectivity.linkweave.api.model.trigger;

import java.io.Serializable;

/**
 * The serialized watermarks of a poll: the greatest seen so far, and the latest, which it polled
 * from.
 */
public class NextPoll implements Serializable {

  private static final long serialVersionUID = 1L;
  private final Serializable greatestWatermark;
  private final Serializable latestWatermark;

  public NextPoll(Serializable greatestWatermark, Serializable latestWatermark) {
    this.greatestWatermark = greatestWatermark;
    this.latestWatermark = latestWatermark;
  }

  public Serializable getGreatestWatermark() {
    return greatestWatermark;
  }

  public Serializable getLatestWatermark() {
    return latestWatermark;
  }
}
