// Stand-in for the host server's startup-handler interface; a module service loads its handler by name and calls these.
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {

    void synchronousInitiate() throws Exception;

    void asynchronousInitiate() throws Exception;

    void destroy() throws Exception;
}
