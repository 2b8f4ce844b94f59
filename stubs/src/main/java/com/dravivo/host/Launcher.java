/*
 * Stand-in of the host (the app container that loads this runtime): it does the host's part and no
 * more. It creates MxRuntimeImpl and the components an OSGi container would create and wire (the
 * log manager and EventAdmin are the host's own stand-ins; the connection bus, the configuration
 * registry, CorePlugin and the module delegates are the program's own and are only created here),
 * takes admin actions as JSON on a port of this machine, and passes HTTP requests from Jetty to
 * processRequest.
 *
 * Settings come from a properties file (first argument ending in .properties, else
 * runtime/launcher.properties) and from key=value arguments, which win: admin.port, runtime.port,
 * host (default localhost), log.level, autostart; every other key is a runtime configuration
 * parameter (BasePath, DatabaseType, DatabaseName, DatabaseHost, DatabaseUserName,
 * com.dravivo.core.IsClustered, com.dravivo.core.state.Implementation, ...) and is sent with
 * update_configuration.
 */
package com.dravivo.host;

import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.event.LowOnResourceHandler;
import com.dravivo.core.impl.CorePlugin;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.internal.CoreComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.m2ee.api.AdminAction;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.modules.email.internal.EmailModuleImpl;
import com.dravivo.modules.email.internal.EmailModuleProvider;
import com.dravivo.modules.exportmanager.excel.ExcelExporterImpl;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterProvider;
import com.dravivo.storage.localfilesystem.LocalFileSystemStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class Launcher implements IAppContainer {
	private final Properties settings;
	private final Map<String, AdminAction> actions = new ConcurrentHashMap<>();
	private final MxRuntimeImpl runtime = new MxRuntimeImpl();
	private final HostEventAdmin eventAdmin = new HostEventAdmin();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private HttpServer adminServer;
	private Server webServer;
	private ILogNode log;

	public Launcher(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher(readSettings(args));
		launcher.boot();
		launcher.stopped.await();
		// The runtime's own threads (actor system, timers) are not daemons: the host process ends here.
		System.exit(0);
	}

	public static Properties readSettings(String[] args) throws Exception {
		Properties p = new Properties();
		File file = new File(args.length > 0 && args[0].endsWith(".properties") ? args[0] : "runtime/launcher.properties");
		if (file.isFile()) try (InputStream in = new FileInputStream(file)) { p.load(in); }
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) p.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return p;
	}

	/** Wires the runtime as the container would, opens both ports, and starts it when autostart is set. */
	public void boot() throws Exception {
		HostLogManager logManager = new HostLogManager(LogLevel.valueOf(settings.getProperty("log.level", "INFO")));
		runtime.setLogManager(logManager);
		runtime.setEventAdmin(eventAdmin);
		runtime.setConfigurationRegistry(new ConfigurationRegistry());
		runtime.setConnectionBus(new ConnectionBusImpl());
		runtime.initialize(this);

		CorePlugin corePlugin = new CorePlugin();
		corePlugin.setMxRuntime(runtime);
		corePlugin.initialize();
		eventAdmin.addHandler(corePlugin, EventConstants.ConfigUpdatedTopic());
		LowOnResourceHandler lowOnResources = new LowOnResourceHandler();
		lowOnResources.setMxRuntime(runtime);
		eventAdmin.addHandler(lowOnResources, "com/dravivo/events/runtime/lowonresources");
		// Once the main component exists: the public Core facade, the storage service and the
		// module delegates by XAS id, as their bundles would register themselves.
		eventAdmin.addHandler(event -> {
			String xasId = runtime.getConfiguration().getXASId();
			EmailModuleProvider.emailModules.put(xasId, new EmailModuleImpl());
			ExcelExporterProvider.excelExporters.put(xasId, new ExcelExporterImpl());
			new CoreComponent(null, null, runtime.getMainComponent().core(), null, null, null, null, null, null).handleEvent(event);
			runtime.addStorageService(new LocalFileSystemStore(runtime.getMainComponent()));
		}, EventConstants.ModelLoadedTopic());
		runtime.bundleComponentLoaded();

		String host = settings.getProperty("host", "localhost");
		adminServer = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("admin.port", "8090"))), 0);
		adminServer.createContext("/", this::admin);
		adminServer.start();
		webServer = new Server(new InetSocketAddress(host, Integer.parseInt(settings.getProperty("runtime.port", "8080"))));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				try {
					runtime.processRequest(new HostRequest(req, Launcher.this), new HostResponse(resp));
				} catch (Exception e) {
					resp.setStatus(500);
				}
			}
		}), "/*");
		webServer.setHandler(context);
		webServer.start();

		JSONObject config = new JSONObject();
		for (String key : settings.stringPropertyNames())
			if (!Arrays.asList("admin.port", "runtime.port", "host", "log.level", "autostart").contains(key)) config.put(key, settings.getProperty(key));
		if (!config.has("BasePath")) config.put("BasePath", "runtime");
		if (!config.has("RuntimePath")) config.put("RuntimePath", config.getString("BasePath"));
		for (String path : new String[] {"BasePath", "RuntimePath"})
			config.put(path, new File(config.getString(path)).getAbsolutePath());
		log = logManager.getLogNode("Launcher");
		log.info("update_configuration: " + run("update_configuration", config));
		if (Boolean.parseBoolean(settings.getProperty("autostart", "true"))) start();
	}

	/** Starts the runtime; a missing (2) or outdated (3) database is created or brought in line first, then it starts again. */
	public JSONObject start() {
		JSONObject result = run("start", new JSONObject());
		log.info("start: " + result);
		int code = result.getInt("result");
		if (code == 2 || code == 3) {
			log.info("execute_ddl_commands: " + run("execute_ddl_commands", new JSONObject()));
			result = run("start", new JSONObject());
			log.info("start: " + result);
		}
		return result;
	}

	/** Runs one admin action and answers {"result": 0, "feedback": ...} or the error's code and message. */
	public JSONObject run(String action, JSONObject params) {
		JSONObject answer = new JSONObject();
		try {
			JSONObject feedback;
			if (action.equals("start")) {
				runtime.start();
				feedback = new JSONObject();
			} else if (action.equals("shutdown")) {
				runtime.shutdown();
				feedback = new JSONObject();
			} else {
				AdminAction a = actions.get(action);
				if (a == null) throw new AdminException("Action " + action + " is not known.", 1);
				feedback = a.execute(params);
			}
			answer.put("result", 0);
			answer.put("feedback", feedback == null ? new JSONObject() : feedback);
		} catch (AdminException e) {
			answer.put("result", e.getResultCode());
			answer.put("message", String.valueOf(e.getMessage()));
			if (e.getFeedback() != null) answer.put("feedback", e.getFeedback());
			if (e.getCause() != null) answer.put("cause", String.valueOf(e.getCause()));
		} catch (Exception e) {
			answer.put("result", 1);
			answer.put("message", String.valueOf(e));
		}
		return answer;
	}

	private void admin(HttpExchange exchange) throws java.io.IOException {
		JSONObject request = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
		String action = request.getString("action");
		JSONObject params = request.optJSONObject("params");
		byte[] body = run(action, params == null ? new JSONObject() : params).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		if (action.equals("shutdown")) stop();
	}

	public void stop() {
		new Thread(() -> {
			try { webServer.stop(); } catch (Exception ignored) { }
			adminServer.stop(0);
			stopped.countDown();
		}).start();
	}

	public void awaitStop() throws InterruptedException {
		stopped.await();
	}

	public MxRuntimeImpl getRuntime() {
		return runtime;
	}

	@Override
	public void registerAdminAction(AdminAction aa) {
		actions.put(aa.getName(), aa);
	}

	@Override
	public void registerMonitoringAction(AdminAction aa) {
		actions.put(aa.getName(), aa);
	}

	@Override
	public String getMimeType(String fileName) {
		return new MimeTypes().getMimeByExtension(fileName);
	}
}
