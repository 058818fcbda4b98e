package com.renberen.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;

import com.mazuma.wifi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The captcha screen the SDK opens during a portal login: the right answer succeeds, five wrong
 * answers fail.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    /**
     * Static because the Recorder travels as a Parcelable and CREATOR builds a fresh one, so the
     * instance called back is not the one passed. It is cleared before each test.
     */
    static final List<OnCaptchaResultCallback.Result> RESULTS = new ArrayList<>();

    @Before
    public void clear() {
        RESULTS.clear();
    }

    private CaptchaActivity launch() {
        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH")
                .setClass(RuntimeEnvironment.getApplication(), CaptchaActivity.class)
                .putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new Recorder())
                .putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, "Airport Free");
        return Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
    }

    private void answer(CaptchaActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.inputTextView1)).setText(text);
        activity.findViewById(R.id.buttonDone).performClick();
    }

    private static String rightAnswer(CaptchaActivity activity) {
        // Reads the private field named captcha by reflection, so that name must match
        // CaptchaActivity.
        return ((MathCaptcha) ReflectionHelpers.getField(activity, "captcha")).answer;
    }

    @Test
    public void rightAnswerSucceeds() {
        CaptchaActivity activity = launch();
        // A wrong answer leaves the screen open.
        answer(activity, "wrong");
        assertFalse(activity.isFinishing());
        answer(activity, rightAnswer(activity));
        assertTrue(activity.isFinishing());
        assertEquals(OnCaptchaResultCallback.Result.SUCCESS, RESULTS.get(0));
    }

    @Test
    public void fiveWrongAnswersFail() {
        CaptchaActivity activity = launch();
        for (int i = 0; i < 4; i++) {
            // Appending 9 can never equal the answer. The answer is read before each attempt, so
            // this holds even if the captcha changes.
            answer(activity, rightAnswer(activity) + "9");
        }
        assertFalse(activity.isFinishing());
        // The fifth wrong answer closes the screen.
        answer(activity, rightAnswer(activity) + "9");
        assertTrue(activity.isFinishing());
        // Exactly one result, for the failure; the four wrong answers before it report nothing.
        assertEquals(1, RESULTS.size());
        assertEquals(OnCaptchaResultCallback.Result.FAILED, RESULTS.get(0));
    }

    static class Recorder implements OnCaptchaResultCallback {
        @Override
        public void onCaptchaResult(Result result) {
            RESULTS.add(result);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Nothing is written, because the recorder has no state and createFromParcel builds a new
         * one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Recorder> CREATOR = new Creator<Recorder>() {
            @Override
            public Recorder createFromParcel(Parcel in) {
                return new Recorder();
            }

            @Override
            public Recorder[] newArray(int size) {
                return new Recorder[size];
            }
        };
    }
}
