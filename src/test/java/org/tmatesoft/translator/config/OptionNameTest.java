package org.tmatesoft.translator.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The option keys, as a program that first touches a settings class loads them. */
class OptionNameTest {

    @Test
    void settingsClassesCanBeTheFirstConfigClassesUsed() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // A loader of its own, so these classes initialise here for the first time.
        try (URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class.forName(TranslatorSettings.class.getName(), true, fresh);
            Class.forName(TranslationSettings.class.getName(), true, fresh);

            assertEquals("svn.allowBranchReplacement", Class.forName(OptionName.class.getName(), true, fresh).getField("svnModule").get(null).toString());
            assertEquals("svn.allowBranchDeletion", Class.forName(Setting.class.getName(), true, fresh).getField("svnAllowBranchDeletion").get(null).toString());
        }
    }
}
