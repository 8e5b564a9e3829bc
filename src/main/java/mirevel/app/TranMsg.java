/*
 * Serializable holder for a dom4j Element body that crosses RMI; dumpBody renders the body as XML
 * and needs it to be set.
 */
package mirevel.app;

import java.io.Serializable;

import org.dom4j.Element;

public class TranMsg implements Serializable {
	private static final long serialVersionUID = 1L;
	private Element body;

	public TranMsg(Element body) {
		this.body = body;
	}

	public Element getBody() {
		return body;
	}

	public void setBody(Element body) {
		this.body = body;
	}

	public String dumpBody() {
		return body.asXML();
	}
}
