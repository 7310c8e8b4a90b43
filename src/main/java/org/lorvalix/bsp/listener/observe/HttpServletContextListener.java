/*
 * Drives ApplicationStatus from the servlet context lifecycle. STARTED is set after the parent
 * listener has initialized, and STOPPING and STOPPED are set around the parent's shutdown.
 */
package org.lorvalix.bsp.listener.observe;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.lorvalix.waf.ContextLoaderListener;

/**
 * Servlet 上下文监听器。
 */
public class HttpServletContextListener extends ContextLoaderListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ApplicationStatus.getInstance().setStatus(ApplicationStatus.STATUS_STOPPING);
        // If the parent's shutdown throws, the STOPPED update is not reached and the status stays
        // STOPPING.
        super.contextDestroyed(event);
        ApplicationStatus.getInstance().setStatus(ApplicationStatus.STATUS_STOPPED);
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        super.contextInitialized(event);
        ApplicationStatus.getInstance().setStatus(ApplicationStatus.STATUS_STARTED);
    }

}
