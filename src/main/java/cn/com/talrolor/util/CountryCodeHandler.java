/*
 * Keeps an in-memory map from dialing-code prefix to country name, loaded from the file "country"
 * under the configured sync path, and resolves a phone number to a country by its longest matching
 * prefix. getInstance creates the single instance, starts its thread and then loads once on the
 * calling thread; after that the thread calls process every 60 seconds. A reload reads the whole
 * file and swaps the map reference. It runs only when the "country.done" marker is newer than the
 * last load, or on every pass while the marker is missing.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryCodeHandler extends Thread {

    private final static Logger log = LoggerFactory.getLogger(CountryCodeHandler.class);

    /**
     * Volatile so that callers see a map swapped in by the reload thread. After the first load it
     * holds the HashMap built by readFile, not this initial ConcurrentHashMap.
     */
    private static volatile Map<String, String> countryMap = new ConcurrentHashMap<String, String>();
    private static CountryCodeHandler instance = null;

    private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "CountryCode" + File.separator;
    private static String white_object_file = file_path + "country";
    private static String white_object_done = file_path + "country.done";
    /**
     * Modification time of the marker at the last load; starting at 0 lets any existing marker
     * trigger the first read.
     */
    private static long lastmodify = 0;

    public synchronized static CountryCodeHandler getInstance() {
        if (instance == null) {
            instance = new CountryCodeHandler();
            // The thread sleeps 60 seconds before its first pass, so the process call below is
            // what fills the map before getInstance returns.
            instance.start();
            instance.process();
        }

        return instance;
    }

    private CountryCodeHandler() {
    }

    public void process() {
        try {
            File done_file = new File(white_object_done);
            if (done_file.exists()) {
                long done_lastmodify = done_file.lastModified();
                if (done_lastmodify > lastmodify) {
                    countryMap = readFile();
                    lastmodify = done_lastmodify;
                }
            } else {
                // With no marker, the file is read again on every pass, once a minute, and
                // lastmodify is left unchanged.
                countryMap = readFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process();
        }
    }


    /**
     * Each line is "code,country", and a repeated code keeps the last country. A missing file
     * gives an empty map. A blank line or a line without a comma is skipped.
     */
    private static Map<String, String> readFile() {
        LineNumberReader read = null;
        Map<String, String> whiteMap = new HashMap<String, String>();
        try {
            log.debug("read country price:" + white_object_file);
            File file = new File(white_object_file);
            if (!file.exists()) {
                log.debug("country price not exist");
                return whiteMap;
            }
            read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));

            String line = null;
            int total = 0;
            while ((line = read.readLine()) != null) {
                total++;
                String whiteArray[] = line.split(",");
                if (whiteArray.length < 2) {
                    continue;
                }
                String code = whiteArray[0];
                String country= whiteArray[1];
                whiteMap.put(code, country);
            }
            log.debug("country price:" + total);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return whiteMap;
    }

    public Map<String, String> getCountryPriceMap() {
        return countryMap;
    }

    /**
     * Example: with keys "1" and "1264", a number starting "1264" matches both and the longer
     * "1264" wins. With no match, or an empty map, the result stays "未知". A null mdn throws
     * NullPointerException once the map has any entry.
     */
    public String getMdnCountry(String mdn) {
        String countryCode = "";
        String country = "未知";
        if (countryMap != null) {
            Iterator<String> it = countryMap.keySet().iterator();
            while (it.hasNext()) {
                String code = it.next();
                if (mdn.startsWith(code) && code.length() > countryCode.length()) {
                    countryCode = code;
                }
            }
            if (StringUtils.isNotBlank(countryCode)) {
                country = countryMap.get(countryCode);
            }
        }
        return country;
    }
}
