package com.quavobex.taole.alipay;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The result of an Alipay payment, parsed from the map PayTask.payV2 returns: resultStatus, result and memo,
 * plus the trade fields of result's alipay_trade_app_pay_response (out_trade_no, trade_no, total_amount,
 * app_id, seller_id).
 */
public class PayResult {

    /** resultStatus: paid. */
    public static final String STATUS_SUCCESS = "9000";
    /** resultStatus: being processed; the outcome must be queried. */
    public static final String STATUS_PROCESSING = "8000";
    /** resultStatus: the user cancelled. */
    public static final String STATUS_CANCEL = "6001";
    /** resultStatus: network error; the outcome is unknown. */
    public static final String STATUS_NETWORK_ERROR = "6004";

    private String resultStatus;
    private String result;
    private String memo;
    private String outTradeNo;
    private String tradeNo;
    private String totalAmount;
    private String appId;
    private String sellerId;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            if (TextUtils.equals(entry.getKey(), "resultStatus")) {
                resultStatus = entry.getValue();
            } else if (TextUtils.equals(entry.getKey(), "result")) {
                result = entry.getValue();
            } else if (TextUtils.equals(entry.getKey(), "memo")) {
                memo = entry.getValue();
            }
        }
        parseResult();
    }

    private void parseResult() {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(result).optJSONObject("alipay_trade_app_pay_response");
            if (response == null) {
                return;
            }
            outTradeNo = response.optString("out_trade_no", null);
            tradeNo = response.optString("trade_no", null);
            totalAmount = response.optString("total_amount", null);
            appId = response.optString("app_id", null);
            sellerId = response.optString("seller_id", null);
        } catch (JSONException e) {
            // result is not JSON: only the raw string is kept
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getAppId() {
        return appId;
    }

    public String getSellerId() {
        return sellerId;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
