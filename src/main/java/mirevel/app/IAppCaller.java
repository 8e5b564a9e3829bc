/*
 * Remote interface that clients look up in the registry by its class name.
 */
package mirevel.app;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IAppCaller extends Remote {
	TranMsg callTrans(String app, String code, String level, TranMsg etf) throws RemoteException;
}
