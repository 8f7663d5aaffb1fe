/*
 * Immutable value pairing a unique key with a JSON path; the package-private constructor rejects
 * null for either field. Equality and hashing cover both fields and accept any Identifier subtype,
 * so instances work as map or set keys.
 */
package io.toro.martini.ide;

final class AutoValue_GloopLineNumberHandler_Identifier extends GloopLineNumberHandler.Identifier {

  private final String uniqueKey;
  private final String jsonPath;
  private static final long serialVersionUID = 4468384085411006033L;

  AutoValue_GloopLineNumberHandler_Identifier(
      String uniqueKey,
      String jsonPath) {
    if (uniqueKey == null) {
      throw new NullPointerException("Null uniqueKey");
    }
    this.uniqueKey = uniqueKey;
    if (jsonPath == null) {
      throw new NullPointerException("Null jsonPath");
    }
    this.jsonPath = jsonPath;
  }

  @Override
  String uniqueKey() {
    return uniqueKey;
  }

  @Override
  String jsonPath() {
    return jsonPath;
  }

  @Override
  public String toString() {
    return "Identifier{"
        + "uniqueKey=" + uniqueKey + ", "
        + "jsonPath=" + jsonPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GloopLineNumberHandler.Identifier) {
      GloopLineNumberHandler.Identifier that = (GloopLineNumberHandler.Identifier) o;
      return this.uniqueKey.equals(that.uniqueKey())
          && this.jsonPath.equals(that.jsonPath());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field hash is mixed in after multiplying by the odd constant 1000003, so swapping the
    // two strings changes the result. The fields used are exactly those compared in equals.
    int h = 1;
    h *= 1000003;
    h ^= this.uniqueKey.hashCode();
    h *= 1000003;
    h ^= this.jsonPath.hashCode();
    return h;
  }

}
