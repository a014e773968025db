/*
 * Narrows the server down to main-thread scheduling, an enabled flag, presence checks and logging,
 * so the order service can run on any implementation.
 */
package com.pelvanor.orders.core.platform;

import java.util.UUID;
import java.util.logging.Logger;

/** Everything the service needs from the server. */
public interface Platform {

    void runSync(Runnable task);

    boolean isEnabled();

    /** Whether the player is currently on the server. */
    boolean isOnline(UUID playerId);

    Logger logger();
}
