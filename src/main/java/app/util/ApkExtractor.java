/*
 * Stores a context and a path given at construction; isReady returns true regardless of either
 * value.
 */
package app.util;

import android.content.Context;

import com.Laddd.PrefixStripper;

public class ApkExtractor {

    private static final String TAG = PrefixStripper.strip("ahEJHrCDexExtractor", 7);

    private Context context;

    private String path;

    public ApkExtractor(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public boolean isReady() {
        return true;
    }

}
