/* Stand-in for the AI framework's IsGreaterThanOrEqualTo metadata filter: compares the value under key with comparisonValue. */
package kd.ai.nova.core.store.embedding.filter.comparison;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record IsGreaterThanOrEqualTo(String key, Object comparisonValue) implements Filter {
}
