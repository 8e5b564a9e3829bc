package mirevel.demo;

import org.dom4j.Element;

import mirevel.engine.context.Etf;

/**
 * The example's transaction: adds SUM, the sum of the request's A and B.
 */
public class SumTran implements Runnable {
	@Override
	public void run() {
		// Pops the request and pushes it back with SUM, so the body stays on the stack.
		Element req = Etf.pop();
		// A missing A or B throws, and both must fit in a long.
		long sum = Long.parseLong(req.elementTextTrim("A")) + Long.parseLong(req.elementTextTrim("B"));
		req.addElement("SUM").setText(String.valueOf(sum));
		Etf.push(req);
	}
}
