package com.hp.nis.tornado.boot;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * TornadoBoot is the bootstrap class used to load and run Agent/Tornado.
 * The class is responsible for 
 * 	- Reading configuration from the configuration file
 * 	- Load jars specified in the configuration file
 * 	- Execute Tornado
 * 	- Restarting Tornado when it asks for a restart
 */


public class TornadoBoot {

	/**
	 * The following command line arguments are used to run Agent/Tornado
	 *  -verbosity <int-value>   - Specifies the tracing to be done
	 *  -config <file-name>      - Name of the configuration file
	 *  -stop                    - Stop running Tornado
	 */
	
	/**
	 *     Declares a plain text connection should be used.
	 */
	static public final int PLAIN_TEXT_CONNECTION = 0; ///< Value of 0
	/**
	 *     Declares that a SSL connection should be used.
	 */
	static public final int SSL_CONNECTION = 1;   ///< Value of 1
	
	public static void main(String args[]){


		String usage = "TornadoBoot " +
			"[-verbosity <0..2> ] " + 
			"[-stop ] " +
			"[-config <filename> ] " + 
			"[-ipfile <filename> ]" +
			"[-e*rr]" +
			"[-o*ut]" +
			"[-help|-?] ";
		
		// Parse command line
		String optionSpecs[] = {"-v*erbosity:1",
				"-s*top", 
				"-c*onfig:Startup.cfg",
				"-ipfile:commIpAddr.txt",
				"-e*rr",
				"-o*ut",
				"-help",
				"-?"};
		// allowOtherOptions is true, so unknown arguments never cause an exit here. A missing
		// value after the last option still exits with the usage message.
		CLIOptionParser parser = new CLIOptionParser(args,optionSpecs,usage,true);
		// If "-verbosity" is given a value that is not a number, the result is 1.
		int iVerbosity = parser.getOptionInt("-verbosity",1);
		boolean bStop = parser.isOptionPresent("-stop");
		String sCfgFile = parser.getOptionValue("-config");
        boolean stdout = parser.isOptionPresent("-out");
        boolean stderr = parser.isOptionPresent("-err");
		
		log(2,iVerbosity,"[TornadoBoot] Verbosity="+iVerbosity);
		log(2,iVerbosity,"[TornadoBoot] Config file="+sCfgFile);

		if(parser.isOptionPresent("-help") || parser.isOptionPresent("-?")){
			System.err.println(usage);
			System.exit(0);
		}
		
		// Read IP address if one has been specified.
		String ipFile = parser.getOptionValue("-ipfile");
		if (ipFile != null) {
			// If we have an external file that specifies an IP address,
			// read the value and set up the system property.
			try {
				File myIP = new File(ipFile);
				if (myIP.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(ipFile));
					boolean notDone = true;
					while (notDone) {
						String buf = br.readLine();
						if (buf == null) {
							notDone = false;
						} else {
							if (buf.trim().length() > 0) {
								// Only the first non-blank line is used, stored without trimming.
								System.getProperties().put("java.rmi.server.hostname",buf);
								notDone = false;
							}
						}
					}
					br.close();
					br = null;
				}
				myIP = null;
				ipFile = null;
				System.gc();
			}
			catch (IOException ip) {
				ip.printStackTrace();
			}
		}

		// Load up the startup properties
		if(sCfgFile == null){
			sCfgFile = "Startup.cfg";
		}

		EasyProperties profile = null;

		try{
			profile = new EasyProperties(sCfgFile);

			int iVer = profile.getIntValue("Verbosity",0);
			// The higher of the command-line and file verbosity wins. The command line always has
			// at least its default of 1, so the file can only raise it.
			if(iVerbosity > iVer){
				profile.setIntValue("Verbosity",iVerbosity);
			}
			else{
				iVerbosity = iVer;
			}
			log(2,iVerbosity,"[TornadoBoot] Startup properties loaded!");
		}
		catch(FileNotFoundException fnfe){
			System.out.println(fnfe);
			System.out.println("Config file "+sCfgFile+" not found!");
			System.exit(1);
		}
		catch(IOException e){
			System.err.println("Error reading DB file: " + e);
			System.exit(1);
		}

		if(bStop){
			// This is a stop request
			shutdown(profile);
		}
		else{
			// This is not a stop request.
			// 1. Load our custom loader with the jar files that make up the release
			// 2. Load the agent class
			// 3. Start our new agent class

			boolean bShutdown = false;

			while(!bShutdown){
				// A fresh loader for each run means a restart picks up new jar contents and new
				// class versions.
				JarClassLoader jarLoader = new JarClassLoader();
				loadupJars(profile,jarLoader,iVerbosity);
				log(2,iVerbosity,"[TornadoBoot] Jars loaded");

				// Load up the class instance
				String sClassName = profile.getStringValue("Classname","com.hp.nis.tornado.agent.Tornado");
				Class<?> c = null;
				try{
					c = jarLoader.loadClass(sClassName,true);
				}
				catch (ClassCircularityError cce) {
					log(1,iVerbosity,"\tClassCircularityError loading component class: " + sClassName);
					// Tornado threw a classerror.  Swallow the error.

					c=null;
				}
				catch(ClassNotFoundException cnfe1) {
					log(1,iVerbosity,"\tClass not found in jar. Classname="+sClassName);
					c=null;
				}

				// Create the class instance if we have it
				if (c != null) {
					log(1,iVerbosity,"\tClass loaded...newInstance being called. Classname="+sClassName);
					try {
						// Create a real Tornado instance
						TornadoIF tif = (TornadoIF)c.newInstance();

						// Call initialize and execute
						tif.initialize(profile,jarLoader,stdout,stderr);
						int rc = tif.execute();
						tif.shutdown();
						// Only a return code of 1 loops; any other value, or an exception or Error
						// during the run, ends the loop.
						if(rc==1){
							// Restart requested: keep looping
						}
						else{
							// Time to get down
							bShutdown=true;
						}
					}
					catch (Exception ex) {
						// we got an exception creating the newInstance
						log(1,iVerbosity,"\tException creating a newInstance. Classname="+sClassName);
						ex.printStackTrace();
						// bail  out
						bShutdown = true;
					}
					catch(Error er){
						// we got an error creating the newInstance
						log(1,iVerbosity,"\tError creating a newInstance. Classname="+sClassName);
						er.printStackTrace();
						// bail  out
						bShutdown = true;
					}
				}
				else {
					// we got a null class, so bail
					bShutdown = true;
				}
			}
		}
		
		// Wait for Tornado to come down and then kill off the jvm
		try{
			// Gives threads started by the agent time to finish before the exit.
			Thread.sleep(6000);
			System.exit(0);
		}
		catch(InterruptedException ie){}
		System.exit(0);
	}

	public static void loadupJars(EasyProperties profile, JarClassLoader jl, int iVerbosity){
		String sJars = profile.getStringValue("Jars","tornado.jar");
		String sDir  = profile.getStringValue("JarLocation","lib");

		// Both commas and spaces separate jar names, so "a.jar, b.jar" yields two entries.
		StringTokenizer parser = new StringTokenizer(sJars,", ");

		while(parser.hasMoreTokens()) {
			String sJarName = parser.nextToken();
			String sPathName = sDir + File.separatorChar + sJarName.trim();
			File file = new File(sPathName);

			if (file.exists()) {
				jl.loadupJar(file);
			}
			else{
				log(1,iVerbosity,"[TornadoBoot] Unable to find Jar="+sPathName+" while loading jars");
			}
		}
	}
	
	public static void log(int severity, int verbosity, String msg){
		// Prints out a debug statement depending on the current verbosity
		// and the severity.
		
		if(severity <= verbosity){
			System.out.println(msg);
		}
	}

	public static void shutdown(EasyProperties profile){
		// Must match the port the running instance listens on, or the connection is refused and
		// the stop is only logged.
		int port = profile.getIntValue("ConfigPort",2923);

		try {
			Socket socket = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;

			socket = new Socket("localhost", port);
			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());

			// Send the header first
			int data[] = {'H','O','L','A'};

			for(int i=0;i<4;i++){
				dos.write(data[i]);
			}
			dos.flush();

			// Send the login string
			String sLogin= new String("Login {\n  ServerID=TornadoBoot\n Login=TornadoBoot\n" +
					"  Password=CHANGE_ME\n  Version=1\n  HaveLicense=true\n}\n");
			dos.writeUTF(sLogin);
			String answer = dis.readUTF();
			System.out.println("***** [TornadoBoot::shutdown] Received reply to login.");

			// Ok, now re-send the login?!
			dos.writeUTF(sLogin);
			answer = dis.readUTF();
			System.out.println("***** [TornadoBoot::shutdown] Received reply to login ack: "+answer);

			// Ok send the stop command
			String sStop = new String("Stop {\nscope=boot\n}\n");
			dos.writeUTF(sStop);
			System.out.println("***** [TornadoBoot::shutdown] Sent stop command: "+sStop);

			// hmmm. Wait a bit	
			try {Thread.sleep(1000);}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			dos.flush();
			dos.close();
			if (socket != null) {
				socket.close();
			}
		}
		catch(UnknownHostException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}	
	}
}
