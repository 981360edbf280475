/*
 * Inherits the imported logging class unchanged; FileUtils calls its d method.
 */
package com.sec.knox.bridge.util;

import com.samsung.knox.rcp.components.util.KnoxLog;

public class Log extends KnoxLog {

}
