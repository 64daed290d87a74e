/*
 * Spring configuration that wires the RT server: it loads the external properties file for
 * placeholder resolution, declares the collection, parsing, configuration and data-provider beans,
 * routes the root URL to the data-provider controller, and builds the Hikari data source, the JPA
 * entity manager factory and the transaction manager. Every repository bean is fetched from the
 * one RtRepositories bean. The entity manager factory also chooses how the schema is generated,
 * from the global RT settings and a live schema check. It can switch on collecting at startup
 * through RtConfigProperties, which RtAppListener reads in its constructor.
 */
package com.siemens.polarion.rt.config;

import com.polarion.core.config.IRtConfiguration;
import com.siemens.polarion.rt.collectors.RtCollectEngine;
import com.siemens.polarion.rt.collectors.RtCollectorProvider;
import com.siemens.polarion.rt.collectors.RtCollectorProviderImpl;
import com.siemens.polarion.rt.collectors.scheduler.RtCollectScheduler;
import com.siemens.polarion.rt.collectors.scheduler.RtCollectSchedulerImpl;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationModelImpl;
import com.siemens.polarion.rt.dataprovider.controller.RtDataProviderController;
import com.siemens.polarion.rt.dataprovider.repository.RtCollectionRunRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtConfigurationRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtLinkRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtRepositories;
import com.siemens.polarion.rt.dataprovider.repository.RtSourceFileRepository;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationCommunicationTransport;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationLocalCommunicationTransport;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationService;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.dataprovider.service.impl.RtConfigurationServiceImpl;
import com.siemens.polarion.rt.dataprovider.service.impl.RtDataProviderServiceImpl;
import com.siemens.polarion.rt.parsers.RtParserProvider;
import com.siemens.polarion.rt.parsers.RtParserProviderImpl;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySources;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

@Configuration
@EnableWebMvc
@EnableTransactionManagement
@EnableScheduling
public class RtAppConfig extends WebMvcConfigurerAdapter {

    private static final Logger log = Logger.getLogger(RtAppConfig.class);

    /**
     * Bean name shared by the controller bean and the URL map in mappings(); both refer to this
     * constant, so changing it keeps them in step.
     */
    private static final String controllerDataProvider = "dataProviderController";

    public RtAppConfig() {
        log.info("RT server config is created");
    }

    /**
     * Static, as Spring expects for a BeanFactoryPostProcessor, so it is created before the
     * RtAppConfig instance and does not force that instance to be built early.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        PropertySourcesPlaceholderConfigurer ppc = new PropertySourcesPlaceholderConfigurer();
        ppc.setPropertySources(createPropertySources());
        return ppc;
    }

    /**
     * The "file:" prefix makes Spring load the external file from the file system. A missing file
     * only logs an error and yields no sources, so startup continues without those properties. Any
     * other read error aborts bean initialization.
     */
    private static PropertySources createPropertySources() {
        MutablePropertySources sources = new MutablePropertySources();
        final String propertiesPath = new StringBuilder("file:")
                .append(com.polarion.core.config.Configuration.getInstance().externalPropertyFile().getAbsolutePath())
                .toString();
        try {
            sources.addFirst(new ResourcePropertySource("mainProperties", propertiesPath));
        } catch (FileNotFoundException e) {
            log.error("Failed to read properties from path " + propertiesPath);
        } catch (IOException e) {
            throw new BeanInitializationException("Failed to read properties from path " + propertiesPath, e);
        }
        return sources;
    }

    @Bean
    public RtCollectEngine collectorEngine() {
        return new RtCollectEngine();
    }

    @Bean
    public RtConfigurationModel configurationModel() {
        return new RtConfigurationModelImpl();
    }

    @Bean(name = controllerDataProvider)
    public RtDataProviderController dataProviderController() {
        return new RtDataProviderController();
    }

    @Bean
    public RtDataProviderService dataProviderService() {
        return new RtDataProviderServiceImpl();
    }

    @Bean
    public RtConfigurationService configurationService() {
        return new RtConfigurationServiceImpl();
    }

    @Bean
    public RtConfigurationCommunicationTransport configurationCommunicationTransport() {
        return new RtConfigurationLocalCommunicationTransport();
    }

    /**
     * The injected RtConfigProperties gives the listener the collect-on-startup flag.
     */
    @Bean
    public RtAppListener rtAppListener(RtConfigProperties rtProperties) {
        return new RtAppListener(rtProperties);
    }

    @Bean
    public RtClosingApplicationListener rtClosingApplicationListener() {
        return new RtClosingApplicationListener();
    }

    @Configuration
    public static class SchedulerConfig {

        @Bean
        public RtCollectScheduler collectScheduler() {
            return new RtCollectSchedulerImpl(taskScheduler());
        }

        @Bean
        public TaskScheduler taskScheduler() {
            ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
            // One thread per available processor; for example, 8 cores give 8 threads shared by
            // every scheduled task.
            scheduler.setPoolSize(Runtime.getRuntime().availableProcessors());
            // On shutdown, running tasks are interrupted through shutdownNow instead of being
            // awaited.
            scheduler.setWaitForTasksToCompleteOnShutdown(false);

            // Spring initializes the bean, and its executor takes these policies. After shutdown no
            // periodic or delayed task runs again. Cancelled tasks leave the queue immediately
            // instead of staying until their delay expires.
            scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            scheduler.setRemoveOnCancelPolicy(true);
            return scheduler;
        }
    }

    @Bean
    public RtCollectorProvider collectorProvider() {
        return new RtCollectorProviderImpl();
    }

    @Bean
    public RtParserProvider parserProvider() {
        return new RtParserProviderImpl();
    }

    @Bean
    public RtRepositories repositories() {
        return new RtRepositories();
    }

    /**
     * Each repository bean is looked up by type in the shared RtRepositories registry instead of
     * being built here.
     */
    @Bean
    public RtLinkRepository linkRepository(RtRepositories repositories) {
        return repositories.getRepository(RtLinkRepository.class);
    }

    @Bean
    public RtSourceFileRepository fileRepository(RtRepositories repositories) {
        return repositories.getRepository(RtSourceFileRepository.class);
    }

    @Bean
    public RtCollectionRunRepository collectionRunRepository(RtRepositories repositories) {
        return repositories.getRepository(RtCollectionRunRepository.class);
    }

    @Bean
    public RtConfigurationRepository configurationRepository(RtRepositories repositories) {
        return repositories.getRepository(RtConfigurationRepository.class);
    }

    /**
     * String values in the URL map are resolved as bean names, so requests to "/" go to the
     * dataProviderController bean. Other paths get no handler from this mapping.
     */
    @Bean
    public SimpleUrlHandlerMapping mappings() {
        SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
        Map<String, Object> mappingsMap = new HashMap<>();

        mappingsMap.put("/", controllerDataProvider);
        mapping.setUrlMap(mappingsMap);
        return mapping;
    }

    /**
     * URL and credentials come from RtDbConfig, which falls back to the internal database setting
     * when no RT URL is configured.
     */
    @Bean
    public DataSource dataSource() {
        final HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        RtDbConfig dbConfig = new RtDbConfig();
        dataSource.setJdbcUrl(dbConfig.getUrl());
        dataSource.setUsername(dbConfig.getUsername());
        dataSource.setPassword(dbConfig.getPassword());
        return dataSource;
    }

    /**
     * Schema generation follows the global RT settings. Collecting disabled gives "none".
     * recreateOnStartup gives "drop-and-create" using drop.sql. Otherwise an existing polarion_rt
     * schema gives "none" and a missing one gives "create". Example: recreate off and no schema
     * yields "create" and sets the collect-on-startup property to true.
     */
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, RtConfigProperties rtConfigProperties) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setPersistenceXmlLocation("classpath:META-INF/persistence.xml");
        factory.setDataSource(dataSource);

        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        vendorAdapter.setShowSql(false);
        factory.setJpaVendorAdapter(vendorAdapter);
        Properties jpaProperties = new Properties();
        jpaProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL94Dialect");
        jpaProperties.setProperty("hibernate.default_schema", "polarion_rt");

        final IRtConfiguration rt = com.polarion.core.config.Configuration.getInstance().rt();
        if (rt.dataCollectingEnabled()) {
            boolean recreateOnStartup = rt.recreateOnStartup();
            String actionWithoutDrop = "create";
            // This queries the live database, so a collecting node needs it reachable here; a
            // failure propagates and stops context creation.
            final boolean schemaCreated = isSchemaCreated(dataSource);

            // a freshly created schema has no data yet, so collect on startup
            if (!recreateOnStartup && !schemaCreated) {
                rtConfigProperties.setProperty(RtConfigProperties.RUN_COLLECTING_ON_STARTUP_PROPERTY, true);
            }

            // Only an existing schema with recreation off leaves the database untouched.
            if (!recreateOnStartup && schemaCreated) {
                actionWithoutDrop = "none";
            }

            String databaseAction = recreateOnStartup ? "drop-and-create" : actionWithoutDrop;
            jpaProperties.setProperty("javax.persistence.schema-generation.database.action", databaseAction);
            // Lets generation create the polarion_rt schema itself; create.sql runs first, then
            // tables are generated from the entity metadata.
            jpaProperties.setProperty("javax.persistence.schema-generation.create-database-schemas", "true");
            jpaProperties.setProperty("javax.persistence.schema-generation.create-source", "script-then-metadata");
            jpaProperties.setProperty("javax.persistence.schema-generation.create-script-source", "META-INF/sql/create.sql");
            if (recreateOnStartup) {
                jpaProperties.setProperty("javax.persistence.schema-generation.drop-source", "script");
                jpaProperties.setProperty("javax.persistence.schema-generation.drop-script-source", "META-INF/sql/drop.sql");
            }
        } else {
            // A reader node never alters the schema and skips the schema check.
            jpaProperties.setProperty("javax.persistence.schema-generation.database.action", "none");
        }

        // Lazy associations are loaded for up to 64 owners per query rather than with one query
        // each.
        jpaProperties.setProperty("hibernate.default_batch_fetch_size", "64");

        factory.setJpaProperties(jpaProperties);
        return factory;
    }

    /**
     * Returns true when PostgreSQL's catalog lists a namespace named polarion_rt, whether or not
     * it has tables. SQL errors are rethrown unchecked so the calling bean fails. The statement
     * and connection are closed quietly in finally, which also copes with null when getConnection
     * failed.
     */
    private boolean isSchemaCreated(@NotNull DataSource dataSource) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = dataSource.getConnection();
            statement = connection.createStatement();
            final ResultSet queryResult = statement.executeQuery("SELECT 1 FROM pg_catalog.pg_namespace WHERE nspname = 'polarion_rt'");
            return queryResult.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            JdbcUtils.closeStatement(statement);
            JdbcUtils.closeConnection(connection);
        }
    }

    /**
     * Wraps the environment so flags set during configuration, such as the collect-on-startup
     * flag, can be read back from it.
     */
    @Bean
    public RtConfigProperties rtConfigProperties(ConfigurableEnvironment env) {
        return new RtConfigProperties(env);
    }

    @Bean
    JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(entityManagerFactory);
        return transactionManager;
    }
}
