/*
 * Holds one geocoding suggestion for the reservation screens: an Android Address plus the
 * identifier the suggestion service gave it. The Address is kept by reference, so fields that
 * GisRoutingParseLocation.getResult later sets on it show up through these getters without
 * building a new object.
 */
package info.jalvorix.servigestion.smart.cg.ui.reserva;

import android.location.Address;

import java.util.Locale;

public class GeoSearchResult {
    /**
     * Shared with the caller that built it; getters read it live rather than from copied values.
     */
    private final Address address;
    private String urlAutocompletado;
    private final String identificador;

    /**
     * Constructor
     * @param address Address
     * @param identificador String
     */
    public GeoSearchResult(Address address, String identificador) {
        this.address = address;
        this.identificador = identificador;
    }
    // Crea un resultado con una dirección vacía para el locale indicado
    public GeoSearchResult(GeoSearchResult gsr,Locale locale, String identificador){
        this.identificador = identificador;

        address = new Address(locale);
    }
    public Address getAddress() {
        return address;
    }
    public String getAddress(boolean separadoPorSaltoLinea) {
        String texto = address.getAddressLine(0);
        for(int i=1;i <= address.getMaxAddressLineIndex();i++){
            texto += (separadoPorSaltoLinea?"\n":", ") + address.getAddressLine(i);
        }
        return texto;
    }

    public String getId() {
        return identificador;
    }
    public String getUrlAutocompletado(){
        return urlAutocompletado;
    }

    @Override
    public String toString() {
        String addrStr = "";
        if (address.getFeatureName() != null) {
            addrStr += address.getFeatureName() + ", ";
        }
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addrStr += address.getAddressLine(i);
        }
        return addrStr;
    }

    public String getPostalCode() {
        return address.getPostalCode();
    }

    public String getLocalityCode() {
        return "";
    }

    public String getLocality() {
        return address.getLocality();
    }

    public String getSubAdminAreaCode() {
        return "";
    }

    public String getSubAdminArea() {
        return address.getSubAdminArea();
    }

    public String getCountryCode() {
        return address.getCountryCode();
    }

    public String getCountryName() {
        return address.getCountryName();
    }

    /**
     * Boxed so callers receive a Double; 0.0 is returned only when no Address is held, and
     * suggestions from getLocationName start at 0.0 until getResult fills them.
     */
    public Double getLatitude() {
        return address == null ? 0.0 : address.getLatitude();
    }
    public Double getLongitude() {
        return address == null ? 0.0 : address.getLongitude();
    }
}
