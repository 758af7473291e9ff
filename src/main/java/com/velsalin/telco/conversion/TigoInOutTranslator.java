/*
 * Logs an incoming carrier USSD request in full to both standard output and log4j: every header,
 * the raw query string and the body. It also turns the engine's JSON reply into the carrier's XML
 * envelope. The reply's out-message is split into lines on its delimiter, XML-escaped and wrapped
 * with a type code taken from the terminator flag. Any failure leaves the prebuilt "Oops! No Menu"
 * envelope.
 */
package com.velsalin.telco.conversion;

import com.fnm.etas.engine.converter.TelcoMessageFormatConvertionInterface;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TigoInOutTranslator extends TelcoMessageFormatConvertionInterface{


    static Logger l = Logger.getLogger(TigoInOutTranslator.class);

    public String translateInRequestMessage(Object req) {
        String jReq = "This is a test ";
        try{

            HttpServletRequest request =(HttpServletRequest) req;

            Enumeration<String> headerNames = request.getHeaderNames();

            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // getHeader gives only the first value of a header that is sent more than once.
                String headerValue = request.getHeader(headerName);
                System.out.println("Header Name is >> " +headerName + " Value is >>>" + headerValue);
                l.info("Header Name is >> " +headerName + " Value is >>>" + headerValue);
            }

            l.info(">>Raw Tigo Request [" + request.getQueryString() + "]");
            // Reading exhausts the body stream, so any later read of this request's body sees
            // nothing.
            String body = getServletBody(request);
            System.out.println("Request body is >>>" + body);
            l.info("Request body is >>>" + body);
            l.info("<<Translated Vodafone Request [" + jReq + "]");
        }
        catch(Exception e){
            l.error(e,e);
        }
        return jReq;
    }


    public Object translateOutResponseMessage(String response) {

        // Fallback returned when parsing or building fails: type 2, a fixed apology and an empty
        // reference.
        String ursp = "<ussd><type>2</type><msg>Oops! No Menu</msg><premium><cost>0</cost><ref></ref></premium></ussd>";
        try{

            l.info(">>Raw Vodafone Response [" + response + "]");
            // response should be a json strcuture
            HashMap<String,String> r = new Gson().fromJson(response, HashMap.class);
            String rmt = r.get("menu-type");
            String rmsg = r.get("out-message");
            String ttype = r.get("terminator");
            // Only the exact string "true" selects type 3. A missing value, or any other value
            // including "TRUE", gives 2.
            if(ttype==null)
                ttype = "2";
            else if(ttype.equals("true"))
                ttype = "3";
            else
                ttype ="2";
            // A missing menu-type throws here and yields the fallback. Either branch builds the
            // same envelope.
            if(rmt.equals("list")){
                String rdel = r.get("menu-type-delimiter");
                // replaceAll reads the delimiter as a regex. With "#", "1.Buy#2.Sell" becomes
                // "1.Buy" and "2.Sell" on separate lines; a null delimiter throws and yields the
                // fallback.
                ursp = rmsg.replaceAll(rdel, "\n");
                // String.valueOf turns a missing ussdx-refrence into the text "null" inside ref.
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
        return ursp;    }


    private String getServletBody (HttpServletRequest request){

        StringBuilder sb = new StringBuilder();
        String line = null;
        try { BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null){
                // Lines are joined without separators, so a body of "a" then "b" comes back as
                // "ab". A read error is printed and the text read so far is returned.
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Escapes the five XML special characters so message text cannot break the markup; "a<b"
     * becomes "a&lt;b".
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
