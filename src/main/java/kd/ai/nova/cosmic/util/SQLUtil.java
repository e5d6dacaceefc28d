/*
 * Runs a SQL query on the route named by a key and turns each result row into a map from field
 * name to value. queryData does the mapping and queryDataOne returns its first row.
 */
package kd.ai.nova.cosmic.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.CollectionUtils;

public class SQLUtil {

	/**
	 * Runs the full query and keeps only the first row; returns null when no row matches.
	 */
	public static Map<String, Object> queryDataOne(String routeKey, String sql, List<String> fields,
			Object[] params) {
		List<Map<String, Object>> data = queryData(routeKey, sql, fields, params);
		return CollectionUtils.isNotEmpty(data) ? data.get(0) : null;
	}

	public static List<Map<String, Object>> queryData(String routeKey, String sql, List<String> fields,
			Object[] params) {
		return DB.query(DBRoute.of(routeKey), sql, params, rs -> {
			// 未指定字段时使用结果集的全部列
			List<String> newFields = fields;
			// A null or empty field list means every result column, named by its label;
			// otherwise only the named columns are read, each looked up by name.
			if (CollectionUtils.isEmpty(fields)) {
				newFields = new ArrayList<>(rs.getMetaData().getColumnCount());
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					newFields.add(rs.getMetaData().getColumnLabel(i));
				}
			}
			List<Map<String, Object>> result = new ArrayList<>(16);
			while (rs.next()) {
				// LinkedHashMap keeps the entries in field order.
				Map<String, Object> row = new LinkedHashMap<>(newFields.size());
				for (String field : newFields) {
					row.put(field, rs.getObject(field));
				}
				result.add(row);
			}
			return result;
		});
	}
}
