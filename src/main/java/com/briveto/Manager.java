package com.briveto;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Base lifecycle with no-op init, start and stop. Subclasses override only the steps they need.
 */
public class Manager {

  void init(Context ctx, EventBus bus, ScheduledExecutorService executor) {
    // subclasses override this to initialize
  }

  void start() {
    // subclasses override this to start services
  }

  void stop() {
    // subclasses override this to stop services
  }

}
