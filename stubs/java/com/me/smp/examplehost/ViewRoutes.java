// Stand-in for the host server's view framework, lite filters and dashboard cards; runs the module's views (dlp-views.xml) through their retriever actions, API view controller and cell transformers, and serves them with the filter and dashboard providers named in dlp-module.properties.
package com.me.smp.examplehost;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QuerySql;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.smp.common.service.SMPCGDeployments;
import com.me.uems.dashboard.core.handler.SecurityFeedDataProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's view, filter and dashboard endpoints (served under /api/ by {@link ExampleHost}):
 * <ul>
 * <li>GET views/{viewName}: the view's base query (from the views file), handed to its retriever action as the
 * host does (fetchAndCacheSelectQuery, setCriteria, setSortColumn), run, and each cell of a column with a
 * transformer rendered by it. Request parameters reach the action as they are. Answer:
 * {@code {"view", "columns": [..], "rows": [{label: cell}]}}; a rendered cell is the transformer's VALUE, or the
 * map of all it rendered (VALUE, PREFIX_TEXT, ICON, ..) when it rendered more than VALUE.</li>
 * <li>GET api-views/{viewName}: the same base query through the view's API controller (updateSelectQuery, then
 * setCriteria with the request parameters); raw values.</li>
 * <li>GET filters/{filterName}: the lite filter provider's options (parameters, e.g. viewID, passed on).</li>
 * <li>GET dashboard/graphs/{graphName}, dashboard/feeds (filterValue), dashboard/cg-deployments/{cgId}.</li>
 * </ul>
 * Bindings read from dlp-module.properties: views.file, view.filter.provider, dashboard.graph.producer,
 * dashboard.feed.provider, cg.deployments.provider.
 */
@Path("")
@Produces(MediaType.APPLICATION_JSON)
public class ViewRoutes {

    private static final Logger LOGGER = Logger.getLogger(ViewRoutes.class.getName());
    private static Map<String, ViewDef> views;

    @Context
    private HttpServletRequest request;
    @Context
    private UriInfo uriInfo;
    @Context
    private SecurityContext securityContext;

    @GET
    @Path("views/{viewName}")
    public Response view(@PathParam("viewName") String viewName) throws Exception {
        ViewDef def = views().get(viewName);
        if (def == null || def.action == null) {
            return error(Response.Status.NOT_FOUND, "No view " + viewName);
        }
        ViewContext ctx = new ViewContext(viewName, request);
        SelectQuery query;
        try {
            ctx.setSelectQuery(def.baseQuery());
            DCViewRetrieverAction action = (DCViewRetrieverAction) Class.forName(def.action).getDeclaredConstructor().newInstance();
            Method fetch = DCViewRetrieverAction.class.getDeclaredMethod("fetchAndCacheSelectQuery", ViewContext.class);
            fetch.setAccessible(true);
            query = (SelectQuery) fetch.invoke(action, ctx);
            if (query == null) {
                return error(Response.Status.BAD_REQUEST, "View " + viewName + " has no query for these parameters");
            }
            ctx.setSelectQuery(query);
            action.setCriteria(query, ctx);
            query = ctx.getSelectQuery();
            action.setSortColumn(query, ctx);
        } catch (java.lang.reflect.InvocationTargetException e) {
            return error(Response.Status.BAD_REQUEST, String.valueOf(e.getCause()));
        } catch (RuntimeException e) {
            return error(Response.Status.BAD_REQUEST, e.getMessage());
        }
        List<String> labels = new ArrayList<>();
        List<Map<String, Object>> raw;
        try {
            raw = run(query, labels);
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        for (ColumnDef c : def.columns) {
            if (c.table == null && c.transformer != null && !labels.contains(c.label())) {
                labels.add(c.label());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> values : raw) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String label : labels) {
                String transformer = def.transformerOf(label);
                if (transformer == null) {
                    row.put(label, values.get(label));
                    continue;
                }
                TransformerContext cell = new TransformerContext(ctx, values, label);
                ((NewViewRolecheckerTransformer) Class.forName(transformer).getDeclaredConstructor().newInstance()).renderCell(cell);
                Map<?, ?> rendered = cell.getRenderedAttributes();
                row.put(label, rendered.size() == 1 && rendered.containsKey("VALUE") ? rendered.get("VALUE") : rendered);
            }
            rows.add(row);
        }
        return answer(viewName, labels, rows);
    }

    @GET
    @Path("api-views/{viewName}")
    public Response apiView(@PathParam("viewName") String viewName) throws Exception {
        ViewDef def = views().get(viewName);
        if (def == null || def.controller == null) {
            return error(Response.Status.NOT_FOUND, "No API view " + viewName);
        }
        HashMap<String, String> params = new HashMap<>();
        uriInfo.getQueryParameters().forEach((k, v) -> params.put(k, v.isEmpty() ? null : v.get(0)));
        APIRequest apiRequest = new APIRequest(new RequestMapper.Entity.Request(
                new RequestMapper.Entity.Request.ViewConfiguration(viewName)), params);
        ApiViewController controller = (ApiViewController) Class.forName(def.controller).getDeclaredConstructor().newInstance();
        SelectQuery query = controller.updateSelectQuery(def.baseQuery(), apiRequest);
        query = controller.setCriteria(query, apiRequest);
        List<String> labels = new ArrayList<>();
        try {
            return answer(viewName, labels, run(query, labels));
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @GET
    @Path("filters/{filterName}")
    public Response filter(@PathParam("filterName") String filterName) throws Exception {
        LiteFilterFetchValue provider = (LiteFilterFetchValue) provider("view.filter.provider");
        User user = securityContext.getUserPrincipal() instanceof User ? (User) securityContext.getUserPrincipal() : null;
        LiteFilter filter = provider.fetchValuesForFilter(filterName, user, uriInfo.getQueryParameters());
        return filter == null ? error(Response.Status.NOT_FOUND, "No values for filter " + filterName) : Response.ok(filter).build();
    }

    @GET
    @Path("dashboard/graphs/{graphName}")
    public Response graph(@PathParam("graphName") String graphName) throws Exception {
        GraphDataProducer producer = (GraphDataProducer) provider("dashboard.graph.producer");
        HashMap<String, String> params = new HashMap<>();
        uriInfo.getQueryParameters().forEach((k, v) -> params.put(k, v.isEmpty() ? null : v.get(0)));
        return Response.ok(producer.getGraphColumnsWithValues(graphName, params)).build();
    }

    @GET
    @Path("dashboard/feeds")
    public Response feeds() throws Exception {
        SecurityFeedDataProvider provider = (SecurityFeedDataProvider) provider("dashboard.feed.provider");
        Properties props = new Properties();
        uriInfo.getQueryParameters().forEach((k, v) -> {
            if (!v.isEmpty()) {
                props.put(k, v.get(0));
            }
        });
        List<HashMap> feeds = provider.getSecurityFeeds(props);
        return feeds == null ? error(Response.Status.INTERNAL_SERVER_ERROR, "The feed provider failed") : Response.ok(feeds).build();
    }

    @GET
    @Path("dashboard/cg-deployments/{cgId}")
    public Response cgDeployments(@PathParam("cgId") Long cgId) throws Exception {
        SMPCGDeployments provider = (SMPCGDeployments) provider("cg.deployments.provider");
        Object details = provider.getCGUsageInModuleDetails(cgId);
        return details == null ? Response.noContent().build() : Response.ok(details).build();
    }

    // ------------------------------------------------------------------------------------------

    /** Runs the query; each row by output label (the column alias, else the column name). */
    static List<Map<String, Object>> run(SelectQuery query, List<String> labels) throws Exception {
        List<QuerySql.Out> outs = new ArrayList<>();
        List<Object[]> result = QuerySql.fetchAll(query, outs);
        for (QuerySql.Out out : outs) {
            labels.add(out.label);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] values : result) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.putIfAbsent(labels.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Response answer(String viewName, List<String> labels, List<Map<String, Object>> rows) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("view", viewName);
        body.put("columns", labels);
        body.put("rows", rows);
        return Response.ok(body).build();
    }

    private static Response error(Response.Status status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body).build();
    }

    private static Object provider(String key) throws Exception {
        String className = HostConfig.get(key);
        if (className == null) {
            throw new IllegalStateException("dlp-module.properties binds no " + key);
        }
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The view definitions of the views file, by view name. */
    static synchronized Map<String, ViewDef> views() throws Exception {
        if (views == null) {
            Map<String, ViewDef> defs = new LinkedHashMap<>();
            String file = HostConfig.get("views.file");
            try (InputStream in = ViewRoutes.class.getClassLoader().getResourceAsStream(file)) {
                if (in == null) {
                    throw new IllegalStateException("No views file " + file + " on the class path");
                }
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement().getElementsByTagName("view");
                for (int i = 0; i < list.getLength(); i++) {
                    ViewDef def = new ViewDef((Element) list.item(i));
                    defs.put(def.name, def);
                }
            }
            views = defs;
            LOGGER.log(Level.INFO, "{0} views read from {1}", new Object[]{defs.size(), file});
        }
        return views;
    }

    /** One view of the views file. */
    static final class ViewDef {
        final String name;
        final String action;
        final String controller;
        final String table;
        final List<String[]> joins = new ArrayList<>();
        final List<ColumnDef> columns = new ArrayList<>();

        ViewDef(Element e) {
            name = e.getAttribute("name");
            action = attr(e, "action");
            controller = attr(e, "controller");
            table = attr(e, "table");
            NodeList joinList = e.getElementsByTagName("join");
            for (int i = 0; i < joinList.getLength(); i++) {
                Element j = (Element) joinList.item(i);
                String[] on = j.getAttribute("on").split("=");
                joins.add(new String[]{attr(j, "from"), attr(j, "table"), on[0].trim(), (on.length > 1 ? on[1] : on[0]).trim(),
                        "left".equalsIgnoreCase(j.getAttribute("type")) ? "left" : "inner"});
            }
            NodeList columnList = e.getElementsByTagName("column");
            for (int i = 0; i < columnList.getLength(); i++) {
                Element c = (Element) columnList.item(i);
                columns.add(new ColumnDef(attr(c, "table"), attr(c, "name"), attr(c, "alias"), attr(c, "transformer")));
            }
        }

        /** A new base query of the view (null when the view has no base table). */
        SelectQuery baseQuery() {
            if (table == null) {
                return null;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            for (String[] j : joins) {
                query.addJoin(new Join(j[0], j[1], new String[]{j[2]}, new String[]{j[3]},
                        "left".equals(j[4]) ? Join.LEFT_JOIN : Join.INNER_JOIN));
            }
            for (ColumnDef c : columns) {
                if (c.table != null) {
                    query.addSelectColumn(c.alias == null ? Column.getColumn(c.table, c.name) : Column.getColumn(c.table, c.name, c.alias));
                }
            }
            return query;
        }

        String transformerOf(String label) {
            for (ColumnDef c : columns) {
                if (c.transformer != null && label.equals(c.label())) {
                    return c.transformer;
                }
            }
            return null;
        }

        private static String attr(Element e, String name) {
            String value = e.getAttribute(name);
            return value.isEmpty() ? null : value;
        }
    }

    /** One column of a view: a selected column (table + name), or a label the action adds. */
    static final class ColumnDef {
        final String table;
        final String name;
        final String alias;
        final String transformer;

        ColumnDef(String table, String name, String alias, String transformer) {
            this.table = table;
            this.name = name;
            this.alias = alias;
            this.transformer = transformer;
        }

        String label() {
            return alias != null ? alias : name;
        }
    }
}
