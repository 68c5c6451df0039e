/*
 * Checks the context and the order string, then runs the blocking payV2 call on a named worker
 * thread and posts every outcome back to the main looper. PayTask needs an Activity, which
 * findActivity gets by unwrapping ContextWrapper layers. If no Activity is found or the order
 * string is empty, onPayFailed is posted and no thread starts. On the worker, an exception becomes
 * onPayFailed with its message. A returned map is parsed into a PayResult, and dispatch routes its
 * resultStatus to one of the four callback methods.
 */
package com.quavobex.taole.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Starts an Alipay app payment with an order string signed by the server. PayTask.payV2 blocks, so it runs on
 * a worker thread; the outcome is parsed into a PayResult and handed to the callback on the main thread.
 */
public class AlipayPaymentManager {

    private final Context context;
    /**
     * Bound to the main looper, so each callback runs on the main thread whichever thread posts
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AlipayPaymentManager(Context context) {
        this.context = context;
    }

    public void pay(String orderStr, PaymentCallback callback) {
        Activity activity = findActivity(context);
        if (activity == null || TextUtils.isEmpty(orderStr)) {
            PayResult payResult = new PayResult(null);
            String errorMsg = activity == null ? "支付环境异常" : "订单信息为空";
            mainHandler.post(() -> callback.onPayFailed(payResult, errorMsg));
            return;
        }
        new Thread(() -> {
            PayResult payResult;
            try {
                Map<String, String> result = new PayTask(activity).payV2(orderStr, true);
                payResult = new PayResult(result);
            } catch (Exception e) {
                PayResult failed = new PayResult(null);
                String errorMsg = "支付异常: " + e.getMessage();
                mainHandler.post(() -> callback.onPayFailed(failed, errorMsg));
                return;
            }
            mainHandler.post(() -> dispatch(payResult, callback));
        }, "AlipayPayment").start();
    }

    private static void dispatch(PayResult payResult, PaymentCallback callback) {
        String status = payResult.getResultStatus();
        // Processing and network error both go to onPayProcessing, since their outcome is not yet
        // known. Any other status, including null from an empty map, is a failure carrying the
        // memo or a default text.
        if (TextUtils.equals(status, PayResult.STATUS_SUCCESS)) {
            callback.onPaySuccess(payResult);
        } else if (TextUtils.equals(status, PayResult.STATUS_PROCESSING)
                || TextUtils.equals(status, PayResult.STATUS_NETWORK_ERROR)) {
            callback.onPayProcessing(payResult);
        } else if (TextUtils.equals(status, PayResult.STATUS_CANCEL)) {
            callback.onPayCancel(payResult);
        } else {
            String memo = payResult.getMemo();
            callback.onPayFailed(payResult, TextUtils.isEmpty(memo) ? "支付失败" : memo);
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers until an Activity appears; a chain that ends in a context that is not a
        // wrapper yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The outcome of a payment; called on the main thread. */
    public interface PaymentCallback {

        void onPaySuccess(PayResult payResult);

        void onPayFailed(PayResult payResult, String errorMsg);

        void onPayCancel(PayResult payResult);

        void onPayProcessing(PayResult payResult);
    }
}
