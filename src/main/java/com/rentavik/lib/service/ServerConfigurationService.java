package com.rentavik.lib.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the configuration that the ad server's answer carries to the parts of the library that
 * take it. A recipient that is not constant is configured once and then dropped.
 */
public final class ServerConfigurationService {

  private static final List<IServerConfigurable> RECIPIENTS = new CopyOnWriteArrayList<IServerConfigurable>();

  private ServerConfigurationService() {
  }

  public static void addRecipient(IServerConfigurable recipient) {
    RECIPIENTS.add(recipient);
  }

  public static void configure(Map<String, Object> configuration) {
    // The loop walks a snapshot, so removing inside it is allowed and every recipient present at
    // the start is configured.
    for (IServerConfigurable recipient : RECIPIENTS) {
      recipient.configure(configuration);
      if (!recipient.isConstantRecepient()) {
        // Dropped after its first configuration; a constant recipient gets every later answer too.
        RECIPIENTS.remove(recipient);
      }
    }
  }

  public interface IServerConfigurable {
    void configure(Map<String, Object> configuration);

    boolean isConstantRecepient();
  }
}
