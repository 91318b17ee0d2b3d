// Stand-in for LeanCloud's AVException (no registry serves the SDK).
package com.avos.avoscloud;

public class AVException extends Exception {
}
