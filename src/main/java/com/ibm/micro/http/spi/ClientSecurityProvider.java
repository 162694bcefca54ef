/*
 * Supplies a user name and a password through two getters.
 */
package com.ibm.micro.http.spi;

public interface ClientSecurityProvider {

    String getUsername();
    
    String getPassword();
    
}
