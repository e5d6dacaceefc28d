/* Stand-in for the AI framework's IsNotIn metadata filter: tests the value under key against comparisonValues. */
package kd.ai.nova.core.store.embedding.filter.comparison;

import java.util.Collection;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record IsNotIn(String key, Collection<?> comparisonValues) implements Filter {
}
