/*
 * Extends TransCaller so that each transaction code listed in the filter file answers with only
 * the named top-level elements of its response. The file is parsed once at construction into a map
 * from code to element names. Outside production, every lookup checks the file's modification time
 * and reparses when it has changed. The overridden filterResponse consults that map on the first
 * response and moves the listed elements into a fresh ROOT element.
 */
package mirevel.app;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.CallService;
import mirevel.engine.context.Err;
import mirevel.log.ILog;

class TransEtfFilterCaller extends TransCaller {
	private final File file;

	private long lastTime = 0;
	private Map<String, List<String>> nodes = null;

	public TransEtfFilterCaller(IApp app, File file) throws DocumentException {
		super(app);
		this.file = file;
		parse(file);
	}

	private final Splitter sp = Splitter.on('|').omitEmptyStrings().trimResults();

	private void parse(File file) throws DocumentException {
		// Recorded before reading, so even a failed reparse updates the time and the recursive get
		// after a reload returns instead of reloading again.
		lastTime = file.lastModified();
		SAXReader reader = new SAXReader();
		try {
			// External entities and external DTD loading are turned off; if the parser rejects a
			// feature, the error is logged and reading continues.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			dailyLogger.ignore(e);
		}
		Element root = reader.read(file).getRootElement();
		List<Element> trans = root.elements("tran");
		for (Element tran : trans) {
			String code = tran.attributeValue("code");
			if (code == null) {
				Err.addError("tran节点必须配置code属性");
				// A tran without code stops the parse, leaving any later entries unread.
				return;
			}
			tran = tran.element("response");
			if (tran == null) {
				continue;
			}
			// Names are upper-cased, split on pipes, trimmed, and empty entries are dropped, so
			// "acct | name||" gives [ACCT, NAME].
			String itemNames = tran.getTextTrim().trim().toUpperCase();
			// The map is created only at the first tran that has a response, so a file without any
			// leaves nodes null and responses pass through unfiltered.
			if (nodes == null) {
				if (Context.getInstance(Stage.class) != Stage.PRODUCTION) {
					// outside production the filter file is reloaded when it changes
					nodes = new HashMap<String, List<String>>() {
						private static final long serialVersionUID = -838714089634365046L;

						@Override
						public synchronized List<String> get(Object key) {
							if (file.lastModified() == lastTime) {
								return super.get(key);
							}
							dailyLogger.info("配置文件已修改,%d != %d,重新加载", lastTime, file.lastModified());
							Map<String, List<String>> copy = new HashMap<>();
							copy.putAll(nodes);
							nodes.clear();
							try {
								parse(file);
							} catch (DocumentException e) {
								dailyLogger.ignore(e);
								nodes.putAll(copy);
							}
							return get(key);
						}
					};
				} else {
					nodes = new HashMap<String, List<String>>();
				}
			}
			// A repeated code is reported, and its later list replaces the earlier one.
			if (nodes.put(code, Lists.newArrayList(sp.split(itemNames))) != null) {
				dailyLogger.error("交易%s过滤节点重复定义", code);
				Err.addError("交易%s过滤节点重复定义", code);
			}
		}
	}

	@Override
	public CallService.ResponseCallback filterResponse(final String code, final String level, final ILog log, //
			final CallService.ResponseCallback callback, final TranMsg rspmsg, final String msgId) {
		long startTime = System.currentTimeMillis();
		Element requestEtf = rspmsg.getBody();
		// rid is taken from the request body when the wrapper is built and is copied onto the
		// filtered response.
		final String rid = requestEtf.attributeValue("rid");
		log.info("交易[%s][%s][%s]接收请求,请求数据-->%s", code, msgId, level, requestEtf.asXML());
		return new CallService.ResponseCallback() {
			boolean firstResponsed = true;

			@Override
			public void response(Element etf) {
				if (firstResponsed) {
					firstResponsed = false;
					List<String> filterNames = null;
					if (nodes != null && (filterNames = nodes.get(code)) != null) {
						Element body = rspmsg.getBody();
						Element root = DocumentHelper.createElement("ROOT");
						if (rid != null) {
							root.addAttribute("rid", rid);
						}
						// Only elements named in the list move to ROOT, in list order; the others
						// stay in the old body and are not sent. For list [ACCT] and a body
						// holding ACCT and NAME, the reply is ROOT with ACCT only.
						for (String node : filterNames) {
							List<Element> elements = body.elements(node);
							if (elements != null) {
								for (Element element : elements) {
									body.remove(element);
									root.add(element);
								}
							}
						}
						etf = root;
						rspmsg.setBody(root);
					}
					log.info("交易[%s][%s]响应请求,响应数据-->%s", code, msgId, etf.asXML());
					stats.finish(code, startTime);
					callback.response(etf);
				} else {
					log.info("交易[%s]执行完成!", msgId);
				}
			}
		};
	}
}
