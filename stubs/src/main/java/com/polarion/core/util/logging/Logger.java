// Stand-in for the host's logger (the host ALM server's API is not available here): a thin wrapper over log4j 1.2.
package com.polarion.core.util.logging;

import org.jetbrains.annotations.NotNull;

public final class Logger {

  private final org.apache.log4j.Logger log;

  private Logger(@NotNull org.apache.log4j.Logger log) {
    this.log = log;
  }

  public static @NotNull Logger getLogger(@NotNull Class<?> clazz) {
    return new Logger(org.apache.log4j.Logger.getLogger(clazz));
  }

  public boolean isDebugEnabled() {
    return log.isDebugEnabled();
  }

  public void debug(Object message) {
    log.debug(message);
  }

  public void info(Object message) {
    log.info(message);
  }
}
