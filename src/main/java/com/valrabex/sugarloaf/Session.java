/*
 * Holds one user's tracing state: identity fields fixed at construction, a last-access timestamp,
 * a per-session query sequence counter, a string-keyed attribute map and the hash of the last
 * query. Either constructor stamps the access time with the current clock. Callers refresh it
 * through updateLastAccessTime and read it back with getLastAccessTime.
 */
package com.valrabex.sugarloaf;

import java.util.HashMap;
import java.util.Set;

/**
 * セッション
 */
public class Session {
    /** セッションキー */
    private String key;

	/** 利用者IP */
    private String userIp;
	
    /** ユーザ識別名 */
    private String userIndex;

	/** シーケンス番号 */
	private int querySeq = 0;

    private String userId;

    private String userName;

    /** 最終アクセス時刻 */
    private long lastAccessTime;

    private HashMap<String, Object> attributes = new HashMap<>();

    /**
     * Stays 0 until setLastQueryHash is first called.
     */
    private int lastQueryHash = 0;

    public Session(String key, String userIp, String userId,
            String userName, String userIndex) {
        this.key = key;
        this.userIp = userIp;
        this.userId = userId;
        this.userName = userName;
        lastAccessTime = System.currentTimeMillis();
        this.userIndex = userIndex;
    }

	/**
	 * Copies the session id, IP, user id, name and user index out of the DTO, the same fields the
	 * constructor above takes one by one.
	 */
	public Session(QueryDTO queryDTO) {
        this.key = queryDTO.getSessId();
        this.userIp = queryDTO.getIp();
        this.userId = queryDTO.getId();
        this.userName = queryDTO.getName();
        lastAccessTime = System.currentTimeMillis();
        this.userIndex = queryDTO.getUindex();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void updateLastAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }
	
	public String getUserIp() {
		return userIp;
	}
	
	public String getUserIndex() {
		return userIndex;
	}

    public String getKey() {
		return key;
	}

	/**
	 * シーケンス番号を取得する。
	 * @return  シーケンス番号
	 */
	public int getNextQuerySeq() {
		// Increments before returning, so the first call gives 1 and the second gives 2.
		querySeq++;
		return querySeq;
	}

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Returns the map's own key view, so removing a name from this set also removes that
     * attribute.
     */
    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    /**
     * 最終クエリのハッシュを取得する。
     * @return  最終クエリのハッシュ
     */
    public int getLastQueryHash() {
        return lastQueryHash;
    }

    /**
     * 最終クエリのハッシュを設定する。
     * @param lastQueryHash 最終クエリのハッシュ
     */
    public void setLastQueryHash(int lastQueryHash) {
        this.lastQueryHash = lastQueryHash;
    }
}
