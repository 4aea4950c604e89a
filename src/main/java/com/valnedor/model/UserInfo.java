package com.valnedor.model;

/**
 * 用户
 */
public class UserInfo {
	
}
