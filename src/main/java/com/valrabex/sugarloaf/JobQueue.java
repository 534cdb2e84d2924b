/*
 * A synchronized FIFO kept in a circular array that doubles on demand up to a cap; producers call
 * add, which wakes threads blocked in waitJob, and consumers take items with poll.
 */
package com.valrabex.sugarloaf;

public class JobQueue<T>
{
	private static final int INITIAL_SIZE = 100;
	private static final int MAX_SIZE = 102400;
	
	/**
	 * Live items fill isize slots starting at pos and wrap past the end of the array.
	 */
	private Object[] datas = new Object[INITIAL_SIZE];
	private int isize = 0;
	private int pos = 0;
	private int maxsize = MAX_SIZE;
	
	long lastExceedLogPrintTime = 0L;

	public synchronized T peek()
	{
		if(isize == 0)
		{
			return null;
		}
		return (T)datas[pos];
	}

	public synchronized T poll()
	{
		if(isize == 0)
		{
			return null;
		}
		T t = (T)datas[pos];
		datas[pos] = null;
		pos = (pos+1)%(datas.length);
		isize--;
		return t;
	}

	public synchronized void init()
	{
		if(isize == 0)
		{
			return;
		}
		datas = new Object[INITIAL_SIZE];
		pos = 0;
		isize = 0;
	}

	public synchronized boolean add(T job)
	{
		while(datas.length <= isize)
		{
			// Once the array has reached maxsize, a full queue rejects the job and add returns
			// false.
			if(this.maxsize <= datas.length){
				// log the overflow at most once every 10 seconds
				if(10000L < Math.abs(System.currentTimeMillis() - lastExceedLogPrintTime)){
					lastExceedLogPrintTime = System.currentTimeMillis();
					Logger.error("Fail to insert log. full size exeeded.");
				}
				return false;
			}
			
			int exSize = datas.length*2;
			if(maxsize < exSize){
				exSize = maxsize;
			}
			Object[] newDatas = new Object[exSize];
			// Unwraps into the new array; e.g. length 100 with pos 30: slots 30-99 move to 0-69
			// and slots 0-29 to 70-99, then pos resets to 0.
			System.arraycopy(datas, pos, newDatas, 0, datas.length-pos);
			System.arraycopy(datas, 0, newDatas, datas.length-pos, pos);

			datas = newDatas;
			pos = 0;
		}
		int insertpos = (pos+isize)%datas.length;
		datas[insertpos] = job;
		isize++;
		this.notifyAll();
		
		return true;
	}
	
	public synchronized int size()
	{
		return isize;
	}
	
    public synchronized void waitJob(int timeoutInMillisecond) throws InterruptedException
    {
		if(isize == 0)
		{
	    	this.wait(timeoutInMillisecond);
		}
    }
    
    public void setMaxsize(int maxsize) {
		this.maxsize = maxsize;
	}
    public int getMaxsize() {
		return maxsize;
	}
}
