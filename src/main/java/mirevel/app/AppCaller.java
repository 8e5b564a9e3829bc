/*
 * Accepts remote transaction calls and heartbeats for the apps held by the engine, running each
 * call on a bounded worker pool while the calling thread waits for the answer. The constructor
 * reads the pool sizes from Context, init builds the pool from them, start publishes this object
 * on the RPC server under both remote interfaces, and stop drains the pool. callTrans hands the
 * request to the target app's TransCaller on a pool thread and blocks on a future that the
 * response callback or a failure completes.
 */
package mirevel.app;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.dom4j.Element;

import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.context.Context;
import mirevel.engine.AppEngine;
import mirevel.engine.CallService;
import mirevel.log.ILog;
import mirevel.rpc.Server;
import mirevel.service.SqnService;
import mirevel.util.TdThreadPool;

public class AppCaller implements IAppCaller, IHeartbeat {
	@Inject
	private AppEngine appEngine;
	@Inject
	private SqnService sqn;
	@Inject
	private Server svr;

	private ILog log = null;

	/**
	 * The field initializers below run before this body, so the warnings print the defaults 50, 150
	 * and 50.
	 */
	public AppCaller() {
		log = Context.getInstance(ILog.class);
		// Each size keeps its field default only when Context has no Integer under that key; a
		// configured value replaces it unchanged.
		Integer param = Context.getInstance(Integer.class, "RemoteThreadPoolInitSize");
		if (param == null) {
			log.warn("未配置平台远程接入服务线程池参数[RemoteThreadPoolInitSize],将使用默认值[%d]", initSize);
		} else {
			initSize = param;
		}
		param = Context.getInstance(Integer.class, "RemoteThreadPoolMaxSize");
		if (param == null) {
			log.warn("未配置平台远程接入服务线程池参数[RemoteThreadPoolMaxSize],将使用默认值[%d]", maxPoolSize);
		} else {
			maxPoolSize = param;
		}
		param = Context.getInstance(Integer.class, "RemoteThreadPoolQueueSize");
		if (param == null) {
			log.warn("未配置平台远程接入服务线程池参数[RemoteThreadPoolQueueSize],将使用默认值[%d]", queueSize);
		} else {
			queueSize = param;
		}
	}

	private int initSize = 50;
	private int queueSize = 50;
	private int maxPoolSize = 150;
	/**
	 * Null until init runs, so callTrans and stop rely on init having run first.
	 */
	private TdThreadPool threadPool = null;

	@Init
	public void init() {
		// A queue size of zero or less picks the pool factory that takes no queue-size argument.
		if (queueSize > 0) {
			threadPool = TdThreadPool.createThreadPool(initSize, maxPoolSize, queueSize);
		} else {
			threadPool = TdThreadPool.createThreadPool(initSize, maxPoolSize);
		}
		threadPool.setThreadFactory(new ThreadFactoryBuilder().setNameFormat("TdRemote-thread-pool:%d").build());
		// The handler logs the pool's counters and then lets AbortPolicy throw
		// RejectedExecutionException, which callTrans turns into a busy error for the caller.
		threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				log.warn("当前平台远程接入服务处理能力达到上限,暂时拒绝新的连接请求,当前远程接入服务线程池信息如下:ActiveCount=[%d],"
						+ "CompletedTaskCount=[%d],CorePoolSize=[%d],LargestPoolSize=[%d],MaximumPoolSize=[%d],"
						+ "PoolSize=[%d],QueueSize=[%d],TaskCount=[%d]",//
						e.getActiveCount(), e.getCompletedTaskCount(), e.getCorePoolSize(),//
						e.getLargestPoolSize(), e.getMaximumPoolSize(), e.getPoolSize(), //
						e.getQueue().size(), e.getTaskCount());
				super.rejectedExecution(r, e);
			}

		});
		log.info("配置远程接入服务线程池完成,线程池参数:RemoteThreadPoolInitSize=[%d],RemoteThreadPoolMaxSize=[%d],RemoteThreadPoolQueueSize=[%d]",
				initSize, maxPoolSize, queueSize);
	}

	@Stop
	public void stop() {
		log.info("============停止远程接入服务线程池=============");
		threadPool.shutdown();
		try {
			// Queued and running calls get at most ten seconds; shutdownNow then interrupts the
			// remaining workers and returns the queued tasks that never started, whose count is
			// logged.
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.ignore(e);
		}
		List<Runnable> unCompleteTask = threadPool.shutdownNow();
		if (unCompleteTask != null) {
			log.warn("停止远程连接服务时,尚有[%d]个任务未处理完成", unCompleteTask.size());
		}
		log.info("============停止远程接入服务线程池完成=============");
	}

	@Override
	public TranMsg callTrans(final String app, final String code, final String level, final TranMsg etf) {
		// The app's response completes this through the callback, or the pool task completes it
		// with its failure; SettableFuture ignores any later completion.
		final SettableFuture<TranMsg> result = SettableFuture.create();
		final CallService.ResponseCallback callback = new CallService.ResponseCallback() {
			@Override
			public void response(Element node) {
				result.set(new TranMsg(node));
			}
		};
		try {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						IApp iapp = appEngine.getApp(app);
						if (iapp == null) {
							throw new RuntimeException("应用不存在" + app);
						}
						TransCaller caller = iapp.getInstance(TransCaller.class);
						if (caller == null) {
							throw new RuntimeException("应用不允许远程调用" + app);
						}
						// Each call draws a fresh sequence number under this class name, which
						// TransCaller uses as the message id.
						caller.callTrans2(callback, sqn.getSqn(AppCaller.class.getName()), level, code, etf);
					} catch (Throwable t) {
						// hand the failure to the waiting caller instead of leaving it blocked
						result.setException(t);
						throw Throwables.propagate(t);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			throw new RuntimeException("系统正忙,请稍候在试.", e);
		}
		try {
			// Blocks the RPC thread until the future is completed; a task failure arrives as an
			// ExecutionException and, like any other exception from get, is rethrown unchecked.
			return result.get();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public String sendHeartbeat(final String app, String s) {
		// Echoes the payload back after logging it in the target app's own log; an unknown app
		// name throws instead.
		IApp iapp = appEngine.getApp(app);
		if (iapp == null) {
			throw new RuntimeException("应用不存在" + app);
		}
		ILog log = iapp.getInstance(ILog.class);
		log.info("接收到心跳包[%s] 来自应用名[%s]", s, iapp.getName());
		return s;
	}

	@Start
	public void start() {
		svr.serve(IAppCaller.class, this);
		svr.serve(IHeartbeat.class, this);
	}
}
