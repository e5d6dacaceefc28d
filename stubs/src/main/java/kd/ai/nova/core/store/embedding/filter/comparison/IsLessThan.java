/* Stand-in for the AI framework's IsLessThan metadata filter: compares the value under key with comparisonValue. */
package kd.ai.nova.core.store.embedding.filter.comparison;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record IsLessThan(String key, Object comparisonValue) implements Filter {
}
