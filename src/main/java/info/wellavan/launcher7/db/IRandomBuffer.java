package info.wellavan.launcher7.db;

/**
 * gives the key Secrets encrypts with; it must stay the same across restarts
 */
public interface IRandomBuffer {
  byte[] getRandomBuffer();
}
