/*
 * A checked exception with no message or fields, declared by the packSymbolFile overrides.
 */
package com.tencent.bugly.symtabtool.proguard;

public class TaskException extends Exception {
}
