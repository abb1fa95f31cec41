/*
 * Takes a one-time snapshot of device and SIM details from a TelephonyManager in the constructor;
 * the getters only return the stored values and never query again. The device name comes from
 * Build constants, and the manufacturer is joined to the model unless the model already starts
 * with it. TelephonyManager getters can return null, for example with no SIM, and the identifier
 * calls need the phone-state permission, so stored values may be null and construction may throw
 * SecurityException.
 */
package com.mirarix.zbaboIM.phonetools;

import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneInfo {
    private String device_id;
    private String device_name;
    private String device_phone_number;
    private String sim_serial;
    private String country_iso;
    private String sim_operator;
    private String sim_operator_name;
    private String network_operator;
    private String network_name;
    private String subscriber_id;
    private String software_version;

    public PhoneInfo(TelephonyManager telephony_manager) {
        device_name = loadDeviceName();
        device_id = loadDeviceID(telephony_manager);
        device_phone_number = loadDevicePhoneNumber(telephony_manager);
        country_iso = telephony_manager.getSimCountryIso();
        sim_operator = telephony_manager.getSimOperator();
        sim_operator_name = telephony_manager.getSimOperatorName();
        network_operator = telephony_manager.getNetworkOperator();
        network_name = telephony_manager.getNetworkOperatorName();
        sim_serial = telephony_manager.getSimSerialNumber();
        subscriber_id = telephony_manager.getSubscriberId();
        software_version = telephony_manager.getDeviceSoftwareVersion();
    }

    /**
     * With manufacturer "abc" and model "abc Z9" the result is "Abc Z9", and with model "Z9" it is
     * also "Abc Z9". The prefix test is case-sensitive, so manufacturer "ABC" with model "abc Z9"
     * gives "ABC abc Z9".
     */
    private String loadDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private String loadDeviceID(TelephonyManager telephony_manager) {
        return telephony_manager.getDeviceId();
    }

    private String loadDevicePhoneNumber(TelephonyManager telephony_manager) {
        return telephony_manager.getLine1Number();
    }

    /**
     * Null or empty input gives "". Only the first character can change, so "x1" becomes "X1"
     * while "Xy" is returned as is.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public String getDeviceName () {
        return device_name;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getDevice_phone_number() {
        return device_phone_number;
    }

    public String getCountryISO() {
        return country_iso;
    }

    public String getSimOperator() {
        return sim_operator;
    }

    public String getSimOperatorName() {
        return sim_operator_name;
    }


    public String getNetworkOperator() {
        return network_operator;
    }

    public String getNetworkName() {
        return network_name;
    }

    public String getSimSerial() {
        return sim_serial;
    }

    public String getSubscriberId() {
        return subscriber_id;
    }

    public String getSoftwareVersion() {
        return software_version;
    }

}
