package com.siemens.polarion.rt.dataprovider.service;

import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Both implementations send revisions as decimal strings and report projects they cannot find as
 * null entries.
 */
public interface RtConfigurationCommunicationTransport {
	/**
	 * Receives the configurations for the given projects and their last known revisions.
	 * The result is keyed by project id; projects whose configuration was removed are mapped to null.
	 */
	@NotNull
	Map<String, RtConfigurationEntity> receiveConfigurations(@NotNull Map<String, Long> revisions, boolean fetchAll);
}
