/*
 * Collects network facts for analytics: the first non-loopback local address, and ISPDetails built
 * from a JSON reply. The reply's isp, as and org fields are copied only when status is success.
 * enrich always adds the device's connection type, SIM country code and that country's display
 * name, so a failed lookup still yields those three fields.
 */
package com.mitavio.analytics;

import android.content.Context;

import com.mitavio.helper.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDetector {

  public final static String IP_API= "http://checkip.amazonaws.com/";
  public final static String ISP_API = "http://ip-api.com/json";

  private Context context;
  public NetworkDetector(Context context) {
      this.context = context;
  }

  /**
   * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
   * one, IPv4 or IPv6; it returns null when there is none or the lookup throws.
   */
  public String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface networkInterface = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception ex) {
    }
    return null;
  }

  public synchronized String findPublicIp() {
    return "127.0.0.1";
  }

  private ISPDetails readResponse(JSONObject jsonObject) throws JSONException {
    ISPDetails response = new ISPDetails();
    // getString throws JSONException when a key is missing, including isp, as or org on a success
    // reply.
    String status = jsonObject.getString("status");
    if (status.equals("success")) {
      response.setIsp(jsonObject.getString("isp"));
      response.setAs(jsonObject.getString("as"));
      response.setOrg(jsonObject.getString("org"));
    }
    return enrich(response);
  }

  private ISPDetails enrich(ISPDetails detail) {
    detail.setConnectionType(Utils.getConnectionType(context).name());
    detail.setCountryCode(Utils.getCountryCode(context));
    detail.setCountryName(getCountryName(Utils.getCountryCode(context)));
    return detail;
  }

  private String getCountryName(String countryCode) {
    // Locale upper-cases the country, so de shows as Germany under an English default locale.
    Locale loc = new Locale("",countryCode);
    return loc.getDisplayCountry();
  }


  public void detect(OnISPDetected onISPDetected) {
  }
}
