/*
 * Holds ResponseCallback, which a transaction looks up to answer early.
 */
package mirevel.engine;

import org.dom4j.Element;

public interface CallService {
	interface ResponseCallback {
		void response(Element node);
	}
}
