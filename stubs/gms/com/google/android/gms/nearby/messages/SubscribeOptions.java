/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
  private final MessageFilter filter;

  private SubscribeOptions(MessageFilter filter) {
    this.filter = filter;
  }

  MessageFilter getFilter() {
    return filter;
  }

  public static class Builder {
    private MessageFilter filter = new MessageFilter.Builder().includeAllMyTypes().build();

    /**
     * Strategy and callback are dropped here; Play services keeps both.
     */
    public Builder setStrategy(Strategy strategy) {
      return this;
    }

    public Builder setCallback(SubscribeCallback callback) {
      return this;
    }

    public Builder setFilter(MessageFilter filter) {
      this.filter = filter;
      return this;
    }

    public SubscribeOptions build() {
      return new SubscribeOptions(filter);
    }
  }
}
