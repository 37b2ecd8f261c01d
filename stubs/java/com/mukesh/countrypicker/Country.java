package com.mukesh.countrypicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the country picker library's Country (the library is not served): the countries
 * are the ones the platform knows, java.util.Locale's ISO 3166 codes, named in the default locale.
 */
public class Country {
    /**
     * No dial code or flag is held, unlike the library's Country, which also has getDialCode and
     * getFlag.
     */
    private final String code;

    Country(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return new Locale("", code).getDisplayCountry();
    }

    /** Every known country, sorted by name. */
    static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code));
        }
        Collections.sort(countries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return countries;
    }

    /** The country with this two-letter ISO code (any case), or null. */
    public static Country getCountryByISO(String iso) {
        for (String code : Locale.getISOCountries()) {
            if (code.equalsIgnoreCase(iso)) {
                return new Country(code);
            }
        }
        return null;
    }

    /** The country with this name, in the default locale or in English (any case), or null. */
    public static Country getCountryByName(String name) {
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            if (locale.getDisplayCountry().equalsIgnoreCase(name)
                    || locale.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return new Country(code);
            }
        }
        return null;
    }
}
