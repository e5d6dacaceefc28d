/* Stand-in for the AI framework's ContainsString metadata filter: the value under key contains comparisonValue. */
package kd.ai.nova.core.store.embedding.filter.comparison;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record ContainsString(String key, String comparisonValue) implements Filter {
}
