/*
 * Shows a short result screen chosen by the animation_type extra and closes itself three seconds
 * later. onCreate reads the extras, showStatus picks the layout and image, and then finish is
 * scheduled. The message extra is shown only for the error type.
 */
package com.ralmefen.homecenter.wear;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmefen.homecenter.R;

public class StatusActivity extends BaseActivity {

    private void showImage(int imageId) {
        ImageView imageView = findViewById(R.id.image);
        imageView.setImageResource(imageId);
    }

    // type 3 is an error with a message, type 2 a cancellation, anything else a success
    private void showStatus(int type, String error) {
        if (type == 3) {
            setContentView(R.layout.status_layout_with_message);
            showImage(R.drawable.error);
            showMessage(error);
        } else {
            setContentView(R.layout.status_layout_image);
            showImage(type == 2 ? R.drawable.cancelled : R.drawable.accepted);
        }
    }

    private void showMessage(String error) {
        TextView errorText = findViewById(R.id.message);
        errorText.setText(error);

        // Messages longer than 25 characters get a smaller 15sp text. Shorter ones keep the size
        // set in the layout.
        if (error.length() > 25) {
            errorText.setTextSize(15.0f);
        }
    }

    private void finishAfterDelay() {
        Handler handler = new Handler();
        // The Handler is created in onCreate, so it is bound to the main thread, and finish runs
        // there after 3000 ms.
        handler.postDelayed(this::finish, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing type defaults to 1, which falls to the success branch and shows the accepted
        // image.
        int type = intent.getIntExtra("animation_type", 1);
        String error = intent.getStringExtra("message");

        showStatus(type, error);

        finishAfterDelay();
    }
}
