/*
 * Mutable holder for a single public long timeout, with no behaviour of its own.
 */
package info.wellavan.launcher7.db;

public class StatusbarPolicy {
  public long timeout;
}
