/*
 * Writes change events, received as JSON strings in a Debezium-style envelope, into a MySQL
 * database over one JDBC connection opened in open and closed in close. In invoke each event is
 * parsed and its source table name is rewritten into underscore-separated capitalised parts.
 * Create and update events then go through an existence check to either an UPDATE or an INSERT,
 * and delete events become a DELETE; snapshot events and events without a table are dropped. Every
 * statement is built as text with ? placeholders and bound through setParameter, which turns
 * 13-digit values on DATETIME or TIMESTAMP columns into timestamps shifted back eight hours.
 * Primary-key and timestamp-column metadata are read once per table and kept in two caches.
 * Auto-commit is off, so invoke commits after each event, and on failure it rolls back and
 * rethrows.
 */
package com.calvovan.flink.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;

/**
 * The connection field stays null until open runs, and close checks for that before closing it.
 */
public class MySqlSink extends RichSinkFunction<String> {
    private String hostname;
    private int port;
    private String database;
    private String username;
    private String password;
    /**
     * Every statement of the sink runs on this one connection; with auto-commit off, its writes
     * become visible only at the commit in invoke.
     */
    private Connection connection;
    // 缓存表的主键信息，提高性能
    private final ConcurrentMap<String, Set<String>> primaryKeysCache = new ConcurrentHashMap<>();
    // 缓存表的日期时间列，13位数字只在这些列上按毫秒时间戳处理
    private final ConcurrentMap<String, Set<String>> timestampColumnsCache = new ConcurrentHashMap<>();

    /**
     * Only stores the settings; nothing connects until open is called.
     */
    public MySqlSink(String hostname, int port, String database, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        // Loads the MySQL Connector/J driver class before DriverManager is asked for a connection.
        Class.forName("com.mysql.cj.jdbc.Driver");
        // The same database name is also handed to the metadata lookups in getPrimaryKeys and
        // getTimestampColumns, so it must name the schema holding the target tables.
        String url = String.format("jdbc:mysql://%s:%d/%s?useSSL=false&serverTimezone=Asia/Shanghai&characterEncoding=UTF-8&useUnicode=true&characterSetResults=utf8mb4&characterSetServer=utf8mb4",
                hostname, port, database);
        connection = DriverManager.getConnection(url, username, password);
        // With auto-commit off, the statements written for one event form a single transaction,
        // ended by the commit or rollback in invoke.
        connection.setAutoCommit(false);
    }

    @Override
    public void invoke(String value, SinkFunction.Context context) throws Exception {
        // Expects a JSON object with an op code, a source object carrying the table name, and
        // before/after row images whose keys are used directly as column names.
        JSONObject event = JSON.parseObject(value);
        String op = event.getString("op");
        String table = null;
        JSONObject source = event.getJSONObject("source");
        if (source != null) {
            table = source.getString("table");
            
            // 将蛇形命名或下划线命名转换为"下划线分隔，首字母大写"的格式
            if (table != null && table.contains("_")) {
                String[] parts = table.split("_");
                StringBuilder properCaseTable = new StringBuilder();
                
                // Example: user_order_ITEM splits into user, order and ITEM and becomes
                // User_Order_Item; a name with no underscore is left as it is, so ORDERS stays
                // ORDERS.
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        properCaseTable.append("_");
                    }
                    // 每个部分首字母大写，其余字母小写
                    properCaseTable.append(parts[i].substring(0, 1).toUpperCase())
                                   .append(parts[i].substring(1).toLowerCase());
                }
                
                table = properCaseTable.toString();
                System.out.println("表名转换为下划线分隔首字母大写格式: " + table);
            }
        }
        // Reached both when the source object is missing and when it has no table field.
        if (table == null) {
            System.out.println("跳过表名为null的事件: " + event.toJSONString());
            return; // 跳过处理此事件
        }

        // 快照事件直接忽略，不写入目标数据库
        if ("r".equals(op)) {
            return; // 快照事件直接跳过
        }

        try {
            // 根据Debezium操作类型区分插入/更新和删除
            if ("c".equals(op) || "u".equals(op)) { // "c": create (insert), "u": update
                // The after image holds the full new row, and its keys become the column list of
                // the generated SQL.
                JSONObject after = event.getJSONObject("after");
                System.out.println("处理插入/更新操作，表名: " + table + "，数据: " + after.toJSONString());

                // 修复字符串字段的编码并记录
                for (String key : after.keySet()) {
                    Object valueObj = after.get(key);
                    // Only String values go through fixEncoding; numbers, booleans and nulls are
                    // bound unchanged.
                    if (valueObj instanceof String) {
                        String strValue = (String) valueObj;
                        String fixedValue = fixEncoding(strValue);
                        if (!fixedValue.equals(strValue)) {
                            System.out.println("字段: " + key + "，原始值: " + strValue + "，修复后: " + fixedValue + "，长度: " + fixedValue.length());
                            // Replacing the value of a key that is already present does not change
                            // the key set, so the loop over keySet keeps going.
                            after.put(key, fixedValue); // 更新修复后的值
                        } else {
                            System.out.println("字段: " + key + "，值: " + strValue + "，长度: " + strValue.length());
                        }
                    }
                }

                // The choice depends on what is in the target table, so a create event for a row
                // already present becomes an update, and an update event for an absent row becomes
                // an insert.
                handleUpsert(table, after);
            } else if ("d".equals(op)) { // "d": delete
                // The before image is the row as it was before deletion; it supplies the values
                // for the DELETE condition.
                JSONObject before = event.getJSONObject("before");
                System.out.println("处理删除操作，表名: " + table + "，数据: " + before.toJSONString());
                handleDelete(table, before);
            }
            // Ops other than c, u, d and r also reach this point without writing anything and
            // commit an empty transaction.
            connection.commit(); // 提交事务
        } catch (Exception e) {
            // The rollback undoes any partial work of this event, and the rethrow hands the
            // failure to Flink instead of skipping the event.
            connection.rollback(); // 回滚事务
            System.err.println("处理事件失败，表名: " + table + "，操作: " + op);
            System.err.println("事件数据: " + event.toJSONString());
            e.printStackTrace();
            throw e;
        }
    }

    private void handleUpsert(String table, JSONObject data) throws SQLException {
        // The existence query and the following write run inside the same open transaction on this
        // connection.
        if (isRecordExists(table, data)) {
            handleUpdate(table, data);
        } else {
            handleInsert(table, data);
        }
    }

    /**
     * Returns false on any query failure as well as on a zero count, so a failed check leads to an
     * insert. The id column is searched for in a fixed order: HolidayID, ID, Id, id. Without one,
     * or with a null id value, the table's primary key columns are matched, or every column when it
     * has none. A null column value never matches "= ?", so the row then counts as absent.
     */
    private boolean isRecordExists(String table, JSONObject data) throws SQLException {
        StringBuilder whereClause = new StringBuilder();
        List<Object> whereValues = new ArrayList<>();
        List<String> whereColumns = new ArrayList<>();
        String idField = null;
        Object idValue = null;
        
        // 尝试查找可能的ID字段
        if (data.containsKey("HolidayID")) {
            idField = "HolidayID";
            idValue = data.get("HolidayID");
        } else if (data.containsKey("ID")) {
            idField = "ID";
            idValue = data.get("ID");
        } else if (data.containsKey("Id")) {
            idField = "Id"; 
            idValue = data.get("Id");
        } else if (data.containsKey("id")) {
            idField = "id";
            idValue = data.get("id");
        }
        
        // 如果找到ID字段和值，使用它作为条件
        if (idField != null && idValue != null) {
            whereClause.append(idField).append(" = ?");
            whereColumns.add(idField);
            whereValues.add(idValue);
        } else {
            // 否则使用主键字段作为条件，没有主键时使用所有字段
            Set<String> primaryKeys = getPrimaryKeys(table);
            // Example: with primary key {OrderNo} and data {OrderNo: 7, Name: x}, the clause is
            // OrderNo = ?; with no primary key it becomes OrderNo = ? AND Name = ?.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String column = entry.getKey();
                Object value = entry.getValue();
                if (!primaryKeys.isEmpty() && !primaryKeys.contains(column)) {
                    continue;
                }
                whereClause.append(column).append(" = ? AND ");
                whereColumns.add(column);
                whereValues.add(value);
            }
            if (whereClause.length() > 0) {
                // Five is the length of the trailing " AND " text, so "a = ? AND " is cut to "a =
                // ?".
                whereClause.setLength(whereClause.length() - 5); // 移除最后一个"AND"
            }
        }
        
        // If no column was added, the SQL ends in WHERE with nothing after it; preparing or
        // running it then throws inside the try below, and the method returns false.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s", table, whereClause.toString());
        System.out.println("执行检查记录是否存在的语句: " + sql);
        // 打印参数值
        System.out.print("检查参数值: [");
        for (Object value : whereValues) {
            System.out.print(value + ", ");
        }
        System.out.println("]");
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int index = 1;
            // whereColumns and whereValues are filled in step, so the iterator yields the column
            // for each value and tells setParameter whether it is a DATETIME or TIMESTAMP column.
            Set<String> timestampColumns = getTimestampColumns(table);
            Iterator<String> parameterColumns = whereColumns.iterator();
            for (Object value : whereValues) {
                setParameter(stmt, index++, value, timestampColumns.contains(parameterColumns.next()));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    System.out.println("记录存在检查结果: " + (count > 0 ? "存在" : "不存在"));
                    return count > 0;
                }
            }
        } catch (Exception e) {
            System.err.println("检查记录是否存在失败: " + sql);
            e.printStackTrace();
        }
        return false;
    }

    private void handleInsert(String table, JSONObject data) throws SQLException {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        
        // 检查表是否有rowguid列
        boolean hasRowguid = false;
        // DESCRIBE runs again on every insert; a failure here only logs and leaves hasRowguid
        // false, so no rowguid is added.
        try {
            String checkTableSql = "DESCRIBE " + table;
            try (PreparedStatement checkStmt = connection.prepareStatement(checkTableSql);
                 ResultSet rs = checkStmt.executeQuery()) {
                while (rs.next()) {
                    // The column name from the Field column is compared case-sensitively with
                    // rowguid.
                    if ("rowguid".equals(rs.getString("Field"))) {
                        hasRowguid = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("查询表结构失败: " + e.getMessage());
        }
        
        List<Object> originalValues = new ArrayList<>();
        List<String> originalColumns = new ArrayList<>();
        
        // Every key of the row becomes a column in the map's iteration order, and the binding loop
        // below walks the same lists in that order.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String column = entry.getKey();
            Object value = entry.getValue();
            
            columns.append(column).append(", ");
            values.append("?,");
            
            originalColumns.add(column);
            originalValues.add(value);
        }
        
        // 如果表有rowguid列但数据中没有，则添加自动生成的UUID
        if (hasRowguid && !data.containsKey("rowguid")) {
            columns.append("rowguid, ");
            values.append("?,");
            // 注意：不将UUID添加到originalValues中，稍后单独处理
        }
        
        // Example: columns a and b plus rowguid give "a, b, rowguid, " and "?,?,?,", trimmed to
        // "a, b, rowguid" and "?,?,?".
        if (columns.length() > 0) {
            columns.setLength(columns.length() - 2); // Remove last ", "
            values.setLength(values.length() - 1); // Remove last ","
        }
        
        String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", 
                                  table, columns.toString(), values.toString());
        
        System.out.println("执行INSERT语句: " + sql);
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int index = 1;
            System.out.print("INSERT参数值: [");
            
            // 设置原始数据中的参数
            Set<String> timestampColumns = getTimestampColumns(table);
            Iterator<String> parameterColumns = originalColumns.iterator();
            for (Object value : originalValues) {
                System.out.print(value + ", ");
                setParameter(stmt, index++, value, timestampColumns.contains(parameterColumns.next()));
            }
            
            // 如果需要，添加自动生成的rowguid
            if (hasRowguid && !data.containsKey("rowguid")) {
                // The rowguid placeholder is the last one in the column list, so its value is
                // bound after all row values; each insert gets a fresh random UUID.
                String rowguid = UUID.randomUUID().toString();
                System.out.print(rowguid + ", ");
                stmt.setString(index++, rowguid);
            }
            
            System.out.println("]");
            
            int affectedRows = stmt.executeUpdate();
            System.out.println("INSERT执行成功，影响行数: " + affectedRows);
        } catch (Exception e) {
            System.err.println("执行INSERT语句失败: " + sql);
            e.printStackTrace();
            // Rethrown so that invoke rolls back the transaction.
            throw e;
        }
    }

    private void handleUpdate(String table, JSONObject data) throws SQLException {
        StringBuilder setClause = new StringBuilder();
        List<Object> setValues = new ArrayList<>();
        List<String> setColumns = new ArrayList<>();
        
        StringBuilder whereClause = new StringBuilder();
        List<Object> whereValues = new ArrayList<>();
        List<String> whereColumns = new ArrayList<>();
        
        // 尝试查找可能的ID字段
        String idField = null;
        Object idValue = null;
        
        // Same lookup order as isRecordExists, so the UPDATE is keyed the same way as the
        // existence check that chose it.
        if (data.containsKey("HolidayID")) {
            idField = "HolidayID";
            idValue = data.get("HolidayID");
        } else if (data.containsKey("ID")) {
            idField = "ID";
            idValue = data.get("ID");
        } else if (data.containsKey("Id")) {
            idField = "Id"; 
            idValue = data.get("Id");
        } else if (data.containsKey("id")) {
            idField = "id";
            idValue = data.get("id");
        }
        
        // 构建SET子句
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String column = entry.getKey();
            Object value = entry.getValue();
            
            // 如果字段是ID字段，不包含在SET子句中
            if (!column.equals(idField)) {
                setClause.append(column).append(" = ?,");
                setColumns.add(column);
                setValues.add(value);
            }
        }
        
        if (setClause.length() > 0) {
            setClause.setLength(setClause.length() - 1); // 移除最后一个逗号
        }
        
        // 构建WHERE子句
        if (idField != null && idValue != null) {
            whereClause.append(idField).append(" = ?");
            whereColumns.add(idField);
            whereValues.add(idValue);
        } else {
            // 如果找不到ID字段，使用主键字段作为条件，没有主键时使用所有字段
            Set<String> primaryKeys = getPrimaryKeys(table);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String column = entry.getKey();
                Object value = entry.getValue();
                if (!primaryKeys.isEmpty() && !primaryKeys.contains(column)) {
                    continue;
                }
                whereClause.append(column).append(" = ? AND ");
                whereColumns.add(column);
                whereValues.add(value);
            }
            if (whereClause.length() > 0) {
                whereClause.setLength(whereClause.length() - 5); // 移除最后一个"AND"
            }
        }
        
        String sql = String.format("UPDATE %s SET %s WHERE %s", table, setClause.toString(), whereClause.toString());
        System.out.println("执行UPDATE语句: " + sql);
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int index = 1;
            
            System.out.print("UPDATE参数值: [");
            // 设置SET子句中的参数
            Set<String> timestampColumns = getTimestampColumns(table);
            // SET parameters are bound first and the WHERE parameters continue from the same
            // index, matching their order in the SQL text.
            Iterator<String> parameterColumns = setColumns.iterator();
            for (Object value : setValues) {
                System.out.print(value + ", ");
                setParameter(stmt, index++, value, timestampColumns.contains(parameterColumns.next()));
            }
            
            // 设置WHERE子句中的参数
            parameterColumns = whereColumns.iterator();
            for (Object value : whereValues) {
                System.out.print(value + ", ");
                setParameter(stmt, index++, value, timestampColumns.contains(parameterColumns.next()));
            }
            System.out.println("]");
            
            int affectedRows = stmt.executeUpdate();
            System.out.println("UPDATE执行成功，影响行数: " + affectedRows);
        } catch (Exception e) {
            System.err.println("执行UPDATE语句失败: " + sql);
            e.printStackTrace();
            throw e;
        }
    }


    private Set<String> getPrimaryKeys(String table) throws SQLException {
        // After the first lookup a table's keys come from the cache for the life of this sink
        // instance, so later key changes in the target database are not seen.
        Set<String> primaryKeys = primaryKeysCache.get(table);
        if (primaryKeys != null) {
            return primaryKeys;
        }
        
        primaryKeys = new HashSet<>();
        DatabaseMetaData metaData = connection.getMetaData();
        // The database name goes in as the schema pattern with a null catalog.
        ResultSet rs = metaData.getPrimaryKeys(null, database, table);
        
        while (rs.next()) {
            String columnName = rs.getString("COLUMN_NAME");
            primaryKeys.add(columnName);
        }
        
        rs.close();
        // An empty set is cached too and means no primary key; callers then match on every column
        // instead.
        primaryKeysCache.put(table, primaryKeys);
        return primaryKeys;
    }

    /**
     * DATETIME and TIMESTAMP columns of the target table, matched without regard to case and cached
     * like the primary keys. Debezium sends DATETIME values as epoch milliseconds.
     */
    private Set<String> getTimestampColumns(String table) throws SQLException {
        Set<String> timestampColumns = timestampColumnsCache.get(table);
        if (timestampColumns != null) {
            return timestampColumns;
        }
        
        // Case-insensitive ordering lets contains match a JSON key whose case differs from the
        // column name.
        timestampColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Here the database name goes in as the catalog, with a null schema pattern, and every
        // column of the table is listed.
        try (ResultSet rs = connection.getMetaData().getColumns(database, null, table, null)) {
            while (rs.next()) {
                if (rs.getInt("DATA_TYPE") == java.sql.Types.TIMESTAMP) {
                    timestampColumns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        timestampColumnsCache.put(table, timestampColumns);
        return timestampColumns;
    }

    private void handleDelete(String table, JSONObject data) throws SQLException {
        // Unlike the upsert path, delete ignores the id fields and uses only primary keys, or
        // every column of the before image when the table has none.
        Set<String> primaryKeys = getPrimaryKeys(table);
        
        StringBuilder whereClause = new StringBuilder();
        List<Object> primaryKeyValues = new ArrayList<>();
        List<String> primaryKeyColumns = new ArrayList<>();
        
        if (!primaryKeys.isEmpty()) {
            // 如果找到主键，使用主键
            for (String key : primaryKeys) {
                // Primary-key columns absent from the before image are skipped, so the condition
                // uses only the key columns that are present.
                if (data.containsKey(key)) {
                    whereClause.append(key).append(" = ? AND ");
                    primaryKeyColumns.add(key);
                    primaryKeyValues.add(data.get(key));
                }
            }
        } else {
            // 否则使用所有字段作为条件
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String column = entry.getKey();
                whereClause.append(column).append(" = ? AND ");
                primaryKeyColumns.add(column);
                primaryKeyValues.add(entry.getValue());
            }
        }
        
        if (whereClause.length() > 0) {
            whereClause.setLength(whereClause.length() - 5); // 移除最后一个"AND"
        }
        
        String sql = String.format("DELETE FROM %s WHERE %s", table, whereClause.toString());
        System.out.println("执行DELETE语句: " + sql);
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int index = 1;
            System.out.print("DELETE参数值: [");
            Set<String> timestampColumns = getTimestampColumns(table);
            // primaryKeyColumns is filled in step with primaryKeyValues in both branches, so
            // column and value stay aligned.
            Iterator<String> parameterColumns = primaryKeyColumns.iterator();
            for (Object value : primaryKeyValues) {
                System.out.print(value + ", ");
                setParameter(stmt, index++, value, timestampColumns.contains(parameterColumns.next()));
            }
            System.out.println("]");
            
            int affectedRows = stmt.executeUpdate();
            System.out.println("DELETE执行成功，影响行数: " + affectedRows);
        } catch (Exception e) {
            System.err.println("执行DELETE语句失败: " + sql);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Picks the JDBC setter from the runtime type of the parsed JSON value; the timestampColumn
     * flag only matters for String and Long values.
     */
    private void setParameter(PreparedStatement stmt, int index, Object value, boolean timestampColumn) throws SQLException {
        if (value == null) {
            // Types.NULL is passed as the SQL type for every null, whatever the column type.
            stmt.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof String) {
            String strValue = (String) value;
            // 检查日期时间列上是否是时间戳格式的字符串
            if (timestampColumn && strValue.matches("\\d{13}")) { // 检查是否是13位时间戳
                try {
                    long timestamp = Long.parseLong(strValue);
                    // 调整时间戳，减去8小时（28800000毫秒）
                    long adjustedTimestamp = timestamp - 28800000;
                    Timestamp sqlTimestamp = new Timestamp(adjustedTimestamp);
                    stmt.setTimestamp(index, sqlTimestamp);
                    System.out.println("时间戳调整（字符串）：" + timestamp + " -> " + adjustedTimestamp);
                } catch (NumberFormatException e) {
                    // 如果解析失败，当作普通字符串处理
                    stmt.setString(index, strValue);
                }
            } else {
                stmt.setString(index, strValue);
            }
        } else if (value instanceof Long) {
            Long longValue = (Long) value;
            // 检查日期时间列上的长整型是否已经是13位（毫秒级时间戳）
            if (timestampColumn && String.valueOf(longValue).length() == 13) {
                long adjustedTimestamp = longValue - 28800000;
                Timestamp sqlTimestamp = new Timestamp(adjustedTimestamp);
                stmt.setTimestamp(index, sqlTimestamp);
                System.out.println("时间戳调整（长整型）：" + longValue + " -> " + adjustedTimestamp);
            } else {
                stmt.setLong(index, longValue);
            }
        } else if (value instanceof Integer) {
            // Integers are never treated as timestamps; no int value has 13 digits.
            stmt.setInt(index, (Integer) value);
        } else if (value instanceof Boolean) {
            stmt.setBoolean(index, (Boolean) value);
        } else if (value instanceof Date) {
            // 处理java.util.Date，同样减去8小时
            Date date = (Date) value;
            // A Date is shifted by eight hours on any column, without looking at timestampColumn.
            long adjustedTimestamp = date.getTime() - 28800000;
            Timestamp sqlTimestamp = new Timestamp(adjustedTimestamp);
            stmt.setTimestamp(index, sqlTimestamp);
            System.out.println("时间戳调整（Date）：" + date.getTime() + " -> " + adjustedTimestamp);
        } else {
            // Any other type, such as a BigDecimal, goes to setObject and is mapped by the driver.
            stmt.setObject(index, value);
        }
    }
    
    /**
     * 专门处理中文编码问题的方法
     */
    private String fixEncoding(String str) {
        // Empty strings and strings that already hold a Han character come back unchanged, so only
        // values without Chinese text are tried for repair.
        if (str == null || str.isEmpty() || containsChinese(str)) {
            return str;
        }
        
        // Attempts run in a fixed order, and the first result holding any Han character is
        // returned; the rest of that result is not checked.
        try {
            // 方法1：尝试从ISO-8859-1到UTF-8的转换
            try {
                // ISO-8859-1 maps each char up to U+00FF to one byte, so text whose chars are
                // really UTF-8 bytes is read back as UTF-8 here.
                byte[] iso88591Bytes = str.getBytes("ISO-8859-1");
                String fixed = new String(iso88591Bytes, "UTF-8");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: ISO-8859-1 -> UTF-8, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法2：尝试从ISO-8859-1到GBK的转换
            try {
                byte[] iso88591Bytes = str.getBytes("ISO-8859-1");
                String fixed = new String(iso88591Bytes, "GBK");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: ISO-8859-1 -> GBK, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法3：尝试从GBK到UTF-8的转换
            try {
                byte[] gbkBytes = str.getBytes("GBK");
                String fixed = new String(gbkBytes, "UTF-8");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: GBK -> UTF-8, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法4：尝试从UTF-8到GBK的转换
            try {
                // Plain ASCII gives the same bytes in UTF-8 and GBK, so such text comes back
                // without Han characters and the next attempt runs.
                byte[] utf8Bytes = str.getBytes("UTF-8");
                String fixed = new String(utf8Bytes, "GBK");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: UTF-8 -> GBK, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法5：尝试双重编码转换
            try {
                // ISO-8859-1 maps every byte to one char and back, so this round trip rebuilds the
                // UTF-8 text of the input.
                byte[] utf8Bytes = str.getBytes("UTF-8");
                String iso88591Str = new String(utf8Bytes, "ISO-8859-1");
                String fixed = new String(iso88591Str.getBytes("ISO-8859-1"), "UTF-8");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: UTF-8 -> ISO-8859-1 -> UTF-8, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法6：尝试另一种双重编码转换
            try {
                byte[] gbkBytes = str.getBytes("GBK");
                String iso88591Str = new String(gbkBytes, "ISO-8859-1");
                String fixed = new String(iso88591Str.getBytes("ISO-8859-1"), "UTF-8");
                if (containsChinese(fixed)) {
                    System.out.println("编码修复成功: GBK -> ISO-8859-1 -> UTF-8, 原始值: " + str + ", 修复后: " + fixed);
                    return fixed;
                }
            } catch (Exception e) {
                // 继续尝试其他方法
            }
            
            // 方法7：尝试循环转换直到得到有效的中文字符
            String[] encodings = {"ISO-8859-1", "UTF-8", "GBK", "GB2312"};
            for (String fromEncoding : encodings) {
                for (String toEncoding : encodings) {
                    if (!fromEncoding.equals(toEncoding)) {
                        try {
                            byte[] bytes = str.getBytes(fromEncoding);
                            String fixed = new String(bytes, toEncoding);
                            if (containsChinese(fixed)) {
                                System.out.println("编码修复成功: " + fromEncoding + " -> " + toEncoding + ", 原始值: " + str + ", 修复后: " + fixed);
                                return fixed;
                            }
                        } catch (Exception e) {
                            // 跳过这个转换组合
                        }
                    }
                }
            }
            
            // 如果所有修复方法都失败，返回原字符串
            return str;
        } catch (Exception e) {
            System.err.println("编码修复异常: " + e.getMessage());
            return str;
        }
    }
    
    /**
     * 检查字符串是否包含中文字符
     */
    private boolean containsChinese(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        
        // Each UTF-16 char is checked alone, so Han characters outside the Basic Multilingual
        // Plane, stored as surrogate pairs, are not counted.
        for (char c : str.toCharArray()) {
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void close() throws Exception {
        super.close();
        // The null check covers an open that failed or never ran, where no connection exists.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }
}
