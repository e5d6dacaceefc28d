/* Stand-in for the vector database client's similarity measure of a vector field. */
package kd.ai.vdb.objects;

public enum VectorSimilarity {
    COSINE, DOT_PRODUCT, EUCLIDEAN
}
