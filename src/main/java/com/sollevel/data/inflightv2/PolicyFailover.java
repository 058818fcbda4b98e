package com.sollevel.data.inflightv2;

/**
 * <p>
 * This class represents the inflight services policy failover information for a device.
 *</p>
 */
public class PolicyFailover
{
    public String authMethod;
    public String refId;

    /**
     * This constructor is package-private, so only the parsers in this package create instances.
     */
    PolicyFailover(String authMethod, String refId)
    {
        this.authMethod = authMethod;
        this.refId = refId;
    }

    /**
     * Deep copies the instance of the class
     *
     * @return clone of the instance with no ties to the original
     */
    public PolicyFailover clone()
    {
        // Both fields are Strings, so copying the references gives an independent copy.
        return new PolicyFailover(this.authMethod, this.refId);
    }

    @Override
    public String toString()
    {
        return "PolicyFailover{authMethod=\"" + authMethod + '\"' + ", refID=\"" + refId + "\"}";
    }
}
