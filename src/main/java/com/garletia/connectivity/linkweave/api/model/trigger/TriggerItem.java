package com.garletia.connectivity.linkweave.api.model.trigger;

/**
 * An item that a trigger polled.
 */
public interface TriggerItem {

  Object getValue();

  /**
   * @return the watermark of the item, as the trigger compares them.
   */
  Object getWatermark();

  /**
   * @return what tells this item from the others.
   */
  String getIdentity();
}
