/*
 * A lazy page of trigger items that also carries the next poll's watermarks. Items are kept as
 * live values, which the page tracks and closes along with itself.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.trigger.NextData;
import com.garletia.connectivity.linkweave.api.model.trigger.NextPoll;
import com.garletia.connectivity.linkweave.api.model.trigger.TriggerPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LazyTriggerPage extends LazyPage<LazyTriggerItem> implements TriggerPage<LazyTriggerItem> {

  private final NextPoll nextPoll;
  private final List<AutoCloseable> closeables = new ArrayList<>();
  private boolean closed = false;

  public LazyTriggerPage(DataWeaveLiveValue liveValue) {
    super(liveValue);
    // Both watermarks are read once here, so the live value must be open at construction, and
    // getNextPoll never runs a script.
    Serializable greatestWatermarkEncoded = (Serializable) liveValue.run("result.nextPoll.greatestWatermark");
    Serializable latestWatermarkEncoded = (Serializable) liveValue.run("result.nextPoll.latestWatermark");

    nextPoll = new NextPoll(greatestWatermarkEncoded, latestWatermarkEncoded);
  }

  @Override
  protected LazyTriggerItem getItem(DataWeaveCall call) {
    DataWeaveLiveValue value = call.execute("result.items[i]");
    // Each item's live value is kept until close, so items stay readable after get returns;
    // reading the same index twice keeps two of them.
    closeables.add(value);

    return new LazyTriggerItem(value);
  }

  @Override
  public NextPoll getNextPoll() {
    return this.nextPoll;
  }

  @Override
  public NextData getNextData() {
    return new NextData(this.getNextPoll(), this.getNextPage().orElse(null));
  }

  @Override
  public void close() {
    // closed is set even when closing fails, so a second close neither retries nor throws. A
    // failure from the page's own live value comes first, and item failures are suppressed on it.
    if (closed) {
      return;
    }
    Exception primaryException = null;
    try {
      super.close();
    } catch (Exception e) {
      primaryException = new RuntimeException(e);
    }
    for (AutoCloseable closeable : closeables) {
      try {
        closeable.close();
      } catch (Exception e) {
        if (primaryException == null) {
          primaryException = e;
        } else {
          primaryException.addSuppressed(e);
        }
      }
    }
    closed = true;
    if (primaryException != null) {
      throw new IllegalStateException("Exception while closing LazyTriggerPage", primaryException);
    }
  }
}
