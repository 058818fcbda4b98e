/*
 * Sets enterprise Wi-Fi values on a WifiConfiguration through reflection. getInstance builds a
 * single shared object whose constructor pairs eight known names with public fields of
 * WifiConfiguration of the same name, then finds a method named setValue on the nested class
 * WifiConfiguration$EnterpriseField. setEnterpriseValue looks up the name, reads that field's
 * object from the given config and invokes setValue on it with the string, so the config is
 * changed in place.
 */
package com.sollevel.conn.wlan;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The WifiEnterpriseFields class sets enterprise field values (eap, phase2, identity,
 * anonymous_identity, ca_cert, client_cert, password, private_key) on a WifiConfiguration
 * through reflection.
 */
public class WifiEnterpriseFields
{
    /**
     * Stays null when the nested class cannot be found or has no method named setValue.
     */
    private Method setValueMethod;

    // a listing of the supported enterprise fields
    private class EnterpriseFieldRef
    {
        /**
         * Null when WifiConfiguration has no public field with this exact name; setEnterpriseValue
         * then returns false.
         */
        Field field;
        String name;

        EnterpriseFieldRef(String _name)
        {
            this.name = _name;
        }
    }

    private static WifiEnterpriseFields instance;

    private EnterpriseFieldRef []   fields;
    private WifiEnterpriseFields()
    {
        this.fields = new EnterpriseFieldRef[]
                {
                        new EnterpriseFieldRef( "eap" ),
                        new EnterpriseFieldRef( "phase2" ),
                        new EnterpriseFieldRef( "identity" ),
                        new EnterpriseFieldRef( "anonymous_identity" ),
                        new EnterpriseFieldRef( "ca_cert" ),
                        new EnterpriseFieldRef( "client_cert" ),
                        new EnterpriseFieldRef( "password" ),
                        new EnterpriseFieldRef( "private_key" )
                };

        try
        {
            // getFields returns public fields only, inherited ones included.
            Field[] nativeFields = WifiConfiguration.class.getFields();
            for ( Field nativeField : nativeFields )
            {
                for ( EnterpriseFieldRef field : fields )
                {
                    // Exact, case-sensitive match: "ca_cert" pairs only with a field named exactly
                    // ca_cert.
                    if ( nativeField.getName().equals( field.name ) )
                        field.field = nativeField;
                }
            }

            /** missing fields are left unset */
            for ( EnterpriseFieldRef field : fields )
                if ( field.field == null )
                {
                }

            /** now get the setValue() method for the actual field objects */
            Class<?> enterpriseClass = Class.forName( "android.net.wifi.WifiConfiguration$EnterpriseField" );
            // The loop keeps the first public method named setValue, whatever its parameters.
            Method[] methods = enterpriseClass.getMethods();
            for ( Method method : methods )
            {
                if ( method.getName().equals( "setValue" ) )
                {
                    setValueMethod = method;
                    break;
                }
            }
        }
        catch ( ClassNotFoundException e )
        {
            // Field matches made before the failure are kept; setValueMethod stays null.
            e.printStackTrace();
        }
        catch ( IllegalArgumentException e )
        {
            e.printStackTrace();
        }
    }

    public static WifiEnterpriseFields getInstance()
    {
        if ( instance == null )
            instance = new WifiEnterpriseFields();
        return instance;
    }

    /**
     * An unknown name or an unmatched field returns false without touching config.
     */
    boolean setEnterpriseValue( String name, String value, WifiConfiguration config )
    {
        // get the field in storage
        Field field = null;
        for ( EnterpriseFieldRef ref : fields )
        {
            if ( name.equals( ref.name ) )
            {
                field = ref.field;
                break;
            }
        }

        // set the value
        if ( field != null )
        {
            try
            {
                // Reads the EnterpriseField object held by this config, so setValue changes that
                // config itself.
                Object enterpriseField = field.get( config );
                setValueMethod.invoke( enterpriseField, value );
                return true;
            }
            catch ( IllegalArgumentException e )
            {
                e.printStackTrace();
            }
            catch ( IllegalAccessException e )
            {
                e.printStackTrace();
            }
            catch ( InvocationTargetException e )
            {
                e.printStackTrace();
            }
        }
        // Also reached after any caught reflection exception, which is only printed.
        return false;
    }
}
