package com.sollevel.cert;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 *
 * ---------
 * Overview
 * ---------
 *
 * The main responsibility of the CertificateManager is to
 * track installation needs for CA and root certificates.
 *
 * Known certificates are kept per issuer/subject key, and certificates
 * registered for installation are kept in an install queue backed by
 * a registration database.
 *
 */

public class CertificateManager
{
    
    /******************
     * Member Variables
     ******************/

    private Map<CertKey, LinkedList<Certificate>> certTable = null;
    private Context context = null;
    /**
     * printCertTable writes output only while this is true. The debug lines in addToMap are
     * written only while it is false.
     */
    private boolean quiet = true;
    private int initialCapacity = 16; // entries

    // Install queue
    private static LinkedList<Certificate> installQueue = new LinkedList<Certificate>();

    private ApplicationPrefs prefs = null;
    private final CertDbFactory.CM_DB_VERSION dbVersion = CertDbFactory.CM_DB_VERSION.VERSION_1;
    private CertificateDb certDb = null;
    private CertRegistrationDb registryDb = null;

    /************************
     * Constructor/Destructor
     ************************/
    
    public CertificateManager(Context context)
    {
        logEntry("CertificateManager(): ");

        this.context = context;
        certTable = new HashMap<CertKey, LinkedList<Certificate>>();

        prefs = ApplicationPrefs.getInstance(this.context);

        certDb = new CertificateDb(this.context, dbVersion);
        registryDb = new CertRegistrationDb(this.context, dbVersion);

        initialize();

        logExit("CertificateManager(): ");
    }

    /************************
     * Utilities
     ************************/

    /*
     * Scour the linked list of certificates looking
     * for a valid certificate matching the given issuer/subject combination.
     * If such a certificate is found, return
     * the Certificate, null otherwise.
     */
    private synchronized Certificate findCert(CertKey key, LinkedList<Certificate> list)
    {
        Certificate cert = null;

        logEntry("findCert(): ");

        if (list == null || key == null)
        {
            logExitMessage("findCert(): ", (list == null) ? "Exit: List is null" : "Exit: Key is null");
            return null;
        }
        else
        {
            Iterator<Certificate> iterator = list.listIterator();
            Certificate temp = null;

            while (iterator.hasNext() == true)
            {
                temp = iterator.next();

                if (temp.match(key) == true && temp.isValid() == true)
                {
                    logDebug("findCert(): ", "Found entry: " + temp.toString());
                    cert = temp;
                    break;
                }
            }

            logExit("findCert(): ");
        }

        return cert;
    }

    /************************
     * Initialization
     ************************/

    private synchronized void initialize()
    {
        logEntry("initialize(): ");
        // A null result means the database was empty, and the table then stays the empty map made
        // in the constructor.
        Map<CertKey, LinkedList<Certificate>> restore = restoreFromDb();

        if (restore != null)
        {
            certTable = restore;
            printCertTable(certTable);
        }

        installQueue = restoreRegFromDb();

        logExit("initialize(): ");
    }

    /************************
     * Local Database Ops
     ************************/

    /*
     * Save a single entry.
     */
    private synchronized void commit(CertificateDb certDb, CertKey key, Certificate cert)
    {
        logEntry("commit(): ");

        CertDbEntry dbEntry = CertDbFactory.getDb(dbVersion, -1, key.issuedBy, key.issuedTo, cert.getUname(), cert.getBytes());

        if (dbEntry != null)
        {
            logDebug("commit(): ", "Adding entry into DB");

            try
            {
                certDb.insert(dbEntry);
            }
            catch (RuntimeException ex)
            {
                logExitMessage("commit(): ", ex.getMessage());
                ex.printStackTrace();
                // Rethrown as a plain RuntimeException carrying only the message, so the original
                // exception type and stack trace are not passed on.
                throw new RuntimeException(ex.getMessage());
            }
        }
        else
        {
            logExitMessage("commit(): ", "Failed to generate a db entry");
            return;
        }

        logExit("commit(): ");
    }

    /***********************
     * Debugging/Test Output
     ***********************/

    private final static String TAG = "OM.CertificateManager";

    private static void logEntry(String functionName)
    {
        Logger.d(TAG, functionName + "Entry");
    }

    private static void logExit(String functionName)
    {
        Logger.d(TAG, functionName + "Exit");
    }

    private static void logExitMessage(String functionName, String message)
    {
        Logger.d(TAG, functionName + "Exit: " + message);
    }

    private static void logDebug(String functionName, String message)
    {
        Logger.d(TAG, functionName + message);
    }

    /*****************************************
     * 
     * Debugging/Test Output
     *****************************************/

    /*
     * Pretty print a CertDbList with formatting suitable for debugging.
     */
    private synchronized void printCertList(LinkedList<Certificate> certList)
    {
        if (certList == null)
        {
            return;
        }

        Iterator<Certificate> iterator = certList.listIterator();
        String ner = null;
        int i = 0;

        while (iterator.hasNext() == true)
        {
            ner = iterator.next().toString();

            logDebug("debugListPrettyPrint(): ", "Certificate " + i + "\n");
            logDebug("debugListPrettyPrint(): ", ner);
            logDebug("debugListPrettyPrint(): ", "\n*****************************\n");
            i++;
        }
    }

    /*
     * Pretty print a CertList with formatting suitable for debugging.
     */
    private synchronized void printCertTable(Map<CertKey, LinkedList<Certificate>> certTable)
    {
        if (quiet == false)
        {
            return;
        }

        Iterator<Map.Entry<CertKey, LinkedList<Certificate>>> iterator =
                certTable.entrySet().iterator();
        Map.Entry<CertKey, LinkedList<Certificate>> entry = null;

        while (iterator.hasNext() == true)
        {
            entry = iterator.next();

            logDebug("debugCertTablePrettyPrint(): ", "- - - - - - - - - - - - - - -");
            logDebug("debugCertTablePrettyPrint(): ", entry.getKey().toString());
            logDebug("debugCertTablePrettyPrint(): ", "-----------------------------");
            printCertList(entry.getValue());
        }
    }

    /************************
     * Find Operations
     ************************/

    /*
     * Scour the linked list of certificates looking
     * for a certificate equal to the given one.
     * If it is found, return
     * true, false otherwise.
     */
    private synchronized boolean containsCert(Certificate match, LinkedList<Certificate> list)
    {
        boolean matched = false;

        logEntry("findMatch(): ");

        if (list == null || match == null)
        {
            logExitMessage("findMatch(): ", (list == null) ? "Exit: List is null" : "Exit: Cert is null");
            return false;
        }
        else
        {
            Iterator<Certificate> iterator = list.listIterator();
            Certificate temp = null;

            logDebug("findMatch(): ", "List length: " + list.size());

            while (iterator.hasNext() == true)
            {
                temp = iterator.next();

                if (temp.equals(match) == true)
                {
                    logDebug("findMatch(): ", "Found matching certificate");
                    matched = true;
                    break;
                }
            }

            logExit("findMatch(): ");
        }

        return matched;
    }

    /************************
     * Add/Remove Operations
     ************************/

    /*
     * Adds the certificate of a db entry to the map or returns false
     */
    private synchronized boolean addToMap(Map<CertKey, LinkedList<Certificate>> table, CertDbEntry dbElement)
    {
        logEntry("add(Map, Certificate): ");

        // Sanity checks
        if (table == null || dbElement == null)
        {
            logExitMessage("add(Map, Certificate): ",
                    (table == null) ? "Exit: Table is null" : "Exit: dbElement is null");
            return false;
        }

        Certificate cert = null;

        try
        {
            byte[] array = dbElement.getCert();

            cert = new Certificate(array);
        }
        catch (RuntimeException ex)
        {
            logExitMessage("add(Map, Certificate): ", ex.getMessage());
            ex.printStackTrace();
            // A blob that cannot be parsed is skipped, so the rest of the restore goes on.
            return false;
        }

        CertKey key = cert.getCertKey();

        printCertTable(table);

        if (table.containsKey(key) == false)
        {
            if (quiet == false)
            {
                logDebug("add(Map, Certificate): ", "Adding list for Issued by/to: " + key.toString());
            }

            // The empty list is created before the add below, so table.get(key) is never null
            // after this point.
            table.put(key, new LinkedList<Certificate>());
        }
        else
        {
            // If the certificate with the same issuer/subject exists in the
            // map, search if the certificate is already existing.
            if (true == containsCert(cert, table.get(key)))
            {
                logExitMessage("add(Map, Certificate): ", "Cert is already registered");
                return true;
            }
        }

        cert.setUname(dbElement.getUname());

        if (table.get(key).add(cert) == false)
        {
            return false;
        }
        else
        {
            if (quiet == false)
            {
                logDebug("add(Map, Certificate): ", "Adding to key: " + key.toString());
                logDebug("add(Map, Certificate): ", "Adding cert: " + cert.toString());
            }
        }

        // Sort the list by valid-from date, earliest first.
        Collections.sort(table.get(key), new Comparator<Certificate>()
        {
            @Override
            public int compare(Certificate lhs, Certificate rhs)
            {
                return ((lhs.getValidFromLong() < rhs.getValidFromLong()) ? -1 :
                         (lhs.getValidFromLong() == rhs.getValidFromLong() ? 0 : 1));
            }
        });

        printCertTable(table);

        logExit("add(Map, Certificate): ");
        return true;
    }

    /************************
     * Database Operations
     ************************/

    /*
     * Return a Map for struct which were previously stored in the database.
     */
    private synchronized Map<CertKey, LinkedList<Certificate>> restoreFromDb()
    {
        logEntry("restoreFromDb(): ");

        ArrayList<CertDbEntry> entries = certDb.query();
        Map<CertKey, LinkedList<Certificate>> map;

        if (entries.isEmpty() == true)
        {
            logExitMessage("restoreFromDb(): ", "Nothing returned from db");
            return null;
        }

        map = new HashMap<CertKey, LinkedList<Certificate>>(initialCapacity);

        for (CertDbEntry entry : entries)
        {
            logDebug("restoreFromDb(): ", "Adding db entry: " + entry);

            if (addToMap(map, entry) == false)
            {
                logDebug("restoreFromDb(): ", "Unable to add entry");
            }
        }

        logExit("restoreFromDb(): ");
        return map;
    }

    /*********************
     *                   *
     * Install Registry  *
     *                   *
     *********************/

    /*
     * Append "_i" and the stored suffix number to the given name.
     */
    private synchronized String appendSuffix(String filename)
    {
        logEntry("appendSuffix(): ");

        long suffix = prefs.getSuffix();

        logDebug("appendSuffix(): ", "Current suffix: " + suffix);

        filename += "_i" + suffix;

        logExitMessage("appendSuffix(): ", "Uname: " + filename);
        return filename;
    }

    /*
     * Return the list of certificates registered for install in the database.
     */
    private synchronized LinkedList<Certificate> restoreRegFromDb()
    {
        LinkedList<Certificate> list = new LinkedList<Certificate>();

        logEntry("restoreRegFromDb(): ");

        ArrayList<CertDbEntry> entries = registryDb.query();

        if (entries.isEmpty() == true)
        {
            logExitMessage("restoreRegFromDb(): ", "Nothing returned from db");
            return list;
        }

        Certificate cert = null;

        for (CertDbEntry entry : entries)
        {
            // getCert returns null for an unparsable blob; such an entry is skipped.
            cert = getCert(entry.getCert());
            logDebug("restoreRegFromDb(): ", "Adding db entry: " + entry);

            if (cert == null)
            {
                logDebug("restoreRegFromDb(): ", "Unable to restore entry");
                continue;
            }

            /* Restore the original name */
            cert.setUname(entry.getUname());

            if (list.add(cert) == false)
            {
                logDebug("restoreRegFromDb(): ", "Unable to add entry");
            }
        }

        logExit("restoreRegFromDb(): ");
        return list;
    }

    /************************
     * General Operations
     ************************/

    /*
     * Return a cert instance.
     */
    public static Certificate getCert(File file) throws IOException
    {
        logEntry("getCert(File): ");

        if (file == null)
        {
            logExitMessage("getCert(File): ", "File is null");
            return null;
        }

        String filename = file.getName();

        if (filename.endsWith(".cer") == true || filename.endsWith(".crt") == true)
        {
            Certificate cert;

            try
            {
                cert = new Certificate(file);
                logDebug("getCert(File): ", "Was able to instantiate cert: " + file);
            }
            catch (RuntimeException ex)
            {
                logDebug("getCert(File): ", ex.getMessage());
                ex.printStackTrace();
                logExitMessage("getCert(File): ", "Unable to instantiate cert: " + file);
                return null;
            }

            logExit("getCert(File): ");
            return cert;
        }

        throw new IOException("Invalid cert filename suffix");
    }

    /*
     * Return a cert instance.
     */
    public static Certificate getCert(byte[] array)
    {
        logEntry("getCert(byte[]): ");

        if (array == null)
        {
            logExitMessage("getCert(byte[]): ", "Array is null");
            return null;
        }

        Certificate cert;

        try
        {
            cert = new Certificate(array);
            logDebug("getCert(byte[]): ", "Was able to instantiate cert");
        }
        catch (RuntimeException ex)
        {
            logDebug("getCert(byte[]): ", ex.getMessage());
            ex.printStackTrace();
            logExitMessage("getCert(byte[]): ", "Unable to instantiate cert");
            return null;
        }

        logExit("getCert(byte[]): ");
        return cert;
    }

    /*
     * Return a key for file, null if no cert could be made -OR- throw an exception.
     */
    public static CertKey getKey(File file) throws IOException
    {
        logEntry("getKey(): ");

        Certificate cert;

        try
        {
            cert = getCert(file);
        }
        catch (IOException ex)
        {
            logExitMessage("getKey(): ", ex.getMessage());
            throw ex;
        }

        if (cert == null)
        {
            logExitMessage("getKey(): ", "Unable to generate cert from file");
            return null;
        }

        logDebug("getKey(): ", "Found valid key for: " + file);

        CertKey key = cert.getCertKey();

        logExitMessage("getKey(): ", "Returned key: " + key);
        return key;
    }

    /**
     * Do we need to install any certificates?
     * @return FALSE if install queue is empty else TRUE.
     */
    public static boolean needToInstallCerts()
    {
        return (installQueue.isEmpty() == false);
    }

    /**
     * Return the actual certificate that CertKey refers to
     * @param key the key to lookup
     * @return a pointer to the cert
     */
    public synchronized Certificate getValidCert(CertKey key)
    {
        logEntry("getValidCert(): ");

        if (key == null)
        {
            logExitMessage("getValidCert(): ", "Key is null");
            return null;
        }

        LinkedList<Certificate> list;

        printCertTable(certTable);


        list = certTable.get(key);

        if (list == null)
        {
            logExitMessage("getValidCert(): ", "Key not found: " + key);
            return null;
        }
        else if (list.isEmpty() == true)
        {
            logExitMessage("getValidCert(): ", "List is empty. Removing key");
            // Empty lists are pruned lazily here, the first time a lookup reaches them.
            certTable.remove(key);
            return null;
        }

        // Can still return null when no certificate in the list is currently valid.
        return findCert(key, certTable.get(key));
    }

    /**
     * Get the keystore uname of the valid certificate matching the key.
     * @param key is the CertKey to find an appropriate certificate.
     * @return the keystore uname of the matching certificate, or null if none matches.
     */
    public synchronized String getValidCertUname(CertKey key)
    {
        logEntry("getValidCertUname(): ");

        String uname = null;

        if (key == null)
        {
            logExitMessage("getValidCertUname(): ", "Key is null");
            return null;
        }

        LinkedList<Certificate> list = null;

        printCertTable(certTable);

        list = certTable.get(key);

        /*
         * We have no list for the Key. Return null to the requesting party.
         */
        if (list == null)
        {
            logExitMessage("getValidCertUname(): ", "Key not found: " + key);
            return null;
        }
        /*
         * The list is empty for the Key.
         * Flush the empty list and return null.
         */
        else if (list.isEmpty() == true)
        {
            logExitMessage("getValidCertUname(): ", "List is empty. Removing key");
            certTable.remove(key);
            return null;
        }

        Certificate cert = findCert(key, certTable.get(key));

        if (cert != null)
        {
            /*
             * Keystore reference built from a fixed prefix and the
             * certificate's uname.
             */
            final String KEYSTORE_PREFIX = "keystore://" + "CACERT_";
            uname = KEYSTORE_PREFIX + cert.getUname();
        }

        printCertTable(certTable);

        logExitMessage("getValidCertUname(): ",
                "Exit: Uname = " + ((uname == null) ? "NULL. NO MATCH FOUND!" : uname));
        return uname;
    }

    /**
     * Certificates may either be found in a directory or specified on a file basis.
     * Registers every .cer and .crt file of the directory for installation.
     * @param dir is the directory which will be registered for installation.
     * @return false if it is an invalid directory or a file fails to register, true otherwise.
     */
    public synchronized boolean registerCertDirForInstall(File dir)
    {
        logEntry("registerCertDirForInstall(): ");

        if (dir == null)
        {
            logExitMessage("registerCertDirForInstall(): ", "Directory is null");
            return false;
        }
        else if (dir.isDirectory() == false)
        {
            logExitMessage("registerCertDirForInstall(): ", "Not a directory. Try installing as a file");
            // A path that is not a directory is treated as a single certificate file.
            return registerCertFileForInstall(dir);
        }

        // Filter out the files for special extensions.
        String[] children = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.endsWith(".cer") || filename.endsWith(".crt");
            }
        });

        // File.list returns null when the directory cannot be read. A directory with no matching
        // files yields an empty array, and the method then returns true.
        if (children == null)
        {
            logExitMessage("registerCertDirForInstall(): ", "No files in directory");
            return false;
        }

        for (int i = 0; i < children.length; i++)
        {
            File file = new File(dir + "/" + children[i]);

            // Stops at the first failure. Files registered before that point remain in the queue
            // and the database.
            if (registerCertFileForInstall(file) == false)
            {
                logExitMessage("registerCertDirForInstall(): ", "Failed to register file: " + file);
                return false;
            }
        }

        logExitMessage("registerCertDirForInstall(): ", "Registered files in: " + dir);
        return true;
    }

    /**
     * Certificates may either be found in a directory or specified on a file basis.
     * Save the certificate in the installation list, unless either condition is true:
     *
     *        1/ The list of cached certs has a matching cert
     *        2/ The registration list has a matching certificate
     *
     * In either case, do not add the cert into the registration list, otherwise
     * add the cert to register list and update the backing store for the register db.
     *
     * @param file is the File which will be registered for installation.
     * @return false if the file could not be registered, true otherwise.
     */
    public synchronized boolean registerCertFileForInstall(File file)
    {
        logEntry("registerCertFileForInstall(): ");

        if (file == null)
        {
            logExitMessage("registerCertFileForInstall(): ", "File is null");
            return false;
        }

        logDebug("registerCertFileForInstall(): ", "Registering file: " + file);

        Certificate cert = null;

        try
        {
            cert = getCert(file);
        }
        catch (IOException ex)
        {
            logExitMessage("registerCertFileForInstall(): ", ex.getMessage());
            return false;
        }

        if (cert == null)
        {
            logExitMessage("registerCertFileForInstall(): ", "Unable to create cert. File: " + file);
            return false;
        }

        // Checks the installed table first. A certificate that is already known counts as success,
        // so it is never queued twice.
        if (true == containsCert(cert, certTable.get(cert.getCertKey())))
        {
            logExitMessage("registerCertFileForInstall(): ", "Cert is already installed. File: " + file);
            return true;
        }

        for (Certificate it : installQueue)
        {
            if (cert.equals(it) == true)
            {
                logExitMessage("registerCertFileForInstall(): ", "Already registered file: " + file);
                return true;
            }
        }

        // The uname must be set before commit, because the database row stores it and
        // restoreRegFromDb brings it back.
        cert.setUname(appendSuffix(cert.getPrefix()));

        // The database row is written before the in-memory add, so the queue can be rebuilt on the
        // next start even if the process stops here.
        commit(registryDb, cert.getCertKey(), cert);

        logExit("registerCertFileForInstall(): ");

        return installQueue.add(cert);
    }
}
