package com.sollevel.data.inflightv2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * This class represents the APIs and portals that are provided for an authentication method.
 * This XML for this class is stored in the GlobalCMPolicy as AuthServices.
 *</p>
 */
public class AuthService
{
    /**
     * represents a Portal that can be used for authentication. It is a pair of
     * airline code and the url to the airlines portal.
     */
    public static class PortalInfo
    {
        public String airlineCode;
        public String userVisible;
        public String url;
        public String userAgent;

        public PortalInfo() { }

        /**
         * A shallow field copy, which is enough because every field is an immutable String.
         */
        public PortalInfo clone()
        {
            PortalInfo clone = new PortalInfo();
            clone.airlineCode = this.airlineCode;
            clone.userVisible = this.userVisible;
            clone.url = this.url;
            clone.userAgent = this.userAgent;
            return clone;
        }

        @Override
        public String toString()
        {
            // The opening quote before the userVisible value is absent, and the url and user agent
            // are not printed.
            return "Portal{airlineCode=\"" + airlineCode + '\"' + ", userVisible=" + userVisible + "\"}";
        }
    }

    /**
     * This class represents an API that is supported by the inflight system We
     * have the url, the useragent, and how often we want to retry calling the api.
     */
    public static class ApiInfo
    {
        public String url;
        public String userAgent;
        public int retryInterval;

        public ApiInfo() { }

        /**
         * Creates a deep copy of the ApiInfo instance.
         *
         * @return copied instance
         */
        public ApiInfo clone()
        {
            ApiInfo copy = new ApiInfo();
            copy.url = this.url;
            copy.userAgent = this.userAgent;
            copy.retryInterval = this.retryInterval;
            return copy;
        }

        @Override
        public String toString()
        {
            return "Api{url=\"" + url + "\", userAgent=\"" + userAgent +
                    "\", retryInterval=" + retryInterval + '}';
        }
    }

    /**
     * LinkedHashMap keeps entries in XML document order while the field type stays HashMap.
     */
    HashMap<EnumServiceCategory, ApiInfo> apis = new LinkedHashMap<EnumServiceCategory, ApiInfo>();
    /**
     * Keyed by referral id; a repeated id replaces the earlier portal but keeps the first
     * position.
     */
    HashMap<String, PortalInfo> portals = new LinkedHashMap<String, PortalInfo>();

    public final String authMethod;

    public AuthService(String authMethod)
    {
        this.authMethod = authMethod;
    }

    /**
     * Creates a copy of a AuthService.
     * The APIs are copied, the portal entries are shared with the original.
     *
     * @return copy of the instance
     */
    public AuthService clone()
    {
        AuthService copy = new AuthService(this.authMethod);
        for (Map.Entry<EnumServiceCategory, ApiInfo> entry : apis.entrySet())
        {
            copy.apis.put(entry.getKey(), entry.getValue().clone());
        }
        for (Map.Entry<String, PortalInfo> entry : portals.entrySet())
        {
            copy.portals.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    /**
     * Returns the stored instance rather than a copy, and null if the category is absent.
     */
    public ApiInfo getApi(EnumServiceCategory category)
    {
        return apis.get(category);
    }
}
