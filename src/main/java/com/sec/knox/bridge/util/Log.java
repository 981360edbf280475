package com.sec.knox.bridge.util;

/**
 * Adds no members, so calls in this package go through KnoxLog.
 */
public class Log extends KnoxLog {

}
