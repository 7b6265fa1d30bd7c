/*
 * Checks the template cache under the app cache directory's arome_template_cache folder. Each
 * entry is a file named widgetId/developVersion that holds the package URL and md5 on two lines. A
 * pre-written entry for 701 lets that widget load although getWidgetPackage fails. A successful
 * answer for 702 at version 5 is written to 702/5.
 */
package com.alipay.arome.ext_client_sdk;

import static com.alipay.arome.ext_client_sdk.TestHost.RPC_ANSWERS;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs in a JVM of its own (surefire forks one per test class), as a new start of the host app.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateCacheTest {

    @Test
    public void templatesAreReadBackFromDiskAndNewOnesSaved() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "arome_template_cache");
        new File(cache, "701").mkdirs();
        // Written before TestHost.init, so the entry is on disk at init, as after an earlier run
        // of the app.
        Files.write(new File(cache, "701/4").toPath(), "https://cdn.example/old.zip\nmd5-4".getBytes(StandardCharsets.UTF_8));
        TestHost.init("device-1");
        List<String> events = new ArrayList<>();

        // With the RPC failing, only the cached entry can make this load succeed.
        RPC_ANSWERS.put("getWidgetPackage", "{\"success\":false}");
        TestHost.load(701, events);
        TestHost.assertLoaded(events);

        RPC_ANSWERS.put("getWidgetPackage", TestHost.widgetPackage("5"));
        TestHost.load(702, events);
        TestHost.assertLoaded(events);
        // Holds the URL and the md5-5 value from TestHost.widgetPackage("5").
        List<String> saved = Files.readAllLines(new File(cache, "702/5").toPath());
        assertEquals("[https://cdn.example/w.zip, md5-5]", saved.toString());
    }
}
