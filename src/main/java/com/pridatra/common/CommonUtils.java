/*
 * Declares an empty final class with no members.
 */
package com.pridatra.common;

final public class CommonUtils {
}
