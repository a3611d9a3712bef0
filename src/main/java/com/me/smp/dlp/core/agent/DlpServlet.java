/*
 * Takes agent POST requests for the DLP add-on and puts their bodies on a named processing queue.
 * doPost refuses the request with 403 when the add-on is off, when an identifying parameter fails
 * the file-name check, or when the customer or computer cannot be settled. Otherwise it resolves a
 * customer id and a resource id, reads the body through readRequestData, and fills a DCQueueData.
 * actionToCall picks the queue name and the data type. Requests with status "failed" are only
 * logged, and later exceptions are logged rather than sent back to the agent.
 */
package com.me.smp.dlp.core.agent;

import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only POST is handled; the two fields are shared by every request, and all per-request values are
 * locals of doPost.
 */
public class DlpServlet extends HttpServlet {

	/**
	 * Fills the class-name placeholder in log messages.
	 */
	private static String sourceClass = DlpServlet.class.getName();
	/**
	 * Logs under the named queue logger rather than the class name, so these messages land with
	 * other queue logging.
	 */
	private final Logger logger = Logger.getLogger("DlpQueueLogger");

	/**
	 * Appends the whole reader to strBuilder in 500-char chunks, so a 1200-char body is read as
	 * 500, 500 and 200. A null reader leaves the builder untouched. A read error is logged and the
	 * builder keeps what was read so far. The reader is closed here either way.
	 */
	private void readRequestData(Reader requestDataReader, StringBuilder strBuilder) {
		int iReadlen = 0;
		try {
			if (requestDataReader != null) {
				char[] chBuf = new char[500];
				while ((iReadlen = requestDataReader.read(chBuf)) > -1) {
					strBuilder.append(chBuf, 0, iReadlen);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[readRequestData] : Exception occured while converting InputSource to DataObject. ", ex);
		} finally {
			try {
				if (requestDataReader != null) {
					requestDataReader.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[readRequestData] : finally Exception occured while converting InputSource to DataObject. ", ex);
			}
		}
	}

	/**
	 * Works in a fixed order: add-on check, parameter screening, customer id, resource id, body
	 * read, queue type selection, enqueue.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String actionToCall = null;
		String computer = null;
		String domain = null;
		String customerIdStr = null;
		DCQueueData qData = null;
		StringBuilder strBuffer = null;
		String queueName = null;
		Long customerId = null;
		String resourceIdStr = null;
		String uniqueValue = null;
		String osPlatFormStr = null;
		Long postTime = null;
		boolean IsDataNeedsToBeQueued = true;
		Reader reader = null;
		try {
			// The reader is obtained before any check, so the finally block always has it to
			// close.
			reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);

			String status = request.getParameter("status");

			if (!CustomerInfoUtil.isDLPAddonEnabled()) {
				logger.log(Level.WARNING, "{0} : Going to reject the request: DLP is Not Enabled", sourceClass);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}

			// A "failed" status skips all parsing and queueing, and the response is left as the
			// container's default.
			if (status != null && status.trim().equalsIgnoreCase("failed")) {
				logger.log(Level.WARNING, "Failure data Received");
			} else {
				actionToCall = request.getParameter("actionToCall");
				computer = request.getParameter("computer");
				domain = request.getParameter("domain");
				customerIdStr = request.getParameter("customerId");
				// The lower-case "resourceid" parameter wins; "ResourceID" is read only when it is
				// absent.
				resourceIdStr = request.getParameter("resourceid") != null ? request.getParameter("resourceid") : request.getParameter("ResourceID");
				uniqueValue = request.getParameter("uniqueValue");
				osPlatFormStr = request.getParameter("osPlatform");
				String servletContext = request.getServletContext().getRealPath("");
				String requestURI = SecurityUtil.getNormalizedRequestURI(request);
				String contentType = request.getContentType();

				// These values later form the queue file name, so any value that fails the check
				// rejects the whole request with 403.
				if (computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer) || domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain) || uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue)) {
					logger.log(Level.WARNING, "{2} : Going to reject the request: computer: {0} domain: {1} uniqueValue: {3}", new Object[]{computer, domain, sourceClass, uniqueValue});
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
					return;
				} else if (customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr) || resourceIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr)) {
					logger.log(Level.WARNING, "{2} : Going to reject the request: customerIdStr: {0} & resourceIdStr : {1} ", new Object[]{customerIdStr, resourceIdStr, sourceClass});
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
					return;
				}

				// Without a customer id, an MSP install refuses the request, and any other install
				// uses its default customer.
				if (customerIdStr == null) {
					logger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");
					CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
					if (customerInfoUtil.isMSP()) {
						logger.log(Level.WARNING, "DlpServlet: This is DC MSP installation : Going to reject the request: CustomerId received is NULL");
						response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
						return;
					}
					customerId = customerInfoUtil.getDefaultCustomer();
					logger.log(Level.INFO, "Default customer Id is : {0}", customerId);
				} else {
					// A non-numeric id throws NumberFormatException, which the generic catch logs;
					// no error response is sent.
					customerId = Long.parseLong(customerIdStr);
				}

				// Taken once so the file name and qData.postTime, which is overwritten at the
				// enqueue step, share one value.
				postTime = System.currentTimeMillis();

				qData = new DCQueueData();
				qData.postTime = System.currentTimeMillis();
				qData.customerID = customerId;
				if (actionToCall != null) {
					Long resourceId = 0L;
					// With no resource id, the computer is looked up by name and domain, plus
					// uniqueValue when unique IDs are on for this customer.
					if (resourceIdStr == null || resourceIdStr.trim().equalsIgnoreCase("")) {
						if (computer == null || computer.trim().equalsIgnoreCase("") || domain == null || domain.trim().equalsIgnoreCase("") || (SoMADUtil.getInstance().getUniqueIDStatus(customerId) && (uniqueValue == null || uniqueValue.trim().equalsIgnoreCase("")))) {
							logger.log(Level.SEVERE, "{0} Computer name or domain name or unqiue value is empty", sourceClass);
							response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
							return;
						}
						Computer computerObj = new Computer(computer, domain, customerId, uniqueValue);
						if (osPlatFormStr != null && !osPlatFormStr.isEmpty()) {
							computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
						}
						resourceId = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj);
						// Stored back as text because the enqueue step parses resourceIdStr again.
						resourceIdStr = resourceId + "";
					}
					logger.log(Level.INFO, "actionToCall={0}, resourceID={1} ", new Object[]{actionToCall, resourceIdStr});
					strBuffer = new StringBuilder();
					readRequestData(reader, strBuffer);
					qData.queueData = strBuffer.toString();
					// For example, customer "1", computer "pc1", domain "corp" and postTime 123
					// give "1-pc1-corp-123.txt". When the default customer was used, customerIdStr
					// is still null, so the text "null" leads the name.
					qData.fileName = customerIdStr + "-" + computer + "-" + domain + "-" + postTime + ".txt";
					qData.operationValue = actionToCall;
					// The three event actions share type 567 but follow their matching scan
					// queues, and policy status and delete share "dlp-policy-data". An unmatched
					// action leaves queueName null and queueDataType unset.
					if ("dlp-scan-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 560;
						queueName = "dlp-scan-data";
					} else if ("dlp-file-access-scan-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 566;
						queueName = "dlp-file-access-scan-data";
					} else if ("dlp-immediate-scan-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 565;
						queueName = "dlp-immediate-scan-data";
					} else if ("content-distribution-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 561;
						queueName = "dlp-content-distribution-data";
					} else if ("dlp-resource-policy-status".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 562;
						queueName = "dlp-policy-data";
					} else if ("dlp-resource-policy-delete".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 563;
						queueName = "dlp-policy-data";
					} else if ("dlp-event-metrack-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 564;
						queueName = "dlp-event-metrack-data";
					} else if ("dlp-event-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 567;
						queueName = "dlp-scan-data";
					} else if ("dlp-file-access-event-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 567;
						queueName = "dlp-file-access-scan-data";
					} else if ("dlp-immediate-event-data".equalsIgnoreCase(actionToCall)) {
						qData.queueDataType = 567;
						queueName = "dlp-immediate-scan-data";
					}
					// An empty body throws here, and the catch only logs it, so nothing is queued.
					if (qData.queueData.equals("")) {
						throw new Exception("Action To call :: " + actionToCall + " :: Queue data is empty");
					}
				}
				//add to generic agent queue
				if (IsDataNeedsToBeQueued) {
					// This block runs whether or not actionToCall was present.
					qData.resourceId = Long.parseLong(resourceIdStr);
					qData.isAgentQueue = true;
					qData.postTime = postTime;
					qData.servletContextPath = servletContext;
					qData.requestURI = requestURI;
					// Falls back to "application/json" when the request names no content type.
					qData.contentType = ((contentType == null || contentType.isEmpty()) ? "application/json" : contentType);
					// The body goes both in qData.queueData and as the third argument.
					DCQueueHandler.addToQueue(queueName, qData, strBuffer.toString());
				}
			}
			logger.log(Level.FINE, "[doPost] : END ");

		} catch (IOException ex) {
			// Read and queue failures are only logged, so the agent gets no error status for them.
			logger.log(Level.SEVERE, "[doPost] : Exception occurred while updating ", ex);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "[doPost] : Exception : ", exception);
		} finally {
			try {
				// readRequestData has usually closed this reader already, and this second close is
				// wrapped so any error is only logged.
				reader.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[doPost] : Exception occurred while closing reader ", ex);
			}
		}
	}

}
