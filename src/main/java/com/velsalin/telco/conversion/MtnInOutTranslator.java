/*
 * Converts between a carrier's USSD HTTP callback and the JSON map the engine uses. Inbound, query
 * parameters are renamed into a JSON object; outbound, the JSON reply is reduced to its message
 * text. Both methods log the raw and translated values and return their initial value when
 * anything throws.
 */
package com.velsalin.telco.conversion;

import com.fnm.etas.engine.converter.TelcoMessageFormatConvertionInterface;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MtnInOutTranslator extends TelcoMessageFormatConvertionInterface{


    static Logger l = Logger.getLogger(MtnInOutTranslator.class);

    public String translateInRequestMessage(Object req) {
        String jReq = "";
        try{
            HttpServletRequest request =(HttpServletRequest) req;
            l.info(">>Raw Mtn Request [" + request.getQueryString() + "]");
            String queryString = request.getQueryString();
            // Values are taken as they appear in the raw query string, so percent escapes such as
            // %23 stay undecoded. A null query string throws here, and the method returns an empty
            // string.
            String keyVals [] = queryString.split(Pattern.quote("&")) ;
            Map<String,String> um = new HashMap<>();
            for(String s : keyVals){
                // A pair like "msg=a=b" keeps only "a", and a repeated key keeps its last value. A
                // listed key with no value, such as "msg=", throws on kv[1] because split drops
                // the empty trailing part; the whole method then returns an empty string.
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
            // For "msisdn=233241234567&msg=*123%23&sessionid=9" the JSON holds msisdn, in-message
            // "*123%23" and telco-reference "9". Keys other than the four listed are dropped.
            jReq = new Gson().toJson(um, Map.class);
        }
        catch(Exception e){
            l.error(e,e);
        }

        l.info("<<Translated MTN Request [" + jReq + "]");
        return jReq;
    }


    public Object translateOutResponseMessage(String response) {
        String ursp = "Oops! No Menu";
        try{
            l.info(">>Raw MTN Response [" + response + "]");
            // response should be a json strcuture
            HashMap<String,String> r = new Gson().fromJson(response, HashMap.class);
            String rmt = r.get("menu-type");
            String rmsg = r.get("out-message");
            String ttype = r.get("terminator");
            if(ttype==null)
                ttype = "2";
            else if(ttype.equals("true"))
                ttype = "3";
            else
                ttype ="2";
            // If the reply has no out-message, the result is null rather than the fallback text.
            // Only an exception keeps "Oops! No Menu".
            ursp = rmsg;
            l.info(">>Translated Mtn Response [" + ursp + "]");
        }
        catch (Exception e){
            l.error(e,e);
        }
        return ursp;
    }
}
