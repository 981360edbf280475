/*
 * Empty subclass giving KnoxLog's static logging methods the name Log.
 */
package com.samsung.knox.rcp.components.util;

public class Log extends KnoxLog {

}
