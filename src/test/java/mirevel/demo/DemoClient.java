/*
 * Needs a running platform with its registry on the given port; RemoteTest runs it in-process and
 * checks what it prints.
 */
package mirevel.demo;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.app.IAppCaller;
import mirevel.app.IHeartbeat;
import mirevel.app.TranMsg;

/**
 * DemoClient HOST PORT APP A B: calls SUM with A and B, then sends a heartbeat.
 */
public class DemoClient {
	public static void main(String[] args) throws Exception {
		// args[1] must parse as an int; each stub is found by its interface's class name.
		Registry registry = LocateRegistry.getRegistry(args[0], Integer.parseInt(args[1]));
		IAppCaller caller = (IAppCaller) registry.lookup(IAppCaller.class.getName());
		IHeartbeat heartbeat = (IHeartbeat) registry.lookup(IHeartbeat.class.getName());
		Element req = DocumentHelper.createElement("ROOT");
		// SumTran parses A and B as longs, so non-numeric text fails there.
		req.addElement("A").setText(args[3]);
		req.addElement("B").setText(args[4]);
		// Sent at DEBUG; prints the answer's XML, then the heartbeat reply.
		System.out.println(caller.callTrans(args[2], "SUM", "DEBUG", new TranMsg(req)).dumpBody());
		System.out.println(heartbeat.sendHeartbeat(args[2], "hello"));
	}
}
