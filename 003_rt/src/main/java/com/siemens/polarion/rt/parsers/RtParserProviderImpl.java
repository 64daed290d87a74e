/*
 * Keeps a registry of parser contributions by name and creates parsers and descriptors from it on
 * request. Contributions come from the Eclipse extension registry or from a list passed in. init
 * keeps each one that has a name and a class and creates an RtParser. When a name appears twice,
 * it keeps the first in list order and logs an error for the rest. getParser and
 * getParserDescriptor look up the configuration's name and instantiate a new object on every call.
 */
package com.siemens.polarion.rt.parsers;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.RtParserDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtParserProviderImpl implements RtParserProvider {
	@NotNull
	private static Logger log = Logger.getLogger(RtParserProviderImpl.class);
	
	/**
	 * Reads one "parser" element of the extension point; its attributes give the name, the class
	 * to instantiate and the descriptor class.
	 */
	public static class ExtensionPointRtParserContribution implements RtParserContribution
	{
		@NotNull
		private static final String PARSERS_EXTENSION_POINT = "com.siemens.polarion.rt.parsers";
		@NotNull
		private static final String PARSERS_PARSER = "parser";
		@NotNull
		private static final String PARSERS_NAME = "name";
		@NotNull
		private static final String PARSERS_CLASS = "class";
		@NotNull
		private static final String PARSERS_DESCRIPTOR = "descriptor";

		@NotNull
		private IConfigurationElement configurationElement;

		public ExtensionPointRtParserContribution(@NotNull IConfigurationElement configurationElement)
		{
			this.configurationElement = configurationElement;
		}
		@Nullable
		@Override
		public String getName() {
			return this.configurationElement.getAttribute(PARSERS_NAME);
		}
		@Nullable
		@Override
		public String getClassName() {
			return this.configurationElement.getAttribute(PARSERS_CLASS);
		}
		@Nullable
		@Override
		public Object createParser() throws Exception {
			return this.configurationElement.createExecutableExtension(PARSERS_CLASS);
		}
		@Nullable
		@Override
		public String getContributor() {
			// String.valueOf turns a null namespace into the text "null", so log messages always
			// get a label.
			return String.valueOf(this.configurationElement.getDeclaringExtension().getNamespace());
		}
		@Nullable
		@Override
		public Object createParserDescriptor() throws Exception {
			return this.configurationElement.createExecutableExtension(PARSERS_DESCRIPTOR);
		}
	}
	
	/**
	 * Source of one parser registration, so the provider works with registry elements and supplied
	 * contributions alike.
	 */
	public interface RtParserContribution
	{
		@Nullable
		public String getName();
		@Nullable
		public String getClassName();
		@Nullable
		public Object createParser() throws Exception;
		@Nullable
		public Object createParserDescriptor() throws Exception;
		@Nullable
		public String getContributor();
	}

	@NotNull
	private Map<String, RtParserContribution> parserContributions = new HashMap<>();

	
	public RtParserProviderImpl() {
		this(getContributions());
	}

	/**
	 * Contributions can be supplied directly, which bypasses the extension registry.
	 */
	public RtParserProviderImpl(@NotNull List<RtParserContribution> contributions) {
		init(contributions);
	}	

	@NotNull
	private static List<RtParserContribution> getContributions()
	{
		List<RtParserContribution> contributions = new ArrayList<>();
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
				ExtensionPointRtParserContribution.PARSERS_EXTENSION_POINT);
		// Other configuration elements under the extension point are ignored; only those named
		// "parser" become contributions.
		for (IExtension extension : extensionPoint.getExtensions()) {
			IConfigurationElement[] elements = extension.getConfigurationElements();
			for (IConfigurationElement element : elements) {
				if (ExtensionPointRtParserContribution.PARSERS_PARSER.equals(element.getName()))
				{
					contributions.add(new ExtensionPointRtParserContribution(element));
				}
			}
		}		
		return contributions;
	}

	private void init(@NotNull List<RtParserContribution> contributions)
	{
		log.info("Initialization of RT parsers...");
		
		for (RtParserContribution contribution : contributions)
		{
			if (this.validateContribution(contribution))
			{
				String parserName = contribution.getName();
				String contributor = contribution.getContributor();
				
				// Earlier contributions win, so the order of the list decides which of two
				// same-named parsers is used.
				RtParserContribution existingContribution = parserContributions.get(parserName);
				if (existingContribution != null)
				{
					String existingContributorLabel = existingContribution.getContributor();
					log.error(String.format(
							"Parser with name '%s' was already contributed by '%s', ignoring extension contributed by '%s'",
							parserName, existingContributorLabel, contributor));
				}
				else
				{
					log.info(String.format("Found parser %s (contributed by '%s')", parserName, contributor));
					parserContributions.put(parserName, contribution);
				}
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each logged with its reason: name, class
	 * name, instantiation, then the RtParser type.
	 */
	private boolean validateContribution(@NotNull RtParserContribution contribution) {
		// name attribute not defined => ignore contribution
		String name = contribution.getName();
		if ( ObjectUtils.emptyString(name))
		{
			logInvalidExtension(contribution, "missing parser name", null);
			return false;
		}
		
		String parserClassName = contribution.getClassName();
		if ( ObjectUtils.emptyString(parserClassName))
		{
			logInvalidExtension(contribution, "missing parser class", null);
			return false;
		}
		
		// try to create parser instance (if no exception occurs)
		Object parser = null;
		
		try
		{
			// A parser is created here only for the type check and is then discarded; getParser
			// creates its own instances.
			parser = contribution.createParser();
		}
		catch (Exception e)
		{
			logInvalidExtension(contribution, "class '" + parserClassName + "' cannot be instantiated", e);
			return false;
		}
		
		// Also rejects a null result, since instanceof is false for null.
		if ( !(parser instanceof RtParser) )
		{
			logInvalidExtension(contribution, "class '" + parserClassName + "' does not implement '" + RtParser.class.getName() + "'", null);
			return false;			
		}		
		
		return true;
	}
	
	private void logInvalidExtension(@NotNull RtParserContribution contribution, @NotNull String problem, @Nullable Exception e)
	{
		log.error(String.format("Invalid parser contribution: %s (contributed by '%s')", problem,
				contribution.getContributor()), e);
	}

	
	@Override
	@Nullable
	public RtParser getParser(@NotNull RtParserConfiguration parserConfiguration) {
		String parserName = parserConfiguration.name();
		
		RtParserContribution contribution = this.parserContributions.get(parserName);
		
		if (contribution != null) {
			try {
				// Each call creates a fresh parser through the contribution.
				return (RtParser) contribution.createParser();
			} catch (Exception e) {
				String parserClass = contribution.getClassName();
				String contributor = contribution.getContributor();
				
				log.error(String.format(
						"Parser '%s' is not available: class %s cannot be instantiated (contributed by '%s')",
						parserName, parserClass, contributor));
				return null;
			}
		}

		// Reached when no valid contribution has this name, including ones that failed validation.
		log.error(String.format("Parser '%s' is not available: no contribution is defined for such parser name",
				parserName));
		return null;
	}

	@Override
	@Nullable
	public RtParserDescriptor getParserDescriptor(@NotNull RtParserConfiguration parserConfiguration) {
		String parserName = parserConfiguration.name();
		
		RtParserContribution contribution = this.parserContributions.get(parserName);
		
		if (contribution != null) {
			try {
				// Creation failures yield null without logging, the same as an unknown name.
				return (RtParserDescriptor) contribution.createParserDescriptor();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}



}
