/* Stand-in for the AI framework's Not metadata filter: negates one filter. */
package kd.ai.nova.core.store.embedding.filter.logical;

import kd.ai.nova.core.store.embedding.filter.Filter;

public record Not(Filter expression) implements Filter {
}
