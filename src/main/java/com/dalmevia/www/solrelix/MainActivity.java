package com.dalmevia.www.solrelix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import solreLix.touchDetect;

/**
 * Activity that drives only this window's brightness from swipes and double taps. The system
 * brightness is read once per initApp, and its mode may be switched to manual until the next pause.
 */
public class MainActivity extends AppCompatActivity implements touchDetect.TouchListener {

    /**
     * These statics are shared by every instance in the process, so a relaunched activity keeps
     * them until getMyConfiguration overwrites them.
     */
    private static boolean brightnessSettingsEnabled = false;
    private static boolean licenseAccepted = false;
    private static String USER_PREFS_NAME = "MyLocalUserPrefs";
    /**
     * Range 0.0 to 1.0 is the one used for LayoutParams.screenBrightness.
     */
    float MAX_SCRN_BRIGHTNESS = 1.0f;
    float MIN_SCRN_BRIGHTNESS = 0.0f;
    Timer timer;
    TimerTask timerTask;
    private boolean brightnessModeSwitched = false;
    private touchDetect touchDetector;
    private static String version;
    private static float startBrightnessValue;
    private static float curBrightnessValue;

    final Handler timerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        touchDetector = new touchDetect(this, this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume and before the license check, so the check uses the saved flag and
        // the saved version.
        getMyConfiguration();
        if(!licenseAccepted)
        {
            showLicenseDialog();
        }
        else
            initApp();


    }

    private void initApp()
    {
        try {
            //****************************************
            //GET INITIAL DEVICE BRIGHTNESS SETTINGS
            //****************************************

            startBrightnessValue = Settings.System.getInt(getContentResolver(), "screen_brightness") / 255f;
            // Automatic is switched to manual so the window value is not overridden.
            int brightnessMode = Settings.System.getInt(getContentResolver(), "screen_brightness_mode");
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(getContentResolver(), "screen_brightness_mode",
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                brightnessModeSwitched = true;
                brightnessSettingsEnabled = true;
            } else if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                brightnessSettingsEnabled = true;
            }
            // The mode is read back, so the flag stays true only when the mode really is manual.
            // This also covers a write that did not take effect or any other mode value.
            if (Settings.System.getInt(getContentResolver(), "screen_brightness_mode")
                    != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                brightnessSettingsEnabled = false;
        } catch (Settings.SettingNotFoundException e) {
            // Without the setting, every brightness method below does nothing.
            brightnessSettingsEnabled = false;
        }
        // Applies the level restored from preferences, which is 1.0 on first run.
        setBrightness(curBrightnessValue);
        startTimer();
    }
    /**
     * Does not update curBrightnessValue, so the value saved in onPause is unchanged by this call.
     */
    public void setBrightness(float brght) {
        //if brightness can be fixed manually, set to brght level
        if (brightnessSettingsEnabled) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = brght;
            getWindow().setAttributes(layoutParams);
        }
    }

    public void maximizeBrightness()
    {
        if (brightnessSettingsEnabled) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            curBrightnessValue = MAX_SCRN_BRIGHTNESS;
            layoutParams.screenBrightness = curBrightnessValue;
            getWindow().setAttributes(layoutParams);
        }

    }
    public void minimizeBrightness()
    {
        if (brightnessSettingsEnabled) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            curBrightnessValue = MIN_SCRN_BRIGHTNESS;
            layoutParams.screenBrightness = curBrightnessValue;
            getWindow().setAttributes(layoutParams);
        }
    }
    /**
     * Starts from the window's current value, not curBrightnessValue. Example: 0.95 + 0.1 = 1.05,
     * which is clamped to 1.0.
     */
    public void incrementBrightness() {
        //if brightness settings can be fixed in environment, raise brightness by one step up to the max
        if (brightnessSettingsEnabled) {

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            curBrightnessValue = layoutParams.screenBrightness;
            if (curBrightnessValue < MAX_SCRN_BRIGHTNESS)
                ;
            curBrightnessValue += .1f;
            if(curBrightnessValue > MAX_SCRN_BRIGHTNESS) {
                curBrightnessValue = MAX_SCRN_BRIGHTNESS;
            }
            layoutParams.screenBrightness = curBrightnessValue;
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Example: 0.05 - 0.1 = -0.05, which is clamped to 0.0, the darkest window level.
     */
    public void decrementBrightness() {
        //if brightness settings can be fixed in environment, lower brightness by one step down to the min
        if (brightnessSettingsEnabled) {

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            curBrightnessValue = layoutParams.screenBrightness;
            if (curBrightnessValue > MIN_SCRN_BRIGHTNESS)
                ;
            curBrightnessValue -= .1f;
            if(curBrightnessValue < MIN_SCRN_BRIGHTNESS) {
                curBrightnessValue = MIN_SCRN_BRIGHTNESS;
            }
            layoutParams.screenBrightness = curBrightnessValue;
            getWindow().setAttributes(layoutParams);
        }
    }
    /**
     * Above half goes to 0.0, otherwise to 1.0, so exactly 0.5 goes to full brightness.
     */
    public void toggleBrightness() {
        //if brightness settings can be fixed in environment, switch between min and max screen brightness
        if (brightnessSettingsEnabled) {

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            curBrightnessValue = layoutParams.screenBrightness;
            if (curBrightnessValue > 0.5 * MAX_SCRN_BRIGHTNESS) {
                curBrightnessValue = MIN_SCRN_BRIGHTNESS;
                layoutParams.screenBrightness = curBrightnessValue;
            }
            else {
                curBrightnessValue = MAX_SCRN_BRIGHTNESS;
                layoutParams.screenBrightness = curBrightnessValue;
            }
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Also overwrites curBrightnessValue, which is why onPause saves state before calling this.
     */
    public void returnToStartBrightness() {
        if (brightnessSettingsEnabled) {

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            curBrightnessValue = startBrightnessValue;
            layoutParams.screenBrightness = curBrightnessValue;
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Called once a second on the main thread by the timer task. It currently does nothing.
     */
    public void updateActivity() {

    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent evnt){
        // The gesture detector sees each event first and may change its action to cancel, up or
        // down before normal dispatch handles it.
        touchDetector.onTouchEvent(evnt);
        return super.dispatchTouchEvent(evnt);
    }

    @Override
    public void onSwipe(int direction) {
        // Long swipes jump to a limit and short or fast swipes step by 0.1. Left and down darken,
        // right and up brighten.
        switch (direction){
            case touchDetect.SWIPE_LEFT :
                minimizeBrightness();
                break;
            case touchDetect.SWIPE_RIGHT :
                maximizeBrightness();
                break;
            case touchDetect.SWIPE_DOWN :
                minimizeBrightness();
                break;
            case touchDetect.SWIPE_UP :
                maximizeBrightness();
                break;
            case touchDetect.SWIPE_LEFT_SHORT :
                decrementBrightness();
                break;
            case touchDetect.SWIPE_RIGHT_SHORT :
                incrementBrightness();
                break;
            case touchDetect.SWIPE_DOWN_SHORT :
                decrementBrightness();
                break;
            case touchDetect.SWIPE_UP_SHORT :
                incrementBrightness();
                break;
        }
    }

    @Override
    public void onDoubleTap(){
        toggleBrightness();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved first so the stored level is the user's choice, not the start value restored next.
        saveStateForReuse();
        //reset brightness to startBrightnessValue to allow system brightness settings to work correctly
        returnToStartBrightness();
        // The mode switched to manual in initApp goes back to automatic; initApp switches it again
        // on resume, as it starts the timer stopped here.
        if (brightnessModeSwitched) {
            Settings.System.putInt(getContentResolver(), "screen_brightness_mode",
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            brightnessModeSwitched = false;
        }
        stoptimertask();
    }

    @Override
    public void onStop() {
        super.onStop();

    }
    /********************************
     * SAVE AND RESTORE
     ********************************/

    private void getMyConfiguration() {
        //retrieve saved user preference settings
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);
        // Full brightness when nothing has been saved yet.
        curBrightnessValue = userPrefs.getFloat("scrn_bright", 1.0f);
        version = userPrefs.getString("app_version","0.0.0");
        licenseAccepted = userPrefs.getBoolean("licenseAccepted",false);
        //check whether license accepted for current version
        if(!version.equals(getString(R.string.version)))
            licenseAccepted = false;


    }

    private void saveStateForReuse() {
        //store user preference settings
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor savedPrefs = userPrefs.edit();

        savedPrefs.putBoolean("licenseAccepted",licenseAccepted);

        // Any other version string makes getMyConfiguration clear the flag, so a version change
        // shows the dialog again.
        if(licenseAccepted) //only store version# is license accepted
            version = getString(R.string.version);
        savedPrefs.putString("app_version",version);
        savedPrefs.putFloat("scrn_bright",curBrightnessValue);
        // Writes synchronously, so the values are on disk before onPause returns.
        savedPrefs.commit();

    }

    public void showLicenseDialog() {
        final Dialog licensebox = new Dialog(this);
        licensebox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licensebox.setContentView(R.layout.license_dialog);

        Button AcceptButton = (Button) licensebox.findViewById(R.id.buttonAccept);
        //set up button

        Button DeclineButton = (Button) licensebox.findViewById(R.id.buttonDecline);

        AcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenseAccepted = true;
                licensebox.dismiss();

                //restart app if "accept" selected
                Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                        getBaseContext().getPackageName());
                // finish() leads to onPause, which saves the accepted flag and the current version
                // before the relaunched activity reads them.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(restartIntent);
                initApp();


            }
        });
        DeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the process at once with status 1. onPause does not run, so nothing is
                // saved from this session.
                System.exit(1);
            }
        });
        licensebox.show();
    }

    public void showGenericAlertDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(R.string.appTitle);

        // set dialog message
        alertDialogBuilder
                .setMessage(message);

        // create alert dialog
        AlertDialog msgBox = alertDialogBuilder.create();
        msgBox.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }


        });
        msgBox.show();
    }
    public void showErrorDialog(String message, boolean closeApp) {
        final Dialog errBox = new Dialog(this);
        errBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errBox.setContentView(R.layout.error_dialog);

        //set up text
        TextView txvw = errBox.findViewById(R.id.textErrMessage);
        txvw.setText(message);

        //set up button
        Button OKButton = errBox.findViewById(R.id.buttonOK);
        if (closeApp)
            OKButton.setText(R.string.closeApp);

        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exits with status 0 before the dismiss below is reached.
                if (closeApp)
                    System.exit(0);

                errBox.dismiss();
            }
        });

        errBox.show();
    }
    /**
     * Each call creates a new Timer whose thread runs the task. initApp calls this on every resume
     * after the license is accepted, and onPause stops it.
     */
    public void startTimer() {

        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 500ms the TimerTask will run every 1000ms
        timer.schedule(timerTask, 500, 1000);

    }

    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            // Set to null so a repeated call does nothing.
            timer = null;
        }
    }
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                //use a handler to run updateActivity on the main thread
                timerHandler.post(new Runnable() {
                    public void run() {
                        updateActivity();

                    }
                });
            }
        };
    }
}
