package com.ralmefen.homecenter.wear.heatingZones;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the results that come back along the set-zone chain, whose screens all start the next one
 * with request code 16.
 */
public class ActivityResultChecker {

    /**
     * Every screen of the chain must start the next one with this code; otherwise its result is
     * ignored.
     */
    static final int REQUEST_CODE = 16;

    /**
     * True for a confirmed result of the chain that carries data.
     */
    public static boolean isResultOk(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * A screen in the middle of the chain hands a confirmed result up to its caller and closes; any
     * other result leaves it open for another choice.
     */
    public static boolean shouldPropagate(int requestCode, int resultCode, Intent data) {
        // Same test as isResultOk: a cancelled result, or one without data, is not handed up.
        return isResultOk(requestCode, resultCode, data);
    }
}
