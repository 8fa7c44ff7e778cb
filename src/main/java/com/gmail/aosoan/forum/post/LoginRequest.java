/*
 * Sends a login form (mail, password and a localized submit value) with a fresh CookieManager and
 * EUC-JP form encoding, then turns the response into a LoginResult. Status 0 means success and 1
 * means failure. On failure, body holds a message to show, and the cookies gathered are returned
 * in both cases.
 */
package com.gmail.aosoan.forum.post;

import app.http2.CookieManager;
import app.http.FormField;
import http.HttpClient;
import app.base.ResourceIds;
import app.resources.ContextStrings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

abstract class LoginRequest {

    /**
     * Plain result holder; only login builds one, so status is always 0 or 1.
     */
    static class LoginResult {

        private LoginResult(int status, CookieManager cookies, String body) {
            this.status = status;
            this.cookies = cookies;
            this.body = body;
        }

        final int status;
        final CookieManager cookies;
        final String body;
    }

    static LoginResult login(String mail, String password) throws InterruptedException {

        List<FormField> loginParams = buildLoginParams(mail, password);

        CookieManager loginCookies = new CookieManager();
        HttpClient client = new HttpClient();
        // A blocking call, so this must run off the UI thread; an interrupt propagates as
        // InterruptedException.
        HttpClient.ClientResponse response = client.buildRequest(
                "https://be.5ch.net/test/login.php", null, loginCookies, loginParams, "EUC-JP");

        // 成功判定条件: status == 0
        if (response.getState() != 0) {
            // Starts from the client's error text, which is replaced by a localized message when
            // the failure is retryable or is an HTTP 408 timeout.
            String message = response.getErrorMessage();
            int messageId;
            if (response.isRetryable()) {
                messageId = ResourceIds.LOGIN_RETRY_MESSAGE;
                message = ContextStrings.getString(messageId);
            }
            else if (response.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                messageId = ResourceIds.LOGIN_TIMEOUT_MESSAGE;
                message = ContextStrings.getString(messageId);
            }
            return new LoginResult(1, loginCookies, message);
        }

        return new LoginResult(0, loginCookies, null);
    }

    private static List<FormField> buildLoginParams(String mail, String password) {

        List<FormField> loginParams = new ArrayList<>();
        loginParams.add(new FormField("m", mail));
        loginParams.add(new FormField("p", password));
        String submitValueId = ContextStrings.getString(ResourceIds.LOGIN_SUBMIT_VALUE);
        loginParams.add(new FormField("submit", submitValueId));
        return loginParams;
    }
}
