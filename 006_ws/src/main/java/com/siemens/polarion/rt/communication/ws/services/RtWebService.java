/*
 * Exposes project configurations from the platform's configuration provider as an array of wrapper
 * objects. The provider is looked up once per instance, when the instance is created, and every
 * call to the public method reuses it.
 */
package com.siemens.polarion.rt.communication.ws.services;

import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.internal.service.repository.rt.IRtPolarionConfigurationProvider;
import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;
import com.siemens.polarion.rt.communication.ws.encoding.RtProjectConfigurationWrapper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtWebService {
	public final static String TYPE_NAMESPACE = "http://ws.vendor.example/RTWebService-types";
	@NotNull
	private IRtPolarionConfigurationProvider rtConfigurationProvider = PlatformContext.getPlatform()
			.lookupService(IRtPolarionConfigurationProvider.class);

	@NotNull
	public RtProjectConfigurationWrapper[] getConfigurations(@Nullable Map<String, String> projectsWithRevisions,
															boolean fetchAll) {
		// The map and the flag pass to the provider unchanged, so the provider decides what they
		// mean, including a null map.
		List<RtPolarionProjectConfiguration> configurations = this.rtConfigurationProvider.getConfigurations(projectsWithRevisions,
				fetchAll);
		// The array length equals the list size, so an empty list gives an empty array rather than
		// null, which keeps the NotNull contract.
		RtProjectConfigurationWrapper[] wrappedConfigs = new RtProjectConfigurationWrapper[configurations.size()];

		// Wrapping by index keeps the provider's order: element i of the result wraps list element
		// i.
		for(int i = 0; i < wrappedConfigs.length; ++i) {
			wrappedConfigs[i] = this.wrapConfiguration(configurations.get(i));
		}

		return wrappedConfigs;
	}

	@NotNull
	private RtProjectConfigurationWrapper wrapConfiguration(@NotNull RtPolarionProjectConfiguration projectConfiguration) {
		return new RtProjectConfigurationWrapper(projectConfiguration);
	}
}
