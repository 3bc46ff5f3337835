package com.pelvitia.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.util.Date;

/**
 * Contains helpful util functions
 */

public class Utils {

    /**
     * Computes a future time in milliseconds by adding the specified number of seconds to
     * the current time in milliseconds
     * @param seconds The number of seconds from now
     * @return The time in milliseconds
     */
    public static long futureMillis(int seconds) {

        // Uses 1000L so the multiplication is done in long, for example 3600 becomes 3,600,000 ms
        // added to now.
        return new Date().getTime() + (seconds * 1000L);

    }

    /**
     * Determines whether or not a time in milliseconds is in the future
     * @param millis The time to check against the current time in milliseconds
     * @return True if the specified time in milliseconds is in the future, false otherwise
     */
    public static boolean isInFuture(long millis) {

        // Strictly greater, so a time equal to now counts as not in the future.
        return (millis > new Date().getTime());

    }

    /**
     * Checks to see whether or not the user has an internet connection
     * @param context The activity context
     * @return True if the user has internet, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {

        // Counts a connection that is still being set up as available. With no active network it
        // returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting();

    }

    /**
     * Determines whether or not an email is in a valid format
     * @param email The email address
     * @return True if the email address is in a valid format, false otherwise
     */
    public static boolean isValidEmail(String email) {

        // A null argument throws from the matcher instead of returning false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    /**
     * Determines whether or not a string is a valid URL
     * @param value The URL to check
     * @return True if the URL is valid, false otherwise
     */
    public static boolean isValidUrl(String value) {

        return Patterns.WEB_URL.matcher(value).matches();

    }

    /**
     * Takes the "next" URL returned in paginated responses and strips everything up to and
     * including the host, as well as a leading slash
     * @param nextUrl The value returned in "next"
     * @return The URL normalized
     */
    public static String normalizeNextUrl(String nextUrl) {

        String newUrl = nextUrl;

        if (newUrl.contains("api.harvestly.example/")) {

            newUrl = newUrl.substring(newUrl.lastIndexOf("api.harvestly.example/") + 22);

        }

        // Removes only one leading slash, leaving a path that can be appended to the base URL.
        if (newUrl.startsWith("/")) {

            newUrl = newUrl.substring(1);

        }

        return newUrl;

    }

}
