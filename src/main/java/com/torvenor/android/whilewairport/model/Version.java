/*
 * Holds the metadata for one version of the airport and airline tables: one update string per
 * table, a record count per table and a version string, each with a getter and setter. Two
 * instances are equal when all five fields match, and hashCode mixes the same five fields so that
 * equal objects always hash alike.
 */
package com.torvenor.android.whilewairport.model;

public class Version {
    private String airport_table_update;
    private String airline_table_update;
    private int num_airports;
    private int num_airlines;
    private String version;

    public String getAirport_table_update() {
        return airport_table_update;
    }

    public void setAirport_table_update(String airport_table_update) {
        this.airport_table_update = airport_table_update;
    }

    public String getAirline_table_update() {
        return airline_table_update;
    }

    public void setAirline_table_update(String airline_table_update) {
        this.airline_table_update = airline_table_update;
    }

    public int getNum_airports() {
        return num_airports;
    }

    public void setNum_airports(int num_airports) {
        this.num_airports = num_airports;
    }

    public int getNum_airlines() {
        return num_airlines;
    }

    public void setNum_airlines(int num_airlines) {
        this.num_airlines = num_airlines;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Folds the fields in a fixed order, multiplying by 31 each time, and a null string adds 0;
     * for example, with every string null and both counts 0, the result is 1 multiplied by 31 five
     * times, which is 28629151.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((airline_table_update == null) ? 0 : airline_table_update
                        .hashCode());
        result = prime
                * result
                + ((airport_table_update == null) ? 0 : airport_table_update
                        .hashCode());
        result = prime * result + num_airlines;
        result = prime * result + num_airports;
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass is never equal to a
     * Version. Two null strings count as equal, and the fields compared are the same five that
     * hashCode uses.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Version other = (Version) obj;
        if (airline_table_update == null) {
            if (other.airline_table_update != null)
                return false;
        } else if (!airline_table_update.equals(other.airline_table_update))
            return false;
        if (airport_table_update == null) {
            if (other.airport_table_update != null)
                return false;
        } else if (!airport_table_update.equals(other.airport_table_update))
            return false;
        if (num_airlines != other.num_airlines)
            return false;
        if (num_airports != other.num_airports)
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        return true;
    }        
}
