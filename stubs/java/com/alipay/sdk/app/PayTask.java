/*
 * Stand-in for the Alipay SDK's PayTask, com.alipay.sdk.app (not served by any registry; the real payment
 * opens Alipay and cannot run here). Billing stand-in: payV2 answers resultStatus "6001" (the user cancelled:
 * unpaid), unless a test first calls PayTask.setTestResultPaid(true): then the next payV2 answers "9000" with
 * an alipay_trade_app_pay_response built from the order string's out_trade_no, total_amount, app_id and
 * seller_id, after posting the trade's asynchronous notice (out_trade_no, trade_status TRADE_SUCCESS, total_amount)
 * to the order string's notify_url, as Alipay's gateway does. payV2 answers on the calling thread; no page is shown.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PayTask {

    private static volatile boolean sNextPaid;

    public PayTask(Activity activity) {
    }

    /** Test hook: the next payV2 is paid (true) or cancelled (false, the default). */
    public static void setTestResultPaid(boolean paid) {
        sNextPaid = paid;
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Returns resultStatus, result and memo, as the SDK does. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        boolean paid;
        synchronized (PayTask.class) {
            paid = sNextPaid;
            sNextPaid = false;
        }
        Map<String, String> answer = new HashMap<>();
        if (!paid) {
            answer.put("resultStatus", "6001");
            answer.put("result", "");
            answer.put("memo", "用户中途取消");
            return answer;
        }
        Map<String, String> order = parseOrder(orderInfo);
        notifyPaid(order);
        try {
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("out_trade_no", order.getOrDefault("out_trade_no", ""));
            response.put("trade_no", "SI" + System.currentTimeMillis());
            response.put("total_amount", order.getOrDefault("total_amount", ""));
            response.put("app_id", order.getOrDefault("app_id", ""));
            response.put("seller_id", order.getOrDefault("seller_id", ""));
            answer.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer.put("resultStatus", "9000");
        answer.put("memo", "");
        return answer;
    }

    /** Posts the paid notice to the order's notify_url, if it names one. */
    private static void notifyPaid(Map<String, String> order) {
        String url = order.get("notify_url");
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "out_trade_no=" + java.net.URLEncoder.encode(order.getOrDefault("out_trade_no", ""), "UTF-8")
                    + "&total_amount=" + java.net.URLEncoder.encode(order.getOrDefault("total_amount", ""), "UTF-8")
                    + "&trade_status=TRADE_SUCCESS";
            connection.getOutputStream().write(form.getBytes("UTF-8"));
            connection.getInputStream().close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Alipay notice not delivered to " + url, e);
        }
    }

    /**
     * Reads the fields of an order string: "k=v&k=v" with URL-encoded values (or a JSON object), where the
     * trade fields may also sit in the JSON of biz_content.
     */
    private static Map<String, String> parseOrder(String orderInfo) {
        Map<String, String> fields = new HashMap<>();
        if (orderInfo == null) {
            return fields;
        }
        String text = orderInfo.trim();
        if (text.startsWith("{")) {
            readJson(text, fields);
        } else {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        String biz = fields.get("biz_content");
        if (biz != null && biz.trim().startsWith("{")) {
            readJson(biz, fields);
        }
        return fields;
    }

    private static void readJson(String json, Map<String, String> into) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, object.optString(key));
            }
        } catch (JSONException ignored) {
            // not JSON: nothing to read
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
