package com.siemens.polarion.rt.config;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The start of the RT server, called by the servlet container: loads the plug-in contributions
 * (parsers, collectors) into the extension registry, then serves RtAppConfig through one
 * DispatcherServlet behind the RtAuthenticationFilter.
 */
public class RtWebAppInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(@NotNull ServletContext servletContext) {
        RtExtensionRegistryLoader.loadIfAbsent();

        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(RtAppConfig.class);
        ServletRegistration.Dynamic dispatcher = servletContext.addServlet("rt", new DispatcherServlet(context));
        dispatcher.setLoadOnStartup(1);
        dispatcher.addMapping("/");
        servletContext.addFilter("rtAuthentication", new RtAuthenticationFilter())
                .addMappingForUrlPatterns(null, false, "/*");
    }
}
