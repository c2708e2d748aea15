/*
 * Lets the user pick a country from lines the caller passes in the "codes" string-list extra, with
 * a search field that filters the list as the user types. The chosen country's code and short name
 * go back to the caller as the activity result. fillCountryList must run before the adapter is
 * built in init, since it creates the countries list. Typing drives the adapter's filter, and
 * clicks read items back from that same adapter.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.entity.Country;
import com.quaririx.telexapp.ui.adapter.CountryAdapter;

import java.util.ArrayList;
import java.util.List;

public class StateCodesActivity extends ActionBarActivity implements OnItemClickListener, TextWatcher {
	public final static String CODE = "code";
	public final static String SHORT_NAME = "short_name";

	private ArrayList<Country> countries;
	private ListView codeList;
	private TextView searchEdit;
	private ArrayAdapter<Country> arrayAdapter;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_codes);
		actionBar = getSupportActionBar();
		codeList = (ListView) findViewById(R.id.codeList);
		searchEdit = (TextView) findViewById(R.id.search);
		init();
	}

	private void init() {
		fillCountryList();
		arrayAdapter = new CountryAdapter(this, R.layout.state_codes, countries);
		codeList.setAdapter(arrayAdapter);
		codeList.setOnItemClickListener(this);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The keyboard starts hidden so the list is visible until the user taps the search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		searchEdit.addTextChangedListener(this);
	}

	private void fillCountryList() {
		Intent intent = getIntent();

		// The extra must be present, and each line needs at least two spaces. The code runs up to
		// the first space, the name is everything after the second space, and the short name lies
		// between them. For "55 BR Brazil Federal", the code is "55", the short name "BR" and the
		// name is "Brazil Federal". A line with fewer spaces makes indexOf return -1, and
		// substring then throws.
		List<String> codes = intent.getStringArrayListExtra("codes");
		countries = new ArrayList<Country>(codes.size());
		for (String countryLine : codes) {
			Country country = new Country();
			int firstSpaceIndex = countryLine.indexOf(" ");
			String code = countryLine.substring(0, firstSpaceIndex);
			int secondSpaceIndex = countryLine.indexOf(" ", firstSpaceIndex + 1);
			String shortName = countryLine.substring(firstSpaceIndex + 1, secondSpaceIndex);
			String name = countryLine.substring(secondSpaceIndex + 1);
			country.setCode(code);
			country.setName(name);
			country.setShortName(shortName);
			countries.add(country);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Position indexes the adapter's current, possibly filtered items, not the original
		// countries list, so the country is read from the adapter.
		Country country = arrayAdapter.getItem(position);
		intent.putExtra(CODE, country.getCode());
        intent.putExtra(SHORT_NAME, country.getShortName());
		// The caller reads the CODE and SHORT_NAME extras only together with RESULT_OK. Leaving by
		// back or up gives no such data.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit re-filters with the whole current search text, which is why the other two
		// watcher hooks stay empty.
		arrayAdapter.getFilter().filter(s.toString());
	}

}
