package support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * this class is dedicated to contain all specification of a single country in single instance of this class
 *
 *
 */
public class SingleCountry implements Comparable<SingleCountry>,Parcelable {
	/**
	 * @category Needed by Parcelable interface to recreate instances from a Parcel
	 */
	public static final Parcelable.Creator<SingleCountry> CREATOR
    = new Parcelable.Creator<SingleCountry>() {
		public SingleCountry createFromParcel(Parcel in) {
				return new SingleCountry(in);
		}
		
		public SingleCountry[] newArray(int size) {
				return new SingleCountry[size];
		}
	};
	/*
	 * fields
	 */
	private String country_name;
	private String region_short;
	private int country_code;
	
	/**
	 * @category Constructor
	 */
	public SingleCountry(String country_name,String region_short,int country_code){
		this.country_name=country_name;
		this.region_short=region_short;
		this.country_code=country_code;
	}
	/**
	 * @category Needed by Parcelable interface to recreate instances from a Parcel
	 */
	public SingleCountry(Parcel in){
		country_name=in.readString();
		region_short=in.readString();
		country_code=in.readInt();
	}
	
	/**
	 * @category Comparable interface method implementation,the goal of this method is to compare two instance inc coming parameter' country names with each other
	 * @category for acheiving alphabetical listing approach and so retuns the result of comparison of two string 
	 */
	@Override
	public int compareTo(SingleCountry other) {
		return (this.country_name.compareTo(other.country_name));
	}
	/*
	 * class methods
	 */
	public String getRegion_short(){
		return region_short;
	}
	public String getCountry_name(){
		return country_name;
	}
	
	public int getCountryCode(){
		return country_code;
	}
	/*
	 * methods needed by Parcelable interface
	 */
	
	@Override
	public int describeContents() {		
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(country_name);
		dest.writeString(region_short);
		dest.writeInt(country_code);	
		
	}
	
	public void readFromParcel(Parcel source){
		country_name=source.readString();
		region_short=source.readString();
		country_code=source.readInt();	
		
	}
	/**
	 * @category a self implemented method in order to be helpful for filtering list of Singlecountry their instances
	 * @category matches the constraint against the country name or the country dialing code
	 */
	  public boolean contains(CharSequence constraint, Locale locale ){
	        
	        boolean contains = true;
	        String lowerCaseConstraint = ((String)constraint).toLowerCase(locale);
	        String temp = country_name.toLowerCase();
	        
	        if( !temp.contains( lowerCaseConstraint )){
	        	String temp_area_code=Integer.toString(country_code);
	        	if(!temp_area_code.contains(lowerCaseConstraint)){
	        		contains = false;
	        	}
	        }
	        return contains;
	    }

}
