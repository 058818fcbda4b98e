package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A small sum drawn into a bitmap; the answer is the result written in digits.
 */
public class MathCaptcha extends CaptchaBase {

    public enum MathOptions {
        PLUS_MINUS, PLUS_MINUS_MULTIPLY
    }

    private static final Random RANDOM = new Random();

    public MathCaptcha(int width, int height, MathOptions options) {
        setWidth(width);
        // A height of 0 or less falls back to 100, which gives a text size of 50.
        this.height = height > 0 ? height : 100;
        this.noiseLevel = 5;

        int first = 1 + RANDOM.nextInt(20);
        // second lies in 1..first, so a difference is never negative. For example 7 - 3 = 4;
        // differences range from 0 to 19.
        int second = 1 + RANDOM.nextInt(first);
        // With PLUS_MINUS only cases 0 and 1 can be drawn.
        int ops = options == MathOptions.PLUS_MINUS_MULTIPLY ? 3 : 2;
        String question;
        switch (RANDOM.nextInt(ops)) {
            case 0:
                question = first + " + " + second;
                answer = String.valueOf(first + second);
                break;
            case 1:
                question = first + " - " + second;
                answer = String.valueOf(first - second);
                break;
            default:
                // The multiplier is drawn again from 1..9, so products reach at most 20 x 9 = 180.
                second = 1 + RANDOM.nextInt(9);
                question = first + " x " + second;
                answer = String.valueOf(first * second);
                break;
        }
        onLogInfo(logger, "math captcha created");
        image = draw(question + " = ?");
    }

    private Bitmap draw(String text) {
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint noise = new Paint();
        noise.setColor(Color.LTGRAY);
        for (int i = 0; i < noiseLevel; i++) {
            canvas.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height), noise);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent lowers the baseline enough
        // to center the text vertically.
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
