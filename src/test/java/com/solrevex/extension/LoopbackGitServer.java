package com.solrevex.extension;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.resolver.RepositoryResolver;

/**
 * A Jetty server on a free loopback port for the tests: git over HTTP (JGit's servlet, pushes allowed) from the bare
 * repositories of a folder under one path, for requests that pass the access check; every other request goes to the
 * handler.
 */
public final class LoopbackGitServer {

	/** Answers a request that is not one of git's. */
	@FunctionalInterface
	public interface Handler {
		void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
	}

	private final Server server = new Server();

	public LoopbackGitServer(File bareRepositories, String gitPath, Predicate<HttpServletRequest> gitAccess, Handler handler)
			throws Exception {
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		GitServlet git = new GitServlet();
		git.setRepositoryResolver((RepositoryResolver<HttpServletRequest>) (request, name) -> {
			if (!gitAccess.test(request)) {
				throw new org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException();
			}
			try {
				return new FileRepositoryBuilder().setGitDir(new File(bareRepositories, name)).setMustExist(true).build();
			} catch (IOException e) {
				throw new org.eclipse.jgit.errors.RepositoryNotFoundException(name, e);
			}
		});
		git.setReceivePackFactory((request, repository) -> new ReceivePack(repository));
		context.addServlet(new ServletHolder(git), gitPath);
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				handler.handle(request, response);
			}
		}), "/");
		server.setHandler(context);
		server.start();
	}

	/** The address of the path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public void stop() throws Exception {
		server.stop();
	}
}
