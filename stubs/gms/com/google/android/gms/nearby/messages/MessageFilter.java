/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
  public static final String EDDYSTONE_UID = "__eddystone_uid";

  private final List<String[]> types;

  private MessageFilter(List<String[]> types) {
    this.types = types;
  }

  /** Only the Eddystone namespaces and the namespaced types the filter was built with. */
  boolean matches(Message message) {
    for (String[] t : types) {
      if (t[1].equals(EDDYSTONE_UID) && message.getType().equals(EDDYSTONE_UID)) {
        StringBuilder hex = new StringBuilder();
        for (byte b : message.getContent())
          hex.append(String.format("%02x", b));
        if (hex.toString().startsWith(t[0].toLowerCase()))
          return true;
      } else if (t[0].equals(message.getNamespace()) && t[1].equals(message.getType())) {
        return true;
      }
    }
    return false;
  }

  public static class Builder {
    private final List<String[]> types = new ArrayList<>();

    /** The app's own namespace comes from its API key, which there is none of here: no types. */
    public Builder includeAllMyTypes() {
      return this;
    }

    public Builder includeEddystoneUids(String namespace, String instance) {
      types.add(new String[] { instance == null ? namespace : namespace + instance, EDDYSTONE_UID });
      return this;
    }

    public Builder includeNamespacedType(String namespace, String type) {
      types.add(new String[] { namespace, type });
      return this;
    }

    public MessageFilter build() {
      return new MessageFilter(new ArrayList<>(types));
    }
  }
}
