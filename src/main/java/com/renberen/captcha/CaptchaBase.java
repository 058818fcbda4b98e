/*
 * Holds the state shared by captcha types: the size, the expected answer, the generated bitmap and
 * one static logger used by every instance. checkAnswer compares the typed text with the answer
 * exactly, case included.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;

import com.renberen.log.Logger;

/**
 * Base class for various types of captchas
 */
public abstract class CaptchaBase
{
    public int height;
    public int width;
    protected int noiseLevel = 0;
    protected int distortionLevel = 0;
    protected String answer = "";
    protected Bitmap image;
    protected static Logger logger;

    protected static void onLogInfo(Logger iLogger, String iMsg)
    {
        if(null != logger)
            logger.info(iMsg);
    }

    public static void setLogger(Logger iLogger)
    {
        CaptchaBase.logger = iLogger;
    }

    public boolean checkAnswer(String iAnswer)
    {
        return iAnswer.equals(this.answer);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int iWidth)
    {
        // Widths outside 1..9999 become 300: 0 or 10000 give 300, while 9999 is kept.
        if(iWidth <= 0 || iWidth >= 10000)
            iWidth = 300;
        this.width = iWidth;
    }
}
