/*
 * Translates a carrier's USSD callback into the engine's JSON request, and the engine's JSON reply
 * into the carrier's XML envelope. Inbound, four query parameters are renamed into a JSON object.
 * Outbound, the reply's out-message is split into lines on its delimiter, XML-escaped and wrapped
 * with a type code from the terminator flag. Any exception is logged, and the method returns its
 * initial value: an empty string inbound, the "Oops! No Menu" envelope outbound.
 */
package com.velsalin.telco.conversion;

import com.fnm.etas.engine.converter.TelcoMessageFormatConvertionInterface;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class VodafoneInOutTranslator extends TelcoMessageFormatConvertionInterface{



    static Logger l = Logger.getLogger(VodafoneInOutTranslator.class);

    public String translateInRequestMessage(Object req) {
        String jReq = "";
        try{

            HttpServletRequest request =(HttpServletRequest) req;
            l.info(">>Raw Vodafone Request [" + request.getQueryString() + "]");
            String queryString = request.getQueryString();
            // Parameters are taken from after the first "?" inside the query string itself. So
            // "x?msisdn=1&msg=2" works, while a plain "msisdn=1&msg=2" throws and yields an empty
            // string; text after a second "?" is dropped.
            String query = queryString.split(Pattern.quote("?"))[1];
            String keyVals [] = query.split(Pattern.quote("&")) ;
            Map<String,String> um = new HashMap<>();
            for(String s : keyVals){
                // Values stay percent-encoded as in the raw query. A listed key with no value,
                // such as "msg=", throws because split drops the empty trailing part.
                String [] kv = s.split(Pattern.quote("="));
                if(kv[0].equals("msg"))
                    um.put("in-message", kv[1]);
                if(kv[0].equals("msisdn"))
                    um.put("msisdn", kv[1]);
                if(kv[0].equals("type"))
                    um.put("aod", kv[1]);
                if(kv[0].equals("sessionid"))
                    um.put("telco-reference", kv[1]);
            }
            // Only msg, msisdn, type and sessionid survive, renamed to in-message, msisdn, aod and
            // telco-reference.
            jReq = new Gson().toJson(um, Map.class);
            l.info("<<Translated Vodafone Request [" + jReq + "]");
        }
        catch(Exception e){
            l.error(e,e);
        }

        return jReq;
    }


    public Object translateOutResponseMessage(String response) {

        String ursp = "<ussd><type>2</type><msg>Oops! No Menu</msg><premium><cost>0</cost><ref></ref></premium></ussd>";
        try{

            l.info(">>Raw Vodafone Response [" + response + "]");
            // response should be a json strcuture
            HashMap<String,String> r = new Gson().fromJson(response, HashMap.class);
            String rmt = r.get("menu-type");
            String rmsg = r.get("out-message");
            String ttype = r.get("terminator");
            // Exactly "true" gives type 3; an absent value or any other value gives 2.
            if(ttype==null)
                ttype = "2";
            else if(ttype.equals("true"))
                ttype = "3";
            else
                ttype ="2";
            if(rmt.equals("list")){
                String rdel = r.get("menu-type-delimiter");
                // The delimiter is a regex, so a character such as "|" or "." only splits
                // literally if it arrives escaped.
                ursp = rmsg.replaceAll(rdel, "\n");
                ursp = "<ussd><type>"+ ttype +"</type><msg>"+ escapeXml(ursp) + "</msg><premium><cost>0</cost><ref>" + escapeXml(String.valueOf(r.get("ussdx-refrence"))) + "</ref></premium></ussd>";
            }
            else{
                String rdel = r.get("menu-type-delimiter");
                ursp = rmsg.replaceAll(rdel, "\n");
                ursp = "<ussd><type>"+ ttype +"</type><msg>"+ escapeXml(ursp) + "</msg><premium><cost>0</cost><ref>" + escapeXml(String.valueOf(r.get("ussdx-refrence"))) + "</ref></premium></ussd>";
            }
            l.info(">>Translated Vodafone Response [" + ursp + "]");
        }
        catch (Exception e){
            l.error(e,e);

        }
        return ursp;
    }

    /**
     * Replaces &, <, >, double and single quotes with entities. A null input throws, but the
     * callers here only pass non-null strings.
     */
    private static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
