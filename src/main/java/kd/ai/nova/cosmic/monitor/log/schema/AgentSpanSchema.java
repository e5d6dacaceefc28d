/*
 * Column names and SQL templates for the span log table. Each template keeps a %s for the table
 * name, which must be filled with String.format before the statement is run.
 */
package kd.ai.nova.cosmic.monitor.log.schema;

/**
 * schema of invocation node log
 */
public class AgentSpanSchema {

    private static final String COLUMN_ID = "fid";

    private static final String COLUMN_TRACE_ID = "ftraceid";

    private static final String COLUMN_SPAN_ID = "fspanid";

    private static final String COLUMN_PARENT_SPAN_ID = "fparentspanid";

    private static final String COLUMN_SPAN_KIND = "fspankind";

    private static final String COLUMN_NAME = "fname";

    private static final String COLUMN_START_EPOCH_NANOS = "fstartepochnanos";

    private static final String COLUMN_END_EPOCH_NANOS = "fendepochnanos";

    private static final String COLUMN_ATTRIBUTES = "fattributes";

    private static final String COLUMN_EVENTS = "fevents";

    private static final String COLUMN_STATUS = "fstatus";

    private static final String COLUMN_DEPTH = "fdepth";

    private static final String COLUMN_HIERARCHY_PATH = "fhierarchypath";

    private static final String COLUMN_INTERNAL_ID = "finternalid";

    /**
     * Public because the storage class filters span rows by this column when it sums tokens.
     */
    public static final String COLUMN_INTERNAL_REQUEST_ID = "finternalrequestid";

    private static final String COLUMN_INDEX = "findex";

    private static final String COLUMN_SPAN_TYPE = "fspantype";

    /**
     * Lists 17 columns in the order that updateSpan binds them. Its %s is the table name, and the
     * values are bound positionally.
     */
    public static final String INSERT_SQL = "INSERT INTO %s (" + COLUMN_ID + ", " + COLUMN_TRACE_ID + ", " + COLUMN_SPAN_ID
            + ", " + COLUMN_PARENT_SPAN_ID + ", " + COLUMN_SPAN_KIND + ", " + COLUMN_NAME + ", " + COLUMN_START_EPOCH_NANOS
            + ", " + COLUMN_END_EPOCH_NANOS + ", " + COLUMN_ATTRIBUTES + ", " + COLUMN_EVENTS + ", " + COLUMN_STATUS + ", "
            + COLUMN_DEPTH + ", " + COLUMN_HIERARCHY_PATH + ", " + COLUMN_INTERNAL_ID + ", " + COLUMN_INTERNAL_REQUEST_ID + ", "
            + COLUMN_INDEX + ", " + COLUMN_SPAN_TYPE + ") VALUES (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Selects 16 columns without fid for a single internal request id. Rows are sorted by index
     * ascending, so spans come back in their recorded order.
     */
    public static final String QUERY_SQL = "SELECT " + COLUMN_TRACE_ID + ", " + COLUMN_SPAN_ID + ", " + COLUMN_PARENT_SPAN_ID
            + ", " + COLUMN_SPAN_KIND + ", " + COLUMN_NAME + ", " + COLUMN_START_EPOCH_NANOS + ", " + COLUMN_END_EPOCH_NANOS
            + ", " + COLUMN_ATTRIBUTES + ", " + COLUMN_EVENTS + ", " + COLUMN_STATUS + ", " + COLUMN_DEPTH + ", "
            + COLUMN_HIERARCHY_PATH + ", " + COLUMN_INTERNAL_ID + ", " + COLUMN_INTERNAL_REQUEST_ID + ", " + COLUMN_INDEX + ", "
            + COLUMN_SPAN_TYPE + " FROM %s WHERE " + COLUMN_INTERNAL_REQUEST_ID + " = ? ORDER BY " + COLUMN_INDEX + " ASC";


}
