/*
 * Keeps, per network name, the TLS protocol names enabled for secure HTTP, read from
 * GlobalCMPolicy.XML in the application profile location. initialize() clears the map and reads
 * the file again; the parser fills the map through its listener as it finds each network.
 * getTLSProtocols() then looks a network up by SSID.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.HttpsSecurityPolicyXml;
import com.sollevel.data.PolicyFileName;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Container for HTTP secure protocol configuration for each network. Policy is taken
 * from the GlobalCMPolicy.xml file.
 */
public class TlsProtocolPolicy 
{
    private static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    private String logTag = TlsProtocolPolicy.class.getName();
    
    private HashMap<String, String[]> tlsProtocols = new HashMap<String, String[]>();

    /**
     * A single parser is reused for every initialize() call; its listener writes straight into
     * tlsProtocols.
     */
    HttpsSecurityPolicyXml xmlReader = new HttpsSecurityPolicyXml(new HttpsSecurityPolicyXml.ProtocolListener()
    {
        @Override
        public void addNetworkProtocols(String network, String[] enabledProtocols)
        {
            // A network that appears twice keeps only the protocols from its later entry.
            tlsProtocols.put(network, enabledProtocols);
        }
    });

    private void loadPolicy(Context ctx)
    {
        Config.EnumFileLocation[] searchPath = new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile };
        File xmlFile = Config.getInstance(ctx).findConfigFile(searchPath, policyFile);
        if (xmlFile != null && xmlFile.exists())
        {
            FileInputStream inStream = null;
            try
            {
                inStream = new FileInputStream(xmlFile);
                xmlReader.readXML(inStream);
            }
            catch (Exception e)
            {
                // Entries read before the failure stay in the map.
                Logger.error(logTag, "Exception:", e.getMessage());
            }
            finally
            {
                closeStream(inStream);
            }
        }
    }

    /**
     * Close a file stream.
     * 
     * @param inStream the stream to close.
     */
    private void closeStream(FileInputStream inStream)
    {
        if (inStream != null)
        {
            try
            {
                inStream.close();
            }
            catch (IOException e) 
            {
                Logger.error(logTag, "IOException:", e.getMessage());
            }
        }
    }

    public String[] getTLSProtocols(String ssid) 
    {
        // Gives null for a network with no entry, and the stored array itself otherwise.
        return (tlsProtocols.get(ssid));
    }

    /**
     * Initialize this object on the specified applications context. 
     *
     * @param context the context to create the policy in.
     */
    public void initialize(Context context)
    {
        // Cleared first so networks removed from the file do not keep protocols from an earlier
        // load.
        tlsProtocols.clear();
        loadPolicy(context);
    }
}
