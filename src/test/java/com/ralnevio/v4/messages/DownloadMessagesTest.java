/*
 * Checks that DownloadMessages takes its texts from the default locale: English for US, and the
 * same Chinese text for both CHINA and TAIWAN.
 */
package com.ralnevio.v4.messages;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;

public class DownloadMessagesTest {

    // the texts are chosen once, when the class is loaded: each locale loads it afresh
    static Object unavailableText(Locale locale) throws Exception {
        Locale.setDefault(locale);
        URL classes = DownloadMessages.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent the loader does not delegate, so DownloadMessages is defined anew
        // from its class location and runs its static setup under the locale just set.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            // The field is read by reflection because the class from this loader is not the one
            // the test was compiled against.
            return loader.loadClass(DownloadMessages.class.getName()).getField("sdcardUnavailableText").get(null);
        }
    }

    @Test
    public void theTextsFollowTheDefaultLocale() throws Exception {
        Locale before = Locale.getDefault();
        try {
            assertEquals("SDCard not available, operation canceled.", unavailableText(Locale.US));
            assertEquals("SD卡不存在， 请稍后再试.", unavailableText(Locale.CHINA));
            assertEquals("SD卡不存在， 请稍后再试.", unavailableText(Locale.TAIWAN));
        } finally {
            // Putting back the saved default keeps the locale change from reaching other tests.
            Locale.setDefault(before);
        }
    }
}
