// Stand-in for the platform's transaction life cycle. In memory every write is committed as it
// is made, so there is nothing to commit and nothing to begin.
package org.welvelix.services.transaction;

public final class TransactionLifeCycle {

  private TransactionLifeCycle() {
  }

  /**
   * Commits the current transaction and begins a new one.
   */
  public static void restart() {
    // nothing is pending in memory
  }
}
