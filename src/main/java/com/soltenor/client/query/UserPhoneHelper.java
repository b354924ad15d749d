/*
 * Reads the device's line number from TelephonyManager and normalizes it to E.164. Numbers without
 * a country code are read against the SIM's country as the default region.
 */
package com.soltenor.client.query;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class UserPhoneHelper {
    private static final String LOG_TAG = UserPhoneHelper.class.getCanonicalName();

    private PhoneNumberUtil phoneNumberUtil;

    private Context context;
    private TelephonyManager mTelephonyMgr;

    public UserPhoneHelper(Context c) {
        this.context = c;

        phoneNumberUtil = PhoneNumberUtil.getInstance();

        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the formatted (E164) phone number of the user,
     * or the SIM serial number if no line number is available
     */
    public String getFormattedPhoneNumber() {
        String phoneNumber = mTelephonyMgr.getLine1Number();
        // With no line number, the SIM serial is returned unformatted, so callers can get a string
        // here that is not a phone number.
        if (phoneNumber == null || phoneNumber.equals("")) {
            phoneNumber = mTelephonyMgr.getSimSerialNumber();
            return phoneNumber;
        }

        try {

            // A number without a leading + is read as a national number of the SIM's region.
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, getRegionCode());
            phoneNumber = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Log.e(LOG_TAG, "Phone number parse exception");
            // A parse failure gives an empty string, which differs from the serial fallback above.
            phoneNumber = "";
        }

        return phoneNumber;
    }

    /**
     * Returns the region code of the user
     */
    public String getRegionCode() {
        // Uppercasing with Locale.ENGLISH turns "it" into "IT" even under a Turkish default
        // locale, where i would become a dotted capital.
        return mTelephonyMgr.getSimCountryIso().toUpperCase(Locale.ENGLISH);
    }
}
