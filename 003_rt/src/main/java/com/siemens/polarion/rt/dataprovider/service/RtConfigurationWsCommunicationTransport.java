package com.siemens.polarion.rt.dataprovider.service;

import com.siemens.polarion.rt.communication.ws.client.RtCommunicationWSFactory;
import com.siemens.polarion.rt.communication.ws.client.rt.RtWebService;
import com.siemens.polarion.rt.communication.ws.client.session.SessionWebService;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Fetches RT configurations from a remote server through web services, using a factory built from
 * the base URL and the stored credentials. receiveConfigurations logs in and sends the revisions
 * as strings. It wraps each returned RtProjectConfiguration in an entity stamped with the
 * factory's last response date, and marks requested projects with no answer as removed.
 * startSession and endSession let callers open and close a session around direct use of
 * getRtWebService.
 */
public class RtConfigurationWsCommunicationTransport 
implements RtConfigurationCommunicationTransport {
	
	private static final Logger log = Logger.getLogger(RtConfigurationCommunicationTransport.class);
	
	@NotNull
	private RtCommunicationWSFactory factory;
	
	@NotNull
	private String userName;
	
	@NotNull
	private String password;
	
	public RtConfigurationWsCommunicationTransport(
			@NotNull String baseUrl, 
			@NotNull String userName, 
			@NotNull String password
	) {
		this.userName = userName;
		this.password = password;
		// A malformed base URL fails construction with an unchecked exception rather than failing
		// on a later call.
		try {
			factory = new RtCommunicationWSFactory(baseUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@NotNull
	public Map<String, RtConfigurationEntity> receiveConfigurations(
			@NotNull Map<String, Long> revisions, boolean fetchAll) {
		
		Map<String, RtConfigurationEntity> result = new HashMap<>();
		try {
			// Logs in on every call, without the hasSubject check that startSession makes.
			factory.getSessionService().logIn(this.userName, this.password);
			RtWebService rtService = factory.getRtService();
			Map<String, String> requestMap = revisions
					.entrySet()
					.stream()
					.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue() + ""));
			
			RtProjectConfiguration[] configurations = rtService.getConfigurations(
					new HashMap<>(requestMap),
					fetchAll
			);
			
			// Every entity from this call gets this one date, the value the factory reports for
			// rtService's last response, rather than the local clock.
			long lastResponseDate = factory.getLastResponseDate(rtService);
			
			List<String> skippedConfs = new ArrayList<>();
			if (configurations != null) {
				Map<String, RtConfigurationEntity> collected = Stream
						.of(configurations)
						.filter(conf -> {
							
							boolean process = true;
							// With fetchAll, a configuration lacking its RtConfiguration or its
							// repository configurations is skipped. It is recorded so it is not
							// reported as removed. Without fetchAll, every returned configuration
							// is kept.
							if (fetchAll) {
								process = conf.getRtConfiguration() != null 
										&& conf.getRepositoryConfigurations() != null;
							}
							if (!process) {
								skippedConfs.add(conf.getProjectId());
							}
							return process;
						})
						.map(conf -> {
							RtConfigurationEntity entity = new RtConfigurationEntity(conf);
							entity.setUpdatedDate(lastResponseDate);
							return entity;
						})
						.collect(
								Collectors.toMap(RtConfigurationEntity::getProjectId, Function.identity())
						);

				result.putAll(collected);
			}
			
			// Example: revisions {A, B, C}, fetchAll true, and the server returns a full A and a B
			// without RtConfiguration. The result is {A=entity, C=null}, with B absent. A null
			// response marks every requested project as removed.
			revisions.keySet().stream().forEach(key -> {
				if (!result.containsKey(key) && !skippedConfs.contains(key)) {
					result.put(key, null);
				}
			});

		} catch (RemoteException | ServiceException e) {
			// Remote or service failures are logged, not rethrown. A failure before the results
			// are merged returns an empty map.
			RtConfigurationWsCommunicationTransport.log.error("Web services are not available", e);
		}
		return result;

	}

	public @NotNull RtWebService getRtWebService() throws ServiceException {
		return this.factory.getRtService();
	}

	/**
	 * Logs in only when the session has no subject, so repeated calls do not log in again.
	 */
	public void startSession() throws ServiceException, RemoteException {
		SessionWebService sessionService = this.factory.getSessionService();
		if (!sessionService.hasSubject()) {
			sessionService.logIn(this.userName, this.password);
		}
	}

	/**
	 * Ends the session only while a subject is logged in, so calling it with no open session does
	 * nothing.
	 */
	public void endSession() throws ServiceException, RemoteException {
		SessionWebService sessionService = this.factory.getSessionService();
		if (sessionService.hasSubject()) {
			sessionService.endSession();
		}
	}
}
