/*
 * Application subclass that, when the process starts, collects device and package details, decides
 * phone versus tablet, sets up the API cache, moves the book data folder to its per-package
 * location and reads the subscription flag. The results live in static fields read through static
 * getters, so the getters and path helpers give meaningful values only after onCreate has run.
 * getDataDirectory in particular builds its path from packageName and storagePath, which onCreate
 * assigns. Instance methods supply defaults such as the bookshelf activity, a new DRMProvider and
 * a PurchaseLoginDialog.
 */
package com.lanteria.eduapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.Subscription;
import library.bookreader.caching.APICache;
import library.bookreader.drm.DRMProvider;
import library.bookreader.utils.BRLog;

import org.apache.commons.io.FileUtils;

public class LanteriaApp extends Application
{
    private static final String TAG = LanteriaApp.class.getCanonicalName();
    private static String AndroidVersion;
    private static String DeviceLanguage;
    private static String PhoneModel;
    private static String deviceId;
    private static String packageName;
    private static Context mContext;
    /**
     * Starts true and is cleared in onCreate only when the com.android.vending package cannot be
     * found.
     */
    private static boolean vendingAvailable = true;
    private static LanteriaApp instance;
    /**
     * Values stored under PREF_IS_PHONE: 0 means phone and 1 means tablet; a missing key reads
     * back as -1.
     */
    private final static int DEVICE_IS_PHONE = 0;
    private final static int DEVICE_IS_TABLET = 1;
    private static final String PREF_IS_PHONE = "IS_PHONE";
    public static Subscription subscription =  null;
    protected static boolean bEnableSubscription  =  false;

    public static boolean isSubscriptionEnabled(){
        return  bEnableSubscription;
    }

    public static boolean getVendingAvailable() {
        return vendingAvailable;
    }

    private static String storagePath;
    private static String bookFormat;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // setting text leaves debug logging off.
        Boolean bEnableLogCate = Boolean.parseBoolean(this.getString(R.string.appsetting_enable_logcat));
        BRLog.DebugModeOn = bEnableLogCate;

        mContext = getApplicationContext();

        // Resolves to the Context overload, which takes the device type from the resource every
        // time and neither reads nor writes the stored preference.
        CheckDeviceType(mContext);

        APICache.init(this);

        try{
            getPackageManager().getPackageInfo("com.android.vending", 0);
        }
        catch(PackageManager.NameNotFoundException nnfe){
            BRLog.d(TAG, "vending not available");
            vendingAvailable = false;
        }

        packageName = getPackageName();
        storagePath = this.getString(R.string.appsetting_storagepath);
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        PhoneModel = Build.MODEL;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
            AndroidVersion = "" + pInfo.versionCode;
            AndroidVersion += ".0.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DeviceLanguage = Locale.getDefault().getDisplayLanguage();

        // Both paths depend on storagePath and packageName, which are set above, so this step must
        // come after them.
        File oldDataDir = getOldDataDirectory();
        File dataDir = getDataDirectory();
        // A folder at the old location is moved under Android/data/<package>;
        // FileUtils.moveDirectory throws when the destination already exists, and any IOException
        // ends startup.
        if (oldDataDir.exists())
        {
            BRLog.d(TAG, "moving data directory from " + oldDataDir.getAbsolutePath() + " to " + dataDir.getAbsolutePath());
            try
            {
                FileUtils.moveDirectory(oldDataDir, dataDir);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Failed to move old data dir", e);
            }
        }
        // Startup also fails if the folder is still missing and cannot be created.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            throw new RuntimeException("failed to create data directory");
        }

        bookFormat = this.getString(R.string.appsetting_bookformat);

        InitSubscription();
    }

    public static boolean checkExternalStorage(){
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
        return state.equals(Environment.MEDIA_MOUNTED) ? true : false;
    }

    public static String getDeviceLanguage() {
        return DeviceLanguage;
    }
    public static String getAndroidVersion() {
        return AndroidVersion;
    }
    public static String getPhoneModel() {
        return PhoneModel;
    }
    public static String getAndroidId() {
        return deviceId;
    }

    public static String getDataFilePath(String filename) {
        return new File(getDataDirectory(), filename).getAbsolutePath();
    }

    /**
     * java.io.File drops the trailing slash, so the result is the same as
     * getDataFilePath(directory).
     */
    public static String getDataDirectoryPath(String directory)
    {
        return new File(getDataDirectory(), directory+"/").getAbsolutePath();
    }

    public static File getOldDataDirectory() {
        // With storagePath "books" this is <external storage>/.books, a dot-prefixed folder at the
        // storage root.
        return new File(Environment.getExternalStorageDirectory()+"/."+storagePath+"/");
    }

    public static File getDataDirectory() {
        // With storagePath "books" this is <external storage>/Android/data/<package>/.books.
        return new File(Environment.getExternalStorageDirectory()+"/Android/data/"+packageName+"/."+storagePath+"/");
    }

    public static final File getDataDirectory(String subDir)
    {
        return new File(getDataDirectory(), subDir+"/");
    }

    public View getPopupView(Context context){
        return null;
    }

    public Class<? extends BaseActivity> getHomePage() {return null;}

    public Class<? extends BaseActivity> getBookShelf() {return BookShelfActivity.class;}

    public static String getBookFormat()
    {
        return bookFormat;
    }

    public DRMProvider getDRMProvider()
    {
        return new DRMProvider();
    }

    public PurchaseLoginDialog getLoginDialog(Context context, Product book, String price, PurchaseLoginDialog.Listener loginListener)
    {
        return new PurchaseLoginDialog(context, book, price, loginListener);
    }

    public static LanteriaApp getInstance()
    {
        return instance;
    }

    public static Context getContext()
    {
        return mContext;
    }

    /**
     * Once the preference is set it always wins: only on the first run is the type taken from
     * appsettings_isTablet and saved with commit, which writes synchronously, so later changes to
     * the resource are ignored on that device.
     */
    public static boolean CheckDeviceType(Activity activity)
    {
        //Check device is phone or tablet based on setting
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int phoneFlage = prefs.getInt(PREF_IS_PHONE, -1);
        if(phoneFlage == -1) {
            _isMobileDevice = !Boolean.parseBoolean(activity.getString(R.string.appsettings_isTablet));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_IS_PHONE, _isMobileDevice ? DEVICE_IS_PHONE : DEVICE_IS_TABLET).commit();
        } else if (phoneFlage == DEVICE_IS_TABLET) {
            _isMobileDevice = false;
        } else {
            _isMobileDevice = true;
        }
        return _isMobileDevice;
    }

    /**
     * Unlike the Activity overload, this always reads the resource and overwrites _isMobileDevice,
     * ignoring any stored preference.
     */
    public static boolean CheckDeviceType(Context context)
    {
        _isMobileDevice = !Boolean.parseBoolean(context.getString(R.string.appsettings_isTablet));
        return _isMobileDevice;
    }

    /**
     * Shared by both CheckDeviceType overloads; it stays false until one of them has run.
     */
    private static boolean _isMobileDevice = false;

    public static boolean isMobileDevice(){
        return _isMobileDevice;
    }

    //mobile phone forces portrait orientation when the app setting asks for it
    public static void DisableOrientationForMobile(BaseActivity context)
    {
        // Locks portrait only when the device counts as a phone and the activity's force-portrait
        // setting is true.
        if(isMobileDevice()){
            boolean bDisableOrientation = context.getAppSettingBool(R.string.appsetting_force_portrait_orientation_for_mobile);
            if (bDisableOrientation)
            {
                context.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
      }
    }
    /**
     * Each call replaces the shared subscription with a new Subscription object.
     */
    protected void InitSubscription(){
        bEnableSubscription = Boolean.parseBoolean(this.getString(R.string.appsetting_enable_subscription));
        subscription  =  new Subscription();
    }

}
