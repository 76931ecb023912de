package jetbrains.teamcity.core;

/**
 * A value created on first use and kept until reset.
 */
public abstract class Lazy<T> {
  private T myValue;

  protected abstract T create();

  public synchronized T get() {
    if (myValue == null) {
      myValue = create();
    }
    return myValue;
  }

  public synchronized void reset() {
    myValue = null;
  }
}
