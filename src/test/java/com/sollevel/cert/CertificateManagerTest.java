/*
 * Checks CertificateManager on a provisioned certificate directory. It registers a directory
 * holding one CA certificate and one text file, then derives the certificate's issuer/subject key.
 * It then checks that only a newly created manager resolves that key to a keystore name, even
 * after a corrupt row is added to its registration database. The queue and the lookup table live
 * in shared storage, so the order of steps matters.
 */
package com.sollevel.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagerTest {

    @Test
    public void provisionedCaCertsAreQueuedForInstallAndLookedUpByIssuerAndSubject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the provisioned profile's certificate directory, as ProvisionManager hands it over
        File dir = new File(context.getFilesDir(), "custom");
        dir.mkdirs();
        File cer = new File(dir, "standin-ca.cer");
        // The certificate is read from a test resource beside this class and copied into the
        // directory.
        try (InputStream in = getClass().getResourceAsStream("standin-ca.cer")) {
            Files.copy(in, cer.toPath());
        }
        // A text file sits next to the certificate, so registering the whole directory still
        // succeeds, while registering this file alone is refused.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "notes.txt"))) {
            out.write("not a certificate".getBytes("UTF-8"));
        }

        CertificateManager manager = new CertificateManager(context);
        assertTrue(manager.registerCertDirForInstall(dir));
        assertTrue(CertificateManager.needToInstallCerts());
        assertFalse(manager.registerCertFileForInstall(new File(dir, "notes.txt")));

        // a network's EAP config names its CA by the canonical issuer/subject key
        CertKey key = CertificateManager.getKey(cer);
        assertTrue(key.issuedBy.contains("Stand-in Root CA"));
        // Parsing the canonical string must give back an equal key, so the string form can stand
        // in for the key.
        assertEquals(key, new CertKey(key.toCanonicalString()));
        // the running manager's table is not changed by a registration; the next one (as
        // WiFiNetwork makes for each 802.1X profile) restores it from the store and names its
        // keystore entry
        assertNull(manager.getValidCertUname(key));
        // A fresh manager is built so that it reads the registrations from storage.
        String uname = new CertificateManager(context).getValidCertUname(key);
        assertTrue(uname, uname.startsWith("keystore://CACERT_Stand-in Root CA"));

        // a registration row whose blob no longer parses is passed over by the next manager
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("cert_reg.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // This row holds a one-byte blob that cannot parse as a certificate. The table and column
        // names must match the manager's own schema.
        db.execSQL("INSERT INTO om_registration_table (issued_by, issued_to, uname, cert) VALUES ('x', 'y', 'z', x'00')");
        db.close();
        // The bad row is skipped, and the earlier name still resolves.
        assertEquals(uname, new CertificateManager(context).getValidCertUname(key));
    }
}
