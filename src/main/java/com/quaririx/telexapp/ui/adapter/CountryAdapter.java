/*
 * Lists countries as rows of "+code" and name, narrowed by a case-insensitive substring match on
 * the name. The three-argument constructor keeps the caller's list as the filter source and a copy
 * as the displayed list. getItem and getCount read only that displayed list, which CountryFilter
 * replaces after each filtering pass.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.entity.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country> {

    /**
     * Held by reference, so each filter pass starts from the current content of the caller's list.
     */
    private List<Country> originList;
    private List<Country> filteredList;
    private Filter filter;

    public CountryAdapter(Context context, int stateCodeView) {
        super(context, stateCodeView);
    }

    public CountryAdapter(Context context, int stateCodeView, List<Country> list) {
        super(context, stateCodeView, list);
        originList = list;
        filteredList = new ArrayList<Country>(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows always come from R.layout.state_code_view; the layout id passed to the
            // constructor is not used here.
            v = vi.inflate(R.layout.state_code_view, null);
        }
        Country country = getItem(position);
        if (country != null) {
            TextView code = (TextView) v.findViewById(R.id.code);
            TextView countryName = (TextView) v.findViewById(R.id.country);

            // A country whose getCode() is 44 shows as "+44".
            code.setText("+" + country.getCode());
            countryName.setText(country.getName());
        }
        return v;
    }

    @Override
    public Country getItem(int position) {
        // Positions index the filtered list rather than ArrayAdapter's storage, so they follow the
        // current filter.
        return filteredList.get(position);
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CountryFilter();
        }
        return filter;
    }

    private class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults res = new FilterResults();
            List<Country> newValue;
            if (charSequence != null && charSequence.length() != 0) {
                // For example, "ger" lowercased matches both "Germany" and "Niger", because the
                // match is a plain substring test.
                String con = charSequence.toString().toLowerCase(Locale.getDefault());
                newValue = new ArrayList<Country>();
                for (Country country : originList) {
                    String name = country.getName().toLowerCase(Locale.getDefault());
                    if (name.contains(con)) {
                        newValue.add(country);
                    }
                }
            } else {
                // A null or empty query yields a copy of the whole list, so the result never
                // aliases originList.
                newValue = new ArrayList<Country>(originList);
            }
            res.values = newValue;
            res.count = newValue.size();
            return res;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread, so the list reference is replaced and the views are redrawn
            // in a single step.
            filteredList = (List<Country>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
