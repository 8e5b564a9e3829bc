package mirevel.rpc;

import com.google.common.base.Throwables;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/**
 * Java RMI: each served interface is bound under its name in a registry on the given port.
 */
public class Server {
	private final Registry registry;

	public Server(int port) throws RemoteException {
		// Creates rather than finds a registry, so a second Server on the same port in one JVM
		// fails.
		registry = LocateRegistry.createRegistry(port);
	}

	public void serve(Class<?> iface, Object o) {
		try {
			Remote stub;
			try {
				// An object already exported keeps its stub; otherwise it is exported on any free
				// port.
				stub = RemoteObject.toStub((Remote) o);
			} catch (NoSuchObjectException e) {
				stub = UnicastRemoteObject.exportObject((Remote) o, 0);
			}
			// rebind replaces an earlier binding under the same name.
			registry.rebind(iface.getName(), stub);
		} catch (RemoteException e) {
			throw Throwables.propagate(e);
		}
	}
}
