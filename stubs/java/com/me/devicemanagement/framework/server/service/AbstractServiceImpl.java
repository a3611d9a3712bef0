// Stand-in for the host server's module-service base class; the example host drives the lifecycle it runs (create, start, stop).
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

/**
 * Lifecycle of a module service as the host runs it: {@code synchronousCreate} once when the
 * service is created, then {@code synchronousStart} and {@code asynchronousStart} at server start,
 * {@code synchronousStop} and {@code synchronousDestroy} at shutdown. The example host calls
 * all but {@code synchronousDestroy}.
 */
public abstract class AbstractServiceImpl {

    public abstract void synchronousCreate(DataObject serviceDO) throws Exception;

    public abstract void synchronousStart() throws Exception;

    public abstract void asynchronousStart() throws Exception;

    public abstract void synchronousStop() throws Exception;

    public abstract void synchronousDestroy() throws Exception;
}
