/*
 * Helpers for phone numbers and outbound HTTP. Numbers are normalised to a 233 prefix, and
 * carriers are picked from a number's first five digits or from a gateway code. SMS text is sent
 * through a configurable HTTP endpoint, and a URL's response body is fetched as UTF-8. All methods
 * are static and keep no state between calls; the lookup tables are rebuilt on every call.
 */
package com.velsalin.ussdutils;

import com.velsalin.justtop.processor.MyProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class UssdUtils
{
    public static String getProviderByMobile (final String mobile)
    {
        // Expects the 233 form produced by formatMobile. A local "0241234567" yields prefix
        // "02412", misses the table and gets the default; fewer than five characters throws.
        String prefix = mobile.substring (0, 5);

        HashMap<String, String> hashMap = new HashMap<String, String> ();
        hashMap.put ("23320", "VODAFONE");
        hashMap.put ("23350", "VODAFONE");
        hashMap.put ("23324", "MTN");
        hashMap.put ("23354", "MTN");
        hashMap.put ("23355", "MTN");
        hashMap.put ("23326", "AIRTEL");
        hashMap.put ("23356", "AIRTEL");
        hashMap.put ("23327", "TIGO");
        hashMap.put ("23357", "TIGO");
        hashMap.put ("23329", "TIGO");
        hashMap.put ("23325", "SURFLINE");
        hashMap.put ("23323", "GLO");

        if (hashMap.containsKey (prefix))
            return hashMap.get (prefix);

        // Unknown prefixes get the same name as 23324.
        return  "MTN";
    }

    public static String formatMobile (String mobile)
    {
        // For example, "0241234567" becomes "233241234567", "+233241234567" loses the plus, and
        // "241234567" is returned unchanged; null throws.
        if (mobile.startsWith ("233"))
            return mobile;

        if (mobile.startsWith ("0"))
        {
            mobile = "233" + mobile.substring (1);
        }
        else if (mobile.startsWith ("+"))
        {
            mobile = mobile.substring (1);
        }

        return mobile;
    }

    public static boolean sendSMS (String destNum, String text, String header, String ticketID)
    {
        try
        {
            String output = "";

            // URLEncoder form-encodes spaces as "+", which are replaced by %20 so the endpoint
            // sees spaces. A literal plus was already encoded as %2B and is unaffected.
            text = URLEncoder.encode (text, "UTF-8").replace ("+", "%20");
            // The base URL comes from the SMS_URL property, with the literal passed as the
            // default. destNum is encoded without the %20 replacement.
            String url = MyProperties.getInstance().getProperty("SMS_URL", "http://api.infobip.com/api/v3/sendsms/plain") + "?user=YOUR_USERNAME&password=YOUR_PASSWORD&GSM=" + URLEncoder.encode (destNum, "UTF-8") + "&sender=" + URLEncoder.encode (header, "UTF-8").replace ("+", "%20") + "&SMSText=" + text;

            URL msgsender = new URL (url);

            URLConnection msgsenderconn = msgsender.openConnection ();

            BufferedReader in = new BufferedReader (new InputStreamReader (msgsenderconn.getInputStream ()));

            String inputLines = "";
            // the first non-blank response line counts as success
            while ((inputLines = in.readLine ()) != null)
            {
                output = inputLines;


                // Returns false when the reply is empty or has only blank lines, or when any step
                // throws.
                if (output.trim ().length () > 0)
                {
                    in.close ();
                    return true;
                }
            }

            in.close ();

        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
        return false;
    }

    public static String postHttpRequest (String urlstr)
    {
        try
        {
            URL url = new URL (urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();

            conn.setDoInput (true);
            conn.setDoOutput (true);

            // The bytes are gathered first and decoded once, as UTF-8.
            ByteArrayOutputStream rcstr = new ByteArrayOutputStream ();
            try (InputStream in = conn.getInputStream ())
            {
                // Decoding each 63-byte chunk on its own could split a multi-byte UTF-8 character
                // across two reads.
                byte[] b = new byte[63];
                int len;
                while ((len = in.read (b)) != -1)
                {
                    rcstr.write (b, 0, len);
                }
            }


            conn.disconnect ();

            return rcstr.toString (StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        // An empty string means failure, but it also matches an empty response body.
        return "";
    }


    public static  String getProviderByTelcoCall (String telco)
    {
        HashMap<String, String> hashMap = new HashMap<String, String> ();
        hashMap.put ("VODAFONEGH", "VODAFONE");
        hashMap.put ("MTNGH", "MTN");
        hashMap.put ("AIRTEL1", "AIRTEL");
        hashMap.put ("AIRTEL2", "AIRTEL");
        hashMap.put ("TIGO", "TIGO");
        hashMap.put ("GLO", "GLO");


        // Two codes share one carrier name. Unknown codes, and null since HashMap accepts a null
        // key, fall back to a fixed default.
        if (hashMap.containsKey (telco))
            return hashMap.get (telco);

        return "MTN";
    }
}
