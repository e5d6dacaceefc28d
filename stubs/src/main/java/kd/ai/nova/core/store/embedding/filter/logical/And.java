/* Stand-in for the AI framework's And metadata filter: combines two filters. */
package kd.ai.nova.core.store.embedding.filter.logical;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record And(Filter left, Filter right) implements Filter {
}
