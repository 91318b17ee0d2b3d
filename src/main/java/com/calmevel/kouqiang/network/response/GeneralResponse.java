/*
 * Adds no fields; it carries only what BaseResponse defines.
 */
package com.calmevel.kouqiang.network.response;

public class GeneralResponse extends BaseResponse{
}
