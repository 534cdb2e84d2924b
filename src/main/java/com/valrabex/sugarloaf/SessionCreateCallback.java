/*
 * Builds a Session from a QueryDTO and registers it with the audit log worker before handing it
 * back to the caller.
 */
package com.valrabex.sugarloaf;

/**
 * セッション生成コールバック
 */
public class SessionCreateCallback {
    /** 監査ログ出力スレッド */
    private AuditLogWorker worker;

    public SessionCreateCallback(AuditLogWorker worker) {
        this.worker = worker;
    }

    public Session createSession(QueryDTO queryDTO) {
        Session session = new Session(queryDTO);
        worker.addNewSession(session);
        return session;
    }

}
