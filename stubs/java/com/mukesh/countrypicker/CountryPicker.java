package com.mukesh.countrypicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * Stand-in for the country picker library's dialog (the library is not served): a titled list of
 * the countries java.util.Locale knows; a tap reports the country's name and ISO code and closes
 * the dialog. The platform knows no dialling codes or flags, so those are passed as "" and 0.
 */
public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Country> countries = Country.getAllCountries();
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        // A bare AlertDialog list of names, without the search field and flag icons of the
        // library's picker.
        return new AlertDialog.Builder(requireContext(), getTheme())
                .setTitle(requireArguments().getString("dialogTitle"))
                .setItems(names, (dialog, which) -> {
                    Country country = countries.get(which);
                    if (listener != null) {
                        listener.onSelectCountry(country.getName(), country.getCode(), "", 0);
                    }
                })
                .create();
    }
}
