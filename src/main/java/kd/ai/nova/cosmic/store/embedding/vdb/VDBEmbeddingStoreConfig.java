/*
 * Holds immutable settings for a vector collection and its sharding, set only on the nested
 * builder. The builder's defaults let build() succeed with no setter called, and the private
 * constructor then copies the staged values once into final fields.
 */
package kd.ai.nova.cosmic.store.embedding.vdb;

import kd.ai.vdb.objects.VectorSimilarity;

/**
 * 向量数据库存储的配置项。
 */
public class VDBEmbeddingStoreConfig {
    private final String collectionName;
    private final String vectorFieldName;
    private final int dimensions;
    private final VectorSimilarity similarity;
    private final int numberOfShards;
    private final int numberOfReplicas;

    /**
     * Only reachable through Builder.build(), which passes itself, so every field is read at that
     * moment.
     */
    private VDBEmbeddingStoreConfig(Builder builder) {
        this.collectionName = builder.collectionName;
        this.vectorFieldName = builder.vectorFieldName;
        this.dimensions = builder.dimensions;
        this.similarity = builder.similarity;
        this.numberOfShards = builder.numberOfShards;
        this.numberOfReplicas = builder.numberOfReplicas;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getVectorFieldName() {
        return vectorFieldName;
    }

    public int getDimensions() {
        return dimensions;
    }

    public VectorSimilarity getSimilarity() {
        return similarity;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Defaults apply when a setter is not called: for example
         * builder().dimensions(768).build() keeps collection kd-ai-nova-default, field vector,
         * cosine similarity, one shard and zero replicas.
         */
        private String collectionName = "kd-ai-nova-default";
        private String vectorFieldName = "vector";
        private int dimensions = 1024;
        private VectorSimilarity similarity = VectorSimilarity.COSINE;
        private int numberOfShards = 1;
        private int numberOfReplicas = 0;

        public Builder collectionName(String collectionName) {
            this.collectionName = collectionName;
            return this;
        }

        public Builder vectorFieldName(String vectorFieldName) {
            this.vectorFieldName = vectorFieldName;
            return this;
        }

        public Builder dimensions(int dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public Builder similarity(VectorSimilarity similarity) {
            this.similarity = similarity;
            return this;
        }

        public Builder numberOfShards(int numberOfShards) {
            this.numberOfShards = numberOfShards;
            return this;
        }

        public Builder numberOfReplicas(int numberOfReplicas) {
            this.numberOfReplicas = numberOfReplicas;
            return this;
        }

        /**
         * Performs no validation, so null names, zero or negative dimensions and negative counts
         * pass through unchanged; the builder can be reused, and later changes do not affect
         * configs already built.
         */
        public VDBEmbeddingStoreConfig build() {
            return new VDBEmbeddingStoreConfig(this);
        }
    }
}
