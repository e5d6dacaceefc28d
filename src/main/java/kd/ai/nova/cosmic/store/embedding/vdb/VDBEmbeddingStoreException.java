/*
 * Unchecked exception for vector store operations; its constructors mirror RuntimeException's
 * message, message-and-cause and cause-only forms, so no caller has to declare it.
 */
package kd.ai.nova.cosmic.store.embedding.vdb;

/**
 * 向量数据库存储相关操作产生的异常。
 */
public class VDBEmbeddingStoreException extends RuntimeException {
    public VDBEmbeddingStoreException(String message) {
        super(message);
    }

    public VDBEmbeddingStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public VDBEmbeddingStoreException(Throwable cause) {
        super(cause);
    }
}
