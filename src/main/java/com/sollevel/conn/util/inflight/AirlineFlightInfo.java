/*
 * Holds airline and flight details taken from a flight information reply, together with the
 * authentication method kept by FlightInfo. Values are set only through the package-private
 * constructor and read through getters.
 */
package com.sollevel.conn.util.inflight;

public class AirlineFlightInfo extends FlightInfo {
    private String abpVersion;
    private String airlineCode;
    private String airlineCodeIata;
    private String airlineName;
    private String flightNumber;
    private String serviceStatus;
    private String tailNumber;

    /**
     * The argument order differs from the field order, so check positions when calling; status is
     * stored as the service status and may be null.
     */
    AirlineFlightInfo(String authMethod, String airlineName, String airlineCode,
                      String airlineCodeIata, String tailNumber, String abpVersion,
                      String flightNumber, String status) {
        super(authMethod);
        this.airlineName    = airlineName;
        this.airlineCode    = airlineCode;
        this.airlineCodeIata= airlineCodeIata;
        this.tailNumber     = tailNumber;
        this.abpVersion     = abpVersion;
        this.flightNumber   = flightNumber;
        this.serviceStatus  = status;
    }

    public String getAbpVersion() {
        return abpVersion;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public String getAirlineCodeIata() {
        return airlineCodeIata;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public String getTailNumber() {
        return tailNumber;
    }
}
