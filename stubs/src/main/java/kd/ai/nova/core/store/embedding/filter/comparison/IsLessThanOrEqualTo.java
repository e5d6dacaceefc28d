/* Stand-in for the AI framework's IsLessThanOrEqualTo metadata filter: compares the value under key with comparisonValue. */
package kd.ai.nova.core.store.embedding.filter.comparison;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record IsLessThanOrEqualTo(String key, Object comparisonValue) implements Filter {
}
