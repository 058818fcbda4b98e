/*
 * Holds flight details such as flight number, IATA codes and departure time, with the
 * authentication method kept by FlightInfo. The constructor is private, so instances come only
 * from the nested builder. A caller creates the builder with the authentication method, chains
 * setters that each return the same builder, and calls build. No field can change after
 * construction.
 */
package com.sollevel.conn.util.inflight;

public class UnitedFlightInfo extends FlightInfo {
    private String arrivalIata;
    private String departureTime;
    private String flightGuid;
    private String flightNumber;
    private String noseNumber;
    private String originIata;
    private boolean synthetic;

    private UnitedFlightInfo(String authMethod, String flightGuid, String flightNumber,
                             String noseNumber, String originIata, String arrivalIata,
                             String departureTime, boolean isSynthetic) {
        super(authMethod);
        this.flightGuid = flightGuid;
        this.flightNumber = flightNumber;
        this.noseNumber = noseNumber;
        this.originIata = originIata;
        this.arrivalIata = arrivalIata;
        this.departureTime = departureTime;
        this.synthetic = isSynthetic;
    }

    public String getArrivalIATA() {
        return arrivalIata;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getFlightGUID() {
        return flightGuid;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getNoseNumber() {
        return noseNumber;
    }

    public String getOriginIATA() {
        return originIata;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * Lists every field except the authentication method, and a null string prints as "null". A
     * record from an untouched builder shows ArrivalIATA="null" through OriginIATA="null" and
     * Synthetic=false.
     */
    @Override
    public String toString() {
        String format = "UnitedFlightInfo{ArrivalIATA=\"%s\", DepartureTime=\"%s\", FlightGUID=\"%s\"," +
                " FlightNumber=\"%s\", NoseNumber=\"%s\", OriginIATA=\"%s\", Synthetic=%b}";
        return String.format(format, arrivalIata, departureTime, flightGuid, flightNumber,
                noseNumber, originIata, synthetic);
    }

    /**
     * build copies the current values into a new record on each call. Later setter calls don't
     * change records already built, and one builder can produce several records.
     */
    static class UnitedFlightInfoBuilder {
        private final String authMethod;
        private String flightGuid;
        private String flightNumber;
        private String noseNumber;
        private String originIata;
        private String arrivalIata;
        private String departureTime;
        private boolean synthetic;

        /**
         * The authentication method is fixed when the builder is created and is the only value
         * with no setter.
         */
        UnitedFlightInfoBuilder(String authMethod) {
            this.authMethod = authMethod;
        }

        /**
         * Unset strings stay null and synthetic stays false; build does no checks.
         */
        UnitedFlightInfo build() {
            return new UnitedFlightInfo(authMethod, flightGuid, flightNumber, noseNumber,
                    originIata, arrivalIata, departureTime, synthetic);
        }

        UnitedFlightInfoBuilder setFlightGuid(String flightGuid) {
            this.flightGuid = flightGuid;
            return this;
        }

        UnitedFlightInfoBuilder setFlightNumber(String flightNumber) {
            this.flightNumber = flightNumber;
            return this;
        }

        UnitedFlightInfoBuilder setNoseNumber(String noseNumber) {
            this.noseNumber = noseNumber;
            return this;
        }

        UnitedFlightInfoBuilder setOriginIata(String originIata) {
            this.originIata = originIata;
            return this;
        }

        UnitedFlightInfoBuilder setArrivalIata(String arrivalIata) {
            this.arrivalIata = arrivalIata;
            return this;
        }

        UnitedFlightInfoBuilder setDepartureTime(String departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        UnitedFlightInfoBuilder setSynthetic(boolean synthetic) {
            this.synthetic = synthetic;
            return this;
        }
    }
}
