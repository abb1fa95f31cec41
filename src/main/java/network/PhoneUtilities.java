package network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import support.SingleCountry;

/**
 * this class is designed to provide useful methods to working with phone numbers and it's functionality 
 * is mainly based on libphonenumber api.
 *
 */
public final class PhoneUtilities {
	/**
	 * finds and returns country ISO, name and dialing code of user based on network country information
	 */
	public static Map<String,String> getCountryDialingCodeAndName(Context ctx){	
		TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);		
		String countryISO= tel.getNetworkCountryIso().toUpperCase();		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Locale loc = new Locale("", countryISO);
		String country_name=loc.getDisplayCountry();	
		int country_code=phoneUtil.getCountryCodeForRegion(countryISO);
		Map<String,String> data=new HashMap<String,String> ();		
		data.put("countryISO", countryISO);
		data.put("countryName", country_name);
		data.put("countryCode", Integer.toString(country_code));
		return data;
	}
	/**
	 * returns all supported countries by libphonenumber api which is Google SDK for phone number manipulations and support
	 */
	public static ArrayList<SingleCountry> getSupportedCountriesList(){
		ArrayList<SingleCountry> country_list =new ArrayList<SingleCountry>();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Set<String> regions_list =phoneUtil.getSupportedRegions();
		Iterator<String> general_region_iterator=regions_list.iterator();
		String single_region;
		String country_name;
		int regionCode;
		while(general_region_iterator.hasNext()){
			single_region=general_region_iterator.next(); 
			regionCode=phoneUtil.getCountryCodeForRegion(single_region);
			Locale loc = new Locale("", single_region);
			country_name=loc.getDisplayCountry();
			country_list.add(new SingleCountry(country_name,single_region,regionCode));
		}		
		Collections.sort(country_list);	
		return country_list;
		
	}
	/**
	 * this methods aim is to check validation of phone number presented to it based on it's validation rules in that specific
	 * country which is concatenated with phone number number, it is bases on libphonenumber SDK
	 */
	public static boolean checkPhoneNumberValidation(String phone_number,String countryISO ){		
		boolean status=false;
		 if(phone_number.length()>=2&&countryISO.length()>=2){
		 PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();		
		 Phonenumber.PhoneNumber phNumberProto;
		 try {
			phNumberProto = phoneUtil.parse(phone_number, countryISO.toUpperCase());
			status=phoneUtil.isValidNumber(phNumberProto);
		 } catch (NumberParseException e) {
			status=false;
		}
	  }
		
		return status;
	}

}
