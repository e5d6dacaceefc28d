/* Stand-in for the AI framework's metadata filter: the common type of comparison and logical filters. */
package kd.ai.nova.core.store.embedding.filter;

public interface Filter {
}
