// Stand-in for the host server's SMP helpers; checks the bean-validation annotations of request beans by reflection, checks a queued agent item's resource id, and records agent on-demand requests as files under server home.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.smp.examplehost.HostDb;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <ul>
 * <li>{@link #validateBeanThrowAsException}: no bean-validation provider is on the classpath, so the
 * constraints @NotNull, @NotEmpty, @NotBlank and @Size on the bean's fields (its class and its
 * superclasses) are checked here; any violation gives 400 INVALID_DATA naming the fields.</li>
 * <li>{@link #validateQueueResourceID}: an agent item passes when its resource exists in the host's
 * Resource table (for the item's customer, when set) and the resource id in its JSON body, if any,
 * is the one the item was posted for.</li>
 * <li>{@link #invokeAgentOnDemandRequest}: the host would wake the agents through its notification
 * server; here each request is written as one JSON file under
 * {@code <server home>/agent-requests/}.</li>
 * </ul>
 */
public class SMPUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPUtil.class.getName());
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();

    public SMPUtil() {
    }

    public void validateBeanThrowAsException(Object bean, Logger logger) throws DCAPIException {
        Logger log = logger != null ? logger : LOGGER;
        if (bean == null) {
            log.log(Level.WARNING, "Bean validation failed: the request body is missing");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "The request body is missing");
        }
        List<String> violations = new ArrayList<>();
        // Only the four annotations on fields of the class chain are checked, unlike a Bean
        // Validation provider, which also checks getter constraints and the other constraint
        // types, and cascades into nested beans marked @Valid.
        for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                checkField(bean, field, violations);
            }
        }
        if (!violations.isEmpty()) {
            String message = "Invalid input: " + String.join(", ", violations);
            log.log(Level.WARNING, "Bean validation failed for {0}: {1}", new Object[]{bean.getClass().getSimpleName(), violations});
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, message,
                    violations.toArray(new String[0]));
        }
    }

    private static void checkField(Object bean, Field field, List<String> violations) {
        boolean notNull = field.isAnnotationPresent(NotNull.class);
        boolean notEmpty = field.isAnnotationPresent(NotEmpty.class);
        boolean notBlank = field.isAnnotationPresent(NotBlank.class);
        Size size = field.getAnnotation(Size.class);
        if (!notNull && !notEmpty && !notBlank && size == null) {
            return;
        }
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(bean);
        } catch (ReflectiveOperationException | RuntimeException e) {
            violations.add(field.getName() + " cannot be read");
            return;
        }
        String name = field.getName();
        if (value == null) {
            if (notNull || notEmpty || notBlank) {
                violations.add(name + (notNull ? " must not be null" : notBlank ? " must not be blank" : " must not be empty"));
            }
            return;
        }
        // A @Size or @NotEmpty field whose type has no length (length gives -1, for example an
        // Integer) passes here without a violation, whereas a Bean Validation provider throws
        // UnexpectedTypeException for such a field.
        int length = length(value);
        if (notEmpty && length == 0) {
            violations.add(name + " must not be empty");
        }
        if (notBlank && value instanceof CharSequence && value.toString().trim().isEmpty()) {
            violations.add(name + " must not be blank");
        }
        if (size != null && length >= 0 && (length < size.min() || length > size.max())) {
            violations.add(name + " size must be between " + size.min() + " and " + size.max());
        }
    }

    /** Length of a string, collection, map or array; -1 for other values. */
    private static int length(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value);
        }
        return -1;
    }

    public static boolean validateQueueResourceID(DCQueueData qData, String key) {
        if (qData == null) {
            return false;
        }
        Long resourceId = qData.resourceId;
        Object body = qData.queueData;
        if (body != null && key != null) {
            String text = body.toString().trim();
            if (text.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(text);
                    if (json.has(key) && !json.isNull(key)) {
                        Long bodyId = Long.valueOf(json.get(key).toString().trim());
                        if (resourceId == null) {
                            resourceId = bodyId;
                        } else if (!resourceId.equals(bodyId)) {
                            LOGGER.log(Level.WARNING, "Queue item refused: {0} {1} in the data differs from the posting resource {2}",
                                    new Object[]{key, bodyId, resourceId});
                            return false;
                        }
                    }
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Queue item refused: {0} in the data is not a resource id ({1})", new Object[]{key, e.getMessage()});
                    return false;
                }
            }
        }
        if (resourceId == null) {
            LOGGER.log(Level.WARNING, "Queue item refused: no resource id");
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataObject resource = DataAccess.get("Resource", criteria);
            Row row = resource.getRow("Resource");
            if (row == null) {
                LOGGER.log(Level.WARNING, "Queue item refused: resource {0} is unknown", resourceId);
                return false;
            }
            Object customerId = row.get("CUSTOMER_ID");
            if (qData.customerID != null && customerId != null && !qData.customerID.equals(customerId)) {
                LOGGER.log(Level.WARNING, "Queue item refused: resource {0} belongs to customer {1}, not {2}",
                        new Object[]{resourceId, customerId, qData.customerID});
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Queue item refused: cannot read resource " + resourceId, e);
            return false;
        }
    }

    public void invokeAgentOnDemandRequest(String taskName, String poolName, int operationType, List<Long> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            LOGGER.log(Level.INFO, "On-demand request {0} not sent: no resources", taskName);
            return;
        }
        JSONObject request = new JSONObject();
        request.put("task", taskName);
        request.put("pool", poolName);
        request.put("operationType", operationType);
        request.put("resources", new JSONArray(resourceIds));
        long now = System.currentTimeMillis();
        request.put("requestTime", now);
        Path dir = HostDb.serverHome().resolve("agent-requests");
        Path file = dir.resolve(taskName + "-" + now + "-" + REQUEST_SEQUENCE.incrementAndGet() + ".json");
        try {
            Files.createDirectories(dir);
            Files.write(file, request.toString().getBytes(StandardCharsets.UTF_8));
            LOGGER.log(Level.INFO, "On-demand request {0} (operation {1}) for {2} resources written to {3}",
                    new Object[]{taskName, operationType, resourceIds.size(), file});
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write on-demand request " + file, e);
        }
    }
}
