package photo.filter.presets;

import com.zomato.photofilters.SampleFilters;
import com.zomato.photofilters.imageprocessors.Filter;

/**
 * Stand-in for the photo filter library's presets under the package the app names (the library is
 * not served): the five sample filters, in the order the app lists them.
 */
public final class PresetFilters {

    private PresetFilters() {
    }

    public static Filter firstPreset() {
        return SampleFilters.getStarLitFilter();
    }

    public static Filter secondPreset() {
        return SampleFilters.getBlueMessFilter();
    }

    public static Filter thirdPreset() {
        return SampleFilters.getAweStruckVibeFilter();
    }

    public static Filter fourthPreset() {
        return SampleFilters.getLimeStutterFilter();
    }

    public static Filter fifthPreset() {
        return SampleFilters.getNightWhisperFilter();
    }
}
