/*
 * Helpers that turn JDBC data into text for logging. getRSMeta records each column's name and
 * java.sql.Types code, and getResult uses that list to render the current row as tab-separated
 * text, re-decoding it when a result-set encoding is configured. getByteDecode tries each
 * EnumEncoding in order and stores the first that works in the config, so later values decode
 * directly. joinBinds rebuilds a query with bind values inlined as quoted literals, leaving
 * placeholders inside comments, strings and quoted identifiers alone.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.util.CommonUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>제목: QueryModifyUtil</p>
 **/


public class QueryModifyUtil {
    /**
     * Each column map holds "name" and "type", the type being the Types code as a decimal string.
     * The list index is the column number minus one. Any failure returns null rather than a
     * partial list.
     */
    public static List<Map<String, String>> getRSMeta(ResultSet rs) {
        List<Map<String, String>> list = null;

        ResultSetMetaData rsmd = null;
        try {
            rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            Logger.debug("  Column count : " + numberOfColumns);
            list = new ArrayList<Map<String, String>>();
            Map<String, String> map = null;
            for (int i = 1; i <= numberOfColumns; i++) {
                map = new HashMap<String, String>();
                map.put("name", rsmd.getColumnName(i));
                map.put("type", rsmd.getColumnType(i) + "");
                list.add(map);
            }
        } catch (Throwable ex) {
            list = null;
            Logger.error("Occured exception when extract bind variables from query string.", ex);
        }
        return list;
    }

    /**
     * CharsetDecoder.decode reports malformed or unmappable input as an exception, so the first
     * encoding that decodes the whole array without error is taken. Names the JVM does not support
     * are skipped the same way. i bounds how many shortened retries follow.
     */
    public static String getByteDecode(byte[] name, int i, ConfigBase config) throws CloneNotSupportedException {
        String sRet = "";
        if(null ==  name || 0 == name.length) return new String(sRet);
        String sPart = null;

        EnumEncoding[] encodings = EnumEncoding.values();
        for (EnumEncoding encoding : encodings) {
            //Detect encoding type
            try {
                Charset charset = Charset.forName(encoding.getCharsetCode());
                CharsetDecoder decoder = charset.newDecoder();
                ByteBuffer buff = ByteBuffer.wrap(name);
                CharBuffer data = decoder.decode(buff);
                sPart = data.toString();
                sRet = sPart;
                config.setResultSetEncoding(encoding.getCharsetCode());
                break;
            } catch (Exception e) {
                continue;
            }
        }
        int length = name.length;

        // Retry with the last byte dropped, up to i times.
        if ("".equals(sRet) && length > 2 && 0 != i) {
            byte[] temp = CommonUtil.byteArrayClone(name,0, length-1);
            return getByteDecode(temp, i-1, config);
        }
        // Last resort when CommonUtil.isNullString accepts the result: decode with the platform
        // default charset.
        if ( CommonUtil.isNullString(sRet) ){
            sRet = new String(name);
        }

        return sRet;
    }

    /**
     * Tries the encoding stored in the config first. When that encoding is null, unknown, or fails
     * on these bytes, the method falls back to detection with i = 0, so no shortened retries are
     * made.
     */
    public static String getEncodingString(byte[] name, ConfigBase config) throws CloneNotSupportedException {
        String sRet = "";
        String sPart = null;
        try {
            Charset charset = Charset.forName(config.getResultSetEncoding());
            CharsetDecoder decoder = charset.newDecoder();
            ByteBuffer buff = ByteBuffer.wrap(name);
            CharBuffer data = decoder.decode(buff);
            sPart = data.toString();
            sRet = sPart;
        } catch (Exception e) {
            sRet = getByteDecode(name, 0, config);
        }

        if ( CommonUtil.isNullString(sRet) ){
            sRet = "";
        }
        return sRet;
    }

    /**
     * rsMeta must describe this result set in column order, as getRSMeta builds it. Columns
     * VARCHAR "ab", LONGVARCHAR and INTEGER 7 give "ab\t\t", because every column after an
     * excluded one is skipped too, and types not listed give an empty field. On any exception the
     * method logs and returns null.
     */
    public static String getResult(ResultSet rs, List<Map<String, String>> rsMeta, ConfigBase config) {
        Logger.debug("  getResult from ResultSet");

        final int numberOfColumns = rsMeta.size();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        String valueStr = "";
        // Once an excluded column is met, values of the following columns are skipped too.
        boolean isBlob = false;
        Object type = null;
        try {
            Map<String, String> rsMap = null;

            for (i = 1; i <= numberOfColumns; i++) {
                rsMap = rsMeta.get(i-1);
                type = rsMap.get("type");
                int iType= Integer.parseInt(type.toString());

                switch (iType) {
                    case java.sql.Types.LONGVARBINARY :
                    case java.sql.Types.LONGVARCHAR :
                    case java.sql.Types.LONGNVARCHAR :
                        isBlob = true;
                        Logger.debug("  Excluded colum : " + rsMap.get("name") + ", type : " + iType);
                        break;
                    case java.sql.Types.NCHAR :
                    case java.sql.Types.NVARCHAR :
                    case java.sql.Types.TINYINT :
                    case java.sql.Types.BIGINT :
                    case java.sql.Types.CHAR :
                    case java.sql.Types.NUMERIC :
                    case java.sql.Types.DECIMAL :
                    case java.sql.Types.INTEGER :
                    case java.sql.Types.SMALLINT :
                    case java.sql.Types.FLOAT :
                    case java.sql.Types.REAL :
                    case java.sql.Types.DOUBLE :
                    case java.sql.Types.VARCHAR :
                    case java.sql.Types.BOOLEAN :
                    case java.sql.Types.DATE :
                    case java.sql.Types.TIME :
                    case java.sql.Types.TIMESTAMP :
                        if (isBlob) break;
                        valueStr = rs.getString(i);
                        // With an encoding configured, the value is rebuilt from the column's raw
                        // bytes instead of the driver's string. Detection inside getEncodingString
                        // may also change the stored encoding.
                        if (CommonUtil.isNotNullString(valueStr) && CommonUtil.isNotNullString(config.getResultSetEncoding())) {
                            valueStr = getEncodingString(rs.getBytes(i), config);
                        }
                        if ( CommonUtil.isNotNullString(valueStr) ) {
                            valueStr = CommonUtil.deleteSpecialCharacters(valueStr);
                        } else {
                            valueStr = "";
                        }

                        // 0 means no limit; otherwise only the first N characters are kept, so
                        // "abcdef" with a limit of 4 gives "abcd".
                        if(0 == config.getResultStrMaxLen()) {
                            sb.append(valueStr);
                        }else {
                            int len = valueStr.length();
                            sb.append( valueStr.substring(0, len <  config.getResultStrMaxLen() ? len : config.getResultStrMaxLen()));
                        }
                        break;
                    default :
                        break;
                }

                // The tab follows every column but the last, skipped ones included, so field
                // positions match column numbers.
                if (i < numberOfColumns) sb.append("\t");
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error("index : " + i + ", colum type : " + type + ", result length : " + valueStr.length());
            Logger.error("Unexpected error (QueryModifyUtil.getResult)", e);
        }
        return null;
    }

    /**
     * 바인드 변수를 쿼리에 삽입한다.
     *
     * @param binds TreeMap 형식은 key 는 Integer 형식이다.
     */
    public static String joinBinds(String query, TreeMap<?, ?> binds) {
        if (binds == null || binds.size() == 0) return query;
        try {
            StringBuffer newQuery = new StringBuffer();
            int len = query.length();
            char c = 0;
            int bindCount = 1;
            for (int i = 0; i < len; i++) {
                c = query.charAt(i);
                switch (c) {
                    case '-' :
                        if ((i + 1 < len) && query.charAt(i + 1) == '-') {
                            newQuery.append(c);
                            // Copies the second dash; the loop then copies up to and including the
                            // line end.
                            newQuery.append(query.charAt(++i));
                            while (++i < len) {
                                c = query.charAt(i);
                                newQuery.append(c);
                                if (c == '\n' || c == '\r') {
                                    break;
                                }
                            }
                        } else {
                            newQuery.append(c);
                        }
                        break;
                    case '/' :
                        if ((i + 1 < len) && query.charAt(i + 1) == '*') {
                            newQuery.append(c);
                            newQuery.append(query.charAt(++i));
                            c = 63;
                            char cLast = 0;
                            while (++i < len) {
                                cLast = c;
                                c = query.charAt(i);
                                newQuery.append(c);
                                if (cLast == '*' && c == '/') {
                                    break;
                                }
                            }
                        } else {
                            newQuery.append(c);
                        }
                        break;
                    case '\"' :
                        newQuery.append(c);
                        while (++i < len) {
                            c = query.charAt(i);
                            newQuery.append(c);
                            // Inside double quotes, a backslash copies the next character
                            // untouched, so \" does not end the section. Single-quoted text has no
                            // escape, but a doubled '' just closes and reopens the section, so any
                            // ? between stays protected.
                            if (c == '\\') {
                                if (++i < len) {
                                    newQuery.append(query.charAt(i));
                                } else {
                                    break;
                                }
                            } else if (c == '\"') {
                                break;
                            }
                        }
                        break;
                    case '\'' :
                        newQuery.append(c);
                        while (++i < len) {
                            c = query.charAt(i);
                            newQuery.append(c);
                            if (c == '\'') break;
                        }
                        break;
                    case '`' :
                        newQuery.append(c);
                        while (++i < len) {
                            c = query.charAt(i);
                            newQuery.append(c);
                            if (c == '`') break;
                        }
                        break;
                    case '[' :
                        newQuery.append(c);
                        while (++i < len) {
                            c = query.charAt(i);
                            newQuery.append(c);
                            if (c == ']') break;
                        }
                        break;
                    case '?' :
                        Object val = binds.get(Integer.valueOf(bindCount));
                        if (val == null) {
                            if (binds.containsKey(Integer.valueOf(bindCount))) {
                                newQuery.append("null");
                            } else {
                                newQuery.append('?');
                            }
                        } else {
                            appendBindValue(newQuery, val.toString());
                        }
                        // Every placeholder outside a protected section advances the position,
                        // even one left as ? for a missing key.
                        bindCount++;
                        break;
                    default :
                        newQuery.append(c);
                        break;
                }
            }
            // Empties the caller's map only on success. When an exception is caught, the map is
            // left as it is and the original query is returned.
            binds.clear();
            return newQuery.toString();
        } catch (Throwable ex) {
            Logger.error("Fail to join query and binds.", ex);
            return query;
        }
    }

    /**
     * Wraps the value in single quotes and doubles any embedded quote, so it's becomes 'it''s'.
     */
    private static void appendBindValue(StringBuffer buffer, String value) {
        buffer.append('\'');

        int length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                buffer.append("''");
            } else {
                buffer.append(c);
            }
        }

        buffer.append('\'');
    }

}
