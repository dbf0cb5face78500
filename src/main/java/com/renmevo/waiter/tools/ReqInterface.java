/*
 * Request callback: a status code with the JSON body, or an error message.
 */
package com.renmevo.waiter.tools;

public interface ReqInterface {
    void onComplete(int statusCode, String jsonStr);
    void onError(String erroMsg);

}
