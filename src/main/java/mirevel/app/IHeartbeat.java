/*
 * Remote interface; the tests expect the sent text echoed back.
 */
package mirevel.app;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IHeartbeat extends Remote {
	String sendHeartbeat(String app, String s) throws RemoteException;
}
