/*
 * Boots the whole platform in-process once through Main and drives it over RMI on port 18099.
 * start writes the settings and five application folders into a temporary folder. demo gains test
 * transactions and statistics, plain has no module, and filter, empty and prod use response filter
 * files. Tests share this one platform with its pool and logs, and assert on replies, log files
 * and the statistics file. A separate JVM checks the pool defaults and shutdown.
 */
package mirevel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import mirevel.app.IApp;
import mirevel.app.IAppCaller;
import mirevel.app.IHeartbeat;
import mirevel.app.TranMsg;
import mirevel.app.TransCaller;
import mirevel.context.Context;
import mirevel.demo.DemoClient;
import mirevel.engine.AppEngine;
import mirevel.engine.CallService;
import mirevel.log.ILog;

/**
 * Starts the platform once through Main, with the example's demo application and the applications
 * that the rules need, and calls it over RMI.
 */
public class RemoteTest {
	/**
	 * Holds every settings file, application folder, log and statistics file the tests read.
	 */
	private static final File DIR = Files.createTempDir();
	/**
	 * RMI stubs looked up once in start and shared by all tests.
	 */
	private static IAppCaller caller;
	private static IHeartbeat heartbeat;

	/**
	 * Always throws; registered as Tran.FAIL to check that the error reaches both the caller and
	 * the log.
	 */
	public static class Fail implements Runnable {
		@Override
		public void run() {
			throw new IllegalStateException("交易失败");
		}
	}

	/**
	 * Answers through the context's ResponseCallback, so the caller receives EARLY instead of the
	 * request body.
	 */
	public static class Early implements Runnable {
		@Override
		public void run() {
			Context.getInstance(CallService.ResponseCallback.class).response(DocumentHelper.createElement("EARLY"));
		}
	}

	/**
	 * Holds a pool thread until the test releases it, so fullPoolIsBusy can fill the pool in a
	 * known order.
	 */
	public static class Wait implements Runnable {
		/**
		 * Static because every call creates a new Wait; the test thread and pool threads share
		 * these permits.
		 */
		static final Semaphore STARTED = new Semaphore(0);
		static final Semaphore RELEASE = new Semaphore(0);

		@Override
		public void run() {
			STARTED.release();
			RELEASE.acquireUninterruptibly();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The example's demo settings, read relative to the working folder, plus three test
		// transactions and statistics written into DIR/stat.txt.
		write("demo/app.properties", Files.asCharSource(new File("example/demo/app.properties"), UTF_8).read()
				+ "Tran.FAIL=mirevel.RemoteTest$Fail\nTran.EARLY=mirevel.RemoteTest$Early\nTran.WAIT=mirevel.RemoteTest$Wait\n"
				+ "Remote.StatTran=true\nRemote.StatFile=" + new File(DIR, "stat.txt") + "\n");
		// Existing statistics content that the test later expects moved to a numbered .stat.txt
		// file.
		write("stat.txt", "old\n");
		// No module, so the tests expect calls to plain refused as not remotely callable.
		write("plain/app.properties", "Tran.SUM=mirevel.demo.SumTran\n");
		write("filter/app.properties", "Modules=mirevel.app.AppRemoteModule\nTran.SUM=mirevel.demo.SumTran\nTran.ECHO=mirevel.demo.SumTran\n");
		// SUM appears twice, and the test sees the later " b | sum " applied: case and spaces are
		// ignored and rid survives. The tran without code is expected to be reported.
		write("filter/RemoteFilter.xml", "<FILTER><tran code=\"SUM\"><response>A</response></tran>"
				+ "<tran code=\"SUM\"><response> b | sum </response></tran><tran><response>A</response></tran>"
				+ "<tran code=\"ECHO\"><response>A</response></tran></FILTER>");
		// A filter file with no entries; SUM is expected back unfiltered.
		write("empty/app.properties", "Modules=mirevel.app.AppRemoteModule\nTran.SUM=mirevel.demo.SumTran\n");
		write("empty/RemoteFilter.xml", "<FILTER/>");
		// PRODUCTION with its own filter file name; a later edit of prod.xml is expected to have
		// no effect.
		write("prod/app.properties", "Modules=mirevel.app.AppRemoteModule\nTran.SUM=mirevel.demo.SumTran\n"
				+ "Stage=PRODUCTION\nRemote.FilterConfigFileName=prod.xml\n");
		write("prod/prod.xml", "<FILTER><tran code=\"SUM\"><response>SUM</response></tran></FILTER>");
		// Two to three pool threads with queue size 0; fullPoolIsBusy depends on three being the
		// limit.
		write("settings.properties", "Port=18099\nRemoteThreadPoolInitSize=2\nRemoteThreadPoolMaxSize=3\nRemoteThreadPoolQueueSize=0\n");
		// The settings file followed by five folders, deployed in this order.
		Main.main(new String[] { path("settings.properties"), path("demo"), path("plain"), path("filter"), path("prod"), path("empty") });
		Registry registry = LocateRegistry.getRegistry("localhost", 18099);
		caller = (IAppCaller) registry.lookup(IAppCaller.class.getName());
		heartbeat = (IHeartbeat) registry.lookup(IHeartbeat.class.getName());
	}

	@Test
	public void clientCallsTransactionAndHeartbeat() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// DemoClient prints to System.out, so the output is captured, and stdout is restored even
		// if the client throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DemoClient.main(new String[] { "localhost", "18099", "demo", "2", "3" });
		} finally {
			System.setOut(out);
		}
		// demo adds a pid attribute and SUM 5 for 2 + 3, then the heartbeat echoes hello.
		assertTrue(printed.toString("UTF-8").matches("(?s).*<ROOT pid=\"\\d+\"><A>2</A><B>3</B><SUM>5</SUM></ROOT>\\s+hello\\s*"));
		assertThat(log("demo", "Remote"), containsString("接收请求,请求数据--><ROOT pid="));
		assertThat(log("demo", "Remote"), containsString("<A>2</A><B>3</B><SUM>5</SUM></ROOT>!"));
	}

	@Test
	public void transactionAnswersEarly() throws Exception {
		// Early's callback answer replaces the body the caller gets.
		assertEquals("EARLY", call("demo", "EARLY").getBody().getName());
	}

	@Test
	public void refusedCallsReachTheCaller() throws Exception {
		// Each refusal in turn: unknown application, no remote access, unknown code and a failing
		// transaction; the message must survive RMI.
		assertRefused("nope", "SUM", "应用不存在nope");
		assertRefused("plain", "SUM", "应用不允许远程调用plain");
		assertRefused("demo", "NOPE", "交易不存在NOPE");
		assertRefused("demo", "FAIL", "交易失败");
		// The failure is also logged under a logger name ending in _FAIL.
		assertThat(log("demo", "Remote"), containsString("_FAIL]执行出错"));
	}

	@Test
	public void fullPoolIsBusy() throws Exception {
		// One caller for each of the three pool threads allowed by settings.properties.
		ExecutorService callers = Executors.newFixedThreadPool(3);
		List<Future<TranMsg>> answers = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			answers.add(callers.submit(() -> call("demo", "WAIT")));
		}
		// Waits until all three WAIT transactions hold a pool thread.
		Wait.STARTED.acquire(3);
		// A fourth call must be refused as busy rather than wait.
		assertRefused("demo", "SUM", "系统正忙,请稍候在试.");
		// Frees the waiters; each returns its request body, named ROOT.
		Wait.RELEASE.release(3);
		for (Future<TranMsg> answer : answers) {
			assertEquals("ROOT", answer.get().getBody().getName());
		}
		callers.shutdown();
	}

	@Test
	public void heartbeatAnswersAndLogsInItsApplication() throws Exception {
		// The text comes back, and the call is logged in the filter application's daily log, named
		// after the application.
		assertEquals("beat-1", heartbeat.sendHeartbeat("filter", "beat-1"));
		assertThat(log("filter", "filter"), containsString("接收到心跳包[beat-1] 来自应用名[filter]"));
		// An unknown application surfaces as a RuntimeException naming it.
		assertThat(assertThrows(RuntimeException.class, () -> heartbeat.sendHeartbeat("nope", "x")).getMessage(),
				containsString("应用不存在nope"));
	}

	@Test
	public void filterKeepsListedElementsAndReloads() throws Exception {
		// Only B and SUM remain, from the later SUM entry.
		assertEquals("<ROOT rid=\"r1\"><B>3</B><SUM>5</SUM></ROOT>", call("filter", "SUM").dumpBody());
		Element unlisted = call("filter", "ECHO").getBody();
		assertEquals("9", unlisted.elementText("C"));
		// The duplicate is reported in the Remote log and the codeless entry in the daily log.
		assertThat(log("filter", "Remote"), containsString("交易SUM过滤节点重复定义"));
		assertThat(log("filter", "filter"), containsString("tran节点必须配置code属性"));
		assertEquals("5", call("empty", "SUM").getBody().elementText("SUM"));

		// edit changes the modification time so the reload is noticed; C|A keeps C and then A, in
		// list order rather than request order.
		edit("filter/RemoteFilter.xml", "<FILTER><tran code=\"SUM\"><response>C|A</response></tran></FILTER>");
		assertEquals("<ROOT rid=\"r1\"><C>9</C><A>2</A></ROOT>", call("filter", "SUM").dumpBody());

		// answers of several threads at once, each time after an edit
		IApp app = Context.getInstance(AppEngine.class).getApp("filter");
		TransCaller filter = app.getInstance(TransCaller.class);
		ILog appLog = app.getInstance(ILog.class);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		for (int round = 0; round < 20; round++) {
			// Each round edits again, so 8 threads filter while a reload is due.
			edit("filter/RemoteFilter.xml", "<FILTER><tran code=\"SUM\"><response>C|A</response></tran></FILTER>");
			// The barrier starts all 8 together, so their filterResponse calls overlap.
			CyclicBarrier barrier = new CyclicBarrier(8);
			List<Future<String>> answers = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				answers.add(threads.submit(() -> {
					TranMsg msg = request();
					barrier.await();
					// The returned callback's response filters the body, and msg is then read
					// back; every thread must see exactly C and then A.
					filter.filterResponse("SUM", "INFO", appLog, e -> {
					}, msg, "t").response(msg.getBody());
					return msg.dumpBody();
				}));
			}
			for (Future<String> answer : answers) {
				assertEquals("<ROOT rid=\"r1\"><C>9</C><A>2</A></ROOT>", answer.get());
			}
		}
		threads.shutdown();
	}

	@Test
	public void productionDoesNotReloadFilter() throws Exception {
		// In PRODUCTION the edit is ignored: the first filter, which keeps only SUM, still
		// applies.
		edit("prod/prod.xml", "<FILTER><tran code=\"SUM\"><response>A</response></tran></FILTER>");
		assertEquals("<ROOT rid=\"r1\"><SUM>5</SUM></ROOT>", call("prod", "SUM").dumpBody());
	}

	@Test
	public void statisticsLineForEachAnswer() throws Exception {
		call("demo", "SUM");
		// Expects one line per answer: SUM|Remote, 13 digits and _SUM, two numbers, each followed
		// by |.
		assertTrue(Files.asCharSource(new File(DIR, "stat.txt"), UTF_8).read()
				.matches("(?s)(.*\n)?SUM\\|Remote\\d{13}_SUM\\|\\d+\\|\\d+\\|\n.*"));
		// Expects the old content moved at startup to a file named digits.stat.txt.
		File[] aside = DIR.listFiles((d, name) -> name.matches("\\d+\\.stat\\.txt"));
		assertEquals("old\n", Files.asCharSource(aside[0], UTF_8).read());
	}

	@Test
	public void directCallReturnsSameMessage() {
		TranMsg msg = request();
		TransCaller transCaller = Context.getInstance(AppEngine.class).getApp("demo").getInstance(TransCaller.class);
		// In-process, the very same TranMsg comes back, with SUM 5 added to its body.
		assertSame(msg, transCaller.callTrans(7, "INFO", "SUM", msg));
		assertEquals("5", msg.getBody().elementText("SUM"));
	}

	@Test(timeout = 60000)
	public void poolSettingsAndStopInOwnProcess() throws Exception {
		// Only Port and InitSize are set, so the other pool sizes must fall back to defaults.
		write("pool.properties", "Port=18098\nRemoteThreadPoolInitSize=3\n");
		// A separate JVM on the same classpath, so its shutdown can be watched without stopping
		// the shared platform.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "mirevel.Main", path("pool.properties")).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
		StringBuilder out = new StringBuilder();
		// Reads until the startup line appears or the stream ends.
		for (String line; out.indexOf("平台已启动") < 0 && (line = reader.readLine()) != null;) {
			out.append(line).append('\n');
		}
		// Terminates the process, then reads the remaining output to the end, where the pool-stop
		// line is expected.
		p.toHandle().destroy();
		out.append(CharStreams.toString(reader));
		assertThat(out.toString(), not(containsString("[RemoteThreadPoolInitSize],将使用默认值")));
		// Expects the unset sizes to default to 150 and 50, and InitSize taken from the file.
		assertThat(out.toString(), containsString("[RemoteThreadPoolMaxSize],将使用默认值[150]"));
		assertThat(out.toString(), containsString("[RemoteThreadPoolQueueSize],将使用默认值[50]"));
		assertThat(out.toString(), containsString("InitSize=[3],RemoteThreadPoolMaxSize=[150],RemoteThreadPoolQueueSize=[50]"));
		assertThat(out.toString(), containsString("停止远程接入服务线程池完成"));
	}

	private static void assertRefused(String app, String code, String message) {
		// The RMI call must throw a RuntimeException containing the given text.
		assertThat(assertThrows(RuntimeException.class, () -> call(app, code)).getMessage(), containsString(message));
	}

	private static TranMsg request() {
		// A fresh request each time: ROOT with rid r1, A 2, B 3 and C 9, so SUM is 5.
		Element req = DocumentHelper.createElement("ROOT");
		req.addAttribute("rid", "r1");
		req.addElement("A").setText("2");
		req.addElement("B").setText("3");
		req.addElement("C").setText("9");
		return new TranMsg(req);
	}

	private static TranMsg call(String app, String code) throws RemoteException {
		// Remote call at level INFO with a new request.
		return caller.callTrans(app, code, "INFO", request());
	}

	private static String path(String name) {
		return new File(DIR, name).getPath();
	}

	private static void write(String name, String text) throws IOException {
		File file = new File(DIR, name);
		// Parent folders are created so paths like demo/app.properties can be written before
		// deploy.
		file.getParentFile().mkdirs();
		Files.asCharSink(file, UTF_8).write(text);
	}

	/** Rewrites the file with a modification time that surely differs from the old one. */
	private static void edit(String name, String text) throws IOException {
		File file = new File(DIR, name);
		long time = file.lastModified();
		write(name, text);
		// Adding 5 seconds guards against coarse file-system timestamps that an immediate rewrite
		// might leave unchanged.
		file.setLastModified(time + 5000);
	}

	private static String log(String app, String name) throws IOException {
		// Today's file for a logger name under the application's logs folder, following TdLogger's
		// base.yyyy-MM-dd.log naming.
		return Files.asCharSource(new File(DIR, app + "/logs/" + name + "." + LocalDate.now() + ".log"), UTF_8).read();
	}
}
