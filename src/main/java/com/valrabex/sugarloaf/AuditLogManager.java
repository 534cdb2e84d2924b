/*
 * Process-wide singleton that routes audit events from servlet and JDBC code to per-service
 * AuditLogWorker threads. A caller first registers the current request for its thread with
 * putRequest. Later sendlog, appendResult and appendUpdateCount calls on that thread fetch the
 * request, read the service name from its SUGARLOAF_RESOURCENAME attribute and find that service's
 * worker. Session callbacks resolve the service from the session attribute USER_TRACER_SERVICENAME
 * instead. A worker must already exist through createLoggerWorker; most public methods log a
 * failed lookup and return, while reloadWorkerConfig and destoryLoggerWorker throw.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.util.CommonUtil;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuditLogManager {

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile AuditLogManager instance = null;
    /**
     * Maps each thread to the request it is serving; every access synchronizes on the map, because
     * HashMap is not thread-safe. An entry stays until delRequest runs on that same thread.
     */
    private HashMap<Thread, HttpServletRequest> requests = new HashMap<Thread, HttpServletRequest>();
    /**
     * Static and guarded by synchronizing on the map itself, so every create, destroy and lookup
     * sees one consistent set of workers.
     */
    private static HashMap<String, AuditLogWorker> loggerWorkers = new HashMap<String, AuditLogWorker>();
    /**
     * Counter for the synthetic keys that saveLog builds; it is only changed inside synchronized
     * (this).
     */
    private int keyIndex = 0;

    public static AuditLogManager getInstance() {

        if (instance == null) {
            synchronized (AuditLogManager.class) {
                if (instance == null)
                    instance = new AuditLogManager();
            }
        }
        return instance;
    }

    /**
     * A duplicate service name only logs a warning and keeps the existing worker. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    public void createLoggerWorker(String serviceName, ConfigBase conf) {

        synchronized (loggerWorkers) {
            if (loggerWorkers.containsKey(serviceName)) {
                Logger.warn(new StringBuffer().append("Worker is already exist - ").append(serviceName).toString());
                return;
            }
            AuditLogWorker workerThread = new AuditLogWorker(serviceName, conf);
            workerThread.setDaemon(true);
            workerThread.start();
            loggerWorkers.put(serviceName, workerThread);
        }
    }

    /**
     * An unknown name throws IllegalStateException. The worker is removed from the map before it
     * is stopped, so no lookup can still find a stopping worker.
     */
    public void destoryLoggerWorker(String serviceName) {

        synchronized (loggerWorkers) {
            AuditLogWorker workerThread = loggerWorkers.get(serviceName);
            if (workerThread == null) {
                throw new IllegalStateException(new StringBuffer().append("Worker is not found - ").append(serviceName)
                        .toString());
            }
            loggerWorkers.remove(serviceName);
            workerThread.stopThread();
        }
    }

    /**
     * Only HttpServletRequest instances are stored; any other request is logged and dropped, so
     * later calls on this thread find no request and skip logging.
     */
    public void putRequest(ServletRequest requestArguments) {

        Logger.info("## putRequest");
        if (requestArguments instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) requestArguments;

            synchronized (requests) {
                requests.put(Thread.currentThread(), request);
            }
        } else {
            Logger.warn("Parameter is not an instance of HttpServletRequset (AuditLogManager.putRequest)");
        }
    }

    public void delRequest() {

        synchronized (requests) {
            requests.remove(Thread.currentThread());
        }
    }

    public HttpServletRequest getRequest() {

        HttpServletRequest request;
        synchronized (requests) {
            request = requests.get(Thread.currentThread());
        }
        return request;
    }

    public void logout(HttpSession session) {

        try {
            getWorker(session).logout(session);
        } catch (Exception e) {
            Logger.error("Unexpected error (AuditLogManager.logout)", e);
        }
    }

    /**
     * Each sendlog overload ends in saveLog; those given no update count pass 0.
     */
    public void sendlog(String query, long millis) {

        sendlog(query, millis, null);
    }

    public void sendlog(String query, long millis, TreeMap<Integer, String> bindings) {

        sendlog(query, millis, bindings, null);
    }

    public void sendlog(String query, long millis, TreeMap<Integer, String> bindings, ResultSet resultSet, String
            columnLabel) {

        sendlog(query, millis, bindings, resultSet);
    }

    public void sendlog(String query, long millis, TreeMap<Integer, String> bindings, ResultSet resultSet) {
        saveLog(query, millis, bindings, resultSet, 0);
    }

    public void sendlog(String query, long millis, TreeMap<Integer, String> binds, int dmlCount) {

        saveLog(query, millis, binds, null, dmlCount);
    }

    public void sendlog(String query, long millis, TreeMap<Integer, String> bindings, ResultSet resultSet, int dmlCount) {

        saveLog(query, millis, bindings, resultSet, dmlCount);
    }

    /**
     * Resolves the thread's request and worker and gives up quietly if either is missing, if
     * tracing is switched off (0) or if the query is blank. It then picks a key and queues the
     * trimmed query on the worker. The bindings are handed over as a TreeMap clone, a shallow
     * copy, so later changes by the caller to the original map do not alter the queued log.
     */
    private void saveLog(String query, long millis, TreeMap<Integer, String> bindings, ResultSet resultSet, int dmlCount) {

        Logger.debug("s-----------------------------------------");
        Logger.debug("## m.saveLog");
        HttpServletRequest request = null;
        AuditLogWorker worker = null;
        int hashcode = 0;
        try {
            try {
                request = getRequest();
                worker = getWorker(request);
            } catch (Exception e) {
                Logger.warn(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.saveLog)").toString());
                return;
            }

            if (0 == worker.conf.getUserTracerStartStop()) {
                return;
            }
            if (CommonUtil.isNullString(query)) {
                Logger.warn("Query is empty (AuditLogManager.saveLog)");
                return;
            }
            // without a result set, a negative synthetic key is used instead of its hash code
            if (null == resultSet) {
                // Synchronized so concurrent threads never read the same keyIndex. With keyIndex
                // at 0, calls produce BASE-1, BASE-2 and so on; once the counter would fall below
                // NULLABLE_QUERY_LOG_BASE_MIN it resets to 0, and that call yields BASE itself.
                synchronized (this) {
                    keyIndex--;
                    if(keyIndex < Constant.NULLABLE_QUERY_LOG_BASE_MIN) {
                        keyIndex = 0;
                    }
                    hashcode = Constant.NULLABLE_QUERY_LOG_BASE + keyIndex;
                }
            } else {
                hashcode = resultSet.hashCode();
            }
            worker.saveLog(request, query.trim(), millis, null == bindings ? null : (TreeMap<Integer, String>) bindings.clone(),
                    hashcode, dmlCount);
        } catch (Throwable e) {
            Logger.error("Unexpected error (AuditLogManager.saveLog)", e);
            Logger.debug("e-----------------------------------------");
        }
        Logger.debug("e-----------------------------------------");
    }

    /**
     * isFinal set to null or empty means more rows may follow; only the exact string "true" marks
     * the last batch, and any other text counts as not final. The worker gets the inverted flag,
     * meaning final, plus the session id.
     */
    public void appendResult(ResultSet resultSet, String isFinal) {

        Logger.debug("s=========================================");
        Logger.debug("## m.appendResult");
        HttpServletRequest request = null;
        AuditLogWorker worker = null;
        try {
            try {
                request = getRequest();
                worker = getWorker(request);
            } catch (Exception e) {
                Logger.warn(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.appendResult)")
                        .toString());
                return;
            }

            if (0 == worker.conf.getUserTracerStartStop()) {
                return;
            }
            boolean isNextData = true;
            if (CommonUtil.isNotNullString(isFinal)) {
                isNextData = !"true".equals(isFinal);
            }

            // getSession(false) never creates a session; without an existing one, nothing is
            // appended.
            HttpSession session = request.getSession(false);
            if (null == session) {
                Logger.warn("httpSession is null (AuditLogManager.appendResult)");
                Logger.debug("e=========================================");
                return;
            }

            worker.appendResult(resultSet, !isNextData, session.getId());
        } catch (Throwable e) {
            Logger.error(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.appendResult)").toString(),
                    e);
            Logger.debug("e=========================================");
        }
        Logger.debug("e=========================================");
    }

    public void appendUpdateCount(int updateCount) {

        Logger.debug("s=========================================");
        Logger.debug("## m.appendUpdateCount");
        HttpServletRequest request = null;
        AuditLogWorker worker = null;
        try {
            try {
                request = getRequest();
                worker = getWorker(request);
            } catch (Exception e) {
                Logger.warn(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.appendUpdateCount)")
                        .toString());
                return;
            }

            if (0 == worker.conf.getUserTracerStartStop()) {
                return;
            }
            // Forwards only when useSendDmlCount is 1 and the count is positive; for example, an
            // update count of 0 is skipped. If the request has no session, getSession(false)
            // returns null and the resulting exception is caught and logged below.
            if (1 == worker.conf.useSendDmlCount && 0 < updateCount) {
                worker.appendUpdateCount(updateCount, request.getSession(false).getId());
            }
        } catch (Throwable e) {
            Logger.error(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager" +
                    ".appendUpdateCount)").toString(), e);
            Logger.debug("e=========================================");
        }
        Logger.debug("e=========================================");
    }

    /**
     * Returns null, after logging the error, when no worker exists for the name.
     */
    public ConfigBase getWorkerConfig(String serviceName) {

        ConfigBase conf = null;
        try {
            AuditLogWorker worker = getWorker(serviceName);
            conf = worker.conf;
        } catch (Exception e) {
            Logger.error(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.getWorkerConfig)")
                    .toString(), e);
        }
        return conf;
    }

    /**
     * Unlike getWorkerConfig, this throws when the service has no worker.
     */
    public void reloadWorkerConfig(String serviceName) throws Exception {
        getWorker(serviceName).reloadConfigSoon();
    }

    /**
     * Logs the session out only when the removed attribute's name maps to Boolean true in the
     * worker's configured key map. A missing, empty or false entry returns quietly, and a
     * non-Boolean value fails the cast, which is logged as a warning.
     */
    public void sessionRemoved(String attrName, HttpSession session) {

        try {
            Map<?, ?> keyMap = getWorker(session).conf.getRemoveSessionAttrKeyMap();
            if (null == keyMap || 0 == keyMap.size() || null == keyMap.get(attrName) || !(Boolean) keyMap.get(attrName))
                return;

            logout(session);
        } catch (Exception e) {
            Logger.warn(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.sessionRemoved)")
                    .toString());
        }
    }

    /**
     * Does nothing when useSessionAttributeReplace is 0. Otherwise it applies the same key-map
     * check as a removal, so a replaced attribute can trigger a logout.
     */
    public void sessionReplace(String attrName, HttpSession session) {

        try {
            if (0 == getWorker(session).conf.getUseSessionAttributeReplace())
                return;

            sessionRemoved(attrName, session);
        } catch (Exception e) {
            Logger.warn(new StringBuffer().append(e.getMessage()).append(" (AuditLogManager.sessionReplace)")
                    .toString());
        }
    }

    /**
     * A missing USER_TRACER_SERVICENAME attribute makes toString throw NullPointerException, which
     * each caller catches as a general Exception.
     */
    private AuditLogWorker getWorker(HttpSession session) throws Exception {

        String serviceName = session.getAttribute("USER_TRACER_SERVICENAME").toString();
        if (CommonUtil.isNullString(serviceName)) {
            throw new Exception("Can not get resource name");
        }
        return getWorker(serviceName);
    }

    private AuditLogWorker getWorker(HttpServletRequest request) throws Exception {

        // The exception messages raised here become the warning text that the public callers log
        // before returning.
        if (null != request && null != request.getAttribute("SUGARLOAF_RESOURCENAME")) {
            String serviceName = (String) request.getAttribute("SUGARLOAF_RESOURCENAME");
            if (CommonUtil.isNullString(serviceName)) {
                throw new Exception("Can not find resource name");
            }
            return getWorker(serviceName);
        } else {
            throw new Exception("Can not find request");
        }
    }

    private AuditLogWorker getWorker(String serviceName) throws Exception {

        AuditLogWorker worker;
        // The lock covers only the map lookup; the worker is used afterwards without holding it.
        synchronized (loggerWorkers) {
            worker = loggerWorkers.get(serviceName);
        }
        if (null == worker) {
            throw new Exception("Can not find log worker");
        }
        return worker;
    }
}
