package standin;

import com.fnm.etas.engine.converter.TelcoMessageFormatConvertionInterface;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the USSD engine's part (the engine is a host program, not rebuilt here): loads a
 * plug-in by its class name and calls it as the engine does.
 *
 *   EngineRunner <terminator class> '<request JSON>'
 *   EngineRunner <action class> '<request JSON>'
 *   EngineRunner <translator class> <port> <reply JSON file>
 */
public class EngineRunner {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (plugin instanceof UssdSessionTerminatorInterface) {
			UssdSessionTerminatorInterface terminator = (UssdSessionTerminatorInterface) plugin;
			String reply = terminator.processUssdRequest(args[1]);
			System.out.println("Reply to the engine: " + reply);
			System.out.println("Subscriber sees: " + terminator.processUssdResponse(null, reply));
		} else if (plugin instanceof UssdActionClassInterface) {
			System.out.println("Action map: " + ((UssdActionClassInterface) plugin).processIntermediateAction(args[1]));
		} else {
			String reply = new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8");
			serve((TelcoMessageFormatConvertionInterface) plugin, Integer.parseInt(args[1]), reply,
					request -> System.out.println("Request to the engine: " + request)).join();
		}
	}

	/**
	 * The engine's HTTP front: each request goes to translateInRequestMessage, whose result is handed
	 * to the engine, and the answer is the engine's menu reply through translateOutResponseMessage.
	 */
	public static Server serve(TelcoMessageFormatConvertionInterface translator, int port, String reply,
			Consumer<String> engine) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				engine.accept(translator.translateInRequestMessage(req));
				resp.getWriter().print(translator.translateOutResponseMessage(reply));
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("Translator listening on 127.0.0.1:" + server.getURI().getPort());
		return server;
	}
}
