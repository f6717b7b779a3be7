/*
 * Turns a JSON region description into an advertising beacon through the AltBeacon library.
 * Callers can first ask checkTransmissionSupported whether the device can advertise, then call
 * Init, which reads the JSON, fills in a default tx power, picks a parser layout by beacon type
 * and stores a new transmitter and beacon in the two fields. transmit then starts or stops
 * advertising with that stored pair. Init reports each input error it catches by returning false
 * instead of throwing.
 */
package com.zalnobex.ibeacon;

import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import java.net.MalformedURLException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServer extends PluginBase {

    /**
     * Replaced on each Init that reaches one of the three supported types, after the previous one
     * is stopped. transmit uses it without a null check.
     */
    private BeaconTransmitter transmitter;
    /**
     * Built in the same Init branch as transmitter, so its identifiers follow that branch's parser
     * layout.
     */
    private Beacon beacon;

    // Check that the device supports to transmit/broadcast
    public boolean checkTransmissionSupported(boolean showLog) 
    {
        // Asks the library about the current activity's device. The int code decides both the log
        // message and the return value.
        int result = BeaconTransmitter.
                checkTransmissionSupported(getActivity());

            // Only the log text depends on the case. A code not listed here falls to default,
            // where it gets no message and is treated as unsupported.
            switch (result) {
                case BeaconTransmitter.SUPPORTED:
                    if(showLog)
                        Log.i("UNITY_BEACON", "Transmission supported.");                
                    break;

                case BeaconTransmitter.NOT_SUPPORTED_BLE:
                    if(showLog)
                        Log.w("UNITY_BEACON", "Transmission not supported: Device does not support Bluetooth Low Energy");
                    break;

                case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER:
                    if(showLog)
                        Log.w("UNITY_BEACON", "Transmission not supported: Bluetooth is turned off or device does not support transmitting as a beacon");
                    break;

                case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS:
                    if(showLog)
                        Log.w("UNITY_BEACON", "Transmission not supported: Device does not support transmitting as a beacon");
                    break;

                case BeaconTransmitter.NOT_SUPPORTED_MIN_SDK:
                    if(showLog)
                        Log.w("UNITY_BEACON", "Transmission not supported: Min SDK not met; Android 5.0 or higher required");
                    break;

                default:
                    break;
            }   

            // True only for SUPPORTED. Every other code, including any the switch does not name,
            // yields false.
            if(result == BeaconTransmitter.SUPPORTED)
                return true;

            return false;     
    }

    // Init a beacon from the region JSON
    public boolean Init(String jsonData, boolean showLog) 
    {
        // The manufacturer id is set only on type 1 beacons. Types 2 and 3 are built without it.
        int iBeaconManufacturer = 0x004C;
        int type=0;
        String name = "";        
        int power=0;
        int mode = 0;
        int txPower = 0;
        JSONObject beaconData;

        String UUID="";        
        int major = 0;
        int minor = 0;

        String instance="";
        String namespace="";

        init(showLog);        

        // Nothing here resets verbose library logging when a later call passes false.
        if (showLog)
            LogManager.setLogger(Loggers.verboseLogger());                   

        try
        {                    
            // All five top-level keys are required. A missing or mistyped one throws
            // JSONException, and the method returns false with an error log whatever showLog is.
            JSONObject json = new JSONObject(jsonData);           

            beaconData = json.getJSONObject("_beacon");                        
            name = json.getString("_regionName");
            power = json.getInt("_powerLevel");                                
            mode = json.getInt("_mode");                        
            txPower = json.getInt("_txPower");            
        }        
        catch (JSONException e)
        {
            Log.e("UNITY_BEACON", e.toString());
            return false;
        }

        // If no tx power is given, pick a default from the power level
        if(txPower == 0)
        {
            // Example: power equal to ADVERTISE_TX_POWER_MEDIUM gives txPower = -66. A power value
            // that matches none of the four constants leaves txPower at 0.
            switch(power) {
                case AdvertiseSettings.ADVERTISE_TX_POWER_HIGH:
                txPower = -56;
                break;
                
                case AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM:
                txPower = -66;
                break;
                
                case AdvertiseSettings.ADVERTISE_TX_POWER_LOW:
                txPower = -75;
                break;
                
                case AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW:
                txPower = -85;
                break;
            }
        }

        try {                
            // _type selects the layout. Type 1 needs a UUID, a major and a minor. Type 2 needs a
            // namespace, read from _UUID, and an instance. Type 3 reads a URL from _UUID.
            type = beaconData.getInt("_type");

            switch(type)
            {                           
                case 1:                                        

                    UUID = beaconData.getString("_UUID");
                    major = beaconData.getInt("_major");                                    

                    // Zero is rejected here for major, and below for minor. Returning at either
                    // point leaves any earlier transmitter and beacon as they were, still
                    // advertising if they had been started.
                    if(major == 0)
                    {
                        if (logging)
                            Log.e("UNITY_BEACON", "Major value different than 0 is necessary.");
                
                        return false;
                    }
                    
                    minor = beaconData.getInt("_minor");

                    if(minor == 0)
                    {
                        if (logging)
                            Log.e("UNITY_BEACON", "Minor value different than 0 is necessary.");
                
                        return false;
                    }
                    
                    BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");                    

                    // The old transmitter is stopped before its reference is dropped. Without this
                    // it would keep advertising, because transmit can only reach the newest one.
                    if (transmitter != null)
                        transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), beaconParser);
                    beacon = new Beacon.Builder()
                            .setId1(UUID)
                            .setId2(Integer.toString(major))
                            .setId3(Integer.toString(minor))
                            .setManufacturer(iBeaconManufacturer)
                            .setTxPower(txPower)
                            .build();                    
                    
                    break;
                case 2:                                        

                    namespace = beaconData.getString("_UUID");                    
                    instance=beaconData.getString("_instance");

                    // Only an empty instance is rejected. The namespace goes to the builder
                    // exactly as read.
                    if(instance.length() == 0)
                    {
                        if (logging)
                            Log.e("UNITY_BEACON", "Instance is necessary.");
                
                        return false;
                    }
                    
                    beaconParser = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");                    

                    if (transmitter != null)
                        transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), beaconParser);
                    beacon = new Beacon.Builder()
                            .setId1(namespace)
                            .setId2(instance)                            
                            .setTxPower(txPower)
                            .build();                    
                    
                    break;
                case 3:                                        
                                        
                    String url = beaconData.getString("_UUID");
                    // compress may throw MalformedURLException for a URL it cannot encode. The
                    // catch below handles it, so this returns false before any transmitter is
                    // touched.
                    byte[] urlBytes = UrlBeaconUrlCompressor.compress(url);
                    beaconParser = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v");

                    if (transmitter != null)
                        transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), beaconParser);
                    beacon = new Beacon.Builder()
                            .setId1(byteArrayToString(urlBytes))                            
                            .setTxPower(txPower)
                            .build();                    
                    
                    break;                
                // An unknown type fails before the stored transmitter is stopped or replaced.
                default:
                    if (logging)
                        Log.e("UNITY_BEACON", "The Beacon type of Region " + name + " is not supported.");
                
                    return false;                    
            }

            // mode and power are passed through exactly as read from the JSON. power also chose
            // the tx power default above, so one input sets both the radio level and the
            // advertised calibration value when _txPower is 0.
            transmitter.setAdvertiseMode(mode);
            transmitter.setAdvertiseTxPowerLevel(power);

            return true;
        }
        catch(IllegalArgumentException | MalformedURLException e)
        {
            if (logging)
                Log.e("UNITY_BEACON", "Region " + name + " is broken: " + e);
                
            return false;
        }
        catch (JSONException e)
        {
            Log.e("UNITY_BEACON", e.toString());
            return false;
        }             
    }

    // Transmit/Stop the beacon
    public void transmit(boolean enable)
    {
        // transmitter and beacon stay null until an Init call succeeds, so calling this earlier
        // throws a NullPointerException. A later Init stops the previous transmitter before it
        // replaces it.
        if (enable)
            transmitter.startAdvertising(beacon);
        else
            transmitter.stopAdvertising();
    }
}
