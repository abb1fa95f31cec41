/*
 * Activity that lists the supported countries and returns the one the user taps, with the row
 * click handling done in CountryCodeAdapter. Each change to the search box feeds the whole current
 * text into the adapter's filter, which narrows the list.
 */
package com.mirarix.zbaboIM.gui.countrycodes;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.mirarix.zbaboIM.R;

import java.util.ArrayList;
import java.util.Locale;

import network.PhoneUtilities;

import support.SingleCountry;

public class CountryCodes extends Activity {

	ArrayList<SingleCountry> country_codes;
	EditText country_search_txt;
	
	CountryCodeAdapter adapter;
	
	Locale locale = Locale.ENGLISH;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_country_codes);
	    
	    country_codes = PhoneUtilities.getSupportedCountriesList();
	    
	    // The English locale is used to lowercase the query and is passed on to the
	    // SingleCountry.contains check.
	    adapter = new CountryCodeAdapter(this, R.layout.row_listview, country_codes, this.locale);
	    
	    ListView country_codes_listView = (ListView) findViewById(R.id.country_codes_listView);
	    country_codes_listView.setAdapter(adapter);
	    
	    country_search_txt = (EditText)findViewById(R.id.country_search_txt);
		country_search_txt.addTextChangedListener(new MyTextWatcher(adapter));
	}

	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	  }
	
	private class MyTextWatcher implements TextWatcher{
		  
		  Filter filter;
		  
		  public MyTextWatcher(CountryCodeAdapter adapter) {
			  // The filter is fetched once and reused; each filter call cancels any request not
			  // yet run, so only the latest text takes effect.
			  this.filter = adapter.getFilter();
		  }
		  
		  @Override
		  public void beforeTextChanged(CharSequence arg0, int arg1, 
				  int arg2, int arg3) {}

		  @Override
		  public void onTextChanged(CharSequence cs, int arg1, 
				  int arg2, int arg3) {

			  filter.filter(cs);
		  }   

		  @Override
		  public void afterTextChanged(Editable arg0) {}
	}
}
