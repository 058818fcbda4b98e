/*
 * Holds a profile name plus an inner Contact, created with each Profile, that stores address and
 * command strings.
 */
package app.data;

public class Profile {

    public String name;

    public Contact contact = new Contact();

    /**
     * Non-static inner class, so each Contact keeps a reference to its enclosing Profile and can
     * only be created through one.
     */
    public class Contact {
        public String street;
        public String city;
        public String postalCode;
        public String command;
        public String value;
        public String nextCommand;
    }
}
