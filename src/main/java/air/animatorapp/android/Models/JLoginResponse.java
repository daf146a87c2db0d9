/*
 * Parses a login reply into its result text, its user id and an optional organisation item.
 */
package air.animatorapp.android.Models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JLoginResponse {
   public String result;
   public int user_id;
   public JOrgItem org;

   public JLoginResponse(String result, int user_id, JOrgItem org) {
       this.result = result;
       this.user_id = user_id;
       this.org = org;
   }

   /**
    * Returns null when the text is not JSON, or when "result" or "user_id" is missing or has the
    * wrong type, so callers must check before reading fields.
    */
   public static JLoginResponse parseJson(String jString) {
       JLoginResponse lr = null;
       try {
           JSONObject root = new JSONObject(jString);
           String result = root.getString("result");
           int user_id = root.getInt("user_id");
           // optJSONObject gives null when "org" is absent or not an object, which leaves org null
           // instead of failing the whole parse.
           JSONObject obj = root.optJSONObject("org");
           JOrgItem item = null;
           if (obj!=null) {
               item = JOrgItem.parseObject(obj);
           }
           lr = new JLoginResponse(result, user_id, item);
       } catch (JSONException je) {
           je.printStackTrace();
           Log.e("JLoginResponse", "JSONException occurred while parsing json in JLoginResponse.java: " + je.getMessage());
       }
       catch (Exception e)
       {
           e.printStackTrace();
           Log.e("JLoginResponse", "Exception occurred while parsing json in JLoginResponse.java: " + e.getMessage());
       }
       return lr;
   }
}
