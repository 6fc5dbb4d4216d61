/*
 * Reads a trigger item's value, watermark and identity from a live value, running one DataWeave
 * script per call.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.trigger.TriggerItem;

public class LazyTriggerItem implements TriggerItem {

  private final DataWeaveLiveValue liveValue;

  public LazyTriggerItem(DataWeaveLiveValue liveValue) {
    this.liveValue = liveValue;
  }

  @Override
  public Object getValue() {
    return liveValue.run("result.value");
  }

  public Content getContent() {
    // Built with serialize true, so raw() writes the value out, as JSON unless it carries a mime
    // type.
    return new Content(liveValue.execute("result.value"), true);
  }

  @Override
  public Object getWatermark() {
    return liveValue.run("result.watermark");
  }

  @Override
  public String getIdentity() {
    return (String) liveValue.run("result.identity");
  }
}
