/*
 * Configures Logback by feeding the raw logback resource to a JoranConfigurator bound to the SLF4J
 * logger context. A JoranException is printed and not rethrown, so a config error never fails the
 * caller of init.
 */
package app.logging;

import android.content.Context;

import app.resources.StringIds;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.LoggerFactory;

public class LogbackConfigurator {
    public static void init(final Context context) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator jc = new JoranConfigurator();
        jc.setContext(lc);

        try {
            jc.doConfigure(context.getResources().openRawResource(StringIds.logback));
        } catch (JoranException e) {
            e.printStackTrace();
        }
    }
}
