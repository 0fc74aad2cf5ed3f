/*
 * Checks that LoginStatus gives the wrong-password message for code 20, the fallback message for
 * code 12, and code 300 for the MAC error status.
 */
package com.lorvomex.macnets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginStatusTest {

    @Test
    public void messagesAndCodes() {
        assertEquals("登录错误（密码错误）", LoginStatus.getMessage(20));
        assertEquals("未定义异常", LoginStatus.getMessage(12));
        assertEquals(300, LoginStatus.PG_TUNNEL_STA_LOGIN_MAC_ERROR.getCode());
    }
}
