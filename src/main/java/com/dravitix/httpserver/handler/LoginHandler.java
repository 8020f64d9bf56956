/*
 * Checks a POSTed username and password against the pair given to the constructor. An exact match
 * gets 200 "Login Succeed"; any mismatch, or a missing parameter, gets 400. Both values are
 * URL-decoded before they are compared.
 */
package com.dravitix.httpserver.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.HttpRequestParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class LoginHandler implements RequestHandler {
    //登录账号和密码由注册本处理器的一方给出，不写在代码里
    private String account;
    private String accountPassword;

    /**
     * Stores the expected credentials; each request is compared against them as they are, with no
     * hashing.
     */
    public LoginHandler(String account, String accountPassword) {
        this.account = account;
        this.accountPassword = accountPassword;
    }

    @Override
    @RequestMapping(method = {RequestMethod.POST})
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        Map<String,String> params = HttpRequestParser.parseParams(request);
        // Both keys must be present; an empty value still passes this check and is then compared
        // as an empty string.
        if(!params.containsKey("username")||!params.containsKey("password")){
            StringEntity stringEntity = new StringEntity("Please enter your account number and password.",  "utf-8");
            response.setStatusCode(400);
            response.setEntity(stringEntity);
            return;
        }

        // Decoding turns "+" into a space and "%40" into "@" before the comparison.
        String username = URLDecoder.decode(params.get("username"), "utf-8");
        String password = URLDecoder.decode(params.get("password"), "utf-8");
        // The comparison is exact and case-sensitive, and both the account and the password must
        // match.
        if(account.equals(username) && accountPassword.equals(password)) {
            StringEntity stringEntity = new StringEntity("Login Succeed",  "utf-8");
            response.setStatusCode(200);
            response.setEntity(stringEntity);
        } else {
            StringEntity stringEntity = new StringEntity("Login Failed",  "utf-8");
            response.setStatusCode(400);
            response.setEntity(stringEntity);
        }

    }
}
