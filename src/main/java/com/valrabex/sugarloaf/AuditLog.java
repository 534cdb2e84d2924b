/*
 * Models the audit records sent to a log server: a login, a logout and an executed query, each a
 * serializable value object built through the static factories. Each subclass implements send by
 * handing itself to the matching LogProtocol method, together with the caller's stream and
 * reusable packet buffer. The byte layout therefore lives in the protocol, and a record only
 * chooses which protocol method runs. toString gives a one-line summary for diagnostics.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.logprotocol.LogProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public abstract class AuditLog implements Serializable {

    private static final long serialVersionUID = 5717870567181371219L;

    /**
     * Writes this record to the stream through the protocol; an IOException from the protocol
     * propagates unchanged, and AuditLogSender treats it as a network failure.
     */
    public abstract void send(LogProtocol protocol, OutputStream outputStream, PacketBuffer buf) throws IOException;

    /**
     * The parameter order here differs from the Login constructor, which takes index first; this
     * factory reorders the arguments, so callers must follow this signature rather than the
     * constructor's.
     */
    public static AuditLog newLoginLog(String ip, String id, String name, String index) {

        return new Login(index, ip, id, name);
    }

    public static AuditLog newLogoutLog(String index) {

        return new Logout(index);
    }

    /**
     * Stores the references passed in as they are; the list, map and properties are not copied
     * here.
     */
    public static AuditLog newQueryLog(String indexId, int qrySeq, String query, long timemillis, TreeMap<Integer, String>
            binds, Properties customValues, List<String> result, int rstCnt) {

        return new Query(indexId, qrySeq, query, timemillis, binds, customValues, result, rstCnt);
    }

    public static AuditLog newQueryLog(String indexId, Properties customValues, QueryDTO queryDTO) {

        return new Query(indexId, customValues, queryDTO);
    }

    /**
     * Audit record for one executed statement: its text, time, bind values, caller-supplied custom
     * values and result rows or count.
     */
    public static class Query extends AuditLog {

        private static final long serialVersionUID = -2904383631480263283L;
        /**
         * Identifier shared with the Login and Logout records that the query belongs to.
         */
        private String index;
        private int qrySeq;
        private String query;
        private long millis;
        private TreeMap<Integer, String> binds;
        private Properties customValues;
        private List<String> rst;
        private int rstCnt;

        /**
         * Takes every value directly from the arguments, unlike the other constructor, which reads
         * them from a QueryDTO.
         */
        public Query(String indexId, int qrySeq, String query, long timemillis, TreeMap<Integer, String> binds, Properties
                customValues, List<String> result, int rstCnt) {

            this.index = indexId;
            this.qrySeq = qrySeq;
            this.query = query;
            this.millis = timemillis;
            // Skipping the assignment for null leaves the field at its default null, so the result
            // is the same either way.
            if (binds != null) {
                this.binds = binds;
            }
            this.customValues = customValues;
            this.rst = result;
            this.rstCnt = rstCnt;
        }

        /**
         * queryDTO must not be null, or the first getter call throws NullPointerException; qrySeq
         * is taken from the DTO's getCIndex value.
         */
        public Query(String indexId, Properties customValues, QueryDTO queryDTO) {

            this.index = indexId;
            this.customValues = customValues;
            this.qrySeq = queryDTO.getCIndex();
            this.query = queryDTO.getQuery();
            this.millis = queryDTO.getMilis();
            this.binds = queryDTO.getBinds();
            this.rst = queryDTO.getResult();
            this.rstCnt = queryDTO.getResultCount();
        }

        public int getRstCnt() {

            return rstCnt;
        }

        public String getIndex() {

            return index;
        }

        public int getQrySeq() {

            return qrySeq;
        }

        public String getQuery() {

            return query;
        }

        public List<String> getRst() {

            return rst;
        }

        public long getMillis() {

            return millis;
        }

        public TreeMap<Integer, String> getBinds() {

            return binds;
        }

        public Properties getCustomValues() {

            return customValues;
        }

        @Override
        public void send(LogProtocol protocol, OutputStream outputStream, PacketBuffer buf) throws IOException {

            protocol.sendQuery(this, outputStream, buf);
        }

        @Override
        public String toString() {

            // Omits rst and rstCnt. For index A, qrySeq 3, query "select 1", millis 10, binds
            // {1=x, 2=y} and custom value user=u, it yields "Query : index=A, qrySeq=3,
            // query=select 1, millis=10, binds=1:x,2:y,user:u".
            StringBuffer buffer = new StringBuffer();
            buffer.append("Query : index=").append(index).append(", qrySeq=").append(qrySeq).append(", query=").append
                    (query).append(", millis=").append(millis);
            if (binds != null) {
                boolean isFirst = true;
                // TreeMap iterates its keys in ascending order, so bind values print by parameter
                // position.
                for (Object key : binds.keySet()) {
                    Object value = binds.get(key);
                    // Writes the ", binds=" label only before the first entry and a bare comma
                    // before each later one.
                    if (isFirst) {
                        buffer.append(", binds=");
                        isFirst = false;
                    } else {
                        buffer.append(",");
                    }
                    buffer.append(new StringBuffer().append(key).append(":").append(value).toString());
                }
            }
            if (customValues != null) {
                // Properties has no defined key order, so the custom values may print in any
                // order; every key is cast to String.
                Enumeration<?> enumerated = customValues.keys();
                while (enumerated.hasMoreElements()) {
                    String key = (String) enumerated.nextElement();
                    // Custom values get a leading comma but no label, so they run straight on
                    // after the binds or millis.
                    buffer.append(new StringBuffer().append(",").append(key).append(":").append(customValues
                            .getProperty(key)).toString());
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Audit record marking the end of the login identified by index.
     */
    public static class Logout extends AuditLog {

        private static final long serialVersionUID = 6496342369836732154L;
        private String index;

        public Logout(String index) {

            this.index = index;
        }

        public String getIndex() {

            return index;
        }

        @Override
        public void send(LogProtocol protocol, OutputStream outputStream, PacketBuffer buf) throws IOException {

            protocol.sendLogout(this, outputStream, buf);
        }

        @Override
        public String toString() {

            return new StringBuffer().append("Logout : index=").append(index).toString();
        }

    }

    /**
     * Audit record for a user login, carrying the client address, user id and name.
     */
    public static class Login extends AuditLog {

        private static final long serialVersionUID = -8783199860078932506L;
        private String index;
        private String ip;
        private String id;
        private String name;

        public Login(String index, String ip, String id, String name) {

            this.index = index;
            this.ip = ip;
            this.id = id;
            this.name = name;
        }

        public String getIndex() {

            return index;
        }

        public String getIp() {

            return ip;
        }

        public String getId() {

            return id;
        }

        public String getName() {

            return name;
        }

        @Override
        public void send(LogProtocol protocol, OutputStream outputStream, PacketBuffer buf) throws IOException {

            protocol.sendLogin(this, outputStream, buf);
        }

        @Override
        public String toString() {

            // Leaves out name, so two logins that differ only in name print the same.
            return new StringBuffer().append("Login : index=").append(index).append(", ip=").append(ip).append
                    (", id=").append(id).toString();
        }

    }

}
