/*
 * Holds the two strings behind SpeedValue with value-based equality. It equals any SpeedValue
 * whose two strings match, and its hash mixes the same two strings.
 */
package com.weldezo.flow.speedtest.format;

final class SpeedValueImpl extends SpeedValue {
  private final String value;
  private final String description;

  SpeedValueImpl(String value, String description) {
    // Both strings are required: a null fails here, so equals and hashCode can call methods on
    // them without checks.
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SpeedValue) {
      SpeedValue that = (SpeedValue) o;
      return (this.value.equals(that.value()))
          && (this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before each XOR, so field order affects the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Output{"
        + "value=" + value + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public String value() {
    return value;
  }

}
