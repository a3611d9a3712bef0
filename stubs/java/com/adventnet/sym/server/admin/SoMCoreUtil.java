// Stand-in for the host server's SoM core helpers; resolves an agent's computer to its managed resource id in the host's Resource/ManagedComputer tables, and (glue) changes the computer inventory and fires the SoM events.
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;
import com.adventnet.sym.server.util.HostTableSupport;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computers of the host: "Resource" (RESOURCE_TYPE 1, NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID), "ManagedComputer"
 * (MANAGED_STATUS {@value #MANAGED} = managed, FULL_NAME) and "Computer" (OS_PLATFORM, 1 = Windows).
 * <p>Module API: {@link #getManagedCompResourceId}.
 * <p>Glue (the host's inventory changes; the example host or a test calls them): {@link #addComputer} (fires
 * computersAdded and, when managed, computersManaged), {@link #setManaged} (fires computersManaged /
 * computersNotManaged), {@link #deleteComputer} (fires computersDeleted, then removes the rows), and
 * {@link #domainEvent} (builds the SoMEvent of a domain, carrying DOMAIN_NETBIOS_NAME, CUSTOMER_ID and
 * HAS_MANAGED_COMPUTERS computed from the tables, to be fired with SoMHandler.fireDomainsAdded /
 * fireDomainsManaged).
 */
public class SoMCoreUtil {

    /** ManagedComputer.MANAGED_STATUS of a managed computer. */
    public static final int MANAGED = 61;
    /** ManagedComputer.MANAGED_STATUS given by {@link #setManaged} to a computer no longer managed. */
    public static final int NOT_MANAGED = 62;

    private static final Logger LOGGER = Logger.getLogger(SoMCoreUtil.class.getName());
    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    private SoMCoreUtil() {
    }

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Resource id of the managed computer with this name and domain (both case-insensitive) of the customer, or null
     * when there is none. When the agent reported its platform, a computer of that platform is preferred; among
     * equal matches the lowest id wins. The unique value is not stored by this host and is not compared.
     */
    public Long getManagedCompResourceId(Computer computer) {
        if (computer == null || computer.getComputerName() == null || computer.getDomainName() == null) {
            return null;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            Criteria c = new Criteria(Column.getColumn("Resource", "NAME"), computer.getComputerName().trim(), 0, false)
                    .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), computer.getDomainName().trim(), 0, false))
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0))
                    .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, 0));
            if (computer.getCustomerId() != null) {
                c = c.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), computer.getCustomerId(), 0));
            }
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            sq.addSortColumn(new SortColumn("Resource", "RESOURCE_ID", true));
            DataObject dobj = SyMUtil.getPersistence().get(sq);
            Row first = dobj.getFirstRow("Resource");
            if (first == null) {
                return null;
            }
            if (computer.getOsPlatForm() != null) {
                Iterator it = dobj.getRows("Resource");
                while (it.hasNext()) {
                    Long id = (Long) ((Row) it.next()).get("RESOURCE_ID");
                    Row os = dobj.getRow("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), id, 0));
                    if (os != null && computer.getOsPlatForm().equals(os.get("OS_PLATFORM"))) {
                        return id;
                    }
                }
            }
            return (Long) first.get("RESOURCE_ID");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Cannot look up the managed computer " + computer, e);
            return null;
        }
    }

    /**
     * Glue: adds a computer (Resource, ManagedComputer, Computer rows) of the customer and fires computersAdded,
     * then computersManaged when it is managed; returns its resource id.
     */
    public Long addComputer(String name, String domain, Long customerId, Integer osPlatform, boolean managed)
            throws DataAccessException {
        if (name == null || name.trim().isEmpty() || customerId == null) {
            throw new DataAccessException("A computer needs a name and a customer");
        }
        long now = System.currentTimeMillis();
        Long id;
        try {
            id = HostTableSupport.inTransaction(() -> {
                Persistence persistence = SyMUtil.getPersistence();
                DataObject dobj = persistence.constructDataObject();
                Row resource = HostTableSupport.newRow("Resource", "RESOURCE_ID");
                resource.set("NAME", name.trim());
                resource.set("DOMAIN_NETBIOS_NAME", domain);
                resource.set("RESOURCE_TYPE", 1);
                resource.set("CUSTOMER_ID", customerId);
                resource.set("DB_UPDATED_TIME", now);
                dobj.addRow(resource);
                Row managedRow = new Row("ManagedComputer");
                managedRow.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                managedRow.set("MANAGED_STATUS", managed ? MANAGED : NOT_MANAGED);
                managedRow.set("FULL_NAME", domain == null || domain.isEmpty() ? name.trim() : name.trim() + "." + domain);
                dobj.addRow(managedRow);
                Row computer = new Row("Computer");
                computer.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
                computer.set("OS_PLATFORM", osPlatform);
                dobj.addRow(computer);
                persistence.add(dobj);
                Object value = resource.get("RESOURCE_ID");
                return value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : (Long) value;
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot add computer " + name, e);
        }
        SoMEvent event = computerEvent(id);
        SoMHandler.getInstance().fireComputersAdded(event);
        if (managed) {
            SoMHandler.getInstance().fireComputersManaged(event);
        }
        return id;
    }

    /** Glue: sets the computer managed or not managed and fires computersManaged / computersNotManaged. */
    public void setManaged(Long resourceId, boolean managed) throws DataAccessException {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dobj = persistence.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, 0));
        Row row = dobj.getFirstRow("ManagedComputer");
        if (row == null) {
            throw new DataAccessException("No computer " + resourceId);
        }
        row.set("MANAGED_STATUS", managed ? MANAGED : NOT_MANAGED);
        dobj.updateRow(row);
        persistence.update(dobj);
        SoMEvent event = computerEvent(resourceId);
        if (managed) {
            SoMHandler.getInstance().fireComputersManaged(event);
        } else {
            SoMHandler.getInstance().fireComputersNotManaged(event);
        }
    }

    /**
     * Glue: fires computersDeleted for the computer (listeners still see its rows), then removes it from custom
     * groups and deletes its Computer, ManagedComputer and Resource rows.
     */
    public void deleteComputer(Long resourceId) throws DataAccessException {
        SoMEvent event = computerEvent(resourceId);
        if (event.resourceProperties.isEmpty()) {
            throw new DataAccessException("No computer " + resourceId);
        }
        SoMHandler.getInstance().fireComputersDeleted(event);
        try {
            HostTableSupport.inTransaction(() -> {
                delete("CustomGroupMemberRel", "MEMBER_RESOURCE_ID", resourceId);
                delete("Computer", "RESOURCE_ID", resourceId);
                delete("ManagedComputer", "RESOURCE_ID", resourceId);
                delete("Resource", "RESOURCE_ID", resourceId);
                return null;
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot delete computer " + resourceId, e);
        }
    }

    /** The SoMEvent of a computer: resourceID, customerID and its Resource columns as properties. */
    private SoMEvent computerEvent(Long resourceId) throws DataAccessException {
        Row row = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0))
                .getFirstRow("Resource");
        Properties props = new Properties();
        Long customerId = null;
        if (row != null) {
            for (String column : row.getColumns()) {
                Object value = row.get(column);
                if (value != null) {
                    props.put(column, value);
                }
            }
            customerId = (Long) row.get("CUSTOMER_ID");
        }
        return new SoMEvent(resourceId, customerId, props);
    }

    /**
     * Glue: the SoMEvent of a domain of the customer: properties DOMAIN_NETBIOS_NAME, CUSTOMER_ID and
     * HAS_MANAGED_COMPUTERS (Boolean: the domain has a managed computer of the customer); resourceID is null.
     */
    public SoMEvent domainEvent(Long customerId, String domain) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
        sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0))
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, 0)));
        sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        boolean hasManaged = !SyMUtil.getPersistence().get(sq).isEmpty();
        Properties props = new Properties();
        props.put("DOMAIN_NETBIOS_NAME", domain);
        props.put("CUSTOMER_ID", customerId);
        props.put("HAS_MANAGED_COMPUTERS", hasManaged);
        return new SoMEvent(null, customerId, props);
    }

    private static void delete(String table, String column, Long value) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl(table);
        dq.setCriteria(new Criteria(Column.getColumn(table, column), value, 0));
        SyMUtil.getPersistence().delete(dq);
    }
}
