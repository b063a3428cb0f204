/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
  public static final String EDDYSTONE_UID = "__eddystone_uid";

  private final boolean allMyTypes;
  private final List<String[]> types;

  private MessageFilter(boolean allMyTypes, List<String[]> types) {
    this.allMyTypes = allMyTypes;
    this.types = types;
  }

  /** Own types are those not reserved by the service (reserved ones start with "__"). */
  boolean matches(Message message) {
    if (allMyTypes && !message.getType().startsWith("__"))
      return true;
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
    private boolean allMyTypes;
    private final List<String[]> types = new ArrayList<>();

    public Builder includeAllMyTypes() {
      allMyTypes = true;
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
      return new MessageFilter(allMyTypes, new ArrayList<>(types));
    }
  }
}
