package nl.fenmelor.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollUtil {

  @SafeVarargs
  public final static <T> Set<T> asSet(T... elements) {
    return asSet(Arrays.asList(elements));
  }

  public final static <T> Set<T> asSet(Collection<T> coll) {
    // Keeps first-seen order and drops later duplicates.
    return new LinkedHashSet<>(coll);
  }

  /**
   * Get the first element in the Collection.
   *
   * @return the first element
   */
  public final static <T> T firstOf(Collection<T> coll) {
    // Order follows the iterator. An empty collection throws NoSuchElementException.
    return coll.iterator().next();
  }

}
