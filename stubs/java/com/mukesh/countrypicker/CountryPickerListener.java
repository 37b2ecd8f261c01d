package com.mukesh.countrypicker;

/**
 * Stand-in for the country picker library's listener (the library is not served).
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
