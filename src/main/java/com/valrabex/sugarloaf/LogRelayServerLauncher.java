/*
 * Runs the relay server and stops it through a marker file in the temp directory: "start" creates
 * the file and polls it every second, and a later "stop" run deletes it, after which the polling
 * thread calls the server's stop, which exits the JVM.
 */
package com.valrabex.sugarloaf;

import java.io.File;

public class LogRelayServerLauncher extends Thread
{
    private static File tmpfile;
	LogRelayServer instance;

	public static void main(String[] args) throws Exception {
		String command = null;
        for(int i = 0; args != null && i < args.length; i++)
        {
            // The last argument starting with start or stop is kept, but only the exact words act;
            // e.g. "startx" does nothing.
            if(args[i].startsWith("start"))
            {
                command = args[i];
            } else
            if(args[i].startsWith("stop"))
                command = args[i];
        }

		if("start".equals(command)){
			tmpfile = tmpFile();
	        tmpfile.createNewFile();
			new LogRelayServerLauncher().start();
		}else if("stop".equals(command)){
			tmpfile = tmpFile();
	        tmpfile.delete();
		}
	}

    private static File tmpFile(){
		return new File(System.getProperty("java.io.tmpdir"), "SugarloafLogRelayServer.tmp");
	}

    public void run()
    {
    	try {
    		ConfigBase conf = (ConfigBase)Class.forName("com.valrabex.sugarloaf.Config").newInstance();
    		instance = new LogRelayServer();
    		instance.setConf(conf);
    		instance.start();
    		while(tmpfile.exists()){
    			Thread.sleep(1000);
    		}
    		instance.stop();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
