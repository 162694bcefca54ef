/*
 * Reads two init parameters from the servlet configuration, stores the broker URI and an optional
 * client security provider instance in static fields of the connection manager, and then hands the
 * rest of initialisation to the parent servlet. Both static fields are assigned before the
 * parent's init runs.
 */
package com.ibm.micro.http.servlet;

import com.ibm.micro.http.conn.MicroBaseConnectionManager;
import com.ibm.micro.http.spi.ClientSecurityProvider;
import com.ibm.mq.http.MQHTTPServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class MicroServlet extends MQHTTPServlet {
    
    private static final String class_copyright = "Licensed Materials - Property of Example Corp\n\n" +
    "MA0Y\n\n" +
    "Copyright Example Corp. 2010 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n\n" +
    "Example Corp.";
    
    private static final long serialVersionUID = -2791494085925984502L;
    
    private static final String BROKER_URI_PARAM_NAME = "BrokerURI";
    private static final String CLIENT_SECURITY_PROVIDER_CLASS_PARAM_NAME = "ClientSecurityProviderClass";
    
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        
        // Stored as given, so a missing parameter leaves the URI null; the field is static, so the
        // last servlet to initialise sets it.
        MicroBaseConnectionManager.BROKER_URI = servletConfig.getInitParameter(BROKER_URI_PARAM_NAME);
        
        String CSPClassName = servletConfig.getInitParameter(CLIENT_SECURITY_PROVIDER_CLASS_PARAM_NAME);
        ClientSecurityProvider newCSPInstance = null;
        
        // With no class configured, null is stored below, which clears any provider set by an
        // earlier init.
        if (CSPClassName != null) {
            try {
                // Uses the public no-argument constructor; a class not implementing the interface
                // fails the cast with an uncaught ClassCastException.
                newCSPInstance = (ClientSecurityProvider) Class.forName(CSPClassName).newInstance();
            }
            catch (ClassNotFoundException e) {
                throw new ServletException("The defined ClientSecurityProvider class: '" + CSPClassName + "' could not be found.", e);
            }
            catch (IllegalAccessException e) {
                throw new ServletException("IllegalAccessException while trying to instantiate the defined ClientSecurityProvider class: '" + CSPClassName + "'.", e);
            }
            catch (InstantiationException e) {
                throw new ServletException("The defined ClientSecurityProvider class: '" + CSPClassName + "' could not be instantiated.", e);
            }
        }
        // Reached only after a successful load, so a failed load throws before this field changes.
        MicroBaseConnectionManager.CLIENT_SECURITY_PROVIDER = newCSPInstance;
        
        super.init(servletConfig);
    }
    
}
