/*
 * Backs a country picker list: each row shows a country's name and dialing code, a tap hands the
 * chosen SingleCountry back to the calling Activity as a result and finishes it, and a Filter
 * narrows the rows by a lowercased search string. Two private lists are kept. original is never
 * changed and is the source of every filter pass. items is what getView reads; it is replaced on
 * each published result, and the adapter's own list is then cleared and refilled to match.
 */
package com.mirarix.zbaboIM.gui.countrycodes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

import java.util.ArrayList;
import java.util.Locale;

import support.SingleCountry;

public class CountryCodeAdapter extends ArrayAdapter<SingleCountry> {
	
	private int layoutResourceId;
	private Context context;
	/**
	 * Full list, copied at construction; filtering always starts from it, so clearing the query
	 * brings back every country.
	 */
	private ArrayList<SingleCountry> original = null;
	/**
	 * Rows currently shown. getView indexes into this, so it must stay in step with the adapter's
	 * count, which publishResults keeps by refilling the adapter from it.
	 */
	private ArrayList<SingleCountry> items = null;
	private Locale locale = null;

	public CountryCodeAdapter(Context context, int layoutResourceId, ArrayList<SingleCountry> country_codes, Locale locale) {
		super(context, layoutResourceId, country_codes);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		original = new ArrayList<SingleCountry>(country_codes);
		items = new ArrayList<SingleCountry>(country_codes);
		this.locale = locale;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		CountryCodeHolder holder = null;

	    if(row == null)
	    {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new CountryCodeHolder();
	        holder.image = (ImageView)row.findViewById(R.id.imgIcon);
	        holder.title = (TextView)row.findViewById(R.id.txtTitle);
	        holder.last_row = (TextView)row.findViewById(R.id.lastRow);
	        holder.time_or_date = (TextView)row.findViewById(R.id.time_or_date);
	        
	    }
	    else
	    {
	        // A recycled row carries the holder stored by setTag below, so the view lookups are
	        // skipped.
	        holder = (CountryCodeHolder)row.getTag();
	    }
	    
	    final SingleCountry countryCode = items.get(position);
	    if (countryCode != null) {
	    	
	    	holder.image.setImageResource(R.drawable.world);
	    	holder.title.setText(countryCode.getCountry_name());
	    	
	    	// Shows the numeric code with a plus sign, e.g. 44 becomes +44; the fourth text view
	    	// is blanked so a recycled row shows nothing there.
	    	holder.last_row.setText(String.format("+%d", countryCode.getCountryCode()));
	    	holder.time_or_date.setText("");
	    	
	    	row.setTag(holder);
	    	
	    	row.setFocusable(true);
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context must be an Activity, normally one started for a result; it
					// receives the country under the extra key country_code with RESULT_OK, then
					// closes.
					Activity activity = (Activity)context;
					
					Intent returnIntent = new Intent();
			    	returnIntent.putExtra("country_code", countryCode);
			    	activity.setResult(Activity.RESULT_OK, returnIntent);
			    	activity.finish();
				}
			});
	    }
	    
	    return row;
	}
	
	  @Override
	  public Filter getFilter() {
	    Filter countryFilter = new Filter() {
	      @SuppressWarnings("unchecked")
	      @Override
	      protected void publishResults(CharSequence constraint, FilterResults results) {
	        // Runs on the UI thread after performFiltering finishes; the result list becomes items
	        // and the adapter's list is rebuilt in the same order.
	        items = (ArrayList<SingleCountry>) results.values; // has the filtered values
	        clear();  // clear the current values from the adapter
	        int count = items.size();
	        
	        for(int i=0; i<count; i++) {
	        	final SingleCountry countryCode = items.get(i);
	        	add(countryCode);
	        }
	      }
	      
	      @Override
	      protected FilterResults performFiltering(CharSequence constraint) {
	        FilterResults results = new FilterResults();  // Holds the filtered results
	        
	        // The query is lowercased with the adapter's locale, and that same locale goes to
	        // SingleCountry.contains, which decides each match. An empty query returns a fresh
	        // copy of the full list.
	        String search_str = constraint.toString().toLowerCase(locale);
	        if(search_str == null || search_str.length() == 0) {
	        	
	          ArrayList<SingleCountry> fList = new ArrayList<SingleCountry>(original);
	          results.values = fList;
	          results.count = fList.size();
	        }else {
	        	
	        	ArrayList<SingleCountry> fList = new ArrayList<SingleCountry>(original);
	        	
	          ArrayList<SingleCountry> nlist = new ArrayList<SingleCountry>();
	          int count = fList.size();
	          for(int i=0; i<count; i++) {
	        	  SingleCountry countryCode = fList.get(i);
	        	  if(countryCode.contains(search_str, locale)) {
	        		  nlist.add(countryCode);
	        	  }
	          }
	          results.values = nlist;
	          results.count = nlist.size();
	        }
	        
	        return results;
	      }
	    };

	    return countryFilter;
	  }
	  
	  static class CountryCodeHolder
		{
			private ImageView image;
			private TextView title;
			private TextView last_row;
			private TextView time_or_date;
		}

}
