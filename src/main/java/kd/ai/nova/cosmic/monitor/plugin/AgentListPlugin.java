/*
 * Exports the agent records selected in the list as SQL scripts that can be replayed in another
 * database. Before the exportsql operation runs, the selection is capped at 100 rows.
 * getExpDataSetSql reads each agent's rows from the main table, the question entry table and the
 * multilingual table. For each table it writes a delete followed by literal insert statements.
 * Each script is stored as a temporary file named after its agent, all files are zipped, and the
 * zip URL is opened in the browser.
 */
package kd.ai.nova.cosmic.monitor.plugin;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.cosmic.constans.AibaseConstants;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description Agent列表插件
 */

public class AgentListPlugin extends AbstractFormPlugin implements ItemClickListener {
    /**
     * Operation key that triggers the export in beforeDoOperation.
     */
    private static final String EXPORT_SQL = "exportsql";
    private static final Log log = LogFactory.getLog(AgentListPlugin.class);
    private static final String tableName = "t_nova_agent";
    private static final String tableName_q = "t_nova_agent_q";
    private static final String tableName_l = "t_nova_agent_l";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The export runs inside beforeDoOperation; more than 100 selected rows cancels the
        // operation instead.
        if (EXPORT_SQL.equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // 最多导出100条
            if (selectedRows.size() > 100) {
                this.getView().showTipNotification("导出数量不能超过100条，请重新选择。");
                args.setCancel(true);
            } else {
                exportSql(selectedRows);
            }
        }
    }

    /**
     * 导出SQL
     *
     * @param selectedRows 选择行
     */
    private void exportSql(ListSelectedRowCollection selectedRows) {
        try {
            // 要导出的数据
            DynamicObject[] agents = BusinessDataServiceHelper.load("aibase_agent",
                    "id, number, name", QFilterUtil.builder().put("id", "in", selectedRows.getPrimaryKeyValues()).build());
            // An empty result throws, and the catch below reports it as a failed export.
            if (CollectionUtil.isEmpty(agents)) {
                throw new OpenApiException(ApiErrorCode.Data_NotFound, "未找到要导出的数据。");
            }

            // Keys pair id with number; values are file base names like
            // "Agent_123_Helper(nagentaB3)", i.e. display name, id, name and number.
            Map<Pair<String, String>, String> fileNames = Arrays.stream(agents)
                    .collect(Collectors.toMap(it -> new Pair<>(it.getString("id"), it.getString("number")),
                            it -> it.getDataEntityType().getDisplayName().getLocaleValue() + "_"
                                    + it.getString("id") + "_"
                                    + it.getString("name") + "("
                                    + it.getString("number") + ")"));
            // Collects one temporary-file URL per generated script.
            List<String> urls = new ArrayList<>(selectedRows.size());
            // sql
            List<Map<String, Object>> sqlList = getExpDataSetSql(agents);
            for (Map<String, Object> map : sqlList) {
                String sql = (String) map.get("sql");
                String number = (String) map.get("number");
                // Falls back to a millisecond timestamp name when no agent matches the script.
                String fileName = System.currentTimeMillis() + ".sql";
                // 优先对比数据
                for (Map.Entry<Pair<String, String>, String> fileNameEntry : fileNames.entrySet()) {
                    // A script is matched to an agent when the numbers are equal and the script
                    // text contains the id, which appears in its delete and insert statements.
                    if (fileNameEntry.getKey().getValue().equals(number) && sql.contains(fileNameEntry.getKey().getKey())) {
                        fileName = ExportUtil.removeIllegalChar(fileNameEntry.getValue()) + ".sql";
                        break;
                    }
                }
                // Each script is cached as a UTF-8 temp file with a lifetime argument of 300 (5 *
                // 60), and only its URL is kept.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, sql.getBytes(StandardCharsets.UTF_8), 5 * 60);

                urls.add(url);
            }
            String zipName = ExportUtil.generateFileName(Arrays.stream(agents).collect(Collectors.toList())) + ".zip";
            // All script URLs are compressed into one zip, also with lifetime 300, and opened in
            // the browser.
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urls.toArray(new String[0]), 5 * 60);
            this.getView().openUrl(zipUrl);
        } catch (Exception e) {
            // Any failure, including missing data, is logged and gives this single tip.
            log.error("exportSql-error:", e);
            this.getView().showTipNotification("导出SQL失败！");
        }

    }

    /**
     * 1-based positions in AGENT_COLUMNS of fcreatedatefield and fmodifydatefield, the two columns
     * filled as {ts'...'} timestamps.
     */
    private static final int[] DATE_COLUMNS = new int[]{9, 10};
    private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Column order must match the placeholders in AGENT_COLUMNS_VALUES and the count columnIndex
     * (15), because values are filled by position.
     */
    private static String AGENT_COLUMNS = "fid, fnumber, fappid, ftype, fclassname, furl, fcreaterfield, fmodifierfield, fcreatedatefield, fmodifydatefield, fissync, fappcode, fopenapirelateid, fname, fdesc ";
    /**
     * Positions 1, 7, 8 and 13 (fid, creator, modifier, fopenapirelateid) are unquoted numbers; 9
     * and 10 are timestamps; the rest are quoted strings.
     */
    private static String AGENT_COLUMNS_VALUES = "%s, '%s', '%s', '%s', '%s', '%s', %s, %s,{ts'%s'}, {ts'%s'}, '%s', '%s', %s, '%s', '%s'";
    private static String AGENT_Q_COLUMNS = "fid, fentryid, fseq, fquestion";
    private static String AGENT_Q_COLUMNS_VALUES = "%s, %s, %s, '%s'";

    private static String AGENT_L_COLUMNS = "fpkid, fid, flocaleid, fname, fdesc";
    private static String AGENT_L_COLUMNS_VALUES = "'%s', %s, '%s', '%s', '%s'";

    // 获取单据的sql语句集合
    int columnIndex = 15;
    /**
     * Loop bounds for each table's column list: 15 main, 4 entry and 5 multilingual columns.
     */
    int columnQIndex = 4;
    int columnLIndex = 5;

    private List<Map<String, Object>> getExpDataSetSql(DynamicObject[] agents) {
        // Selects one agent's main row by FID with a bound parameter.
        String querySql = String.format("SELECT %s FROM %s WHERE FID = ?", AGENT_COLUMNS, tableName);
        List<Integer> dateColumns = Arrays.stream(DATE_COLUMNS).boxed().collect(Collectors.toList());
        // Each agent yields one script: delete then insert, for the main, entry and multilingual
        // tables in turn, so replaying it replaces the agent's rows.
        return Arrays.stream(agents).map(dynamicObject -> {
            try {
                StringBuilder sbSql = new StringBuilder();
                // 删除
                // 先删除主表,再删除分录,最后.(l)
                sbSql.append(String.format("delete from %s where FID = %s", tableName, dynamicObject.getPkValue())).append(';');
                sbSql.append(System.getProperty("line.separator"));
                // 插入sql主表
                String value = DB.query(AibaseConstants.DB_ROUTE, querySql, new Object[]{dynamicObject.getLong("id")},
                        rs -> {
                            // Only the first row is read, since FID identifies a single agent.
                            rs.next();
                            Object[] args = new Object[columnIndex];
                            for (int i = 1; i <= columnIndex; i++) {
                                if (dateColumns.contains(i)) {
                                    // Columns 9 and 10 are written as "yyyy-MM-dd HH:mm:ss", e.g.
                                    // {ts'2020-01-01 08:00:00'}.
                                    args[i - 1] = format.format(rs.getTimestamp(i));
                                } else {
                                    // 转义单引号,每个值只填入自己的位置
                                    args[i - 1] = rs.getString(i).replace("'", "''");
                                }
                            }
                            return String.format(AGENT_COLUMNS_VALUES, args);
                        });
                // Wraps the filled value list in an insert statement for the main table.
                sbSql.append(String.format("insert into %s (%s) values (%s);", tableName, AGENT_COLUMNS, value));
                sbSql.append(System.getProperty("line.separator"));

                // 先删除主表,再删除分录,最后.(l)
                sbSql.append(String.format("delete from %s where FID = %s", tableName_q, dynamicObject.getPkValue())).append(';');
                sbSql.append(System.getProperty("line.separator"));
                // 插入分录表
                String querySQSql = String.format("SELECT %s FROM %s WHERE FID = ?", AGENT_Q_COLUMNS, tableName_q);
                // Every entry row with this FID becomes one filled value list; none gives no
                // inserts.
                List<String> values = DB.query(AibaseConstants.DB_ROUTE, querySQSql, new Object[]{dynamicObject.getLong("id")},
                        rs -> {
                            List<String> rowValues = new ArrayList<>();
                            while (rs.next()) {
                                Object[] args = new Object[columnQIndex];
                                for (int i = 1; i <= columnQIndex; i++) {
                                    args[i - 1] = rs.getString(i).replace("'", "''");
                                }
                                rowValues.add(String.format(AGENT_Q_COLUMNS_VALUES, args));
                            }
                            return rowValues;
                        });
                // 循环给sql赋值
                if (values.size() > 0) {
                    values.forEach(s -> {
                        sbSql.append(String.format("insert into %s (%s) values (%s);", tableName_q, AGENT_Q_COLUMNS, s));
                        sbSql.append(System.getProperty("line.separator"));
                    });
                }
                // 先删除主表,再删除分录,最后.(l)
                sbSql.append(String.format("delete from %s where FID = %s", tableName_l, dynamicObject.getPkValue())).append(';');
                sbSql.append(System.getProperty("line.separator"));
                // 插入多语言表
                querySQSql = String.format("SELECT %s FROM %s WHERE FID = ?", AGENT_L_COLUMNS, tableName_l);
                // The multilingual rows are handled the same way, with fpkid quoted as a string.
                values = DB.query(AibaseConstants.DB_ROUTE, querySQSql, new Object[]{dynamicObject.getLong("id")},
                        rs -> {
                            List<String> rowValues = new ArrayList<>();
                            while (rs.next()) {
                                Object[] args = new Object[columnLIndex];
                                for (int i = 1; i <= columnLIndex; i++) {
                                    args[i - 1] = rs.getString(i).replace("'", "''");
                                }
                                rowValues.add(String.format(AGENT_L_COLUMNS_VALUES, args));
                            }
                            return rowValues;
                        });
                // 循环给sql赋值
                if (values.size() > 0) {
                    values.forEach(s -> {
                        sbSql.append(String.format("insert into %s (%s) values (%s);", tableName_l, AGENT_L_COLUMNS, s));
                        sbSql.append(System.getProperty("line.separator"));
                    });
                }
                // Pairs the script with the agent number so exportSql can pick the file name.
                Map<String, Object> data = new HashMap<>();
                data.put("sql", sbSql.toString());
                data.put("number", dynamicObject.getString("number"));
                return data;
            } catch (Exception e) {
                // 导出失败
                log.error("getExpDataSetSql-error:", e);
                // A failed agent leaves null in the list after logging.
                return null;
            }
        }).collect(Collectors.toList());
    }
}
