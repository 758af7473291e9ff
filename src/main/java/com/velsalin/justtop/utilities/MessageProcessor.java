/*
 * Sends a message to a gateway with an HTTP GET and returns the gateway's reply as text. The
 * target host comes from one static address; setServerUrl replaces it for every later call. The
 * three-argument form forwards to the four-argument one with intl "0".
 */
package com.velsalin.justtop.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MessageProcessor
{

    private static String serverUrl = "172.16.10.136:8080";

    public static String processMessage (String id, String msg, String appId)
    {
        return processMessage (id, msg, appId, "0");
    }

    public static String processMessage (String id, String msg, String appId, String intl)
    {

        String output = "";

        try
        {

            // URLEncoder uses form encoding, so id "233241234567", msg "Hi there" and intl "0"
            // give a query ending "id=233241234567&channel=USSD&intl=0&msg=Hi+there".
            URL msgsender = new URL ("http://" + serverUrl + "/MobileGateWF/MessageReceiver?id=" + URLEncoder.encode (id, "UTF-8") + "&channel=USSD&intl=" + URLEncoder.encode (intl, "UTF-8") + "&msg=" + URLEncoder.encode (msg, "UTF-8"));

            URLConnection msgsenderconn = msgsender.openConnection ();

            try (BufferedReader in = new BufferedReader (new InputStreamReader (msgsenderconn.getInputStream ())))
            {
                String inputLines = "";
                while ((inputLines = in.readLine ()) != null)
                {
                    // Every line, the last included, gets a trailing newline, since readLine
                    // strips the original line terminators.
                    output += inputLines + "\n";
                }
            }

            System.out.println ("Attempted Sending Response to " + id + ".Status is ::::: " + output);
        }
        catch (Exception e)
        {
            // On failure the text read so far, often empty, is still returned, so callers cannot
            // tell an error from an empty reply.
            System.out.println ("Message Sending Failed :::: " + e.getMessage ());
        }

        return output;
    }

    public static void setServerUrl (String aServerUrl)
    {
        serverUrl = aServerUrl;
    }

}
