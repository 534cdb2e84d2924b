/*
 * Relays audit log records: each connection on the relay port gets a ClientThread that
 * deserializes records into a shared JobQueue, and one LogSendService thread drains that queue
 * toward the logger host named in the configuration. A client chooses log mode or status mode with
 * the byte it returns after the greeting, and status mode streams per-second counters. Each
 * connection remembers sessions that logged in but not out, and queues logout records for them
 * when the connection ends or when the shutdown hook runs.
 */
package com.valrabex.sugarloaf;

import com.valrabex.sugarloaf.logprotocol.LogProtocol;
import com.valrabex.sugarloaf.logprotocol.LogProtocolInter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class LogRelayServer implements Daemon
{
	private static final int STATUS_SERVICE_VERSION = 100;
	private ServerSocket serverSocket = null;
	private JobQueue<AuditLog> jobQueue = new JobQueue<AuditLog>();
	private static boolean debugMode = false;
	/**
	 * Running totals since startup; statusService reports how much each one changed per second,
	 * and receivers increment totalReceived under the class lock.
	 */
	private static int totalReceived = 0;
	private static int totalSended = 0;
	/**
	 * Connection threads still alive; every access synchronizes on the set, because the accept
	 * loop adds to it, each thread removes itself on exit and the shutdown hook iterates it.
	 */
	private HashSet<ClientThread> recvThreads = new HashSet<ClientThread>();
	private ConfigBase conf;

	/**
	 * 이 클래스를 직접 실행하기 위한 함수
	 */
	public static void main(String[] a)
	{
		System.out.println("SUGARLOAF LOG RELAY SERVER. v1.3.52");
		if(a.length == 0){
			System.out.println("Usage: ./relay_server [-c CONFIG_CLASS_NAME] {start|debug|status}");
			return;
		}
		
    	String configClass = "com.valrabex.sugarloaf.Config";
		int i=0;
		// Every argument except the last must be a "-c ClassName" pair; e.g. "-c My start" leaves
		// i at 2, the command index, while "-c start" uses the command up as the class name and
		// fails the check below.
		for(;i<a.length-1;i++){
			if(a[i].equals("-c")){
				configClass = a[i+1];
				i++;
			}else{
				System.out.println("Error: Wrong arguments.");
				return;
			}
		}
		if(i != a.length-1){
			System.out.println("Error: Wrong arguments..");
			return;
		}
		
		if(a[i].equals("debug")){
			debugMode = true;
			System.out.println("## Enable debuging mode. ##");
		}else if(a[i].equals("status")){
			showCurrentStatus();
			return;
		}else if(!a[i].equals("start")){
			System.out.println("Error: Wrong arguments...");
			return;
		}
		try{
			ConfigBase conf = (ConfigBase)Class.forName(configClass).newInstance();
			if(conf.isUseLogRelay() == false){
				System.out.println("Error: Log relay configuration is not setted.");
				return;
			}
			LogRelayServer relayServer = new LogRelayServer();
			relayServer.setConf(conf);
			relayServer.service();
		}catch(Throwable e){
			System.out.println("Error - "+e.getMessage());
			Logger.error("Error - "+e.getMessage(), e);
		}
	}
	
	/**
	 * Acts as a status client of a running relay: after the greeting it answers with
	 * STATUS_SERVICE_VERSION instead of 1, then copies everything the server sends to standard
	 * output until the connection closes.
	 */
	private static void showCurrentStatus() {
		 Socket socket = null;
		try {
			socket = new Socket(InetAddress.getLocalHost(), Constant.RELAY_SERVER_PORT);
			OutputStream output = socket.getOutputStream();
			InputStream input = socket.getInputStream();
			
			// MAGIC CODE를 확인한다.
			LogProtocolInter.receiveGreeting(input);
			output.write(STATUS_SERVICE_VERSION);

			byte[] infoBuff = new byte[1024];
			int read = 0;
			while( (read = input.read(infoBuff)) != -1){
				System.out.write(infoBuff, 0, read);
			}
		} catch (ConnectException e) {
			System.out.println("Error: Fail to connect to log relay daemon. ("+e.getMessage()+")");
		} catch (Throwable e) {
			System.out.println("Error: "+e.getMessage());
			e.printStackTrace();
		}finally{
			if(socket != null)try {	socket.close(); } catch (IOException e) { System.out.println("Error: IOException - "+e); e.printStackTrace(); }
		}
	}

	/**
	 * constructor
	 */
	public LogRelayServer() throws IOException
	{
		// The port is bound in the constructor, so a port already in use fails here; the socket
		// listens only on the local host's address.
		serverSocket = new ServerSocket(Constant.RELAY_SERVER_PORT, 5, Inet4Address.getLocalHost());// 2번째 인자는 backlog를 말함
	}
	
	public void setConf(ConfigBase conf)
	{
		this.conf = conf;
	}

	/**
	 * Returns only by exception: it sets the queue cap from the config, starts the sender thread
	 * and the shutdown hook, then accepts connections, registering each ClientThread before
	 * starting it so the hook can always reach it.
	 */
	private void service() throws IOException
	{
		jobQueue.setMaxsize(conf.getRelayServerMaxLogQueue());
		// 로그 송신 thread 생성
		LogSendService sendService = new LogSendService(conf, jobQueue);
		sendService.start();

		Runtime.getRuntime().addShutdownHook(new MyShutdownHook(sendService, recvThreads));
		// 수신 service
		while(true)
		{
			Socket socket = serverSocket.accept();
			ClientThread thread = new ClientThread(jobQueue, socket, recvThreads);
			synchronized(recvThreads){
				recvThreads.add(thread);
			}
			thread.start();
		}		
	}

	public void init(DaemonContext context) throws DaemonInitException, Exception
	{
	}

	/**
	 * service blocks in its accept loop, so it runs on a new thread that loads the config class
	 * named by the SUGARLOAF_CONFIG_CLASS system property, or Config by default.
	 */
	public void start() throws Exception
	{
		System.out.println("SUGARLOAF LOG RELAY SERVER. v1.3.52");
		new Thread(){
			public void run()
			{
				try{
					ConfigBase conf = (ConfigBase)Class.forName(System.getProperty("SUGARLOAF_CONFIG_CLASS", "com.valrabex.sugarloaf.Config")).newInstance();
					LogRelayServer.this.setConf(conf);
					LogRelayServer.this.service();
				}catch(Throwable e){
					Logger.error("Error - "+e.getMessage(), e);
				}
			}
		}.start();
	}

	public void stop() throws Exception
	{
		// ends the process; MyShutdownHook logs out the open sessions and flushes the queue
		System.exit(0);
	}

	public void destroy()
	{
	}
	
    private static class MyShutdownHook extends Thread
    {
    	LogSendService logSendService;
		private HashSet<ClientThread> recvThreads;

		public MyShutdownHook(LogSendService logSendService, HashSet<ClientThread> recvThreads)
    	{
			this.logSendService = logSendService;
			this.recvThreads = recvThreads;
    	}
    	
    	public void run()
    	{
    		System.out.println("Stop program.");
    		synchronized(recvThreads){
    			Iterator<ClientThread> it = recvThreads.iterator();
    			while(it.hasNext()){
    				ClientThread waitThread = it.next();
    				waitThread.forceLogoutAll();
    			}
    		}
    		// The stop flag is set only after the logouts above are queued, and the join lets the
    		// sender's final flush and close finish before the JVM exits.
    		logSendService.setStopFlag(true);
    		try {
				logSendService.join();
			} catch (InterruptedException e) {
				Logger.error("InterruptedException - "+e.getMessage(), e);
			}
    	}
    }

    /**
     * thread class for log send.
     */
    private static class LogSendService extends Thread
    {
    	AuditLogSender logSender;
    	private volatile boolean stopFlag;
	
    	/**
    	 * The logger address is a host or host:port split at the first colon; e.g. "logger:7000"
    	 * gives host "logger" and port 7000, and a bare host uses DEFAULT_LOGGER_PORT. A port that
    	 * is not a number throws NumberFormatException before the thread starts.
    	 */
    	public LogSendService(ConfigBase config, JobQueue<AuditLog> jobQueue) throws UnknownHostException
    	{
    		LogProtocol logProtocol = config.createRelayServerLogProtocol();

    		String dbsaferLogger = config.getDbsaferLogger();
    		int port = Constant.DEFAULT_LOGGER_PORT;
    		int pos = dbsaferLogger.indexOf(':');
			if(pos != -1){
				port = Integer.parseInt(dbsaferLogger.substring(pos+1));
				dbsaferLogger = dbsaferLogger.substring(0, pos);
			}
    		InetAddress dbsaferLoggerInetAddr = InetAddress.getByName(dbsaferLogger);
			logSender = new AuditLogSender(jobQueue, logProtocol, dbsaferLoggerInetAddr, port);
		}

		public void run()
    	{
			while(!stopFlag)
			{
				try{
					// Each true result counts as one sent record; any throwable is logged and
					// followed by a 500 ms pause, so a failing send is not retried in a tight
					// loop.
					if(logSender.sendLog(null, null)) totalSended++;
				}catch(Throwable e){
					Logger.error("logRelay Un expected exception - "+e.getMessage(), e);
					try{
						Thread.sleep(500L);
					}catch(InterruptedException ie){
						Logger.error("InterruptedException - "+ie.getMessage(), ie);
					}
				}
			}
			logSender.flush();
			logSender.close();
		}

		public void setStopFlag(boolean stopFlag)
		{
			this.stopFlag = stopFlag;
		}
    }

    private static class ClientThread extends Thread
    {
    	private Socket socket;
    	private JobQueue<AuditLog> jobQueue;
		private HashSet<ClientThread> recvThreads;
		/**
		 * Session indexes seen in a login record and not yet in a logout record, guarded by this
		 * thread's monitor, which receiveService and forceLogoutAll share.
		 */
		TreeSet<String> loginedSessions = new TreeSet<String>();
		private boolean stopFlag = false;

    	public ClientThread(JobQueue<AuditLog> jobQueue, Socket socket, HashSet<ClientThread> recvThreads)
    	{
    		this.socket = socket;
    		this.jobQueue = jobQueue;
			this.recvThreads = recvThreads;
    	}
    	
		public void run()
    	{
    		try{
				// negotiate picks the mode: 0 streams audit records in, and any other result
				// serves status lines; an EOFException is the client's normal disconnect.
				if(negotiate() == 0){
	    			receiveService();
				}else{
					statusService();
				}
    		}catch(EOFException e){
    			if(debugMode)System.out.println("Closed.");
    		}catch(IOException e){
    			Logger.error("IOException - "+e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Logger.error("ClassNotFoundException - "+e.getMessage(), e);
			}finally{
				try {
					socket.close();
				} catch (IOException e) {
					Logger.error("IOException - "+e.getMessage(), e);
				}
				synchronized(recvThreads){
					recvThreads.remove(this);
				}
			}
    		
    		// 아직 받지 못한 로그를 일괄적으로 로그아웃 처리한다.
    		forceLogoutAll();
    	}

    	private void receiveService() throws IOException, ClassNotFoundException
    	{
    		InputStream is = socket.getInputStream();
    		// Only classes that isAcceptedClassName allows are resolved; any other class raises
    		// InvalidClassException, which ends the connection as an IOException.
    		ObjectInputStream ois = new ObjectInputStream(is){
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    			{
    				if(!isAcceptedClassName(desc.getName())){
    					throw new InvalidClassException(desc.getName(), "Unexpected class in log stream.");
    				}
    				return super.resolveClass(desc);
    			}
    		};
    		while(!stopFlag)
    		{
    			Object obj = ois.readObject();
    			if(!(obj instanceof AuditLog))throw new IllegalArgumentException();
    			if(debugMode){
					System.out.println("# Received - "+obj.toString());
				}
				// A full queue does not drop the record: the receiver retries every second, and
				// meanwhile it stops reading from this client.
				while(!jobQueue.add((AuditLog)obj)){
					Logger.info("Fail to insert jobqueue. -> retry..");
					try {
						Thread.sleep(1000L); // 1 sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
				synchronized(LogRelayServer.class){ totalReceived++; }
				// The session bookkeeping holds this thread's lock so it never interleaves with
				// forceLogoutAll, and it runs only after the record has been queued.
				synchronized(this){
					if(obj instanceof AuditLog.Login){ // 아직 받지 못한 로그를 일괄적으로 로그아웃 처리하기위해
						AuditLog.Login loginObj = (AuditLog.Login)obj;
						loginedSessions.add(loginObj.getIndex());
					}else if(obj instanceof AuditLog.Logout){
						AuditLog.Logout logoutObj = (AuditLog.Logout)obj;
						loginedSessions.remove(logoutObj.getIndex());
					}
				}
    		}
    	}
    	
    	/**
    	 * Allows names under com.valrabex.sugarloaf., classes directly in java.lang, java.util or
    	 * java.math, and arrays of these or of primitives; e.g. "[[Ljava.lang.String;" strips to
    	 * "java.lang.String" and passes, "[[I" leaves one letter and passes, and
    	 * "java.util.concurrent.ConcurrentHashMap" fails because its package is not exactly
    	 * java.util.
    	 */
    	private static boolean isAcceptedClassName(String name)
    	{
    		int i = 0;
    		while(i < name.length() && name.charAt(i) == '['){
    			i++;
    		}
    		if(0 < i){
    			name = name.substring(i);
    			if(name.length() == 1){
    				return true; // primitive array
    			}
    			if(name.startsWith("L") && name.endsWith(";")){
    				name = name.substring(1, name.length()-1);
    			}else{
    				return false;
    			}
    		}
    		if(name.startsWith("com.valrabex.sugarloaf.")){
    			return true;
    		}
    		int dot = name.lastIndexOf('.');
    		if(dot < 0){
    			return false;
    		}
    		String pkg = name.substring(0, dot);
    		return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math");
    	}

    	/**
    	 * Writes one line per second until stopped or until a write fails on a closed connection;
    	 * tr and ts hold the totals at the last report, so a received total going from 500 to 530
    	 * prints Recieved: 00000000030.
    	 */
    	private void statusService() throws IOException
    	{
    		OutputStream os = socket.getOutputStream();
    		DecimalFormat intFormat = new DecimalFormat("00000000000");
    		DecimalFormat floatFormat = new DecimalFormat("00000000.00");
    		StringBuffer buff = new StringBuffer();
    		
    		int tr = LogRelayServer.totalReceived;
    		int ts = LogRelayServer.totalSended;
    		while(!stopFlag){
    			
    			int jobQueueSize = jobQueue.size();
    			long freeMem = Runtime.getRuntime().freeMemory();
    			long totalMem = Runtime.getRuntime().totalMemory();
    			long maxMem = Runtime.getRuntime().maxMemory();
    			int tmpTR = LogRelayServer.totalReceived - tr;
    			tr += tmpTR;
    			int tmpTS = LogRelayServer.totalSended - ts;
    			ts += tmpTS;
    			
    			buff.setLength(0);
    			buff.append("JobSize: ").append(intFormat.format(jobQueueSize));
    			buff.append(", Recieved: ").append(intFormat.format(tmpTR));
    			buff.append(", Sended: ").append(intFormat.format(tmpTS));
    			buff.append(", Memory(MB): Max-").append(floatFormat.format(maxMem/1048576d));
    			buff.append(" Total-").append(floatFormat.format(totalMem/1048576d));
    			buff.append(" Free-").append(floatFormat.format(freeMem/1048576d));
    			buff.append("\n");

    			os.write(buff.toString().getBytes());
    			os.flush();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}

		/**
		 * Can run twice, from run and from the shutdown hook: it sets stopFlag so the receive or
		 * status loop ends at its next check, queues one logout per remembered index, then clears
		 * the set so a second call queues nothing.
		 */
		public synchronized void forceLogoutAll() 
    	{
			stopFlag=true;
    		// 아직 받지 못한 로그를 일괄적으로 로그아웃 처리한다.
    		Iterator<String> it = loginedSessions.iterator();
    		while(it.hasNext()){
    			jobQueue.add(AuditLog.newLogoutLog(it.next()));
    		}
    		loginedSessions.clear();
		}

		
		/**
		 * Sends MAGIC_CODE plus two version bytes, then reads one reply byte: 100 selects status
		 * mode and returns 1, 1 selects log receiving and returns 0, and any other value,
		 * including -1 at end of stream, throws IOException.
		 */
		private int negotiate() throws IOException
		{
			InputStream is = socket.getInputStream();
			byte[] buff = new byte[LogProtocolInter.MAGIC_CODE.length+2];
			for(int i=0;i<LogProtocolInter.MAGIC_CODE.length;i++){
				buff[i] = LogProtocolInter.MAGIC_CODE[i];
			}
			// 서버와 클라이언트 간의 현재 version은 1.1이다.
			buff[LogProtocolInter.MAGIC_CODE.length] = 1;
	    	buff[LogProtocolInter.MAGIC_CODE.length+1] = 1;
	    	OutputStream os = socket.getOutputStream();
	    	os.write(buff);

	    	int res = is.read();
	    	if(res == STATUS_SERVICE_VERSION){
	    		return 1;
	    	}else if(res != 1){
	    		throw new IOException("Version mismatch.");
	    	}
	    	return 0;
		}
    }
}
