// Stand-in for the host server's start-up and web container; it starts the module's DlpService and serves its REST API and servlet on 127.0.0.1.
package com.me.smp.examplehost;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.DCProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.dlp.core.agent.DlpServlet;
import com.me.smp.dlp.core.service.serverstartup.DlpService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.MultipartConfigElement;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The host's part and no more: opens the database, starts DlpService as the host does
 * (synchronousCreate, synchronousStart, asynchronousStart), serves every controller registered
 * through JerseyControllerLoader under /api/ (with the host's view, filter and dashboard routes of
 * {@link ViewRoutes}) and DlpServlet at the path dlp-module.properties names.
 * Usage: {@code java ... ExampleHost [port] [server.home]}; defaults 8080 and ./server-home.
 */
public final class ExampleHost {

    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());

    private final DlpService service = new DlpService();
    private Server server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (args.length > 1) {
            System.setProperty("server.home", args[1]);
        }
        ExampleHost host = new ExampleHost();
        host.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        LOGGER.log(Level.INFO, "Example host serving on http://127.0.0.1:{0}/api/ (server home {1})", new Object[]{String.valueOf(host.getPort()), HostDb.serverHome()});
        host.server.join();
    }

    /** Starts the module and the web container; port 0 takes a free port. */
    public void start(int port) throws Exception {
        HostDb.open();
        installHostPrograms();
        service.synchronousCreate(null);
        service.synchronousStart();
        service.asynchronousStart();

        ResourceConfig config = new ResourceConfig();
        config.registerClasses(JerseyControllerLoader.getInstance().getControllerClasses(DCProvider.DCAPI));
        config.register(JacksonFeature.class);
        config.register(MultiPartFeature.class);
        config.register(RolesAllowedDynamicFeature.class);
        config.register(SignInFilter.class);
        config.register(DCAPIExceptionMapper.class);
        config.register(ViewRoutes.class);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
        ServletHolder dlpServlet = new ServletHolder(new DlpServlet());
        dlpServlet.getRegistration().setMultipartConfig(new MultipartConfigElement(HostDb.serverHome().resolve("temp").toString()));
        context.addServlet(dlpServlet, HostConfig.get("servlet.path"));

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Stops the web container, then the module (synchronousStop). */
    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
            service.synchronousStop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Stop failed", e);
        }
    }

    /**
     * Copies the host programs the module runs (stand-in scripts in stubs/resources/bin, key
     * host.programs) to <server.home>/bin and marks them executable, and the module's conf files
     * (classpath conf/, key host.conf) to <server.home>/conf.
     */
    static void installHostPrograms() throws IOException {
        installFiles("host.programs", "bin", true);
        installFiles("host.conf", "conf", false);
    }

    private static void installFiles(String key, String folder, boolean executable) throws IOException {
        String list = HostConfig.get(key);
        if (list == null) {
            return;
        }
        for (String name : list.split(",")) {
            name = name.trim();
            try (InputStream in = ExampleHost.class.getResourceAsStream("/" + folder + "/" + name)) {
                if (in == null) {
                    continue;
                }
                Path target = HostDb.serverHome().resolve(folder).resolve(name);
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                if (executable) {
                    target.toFile().setExecutable(true);
                }
            }
        }
    }

    /**
     * The sign-in stand-in: the user named in the request header "user" (default admin) is
     * looked up in the host's user tables and bound to the request and the thread.
     */
    @Priority(Priorities.AUTHENTICATION)
    public static class SignInFilter implements ContainerRequestFilter, ContainerResponseFilter {

        @Override
        public void filter(ContainerRequestContext request) {
            String name = request.getHeaderString("user");
            DCUser user = DMUserHandler.getDCUser(name == null ? "admin" : name);
            if (user == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                return;
            }
            HostSession.bind(HostSession.DEFAULT_CUSTOMER_ID, user.getUserID(), user.getLoginID(), user.getName());
            request.setProperty("customerID", HostSession.DEFAULT_CUSTOMER_ID);
            request.setSecurityContext(new SecurityContext() {
                public Principal getUserPrincipal() { return user; }
                public boolean isUserInRole(String role) { return user.isUserInRole(role); }
                public boolean isSecure() { return false; }
                public String getAuthenticationScheme() { return "user-header"; }
            });
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            HostSession.clear();
        }
    }

    /** Turns a DCAPIException into its HTTP status with {"error_code", "error_description"}. */
    public static class DCAPIExceptionMapper implements ExceptionMapper<DCAPIException> {
        @Override
        public Response toResponse(DCAPIException exception) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error_code", exception.getErrorCode());
            body.put("error_description", exception.getErrorMsg());
            return Response.status(exception.getHttpStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build();
        }
    }
}
