// Stand-in for the Weibo SDK's WeiboException (no registry serves the SDK).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
