/*
 * Lifecycle hooks for the DLP service. Creation registers the DLP and data-class-engine Jersey
 * controller suppliers under the DC API. On non-SAS setups only, the start hooks delegate to a
 * DlpServiceHandler built by reflection. The handler is shared: whichever start hook runs first
 * creates it, the other reuses it, and stop destroys it if it exists.
 */
package com.me.smp.dlp.core.service.serverstartup;

import com.adventnet.persistence.DataObject;
import com.me.dc.common.core.DCProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.dataclassengine.api.jersey.DataClassEngineJerseyController;
import com.me.smp.dlp.api.jersey.DlpJerseyController;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpService extends AbstractServiceImpl {

	/**
	 * Null until a start hook runs on a non-SAS setup; on SAS it stays null, so synchronousStop
	 * does nothing.
	 */
	private ServiceHandlerAPI handlerObj = null;
	private static final String ONPREMISEHANDLER = DlpServiceHandler.class.getName();
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = DlpService.class.getName();

	@Override
	public void synchronousCreate(final DataObject dataObject) throws Exception {
		final String sourceMethod = "create";
		LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1}_____________________________________________________________________________________________", new Object[]{DlpService.SOURCE_CLASS, sourceMethod});
		LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} Creating Endpoint DLP Suite Service...", new Object[]{DlpService.SOURCE_CLASS, sourceMethod});
		LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1}_____________________________________________________________________________________________", new Object[]{DlpService.SOURCE_CLASS, sourceMethod});
		JerseyControllerLoader.getInstance().addControllerClasses(DCProvider.DCAPI ,
						new Supplier[]{DlpJerseyController::getDlpJerseyControllers ,
						DataClassEngineJerseyController::getDataClassEngineJerseyControllers}
		);
	}

	@Override
	public void asynchronousStart() throws Exception {
		if (!CustomerInfoUtil.getInstance().isSAS()) {
			if (handlerObj == null) {
				// The reflective creation needs DlpServiceHandler to have an accessible
				// no-argument constructor and to implement ServiceHandlerAPI, or it throws out of
				// this hook.
				handlerObj = (ServiceHandlerAPI) Class.forName(ONPREMISEHANDLER).newInstance();
			}
			handlerObj.asynchronousInitiate();
		}
		
	}

	@Override
	public void synchronousStart() throws Exception {
		final String sourceMethod = "start";
		LOGGER.log(Level.INFO, "Source class : : {0} , Source method : : {1} Starting Endpoint DLP Suite Service...", new Object[]{DlpService.SOURCE_CLASS, sourceMethod});
		if (!CustomerInfoUtil.getInstance().isSAS()) {
			if (handlerObj == null) {
				handlerObj = (ServiceHandlerAPI) Class.forName(ONPREMISEHANDLER).newInstance();
			}
			// Runs the handler's synchronous setup; asynchronousStart calls asynchronousInitiate
			// on the same instance.
			handlerObj.synchronousInitiate();
		}
		
	}

	@Override
	public void synchronousStop() throws Exception {
		// This guard covers SAS setups and a stop that comes before any start, where no handler
		// exists.
		if (handlerObj != null) {
			handlerObj.destroy();
		}
	}

	@Override
	public void synchronousDestroy() throws Exception {
	}

}
