package com.alrefen.imcreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Support functions/constants are entered here
 *
 */
public class SupportUtilities {

    //Version, Dimensions, Screen density etc.
    public static final String TAG = "IMCReader.Supp";

    public static final int MESSAGE_PURCHASE_ERROR          = 1;
    public static final int MESSAGE_PURCHASE_ALREADY_OWN    = 2;
    public static final int MESSAGE_SERVER_ERROR            = 3;
    public static final int MESSAGE_INTERNET_ERROR          = 4;
    public static final int MESSAGE_INSUFFICIENT_SPACE      = 5;
    public static final int MESSAGE_DOWNLOAD_ERROR          = 6;
    public static final int MESSAGE_INCORRECT_VERSION       = 7;

    public static final int MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY = 22; // Handled differently so give it a unique int

    private static final String HASH_ALGORITHM = "HmacSHA256";

    public static void showCloseAlertDialog(Context context, int errorMessageType){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.create();

        alert.setTitle("Error");
        switch (errorMessageType){
            case MESSAGE_PURCHASE_ERROR:
                alert.setMessage("There was a problem trying to complete your purchase. Please try again later.");
                break;
            case MESSAGE_PURCHASE_ALREADY_OWN:
                alert.setMessage("You already own this product, please click 'Restore Purchases' from the options menu to restore previously bought issues.");
                break;
            case MESSAGE_SERVER_ERROR:
                alert.setMessage("The purchase of this product could not be verified by our servers. Please try again later.");
                break;
            case MESSAGE_INTERNET_ERROR:
                alert.setMessage("There is a problem connecting to the internet. Please try again later.");
                break;
            case MESSAGE_INSUFFICIENT_SPACE:
                alert.setMessage("There is insufficient space on the device. Please free some space and try again.");
                break;
            case MESSAGE_DOWNLOAD_ERROR:
                alert.setMessage("There was a problem with the download. Please try again later.");
                break;
            case MESSAGE_INCORRECT_VERSION:
                alert.setMessage("You must upgrade to the latest version of the app to read this issue.");
                break;
            case MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY:
                alert.setMessage("You already own this product. It has been added to your issues.");
                break;
            // Unknown codes show the purchase error text.
            default:
                alert.setMessage("There was a problem trying to complete your purchase. Please try again later.");
        }

        // The null listener makes the button only close the dialog.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (android.content.DialogInterface.OnClickListener) null);
        alert.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        if(context == null){
            return false;
        }

        ConnectivityManager conectivtyManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conectivtyManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public static boolean isTablet(Context _context){
        // Large and xlarge screens both pass because the size bits are compared with >=.
        return ((_context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isLandscape(Context _context){
        if (_context != null) {
            if (_context.getResources() != null) {
                return (_context.getResources().getConfiguration() != null && _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        return false;
    }

    public static boolean isHighDensity(Context _context){
        if (_context.getResources() != null){
            if(_context.getResources().getDisplayMetrics() != null) {
                // True only above a density of 1.0, so mdpi screens give false.
                return (_context.getResources().getDisplayMetrics().density > 1.f);
            }
        }
        return false;
    }

    public static int isScreenWidth(Context _context){
        if (_context != null) {
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point dimensionSize = new Point();

            display.getSize(dimensionSize);
            return dimensionSize.x;
        }
        return 0;
    }

    public static int isScreenHeight(Context _context){
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point dimensionSize = new Point();
        display.getSize(dimensionSize);
        return dimensionSize.y;
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getNumCores() {
        // Each cpu0, cpu1 ... entry counts as one core; a failure such as a null listing from an
        // unreadable folder falls back to 1.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            });
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    /**
     * Given a view group this goes through all of the elements recursively to find elements with the correct tag, I couldn't
     * see a fast way to use the Android API to find by tag
     * @param root     top level view to find elements on
     * @param tag      tag value to match
     * @return list of matching elements
     */
    public static ArrayList<SoftReference<View>> findViewsByTag(ViewGroup root, int tag) {
        ArrayList<SoftReference<View>> outViews = new ArrayList<SoftReference<View>>();

        // look for tagged elements
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Matches in a child group are added before the child itself is checked, so nested
                // results come first.
                outViews.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            // The tag is compared with equals against a boxed Integer, so only an Integer tag of
            // the same value matches; a String such as "5" never does.
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                // Soft references let the views be garbage collected while the list is still held,
                // so callers must check each entry for null.
                outViews.add((new SoftReference<View>(child)));
            }
        }

        return outViews;
    }

    /**
     * Function for converting milliseconds time to a hours/minutes/seconds string for display in app
     * in the hh:mm:ss or mm:ss format
     *
     * @param milliseconds milliseconds to convert
     * @return String time
     */
    public static String getTimeFromMilliseconds(final int milliseconds) {
        // Integer division keeps each unit to its own range; for 3725000 ms this gives 5 seconds,
        // 2 minutes and 1 hour, shown as "01:02:05".
        long seconds = milliseconds / 1000 % 60;
        long minutes = milliseconds / (60 * 1000) % 60;
        // Hours wrap at 24, so a full day or more loses the days; with no hours the shorter mm:ss
        // form is used.
        long hours = milliseconds / (60 * 60 * 1000) % 24;

        if(hours > 0){
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Function for checking that a version number such as "2.6.8.5" is validated against another e.g
     * "3.4.7.9"
     * @param currentVersion e.g. 4.4.2
     * @param testedVersion e.g 4.4.1
     * @return true if currentVersion is >= testedVersion, false if currentVersion is less than testedVersion
     */
    public static boolean checkForValidClientVersion(String[] currentVersion, String[] testedVersion){
        android.util.Log.i(TAG, "Checking app " + TextUtils.join("\u2022", currentVersion) +
                " against issue " + TextUtils.join("\u2022", testedVersion));
        int type = 0;
        int currentVersionId = 0;
        int testedVersionId = 0;

        // app version
        if(currentVersion.length > type) {
            currentVersionId = Integer.parseInt(currentVersion[type]);
        }
        if(testedVersion.length > type) {
            testedVersionId = Integer.parseInt(testedVersion[type]);
        }
        // For 4.4.2 against 4.4.1 the first two parts are equal and the third decides, giving
        // true.
        if(currentVersionId > testedVersionId){
            //app version is newer
            return true;
        } else if (currentVersionId < testedVersionId) {
            // app version is older
            return false;
        }
        type ++;

        currentVersionId = 0;
        testedVersionId = 0;

        // minor version
        if(currentVersion.length > type) {
            currentVersionId = Integer.parseInt(currentVersion[type]);
        }
        if(testedVersion.length > type) {
            testedVersionId = Integer.parseInt(testedVersion[type]);
        }
        if(currentVersionId > testedVersionId){
            //app version is newer
            return true;
        } else if (currentVersionId < testedVersionId) {
            // app version is older
            return false;
        }
        type ++;

        currentVersionId = 0;
        testedVersionId = 0;

        // update version
        if(currentVersion.length > type) {
            currentVersionId = Integer.parseInt(currentVersion[type]);
        }
        if(testedVersion.length > type) {
            testedVersionId = Integer.parseInt(testedVersion[type]);
        }
        if(currentVersionId > testedVersionId){
            //app version is newer
            return true;
        } else if (currentVersionId < testedVersionId) {
            // app version is older
            return false;
        }
        type ++;

        currentVersionId = 0;
        testedVersionId = 0;

        // build version
        if(currentVersion.length > type) {
            currentVersionId = Integer.parseInt(currentVersion[type]);
        }
        if(testedVersion.length > type) {
            testedVersionId = Integer.parseInt(testedVersion[type]);
        }
        // Only the last part uses >=, so two equal versions return true; every earlier part
        // returns only when the values differ.
        if(currentVersionId >= testedVersionId){
            //app version is newer
            return true;
        } else {
            // app version is older
            return false;
        }
    }

    /**
     * Generate a value suitable for use in View.setId(). This value will not collide with ID values generated at build time by aapt for R.id
     ** @return a generated ID value
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(0x00000001);   //0x00000001 - 0x00FFFFFF is the range we're using
    /**
     * Returns the value held before the increment, so the first call gives 1. IDs stay in
     * 1..0x00FFFFFF and wrap back to 1 after 0x00FFFFFF; the compare-and-set loop retries if
     * another thread advanced the counter between the get and the set.
     */
    public static int generateViewId() {
        int result;
        int current;
        do {
            current = sNextGeneratedId.get();
            result = current+1;
            if (result > 0x00FFFFFF)
                result = 0x00000001;
        }
        while (!sNextGeneratedId.compareAndSet(current, result));
        return current;
    }

    /**
     * Function for appending to a text log on the SD card
     * @param text text containing log information
     */
    public static void appendLog(String text)  {
        // The path is relative and has no leading slash, so it resolves against the process
        // working directory.
        File logFile = new File("sdcard/imcReaderLog.txt");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL
                .startsWith("KF")));
    }

    public static String md5String(String input){
        MessageDigest m = null;//get instance of MD5 hash
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        //get string as bytes
        m.update(input.getBytes());
        //convert bytes to an MD5 string
        return String.format("%1$032x", new BigInteger(1, m.digest()));
    }

    public static String hashMac(String text, String secretKey) throws SignatureException {

        try {

            // The key and text bytes come from the platform default charset.
            Key sk = new SecretKeySpec(secretKey.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(text.getBytes());
            return toHexString(hmac);
        } catch (NoSuchAlgorithmException e1) {
            // throw an exception or pick a different encryption method
            throw new SignatureException(
                    "error building signature, no such algorithm in device "+HASH_ALGORITHM);
        } catch (InvalidKeyException e) {
            throw new SignatureException(
                    "error building signature, invalid key "+HASH_ALGORITHM);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // A byte is padded to two lowercase hex digits, so the output is always twice as long
            // as the input.
            formatter.format("%02x", b);
        }

        return sb.toString();
    }

    public static boolean isTabletDevice(Context context){
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any device with no phone radio counts as a tablet, whatever its screen size.
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getActionBarLogo(){
        return "";
    }

    /**
     * Get price as a BigDecimal
     * @param context
     * @param _issuePrice
     * @return
     */
    public static BigDecimal getCurrencyAsBigDecimal(Context context, String _issuePrice){
        BigDecimal decimal = BigDecimal.ZERO;

        // A null price or one of only one character yields zero without parsing, and a parse
        // failure also leaves zero.
        if(_issuePrice != null && _issuePrice.length() > 1){
            Locale currentLocale = context.getResources().getConfiguration().locale;
            String issuePrice = _issuePrice;

            try {
                decimal = parse(issuePrice, currentLocale);
            } catch (ParseException e) {
                e.printStackTrace();
                android.util.Log.v(SupportUtilities.TAG, "****** failed to parse price as bigdemical " + _issuePrice);
            }

            android.util.Log.v(SupportUtilities.TAG, "****** price as bigdemical "+ decimal.toString());
        } else{
            android.util.Log.v(SupportUtilities.TAG, "****** failed to parse price as bigdemical " + "- _issuePrice != null && _issuePrice.length() > 1");
        }

        return decimal;
    }

    /**
     * Subtract 365 days (in milliseconds) to get a start date for an annual bundle
     * @param newsDate
     * @return
     */
    public static Long getStartDateForAnnualBundle (Long newsDate) {
        // 31536000000 is 365 × 24 × 60 × 60 × 1000 ms; a null argument throws during unboxing.
        return newsDate - 31536000000L;
    }
    /**
     * Parse the price as a big decimal. Used from getCurrencyAsBigDecimal
     * @param amount
     * @param locale
     * @return
     * @throws ParseException
     */
    public static BigDecimal parse(final String amount, final Locale locale) throws ParseException {
        final NumberFormat format = NumberFormat.getNumberInstance(locale);
        // When the format is a DecimalFormat the result is a BigDecimal; the cast that follows
        // relies on this.
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        // All characters except digits, '.' and ',' are removed first, so a currency symbol such
        // as "£2.99" becomes "2.99". The separators are then read by the locale's rules, so "1,50"
        // reads as 1.50 in a locale that uses a comma for decimals.
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]", ""));
    }

    /**
     * Hides the soft keyboard shown for the given view
     * @param context
     * @param view
     */
    public static void hideKeyboardFrom(Context context, View view){
        android.util.Log.v(SupportUtilities.TAG, "******* Hiding keyboard");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
