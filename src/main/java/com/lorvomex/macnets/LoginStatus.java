/*
 * Maps numeric tunnel login status codes to readable Chinese messages. Each constant pairs a code
 * with a message, and getCode exposes the code. The static getMessage turns any int code into its
 * message through a lookup table it builds on first use, and gives a generic undefined-error text
 * for codes that no constant carries.
 */
package com.lorvomex.macnets;

import java.util.HashMap;

/**
 * 链接登录状态码<br/>
 */
public enum  LoginStatus {

	PG_TUNNEL_STA_LOGIN_SUCCESS(0, "登录成功"), 
	PG_TUNNEL_STA_LOGIN_CONFIG(4, "加载配置文件失败"), 
	PG_TUNNEL_STA_LOGIN_SYSINFO(5,"系统信息参数错误"), 
	PG_TUNNEL_STA_LOGIN_RESOLUTION(6, "域名解析失败"), 
	PG_TUNNEL_STA_LOGIN_BUILDACCOUNT(7, "生成账号信息失败"), 
	PG_TUNNEL_STA_LOGIN_INITNODE(8, "初始化Node失败"), 
	PG_TUNNEL_STA_LOGIN_INITFAILED(9, "其他初始化失败"), 
	PG_TUNNEL_STA_LOGIN_LOGINFAILED(10, "发送登录请求失败"), 
	PG_TUNNEL_STA_LOGIN_LOGOUTED(11, "已经注销（稍后重试登录请求）"), 
	PG_TUNNEL_STA_LOGIN_REQUESTING(16, "正在请求登录"), 
	PG_TUNNEL_STA_LOGIN_TIMEOUT(17, "登录错误（请求超时）"), 
	PG_TUNNEL_STA_LOGIN_NETWORK(18, "登录错误（网络错误）"),
	PG_TUNNEL_STA_LOGIN_BADUSER(19, "登录错误（用户名错误）"), 
	PG_TUNNEL_STA_LOGIN_BADPASS(20, "登录错误（密码错误）"), 
	PG_TUNNEL_STA_LOGIN_REJECT(21, "登录错误（拒绝访问）"), 
	PG_TUNNEL_STA_LOGIN_BUSY(22, "登录错误（服务器正忙）"), 
	PG_TUNNEL_STA_LOGIN_FAILED(23, "登录错误（其他登录失败）"), 
	PG_TUNNEL_STA_LOGIN_KICKOUT(32, "用户名冲突被服务器踢下线"), 
	PG_TUNNEL_STA_LOGIN_UNKNOWN(255, "未知状态"), 
	PG_TUNNEL_STA_LOGIN_EXTEND(256, "用户自定义错误码的开始编号"),
	PG_TUNNEL_STA_LOGIN_MAC_ERROR(300, "mac地址不允许登录"),
	PG_TUNNEL_STA_LOGIN_VALIDITYTIME_ERROR(301, "达到使用期限")
	; 
	
	public int getCode() {
		return mCode;
	}

	/**
	 * contentMap is filled from values() on the first call only, so later calls are a single hash
	 * lookup. For example, getMessage(20) yields the wrong-password text, while getMessage(12),
	 * which no constant uses, yields the fallback.
	 */
	public static String getMessage(int status){
		if(contentMap == null){
			contentMap = new HashMap<>();
			for (LoginStatus k : LoginStatus.values()) {
				contentMap.put(k.mCode, k.mMessage);
			}
		}
		String ret = contentMap.get(status);
		if(ret == null){
			ret = "未定义异常";
		}
		return ret;
	}
	
	private int mCode;
	private String mMessage;
	private static HashMap<Integer, String> contentMap;
	
	LoginStatus (int code, String message){
		mCode = code;
		mMessage = message;
	}
	
	
}
