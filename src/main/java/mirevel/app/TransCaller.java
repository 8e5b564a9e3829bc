/*
 * Runs a remote transaction code inside an app's transaction container. Around the container's
 * runner it sets up the per-message context: message id, request body on the Etf stack, session
 * logger and log level. callTrans returns the changed message directly. callTrans2 delivers the
 * result through a callback wrapped by filterResponse, which logs the request, forwards only the
 * first response and can record timing through an optional stats file. Subclasses override
 * filterResponse to reshape the response.
 */
package mirevel.app;

import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.dom4j.Element;

import mirevel.RunnableFilter;
import mirevel.context.Context;
import mirevel.engine.CallService;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.IDailyLog;
import mirevel.log.ILog;
import mirevel.log.LogFactory;
import mirevel.log.TdLogger;

public class TransCaller {
	/**
	 * Package-visible so that the filtering subclass logs to the same Remote daily log.
	 */
	final IDailyLog dailyLogger;
	private final IApp iapp;

	public TransCaller(IApp iapp) {
		this.iapp = iapp;
		dailyLogger = iapp.getInstance(LogFactory.class).createDailyLog("Remote", "INFO");
		stat(iapp);
	}

	/**
	 * Only when Remote.StatTran is true does stats get replaced; otherwise the no-op DEFAULT_STATS
	 * stays in place.
	 */
	private void stat(IApp iapp) {
		Boolean stat = Context.getInstance(Boolean.class, "Remote.StatTran");
		if (stat == null || !stat) {
			return;
		}
		final Charset c = Charset.defaultCharset();
		String path = Context.getInstance(String.class, "Remote.StatFile");
		if (path == null) {
			path = System.getProperty(//
					"TDS.Remote.StatFile", "/tmp/Tds." + iapp.getName() + ".Remote.txt");
		}
		to = new File(path);
		// An older stats file is kept by renaming it with the current millisecond time as a
		// prefix, so each new caller starts an empty file.
		if (to.exists()) {
			to.renameTo(new File(to.getParentFile(), System.currentTimeMillis() + "." + to.getName()));
		}
		stats = new RemoteTranStats() {
			@Override
			public void finish(String code, long startTime) {
				try {
					// Writes one line per finished call: code, message id, start time and end time
					// in milliseconds, each followed by a pipe.
					Files.append(String.format("%s|%s|%d|%d|%n", //
							code, Msg.getMessageId(), startTime, System.currentTimeMillis()), to, c);
				} catch (IOException e) {
				}
			}

			@Override
			public void begin() {

			}
		};
	}

	private File to;

	public TranMsg callTrans(long msgid, final String level, final String code, final TranMsg etf) {
		ILog serverLog = dailyLogger;
		TdTransContainer trans = (TdTransContainer) iapp.getInstance(ITransContainer.class);
		// The message id is zero-padded to thirteen digits, so msgid 42 with code T001 gives
		// Remote0000000000042_T001.
		final String trcName = String.format("Remote%013d_%s", msgid, code);
		final SettableFuture<Element> result = SettableFuture.create();
		trans.serviceRunner(code, new RunnableFilter() {

			@Override
			public void run(Runnable r) {
				Msg.BEGIN(trcName, iapp.getName(), "Remote");
				Etf.push(etf.getBody());
				ILog sessionLogger = dailyLogger.createMsgLogger(trcName, level);
				Log.seed(sessionLogger);
				TdLogger logger = (TdLogger) Context.getInstance(ILog.class);
				logger.setLogLevel(level);
				try {
					serverLog.info("交易msgid=[%s],loglevel=[%s]开始执行,交易数据:%s", trcName, level, etf.dumpBody());
					r.run();
					serverLog.info("交易[%s]执行完毕", trcName);
					// The body left on the Etf stack after the transaction becomes the answer that
					// replaces the request body below.
					result.set(Etf.pop());
				} catch (Throwable t) {
					serverLog.error(t, "交易[%s]执行出错", trcName);
					throw Throwables.propagate(t);
				}
			}
		}).run();
		try {
			etf.setBody(result.get());
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
		return etf;
	}

	public void callTrans2(final CallService.ResponseCallback callback, final long msgid, final String level,
			final String code, final TranMsg etf) {

		final ILog serverLog = dailyLogger;

		final Element requestEtf = etf.getBody();
		// The sequence number is stamped on the request body as pid before the transaction sees
		// it.
		requestEtf.addAttribute("pid", String.valueOf(msgid));

		final String trcName = String.format("Remote%013d_%s", msgid, code);
		// Built before the transaction runs, so the request is logged and the stats start time
		// taken at this point.
		CallService.ResponseCallback filterCallback = filterResponse(code, level, serverLog, callback, etf, trcName);
		final TdTransContainer trans = (TdTransContainer) iapp.getInstance(ITransContainer.class);
		trans.serviceRunner(code, new RunnableFilter() {
			@Override
			public void run(Runnable r) {
				Msg.BEGIN(trcName, iapp.getName(), "Remote");
				Etf.push(requestEtf);
				ILog sessionLogger = dailyLogger.createMsgLogger(trcName, level);
				Log.seed(sessionLogger);
				TdLogger logger = (TdLogger) Context.getInstance(ILog.class);
				logger.setLogLevel(level);
				// Pushed into Context so the running transaction can answer early; in that case
				// the pop afterwards only logs completion, since the wrapper forwards just its
				// first response.
				Context.pushInstance(CallService.ResponseCallback.class, filterCallback);
				try {
					r.run();
					filterCallback.response(Etf.pop());
				} catch (Throwable t) {
					serverLog.error(t, "交易[%s]执行出错", trcName);
					throw Throwables.propagate(t);
				}
			}
		}).run();

	}

	interface RemoteTranStats {
		public void finish(String code, long startTime);

		public void begin();
	}

	RemoteTranStats stats = DEFAULT_STATS;
	private static final RemoteTranStats DEFAULT_STATS = new RemoteTranStats() {
		@Override
		public void finish(String code, long startTime) {

		}

		@Override
		public void begin() {

		}
	};

	public CallService.ResponseCallback filterResponse(//
			final String code, final String level, final ILog log,//
			final CallService.ResponseCallback callback, final TranMsg etf, final String msgId) {
		long startTime = System.currentTimeMillis();
		Element requestEtf = etf.getBody();
		log.info("交易[%s][%s][%s]接收请求,请求数据-->%s", code, msgId, level, requestEtf.asXML());
		return new CallService.ResponseCallback() {
			boolean firstResponsed = true;

			@Override
			public void response(Element etf) {
				if (firstResponsed) {
					firstResponsed = false;
					log.info("交易[%s]响应请求,响应数据-->%s!", msgId, etf.asXML());
					stats.finish(code, startTime);
					callback.response(etf);
				} else {
					log.info("交易[%s]执行完成!", msgId);
				}
			}
		};
	}

}
