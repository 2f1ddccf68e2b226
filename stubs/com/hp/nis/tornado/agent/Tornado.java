/*
 * Stand-in for the Tornado agent, a separate program that can't be had here. It only lets
 * TornadoBoot run: it listens on ConfigPort for the boot's protocol, answers a Login, ends on
 * "Stop" and asks for a restart on "Restart". It is built into its own jar and reaches the
 * boot only through JarClassLoader, as the real agent jar would.
 */
package com.hp.nis.tornado.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.boot.TornadoIF;

public class Tornado implements TornadoIF {
	private ServerSocket m_server = null;

	public void initialize(EasyProperties profile, ClassLoader jarLoader, boolean stdout, boolean stderr) {
		int port = profile.getIntValue("ConfigPort",2923);
		try {
			m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("[Tornado stand-in] ConfigPort="+port+" stdout="+stdout+" stderr="+stderr+
				" hostname="+System.getProperty("java.rmi.server.hostname"));
	}

	public int execute() {
		while (true) {
			try (Socket socket = m_server.accept()) {
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				// The 4 header bytes
				dis.readFully(new byte[4]);
				while (true) {
					String msg = dis.readUTF();
					if (msg.startsWith("Login")) {
						dos.writeUTF("Login accepted");
					}
					else if (msg.startsWith("Stop")) {
						return 0;
					}
					else if (msg.startsWith("Restart")) {
						return 1;
					}
				}
			}
			catch (IOException e) {
				// The client went away: wait for the next one
			}
		}
	}

	public void shutdown() {
		try {
			m_server.close();
		}
		catch (IOException e) {}
	}
}
