package org.cydarel.paicalculator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper {
    private static final String TAG = "DBHelper";
    /**
     * Null until initDatabase succeeds. A failed open does not reassign it, and closeDatabase
     * closes it without clearing it, so reads check isOpen as well as null.
     */
    private SQLiteDatabase db;

    // 按指定路径打开数据库
    public boolean initDatabase(String dbPath) {
        // Any exception from opening the file is logged and turned into false, so callers must
        // check the result before reading.
        try {
            db = SQLiteDatabase.openDatabase(
                    dbPath,
                    null,
                    SQLiteDatabase.OPEN_READONLY // 只读模式，确保不修改原文件
            );
            Log.d(TAG, "Database initialized successfully.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error initializing database", e);
            return false;
        }
    }

    // 关闭数据库连接（避免资源泄漏）
    public void closeDatabase() {
        // Calling this twice, or before any open, only logs. The field keeps its closed
        // connection, so later reads return an empty list until initDatabase is called again.
        if (db != null && db.isOpen()) {
            db.close();
            Log.d(TAG, "Database closed successfully.");
        }else{
            Log.d(TAG, "Database was already closed or never opened.");
        }
    }

    /**
     * 通用SQL查询函数 - 自动类型转换版本
     *
     * @param tableName      表名
     * @param columns        要查询的字段数组
     * @param whereClauses   WHERE条件数组（每个元素是单个条件，如"age > ?"）
     * @param whereArgs      WHERE条件对应的参数值数组
     * @param orderBy        排序条件（如"date DESC"，null表示无排序）
     * @return 解析后的数据列表，每个元素是Map<字段名, 字段值>
     */
    public List<Map<String, String>> readDataFromTable(
            String tableName,
            String[] columns,
            String[] whereClauses,
            String[] whereArgs,
            String orderBy) {

        // Returned empty on every early exit: a closed database, mismatched argument count or a
        // query error.
        List<Map<String, String>> result = new ArrayList<>();

        if (db == null || !db.isOpen()) {
            Log.e(TAG, "Database is not initialized or not open.");
            return result;
        }

        // 获取表结构信息
        Map<String, String> columnTypes = getColumnTypes(tableName);

        // 构建SQL查询语句
        StringBuilder queryBuilder = new StringBuilder();
        // Column types are read before the text is built because each WHERE fragment is rewritten
        // against them; an unknown table gives an empty map and sends every fragment to the
        // keyword fallback. Column names are joined with ", ", so {"date", "value"} gives SELECT
        // date, value.
        queryBuilder.append("SELECT ");

        // 字段部分
        for (int i = 0; i < columns.length; i++) {
            queryBuilder.append(columns[i]);
            if (i < columns.length - 1) {
                queryBuilder.append(", ");
            }
        }

        // The table name and column names go into the text as they are, so they must already be
        // valid SQL identifiers or expressions; only values travel through whereArgs.
        queryBuilder.append(" FROM ").append(tableName);

        // WHERE条件，支持任意数量
        if (whereClauses != null && whereClauses.length > 0) {
            // Fragments are joined with AND, so {"time >= ?", "time < ?"} on a column declared
            // REAL becomes WHERE time >= CAST(? AS REAL) AND time < CAST(? AS REAL).
            queryBuilder.append(" WHERE ");
            for (int i = 0; i < whereClauses.length; i++) {
                // 应用自动类型转换
                String processedClause = applyAutoTypeCasting(whereClauses[i], columnTypes);
                queryBuilder.append(processedClause);
                if (i < whereClauses.length - 1) {
                    queryBuilder.append(" AND ");
                }
            }
        }

        // ORDER BY 子句
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // orderBy is appended verbatim, and a null or blank value skips the clause.
            queryBuilder.append(" ORDER BY ").append(orderBy);
        }

        String query = queryBuilder.toString();
        Log.d(TAG, "Generated SQL Query: " + query);
        Log.d(TAG, "Where args: " + Arrays.toString(whereArgs));

        // Runs only when both arrays are given and expects exactly one argument per fragment, so a
        // single fragment such as "x BETWEEN ? AND ?" with two arguments is rejected here with an
        // empty result.
        if (whereArgs != null && whereClauses != null && whereArgs.length != whereClauses.length) {
            Log.e(TAG, "Parameter count mismatch. Expected: " + whereClauses.length + ", Got: " + whereArgs.length);
            return result;
        }

        // try-with-resources closes the cursor even when processing throws; any exception leaves
        // result as the empty list created above.
        try (Cursor cursor = db.rawQuery(query, whereArgs)) {
            Log.d(TAG, "Cursor count: " + (cursor != null ? cursor.getCount() : "null"));

            // 按列的SQLite类型处理游标
            result = processCursorWithSmartTypeHandling(cursor, columns);
            Log.d(TAG, "Processed results: " + result.size());
        } catch (Exception e) {
            Log.e(TAG, "Error reading from database", e);
        }

        return result;
    }

    /**
     * 便捷方法 - 无排序版本
     */
    public List<Map<String, String>> readDataFromTable(
            String tableName,
            String[] columns,
            String[] whereClauses,
            String[] whereArgs
    ) {
        // Passes null for orderBy, so rows come back in whatever order SQLite yields.
        return readDataFromTable(tableName, columns, whereClauses, whereArgs, null);
    }

    /**
     * 获取表的列信息
     */
    private Map<String, String> getColumnTypes(String tableName) {
        Map<String, String> columnTypes = new HashMap<>();

        try {
            String tableInfoQuery = "PRAGMA table_info(" + tableName + ")";
            try (Cursor cursor = db.rawQuery(tableInfoQuery, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String columnName = cursor.getString(1);
                        String columnType = cursor.getString(2).toUpperCase();
                        columnTypes.put(columnName, columnType);
                        Log.d(TAG, "Column: " + columnName + " -> Type: " + columnType);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading table schema", e);
        }

        return columnTypes;
    }

    /**
     * 应用自动类型转换
     */
    private String applyAutoTypeCasting(String whereClause, Map<String, String> columnTypes) {
        // 提取WHERE子句中的字段名
        String columnName = extractColumnNameFromWhereClause(whereClause);
        // Only a column found in the schema is cast by its type, and String.replace wraps every ?
        // in the fragment, so "ABS(value) <= ?" on a REAL column becomes "ABS(value) <= CAST(? AS
        // REAL)". Numeric names are tested before integer ones, so INTEGER gives CAST(? AS
        // INTEGER) while DECIMAL gives REAL. A text column is returned as is, and a known column
        // whose type fits none of the three checks, such as BLOB, drops to the keyword fallback.
        if (columnName != null && columnTypes.containsKey(columnName)) {
            String columnType = columnTypes.get(columnName);

            // 检查是否是参数占位符（?）
            if (whereClause.contains("?")) {
                // 根据列类型应用相应的类型转换
                if (isNumericType(columnType)) {
                    return whereClause.replace("?", "CAST(? AS REAL)");
                } else if (isIntegerType(columnType)) {
                    return whereClause.replace("?", "CAST(? AS INTEGER)");
                } else if (isTextType(columnType)) {
                    return whereClause; // 文本类型不需要特殊处理
                }
            }
        }

        // 如果无法从列类型推断，使用智能回退策略
        return applySmartFallbackCasting(whereClause);
    }

    /**
     * 从WHERE子句中提取字段名
     */
    private String extractColumnNameFromWhereClause(String whereClause) {
        // 处理常见的WHERE子句模式
        Pattern pattern = Pattern.compile("([a-zA-Z_][a-zA-Z0-9_]*)\\s*[=<>!]+");
        // The first pattern takes the identifier just before a comparison operator, so "age >= ?"
        // yields "age". In "ABS(value) <= ?" a closing parenthesis sits between the name and the
        // operator, so that pattern fails and the second one returns the inner name "value". Null
        // means no column was found.
        Matcher matcher = pattern.matcher(whereClause);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // 处理函数调用情况，如 ABS(field) <= ?
        pattern = Pattern.compile("([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)");
        matcher = pattern.matcher(whereClause);
        if (matcher.find()) {
            return matcher.group(2); // 返回括号内的字段名
        }

        return null;
    }

    /**
     * 判断是否是数值类型
     */
    private boolean isNumericType(String columnType) {
        // Matched by substring on the upper-cased declared type, so REAL, DOUBLE PRECISION and
        // NUMERIC(10,2) all count.
        return columnType.contains("REAL") ||
                columnType.contains("FLOAT") ||
                columnType.contains("DOUBLE") ||
                columnType.contains("DECIMAL") ||
                columnType.contains("NUMERIC");
    }

    /**
     * 判断是否是整数类型
     */
    private boolean isIntegerType(String columnType) {
        // Any declared type containing INT counts, including INTEGER and BIGINT; it is only
        // reached after isNumericType has failed.
        return columnType.contains("INT") ||
                columnType.contains("LONG") ||
                columnType.contains("BOOLEAN") ||
                columnType.contains("TINYINT") ||
                columnType.contains("SMALLINT") ||
                columnType.contains("BIGINT");
    }

    /**
     * 判断是否是文本类型
     */
    private boolean isTextType(String columnType) {
        // An empty or "NULL" declared type counts as text, so such columns keep their placeholders
        // unchanged.
        return columnType.contains("TEXT") ||
                columnType.contains("CHAR") ||
                columnType.contains("VARCHAR") ||
                columnType.contains("CLOB") ||
                columnType.equals("") ||
                columnType.equals("NULL");
    }

    /**
     * 智能回退策略 - 基于字段名和常见模式
     */
    private String applySmartFallbackCasting(String whereClause) {
        // Keywords are matched anywhere in the lower-cased fragment, and the REAL list is checked
        // first. So "timestamp >= ?" becomes "timestamp >= CAST(? AS REAL)" and "status = ?"
        // becomes "status = CAST(? AS INTEGER)". A fragment with no ? or no keyword comes back
        // unchanged.
        if (whereClause.contains("?")) {
            // 基于字段名和条件模式的智能判断
            if (whereClause.toLowerCase().contains("abs(") ||
                    whereClause.toLowerCase().contains("timestamp") ||
                    whereClause.toLowerCase().contains("time") ||
                    whereClause.toLowerCase().contains("date") ||
                    whereClause.toLowerCase().contains("count") ||
                    whereClause.toLowerCase().contains("sum(") ||
                    whereClause.toLowerCase().contains("avg(")) {
                return whereClause.replace("?", "CAST(? AS REAL)");
            } else if (whereClause.toLowerCase().contains("id") ||
                    whereClause.toLowerCase().contains("_id") ||
                    whereClause.toLowerCase().contains("flag") ||
                    whereClause.toLowerCase().contains("status")) {
                return whereClause.replace("?", "CAST(? AS INTEGER)");
            }
        }

        return whereClause;
    }

    /**
     * 按列的SQLite类型处理游标
     */
    private List<Map<String, String>> processCursorWithSmartTypeHandling(Cursor cursor, String[] columns) {
        // Returns an empty list for a null cursor or one with no rows.
        List<Map<String, String>> result = new ArrayList<>();

        if (cursor == null) {
            Log.d(TAG, "Cursor is null");
            return result;
        }

        if (cursor.moveToFirst()) {
            // 预先获取所有列的索引
            int[] columnIndices = new int[columns.length];

            // Indices are looked up once before the row loop. A requested name absent from the
            // result stays at -1 and gives a null value under that key in every row.
            for (int i = 0; i < columns.length; i++) {
                columnIndices[i] = cursor.getColumnIndex(columns[i]);
                if (columnIndices[i] == -1) {
                    Log.w(TAG, "Column not found in cursor: " + columns[i]);
                }
            }

            do {
                // Keys are the requested column strings, so callers read values with the same
                // names they passed in.
                Map<String, String> row = new HashMap<>();

                for (int i = 0; i < columns.length; i++) {
                    if (columnIndices[i] != -1) {
                        // SQLite keeps a storage class per value, so each cell's own class picks
                        // its getter: a NULL or an integer in the first row does not decide how
                        // later rows are read.
                        String value = convertCursorValueToString(cursor, columnIndices[i], cursor.getType(columnIndices[i]));
                        row.put(columns[i], value);
                    } else {
                        row.put(columns[i], null);
                    }
                }

                result.add(row);
            } while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * 根据SQLite类型转换游标值为字符串
     */
    private String convertCursorValueToString(Cursor cursor, int columnIndex, int sqlType) {
        // Integers become decimal text through the long value, and floats through Double.toString,
        // so 72.0 stays "72.0". Text is returned as stored, NULL becomes null, and a blob becomes
        // a placeholder with its length, such as "[BLOB:16 bytes]". A getter failure yields
        // "[CONVERSION_ERROR]" instead of throwing, so one bad cell does not lose the row.
        switch (sqlType) {
            case Cursor.FIELD_TYPE_NULL:
                return null;

            case Cursor.FIELD_TYPE_INTEGER:
                try {
                    return String.valueOf(cursor.getLong(columnIndex));
                } catch (Exception e) {
                    Log.e(TAG, "Error converting value at column index " + columnIndex, e);
                    return "[CONVERSION_ERROR]";
                }

            case Cursor.FIELD_TYPE_FLOAT:
                try {
                    return String.valueOf(cursor.getDouble(columnIndex));
                } catch (Exception e) {
                    Log.e(TAG, "Error converting value at column index " + columnIndex, e);
                    return "[CONVERSION_ERROR]";
                }

            case Cursor.FIELD_TYPE_STRING:
                try {
                    return cursor.getString(columnIndex);
                } catch (Exception e) {
                    Log.e(TAG, "Error converting value at column index " + columnIndex, e);
                    return "[CONVERSION_ERROR]";
                }

            case Cursor.FIELD_TYPE_BLOB:
                try {
                    byte[] blobData = cursor.getBlob(columnIndex);
                    return "[BLOB:" + blobData.length + " bytes]";
                } catch (Exception e) {
                    Log.e(TAG, "Error converting value at column index " + columnIndex, e);
                    return "[CONVERSION_ERROR]";
                }

            default:
                // 默认按字符串处理
                try {
                    return cursor.getString(columnIndex);
                } catch (Exception e) {
                    Log.e(TAG, "Error converting value at column index " + columnIndex, e);
                    return "[CONVERSION_ERROR]";
                }
        }
    }

    /**
     * 逐列按字符串读取游标
     */
    private List<Map<String, String>> processCursor(Cursor cursor, String[] columns) {
        // Reads every requested column with getString after an isNull check, so values come back
        // in SQLite's text form without per-type handling. NULL and missing columns both map to
        // null.
        List<Map<String, String>> result = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Map<String, String> row = new HashMap<>();
                for (String column : columns) {
                    int columnIndex = cursor.getColumnIndex(column);
                    String value = null;
                    if (columnIndex != -1) {
                        if (!cursor.isNull(columnIndex)) {
                            value = cursor.getString(columnIndex);
                        }
                        row.put(column, value);
                    } else {
                        row.put(column, null);
                    }
                }
                result.add(row);
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * 确保时间戳为 SQL 所需的秒格式
     * @param timestamp 输入的时间戳（可能是毫秒或秒）
     * @return 秒格式的时间戳
     */
    public long ensureSqlSecondsFormat(long timestamp) {
        // Any value above twice the current epoch seconds is treated as milliseconds, so
        // 1700000000000 becomes 1700000000. Other values, such as the end of today in seconds,
        // pass through unchanged.
        long currentSeconds = System.currentTimeMillis() / 1000;

        // 判断输入时间戳的格式
        if (timestamp > currentSeconds * 2) {
            // 输入可能是毫秒格式，转换为秒
            Log.d(TAG, "Converting milliseconds timestamp to seconds: " + timestamp + " -> " + (timestamp / 1000));
            // Integer division drops the millisecond part, so 1700000000999 also becomes
            // 1700000000.
            return timestamp / 1000;
        } else {
            // 已经是秒格式，直接返回
            Log.d(TAG, "Timestamp already in seconds format: " + timestamp);
            return timestamp;
        }
    }

    /**
     * 更健壮的版本，使用阈值判断
     */
    public long ensureSqlSecondsFormatRobust(long timestamp) {
        // Converts when either test fires, above twice the current seconds or above 10000000000,
        // so 20000000000 becomes 20000000 whatever the clock says. Both remaining branches return
        // the input unchanged and differ only in their log message.
        long currentSeconds = System.currentTimeMillis() / 1000;
        long thresholdSeconds = 10000000000L; // 约 2286-11-20 的秒值，明显是毫秒格式

        // 如果时间戳大于阈值，或者明显是未来时间，就判断为毫秒格式
        boolean likelyMilliseconds = timestamp > thresholdSeconds;

        // 或者更严格：如果时间戳大于当前秒数的2倍，判断为毫秒格式
        if (timestamp > currentSeconds * 2 || likelyMilliseconds) {
            Log.d(TAG, "Detected milliseconds format, converting: " + timestamp + " -> " + (timestamp / 1000));
            return timestamp / 1000;
        } else {
            // 额外检查：如果时间戳在合理的秒范围内，直接返回
            if (timestamp >= 1000000000L && timestamp <= 4000000000L) { // 约2001-2096年范围
                Log.d(TAG, "Timestamp in plausible seconds range: " + timestamp);
                return timestamp;
            } else {
                Log.d(TAG, "Uncertain format, assuming seconds: " + timestamp);
                return timestamp;
            }
        }
    }

    /**
     * 从字符串时间戳安全转换为秒格式
     */
    public long ensureSqlSecondsFormat(String timestampStr) {
        try {
            // Long.parseLong throws NumberFormatException for null, blank, padded or non-numeric
            // text, which maps to 0 here. Valid text goes through the same seconds check as the
            // long overload.
            long timestamp = Long.parseLong(timestampStr);
            return ensureSqlSecondsFormat(timestamp);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid timestamp format: " + timestampStr);
            return 0;
        }
    }
}
