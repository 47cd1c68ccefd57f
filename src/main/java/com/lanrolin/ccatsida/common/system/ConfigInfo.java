/*
 * Loads startup configuration: it first forces PropertyManager to read its properties, then fills
 * the shared static cmdMapProp from the /cmd.properties classpath resource, swallowing errors from
 * either step.
 */
package com.lanrolin.ccatsida.common.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.w3c.dom.Document;


public class ConfigInfo {


    private static String cmdPropsPath = "/cmd.properties";

    public static Document cmdMapDoc = null;
    public static Properties cmdMapProp = null;

    public static void load() {

        try {
            PropertyManager.loadProperty();
        } catch (Exception e) {
        }


        try {
            cmdMapProp = new Properties();
            InputStream fis = ConfigInfo.class.getResourceAsStream(cmdPropsPath);
            cmdMapProp.load(fis);
        } catch (IOException ie) {
        }
    }
}
