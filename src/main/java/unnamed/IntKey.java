/*
 * Wraps a mutable int whose equality and hash code both come from value alone, so two keys holding
 * the same number match in hashed lookups.
 */
package unnamed;

public final class IntKey {
   public int value;

   public IntKey() {
   }

   public IntKey(int value) {
      this.value = value;
   }

   public final int hashCode() {
      return this.value;
   }

   public final boolean equals(Object obj) {
      if (obj instanceof IntKey) {
         IntKey other = (IntKey)obj;
         return other.value == this.value;
      } else {
         return false;
      }
   }
}
