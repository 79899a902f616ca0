package com.ralmefen.homecenter;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toast has no view; Android gives an app that targets API 28 its text in a view with
 * android.R.id.message, which centeredToast centres.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Built by hand because Robolectric's own makeText gives no view.
        Toast toast = new Toast(context);
        toast.setText(text);
        toast.setDuration(duration);
        TextView view = new TextView(context);
        // centeredToast finds the text view by this id.
        view.setId(android.R.id.message);
        toast.setView(view);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource is resolved first, so both overloads build the same view.
        return makeText(context, context.getText(resId), duration);
    }
}
