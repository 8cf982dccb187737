/*
 * Builds and sends the SDK's server requests: each fetch method names an action, buildParams turns
 * the action and an optional input map into a JSON string, getActionCode supplies a fixed
 * per-action string, and HttpAdLoader.request performs the call with a timeout. Responses are
 * copied into HashMaps using fixed key lists; any missing key or parse failure empties the whole
 * map, so callers get either every listed key or none, and also an empty map when the response is
 * null. Device fields come from DeviceInfoCollector, the last location comes from
 * AdConfig.lastParams, and AdStorage remembers the device values sent last.
 */
package com.mt.airad;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class AdRequestBuilder {

    private DeviceInfoCollector deviceInfo;
    private AdConfig config;
    private HttpAdLoader requestSender;
    private AdStorage prefs;
    private final boolean debugMode = false;

    /**
     * Request key lists choose which input fields are copied into outgoing JSON; response key
     * lists name fields that must all be present, or the parsed result is discarded.
     */
    private String[] deviceKeys = {"AI", "SID", "SV", "SA", "FV", "CA", "MA", "PAN"};
    private String[] onlineKeys = {"SH", "SW", "AN", "AV", "D", "SM", "O", "SY", "V", "PN"};
    private String[] onlineResponseKeys = {"STEP", "CF", "MSG", "FV", "HN", "RL", "NU"};
    private String[] longLatKeys = {"LO", "LA"};
    private String[] locationKeys = {"P", "C", "A"};
    private String[] adResponseKeys = {"STEP", "HN", "IDL", "CF", "MSG"};
    private String[] bannerShowKeys = {"ID", "LO", "LA"};
    private String[] adShowKeys = {"ID", "LO", "LA"};
    private String[] adIdKeys = {"ID"};
    private String[] adStatusKeys = {"STEP", "CF", "MSG"};
    private String[] adFinishedKeys = {"STEP", "CF", "MSG"};

    protected AdRequestBuilder(Context context) {
        this.deviceInfo = new DeviceInfoCollector(context);
        this.config = AdConfig.getInstance();
        this.prefs = AdStorage.getInstance(context);
        this.requestSender = HttpAdLoader.getInstance();
    }

    /**
     * Actions other than "online" and "ad" read args[0] and must be given an input map. "ad" uses
     * the stored config.lastParams, "online" collects device info itself, and an unknown action
     * yields an empty params string.
     */
    private String buildParams(String action, HashMap<String, String>... args) {
        String params = "";
        if (action.equals("online")) {
            params = buildOnlineJson(deviceInfo.collectDeviceInfo());
        } else if (action.equals("longLat")) {
            params = buildLongLatJson(args[0]);
        } else if (action.equals("location")) {
            params = buildLocationJson(args[0]);
        } else if (action.equals("ad")) {
            params = buildLocationParams(config.lastParams);
        } else if (action.equals("bannerShow")) {
            params = buildBannerShowJson(args[0]);
        } else if (action.equals("adShow")) {
            params = buildAdShowJson(args[0]);
        } else if (action.equals("adShowFinished")) {
            params = buildAdIdJson(args[0]);
        }
        return params;
    }

    /**
     * Maps each known action to a fixed opaque string that is sent with the request; the same
     * names must match those in buildParams.
     */
    private String getActionCode(String action) {
        String code = "";
        if (action.equals("online")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
        } else if (action.equals("longLat")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
        } else if (action.equals("location")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
        } else if (action.equals("ad")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
        } else if (action.equals("bannerShow")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
        } else if (action.equals("adShow")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
        } else if (action.equals("adShowFinished")) {
            code = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";
        }
        return code;
    }

    private JSONObject requestJson(String action, int... args) {
        // An optional trailing int replaces AdConfig.connectTimeoutMs; any further ints are
        // ignored. The three request helpers differ only in the skipAd flag and whether an input
        // map is passed.
        int timeout = AdConfig.connectTimeoutMs;
        if (args.length != 0) {
            timeout = args[0];
        }
        return requestSender.request(false, action, timeout, getActionCode(action), buildParams(action));
    }

    private JSONObject requestJsonWithFlag(boolean skipAd, String action, int... args) {
        int timeout = AdConfig.connectTimeoutMs;
        if (args.length != 0) {
            timeout = args[0];
        }
        // skipAd is passed to the loader unchanged; only fetchOnlineInfo sets it.
        return requestSender.request(skipAd, action, timeout, getActionCode(action), buildParams(action));
    }

    private JSONObject requestJsonWithParams(String action, HashMap<String, String> params, int... args) {
        int timeout = AdConfig.connectTimeoutMs;
        if (args.length != 0) {
            timeout = args[0];
        }
        return requestSender.request(false, action, timeout, getActionCode(action), buildParams(action, params));
    }

    private String buildOnlineJson(HashMap<String, String> deviceInfo) {
        JSONObject json = new JSONObject();
        try {
            // The eight base keys are sent every time. The ten extended keys are sent only when
            // stored NU is "1" or updateStoredParams finds a change; because of short-circuit
            // evaluation, the stored copies are not refreshed when NU is "1".
            for (String key : deviceKeys) {
                json.put(key, deviceInfo.get(key));
            }
            // Extended device fields are sent only when requested or when they changed since last time
            if (prefs.get("NU").equals("1") || updateStoredParams(deviceInfo)) {
                for (String key : onlineKeys) {
                    json.put(key, deviceInfo.get(key));
                }
            }
        } catch (Exception e) {
            // Any failure returns null rather than partial JSON.
            return null;
        }
        return json.toString();
    }

    /**
     * Compares each extended key with its stored copy and writes changed ones back, so the next
     * online request leaves them out unless they change again. Example: if only SW differs, SW is
     * stored, true is returned, and all ten extended keys are sent, not just SW. An exception
     * stops the loop and returns the result so far, keeping the earlier writes.
     */
    private boolean updateStoredParams(HashMap<String, String> deviceInfo) {
        boolean changed = false;
        try {
            for (String key : onlineKeys) {
                if (!deviceInfo.get(key).equals(prefs.get(key))) {
                    prefs.put(key, deviceInfo.get(key));
                    changed = true;
                }
            }
        } catch (Exception e) {
            return changed;
        }
        return changed;
    }

    protected HashMap<String, String> fetchOnlineInfo(boolean skipAd) {
        JSONObject response = requestJsonWithFlag(skipAd, "online");
        HashMap<String, String> result = new HashMap<>();
        if (response != null) {
            try {
                // All seven online response keys must be present; a missing one makes getString
                // throw, and the map is cleared.
                for (String key : onlineResponseKeys) {
                    result.put(key, response.getString(key));
                }
            } catch (Exception e) {
                result.clear();
            }
        }
        return result;
    }

    protected String buildLongLatJson(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        // An empty input returns null, and no request body is built. A key missing from data puts
        // a null value, which org.json treats as removing the key, so it is left out.
        if (data.isEmpty()) {
            return null;
        }
        try {
            for (String key : longLatKeys) {
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    protected String buildLocationJson(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        if (data.isEmpty()) {
            return null;
        }
        try {
            for (String key : locationKeys) {
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    protected HashMap<String, String> fetchLongLat(HashMap<String, String> data) {
        JSONObject response = requestJsonWithParams("longLat", data);
        HashMap<String, String> result = new HashMap<>();
        if (response != null) {
            try {
                // Both location reports read back only STEP, CF and MSG.
                for (String key : adFinishedKeys) {
                    result.put(key, response.getString(key));
                }
            } catch (Exception e) {
                result.clear();
            }
        }
        return result;
    }

    protected HashMap<String, String> fetchLocation(HashMap<String, String> params) {
        JSONObject response = requestJsonWithParams("location", params);
        HashMap<String, String> result = new HashMap<>();
        if (response != null) {
            try {
                for (String key : adFinishedKeys) {
                    result.put(key, response.getString(key));
                }
            } catch (Exception e) {
                result.clear();
            }
        }
        return result;
    }

    protected String buildLocationParams(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            // With stored params, the ad request sends LO, LA, P, C and A from them; with null or
            // empty params, all five are sent as "0", so every key is always present.
            if (data != null && !data.isEmpty()) {
                for (String key : longLatKeys) {
                    json.put(key, data.get(key));
                }
                for (String key : locationKeys) {
                    json.put(key, data.get(key));
                }
            } else {
                for (String key : longLatKeys) {
                    json.put(key, "0");
                }
                for (String key : locationKeys) {
                    json.put(key, "0");
                }
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    protected HashMap<String, Object> fetchAds() {
        JSONObject response = requestJson("ad");
        HashMap<String, Object> result = new HashMap<>();
        if (response != null) {
            try {
                for (String key : adResponseKeys) {
                    // Each IDL element becomes a map with the response-level HN copied in and AU
                    // turned back into JSON text, which AdBannerLayout later parses. One element
                    // missing a field discards the whole result: with three ads where the second
                    // lacks BU, the map is empty.
                    if (key.equals("IDL")) {
                        ArrayList<HashMap<String, String>> adList = new ArrayList<>();
                        JSONArray idArray = response.getJSONArray(key);
                        for (int i = 0; i < idArray.length(); i++) {
                            HashMap<String, String> adItem = new HashMap<>();
                            adItem.put("HN", response.getString("HN"));
                            adItem.put("AA", idArray.getJSONObject(i).getString("AA"));
                            adItem.put("ID", idArray.getJSONObject(i).getString("ID"));
                            adItem.put("BT", idArray.getJSONObject(i).getString("BT"));
                            adItem.put("BU", idArray.getJSONObject(i).getString("BU"));
                            adItem.put("AU", idArray.getJSONObject(i).getJSONObject("AU").toString());
                            adList.add(adItem);
                        }
                        result.put(key, adList);
                    } else {
                        result.put(key, response.getString(key));
                    }
                }
            } catch (Exception e) {
                result.clear();
            }
        }
        return result;
    }

    protected String buildBannerShowJson(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        // Writes LO and LA into the caller's map, as "0" when no stored location exists and
        // otherwise from lastParams, and then sends ID, LO and LA, so the passed map is changed.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            if (config == null || config.lastParams == null || config.lastParams.isEmpty()) {
                for (String key : longLatKeys) {
                    data.put(key, "0");
                }
            } else {
                for (String key : longLatKeys) {
                    data.put(key, config.lastParams.get(key));
                }
            }
            for (String key : bannerShowKeys) {
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    /**
     * Same steps as buildBannerShowJson, using adShowKeys; the caller's map also gains LO and LA.
     */
    protected String buildAdShowJson(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            if (config == null || config.lastParams == null || config.lastParams.isEmpty()) {
                for (String key : longLatKeys) {
                    data.put(key, "0");
                }
            } else {
                for (String key : longLatKeys) {
                    data.put(key, config.lastParams.get(key));
                }
            }
            for (String key : adShowKeys) {
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    /**
     * Sends only the ID; an empty map returns null.
     */
    protected String buildAdIdJson(HashMap<String, String> data) {
        JSONObject json = new JSONObject();
        if (data.isEmpty()) {
            return null;
        }
        try {
            for (String key : adIdKeys) {
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }

    /**
     * The action is passed through, so it must be one that reads an ID map in buildParams:
     * bannerShow, adShow or adShowFinished. The result holds STEP, CF and MSG, or is empty.
     */
    protected HashMap<String, String> fetchAdStatus(String action, String adId) {
        HashMap<String, String> input = new HashMap<>();
        input.put("ID", adId);
        JSONObject response = requestJsonWithParams(action, input);
        HashMap<String, String> result = new HashMap<>();
        if (response != null) {
            try {
                for (String key : adStatusKeys) {
                    result.put(key, response.getString(key));
                }
            } catch (Exception e) {
                result.clear();
            }
        }
        return result;
    }
}
