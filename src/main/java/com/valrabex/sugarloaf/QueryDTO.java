/*
 * Carries one record: either a captured query with its bind values, timing, session details and
 * collected result rows, or, through the six-argument constructor, a logout event. Every accessor
 * is synchronized on the instance, so threads that add results, bump the count and flag completion
 * see consistent values.
 */
package com.valrabex.sugarloaf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>제목: QueryDTO</p>
 * <p>설명: DTO 객체 </p>
 */


public class QueryDTO {
    private String sessId;
    private String ip;
    private String id;
    private String name;
    private String query;
    /**
     * Keyed by placeholder position; joinBinds looks positions up starting from 1.
     */
    private TreeMap<Integer, String> binds;
    private long milis;
    /**
     * Filled by addResult. Its size is kept apart from resultCount, which only plusResultCount and
     * setResultCount change.
     */
    private List<String> resultQuery; //결과 문자열 목록
    private int resultCount = 0;
    private boolean isRsDone = false;
    private long receiveTime;
    private String uindex;
    private List<Map<String, String>> rsMeta;
    private int cIndex;
    private boolean isLogout = false;

    public QueryDTO(String query, long milis, TreeMap<Integer, String> binds, long receiveTime, String sessId, String ip, String id, String name, boolean isRsDone, String uindex, int cIndex) {
        resultQuery = new ArrayList<>();
        this.receiveTime = receiveTime;
        this.query = query;
        this.milis = milis;
        this.binds = binds;
        this.sessId = sessId;
        this.ip = ip;
        this.id = id;
        this.name = name;
        this.resultCount = 0;
        this.isRsDone = isRsDone;
        this.uindex = uindex;
        this.cIndex = cIndex;
    }

    /**
     * Leaves query, binds, name, rsMeta and the result list null, milis and cIndex at zero, and
     * isRsDone false.
     */
    public QueryDTO(long receiveTime, String uindex, boolean isLogout, String id, String ip, String sessId) {
        this.receiveTime = receiveTime;
        this.uindex = uindex;
        this.isLogout = isLogout;
        this.id = id;
        this.ip = ip;
        this.sessId = sessId;
    }

    /**
     * The increment is a read-modify-write, so the lock keeps concurrent callers from losing
     * counts.
     */
    public synchronized void plusResultCount() {
        this.resultCount++;
    }

    public synchronized int getResultCount() {
        return resultCount;
    }

    public synchronized void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public synchronized int getCIndex() {
        return cIndex;
    }

    public synchronized void setRsMeta(List<Map<String, String>> rsMeta) {
        this.rsMeta = rsMeta;
    }

    public synchronized List<Map<String, String>> getRsMeta() {
        return rsMeta;
    }

    public synchronized String getSessId() {
        return sessId;
    }

    public synchronized String getIp() {
        return ip;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String id) {
        this.id = id;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getQuery() {
        return query;
    }

    /**
     * Returns the stored map itself, so changes made through it bypass this object's lock.
     */
    public synchronized TreeMap<Integer, String> getBinds() {
        return binds;
    }

    public synchronized long getMilis() {
        return milis;
    }

    public synchronized void addResult(String result) {
        resultQuery.add(result);
    }

    /**
     * Returns the live list, so iterating it outside this object's lock can overlap with addResult
     * calls.
     */
    public synchronized List<String> getResult() {
        return resultQuery;
    }

    public synchronized void setRsDone(boolean isRsDone) {
        this.isRsDone = isRsDone;
    }

    public synchronized boolean getRsDone() {
        return isRsDone;
    }

    public synchronized void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public synchronized long getReceiveTime() {
        return receiveTime;
    }

    public synchronized String getUindex() {
        return uindex;
    }

    public synchronized void setUindex(String uindex) {
        this.uindex = uindex;
    }

    public synchronized boolean getIsLogout() {
        return isLogout;
    }
}
