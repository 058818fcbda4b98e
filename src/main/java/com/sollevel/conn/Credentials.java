package com.sollevel.conn;

/**
 * User credentials defined as Credentials class.
 *
 */
public class Credentials {

    /**
     * Construct credentials with given credentials
     *
     * @param customerPrefix
     * @param username
     * @param password
     * @param domain
     * @param credentialsFromApi
     */
    public Credentials(String customerPrefix, String username, String password, String domain, boolean credentialsFromApi) {
        // Fields are final, so the object cannot change after construction; the values are stored
        // exactly as passed, including null.
        this.username = username;
        this.customerPrefix = customerPrefix;
        this.password = password;
        this.domain = domain;
        this.credentialsFromApi = credentialsFromApi;
    }

    /**
     * Get user customer prefix.
     *
     * @return the customer prefix.
     */
    public String getCustomerPrefix() {
    	return customerPrefix;
    }
    /**
     * Get the domain.
     *
     * @return the domain.
     */
    public String getDomain() {
    	return domain;
    }

    /**
     * Get the password.
     *
     * @return the password.
     */
    public String getPassword() {
    	return password;
    }

    /**
     * Get the username.
     *
     * @return the username.
     */
    public String getUsername() {
    	return username;
    }

    /**
     * Reports whether these credentials were supplied through the API rather than gathered
     * elsewhere.
     */
    public boolean isCredentialsFromAPI() {
        return credentialsFromApi;
    }
    private final String customerPrefix;
    private final String domain;
    private final String password;
    private final String username;
    private final boolean credentialsFromApi;


}
