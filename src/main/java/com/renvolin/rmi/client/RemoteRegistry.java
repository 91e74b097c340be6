/*
 * The agent's client of the RMI registry where the manager binds its provider, at the settings
 * RMI.Registry.Host and RMI.Registry.Port (default localhost:1099).
 */
package com.renvolin.rmi.client;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import com.renvolin.util.PropertyFile;

public class RemoteRegistry {
	private static RemoteRegistry _instance;

	private final String _host;
	private final int _port;
	private final Registry _registry;

	private RemoteRegistry(String host, int port) throws RemoteException {
		_host = host;
		_port = port;
		_registry = LocateRegistry.getRegistry(host, port);
	}

	/**
	 * Never null. Getting the registry stub does not contact it, so an unreachable registry
	 * shows only at rawLookup.
	 */
	public static synchronized RemoteRegistry getInstance() {
		if (_instance == null) {
			String host = PropertyFile.getString("RMI.Registry.Host", "localhost");
			int port = PropertyFile.getInt("RMI.Registry.Port", Registry.REGISTRY_PORT);
			try {
				_instance = new RemoteRegistry(host, port);
			}
			catch (RemoteException re) {
				// LocateRegistry.getRegistry(host, port) builds a stub and declares this only
				// formally
				throw new IllegalStateException(re.toString());
			}
		}
		return _instance;
	}

	public Remote rawLookup(String name) throws RemoteException, NotBoundException {
		return _registry.lookup(name);
	}

	/**
	 * A short text for the agent's wait message.
	 */
	public String getRMILogMsg(RemoteException re) {
		if (re instanceof ConnectException) {
			return "registry not reachable at " + _host + ":" + _port;
		}
		return re.getClass().getName() + ": " + re.getMessage();
	}
}
